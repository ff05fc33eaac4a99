/*
 * Shows a grid that loads more items when pulled up, fed by AccountPresenter requests for list
 * type 5 and filled from RawListHolder events. onCreate builds the adapter, and onCreateView wires
 * the grid and requests the first page. Each pull from the end asks for the adapter's page plus
 * one, and a ListFollowChanged event empties the grid and reloads from page 1. The fragment sets
 * itself as UserPageActivity's current fragment on resume and stays on EventBus from view creation
 * to destruction.
 */
package com.obnovan.danmeng.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.obnovan.danmeng.R;
import com.obnovan.danmeng.network.ApiResponses;
import com.obnovan.danmeng.activity.UserPageActivity;
import com.obnovan.danmeng.adapter.UserPageListAdapter;
import com.obnovan.danmeng.presenter.BasePresenter;
import com.obnovan.danmeng.presenter.impl.AccountPresenter;

import io.rong.eventbus.EventBus;

public class VideoFragment extends BaseFragment {

	private LayoutInflater layoutInflater;
	private PullToRefreshGridView videoGrid;
	private UserPageListAdapter videoAdapter;


	@Override
	protected BasePresenter createPresenter() {
		return newPresenter();
	}

	protected AccountPresenter newPresenter() {
		return new AccountPresenter();
	}

	public static VideoFragment newInstance() {
		return new VideoFragment();

	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("tag", "onCreate");
		FragmentActivity act = getActivity();
		// The adapter and inflater come from the host activity here, so onCreateView inflates with
		// this inflater rather than the one passed in.
		videoAdapter = new UserPageListAdapter(act, 5);
		layoutInflater = LayoutInflater.from(act);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("tag", "onCreateView");
		View view =  layoutInflater.inflate(R.layout.fragment_video, null);
		// The guard is needed because onCreateView can run again on the same instance while
		// registration lasts until onDestroy.
		if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);

		videoGrid = view.findViewById(R.id.me_video_pull);
		videoGrid.setAdapter(videoAdapter);
		// Only pulling past the end loads more; the pull-down callback is empty.
		videoGrid.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		videoGrid.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {}

			// Loads the next page of videos
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				((AccountPresenter) presenter).fetchListByType(5, videoAdapter.page + 1);
			}
		});
		((AccountPresenter) presenter).fetchListByType(5, 1);
		((AccountPresenter) presenter).fetchMainPageNums();

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i("tag", "onResume");
		UserPageActivity.getInstance().currentFragment = this;
	}

	public void onEventMainThread(ApiResponses.RawListHolder holder) {
		Log.i("SelfFragment", "onEventMainThread(AmayaEvent.MeObject");
		// Only listType 0 is applied: page 1 replaces the contents, later pages append, and the
		// adapter's page is updated so that after page 3 arrives the next pull asks for 4.
		switch (holder.listType) {
			case 0:
				if (holder.page == 1)
					videoAdapter.clear();
				videoAdapter.addPage(holder.items);
				videoAdapter.page = holder.page;
				videoAdapter.notifyDataSetChanged();
				break;
		}
		// Runs for every list event, whatever its type, so the pull indicator always stops.
		videoGrid.onRefreshComplete();
	}


	@Override
	public void onStart() {
		super.onStart();
	}

	public void onEventMainThread(ApiResponses.ListFollowChanged result) {
		videoAdapter.clear();
		// Setting the page to 0 and clearing resets paging before page 1 is fetched again.
		videoAdapter.page = 0;
		videoAdapter.clear();
		((AccountPresenter) presenter).fetchListByType(5, 1);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
}
