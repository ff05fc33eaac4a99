/*
 * Shows the Rong IM conversation list in a page hosted by VideoPlayerActivity and opens a
 * MyConversationFragment1 for a tapped row. The first onCreateView inflates the layout, sets the
 * private-message title, adds a back button and points the embedded kit ConversationListFragment
 * at a conversationlist URI. It also hooks a row click listener onto that list. On a tap, the
 * conversation's type, target id and title go into the arguments of a new MyConversationFragment1,
 * which the activity displays through showFragment. On resume the fragment sets itself as the
 * activity's currentFragment, and closeFragment clears it again.
 */
package com.belretix.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.activity.VideoPlayerActivity;
import com.obnovan.danmeng.activity.XApplication;
import com.obnovan.danmeng.util.AppUtils;
import com.obnovan.danmeng.view.AmayaTitleLayout;

import io.rong.imkit.fragment.ConversationListFragment;
import io.rong.imkit.model.UIConversation;
import io.rong.imkit.widget.adapter.ConversationListAdapter;
import io.rong.imlib.model.Conversation;

import java.util.Locale;

//用于私信页面第一页的父界面
public class MyConversationListFragment1 extends Fragment implements  AdapterView.OnItemClickListener {
    /**
     * Keeps the inflated view so that the list and its listeners are configured only once per
     * fragment instance.
     */
    private View rootView = null;
    /**
     * The kit's list fragment from the layout, fetched by id once the view is inflated.
     */
    ConversationListFragment conversationListFragment;
    /**
     * Child fragment from the latest row tap; overwritten on every tap.
     */
    MyConversationFragment1 conversationFragment;

    public static MyConversationListFragment1 newInstance() {
        return new MyConversationListFragment1();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Subsequent calls return the same view with its URI and listeners intact.
        if(rootView == null)
        {
            rootView = inflater.inflate(R.layout.rong_activity, container,false);

            AmayaTitleLayout titleLayout = rootView.findViewById(R.id.base_titile_conversation);
            titleLayout.setTitle(this.getString(R.string.private_message));

            ImageView backView = new ImageView(getActivity());
            backView.setImageResource(R.drawable.btn_back_selector);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            int backIconMargin = AppUtils.dpToPx(10.0F);
            lp.bottomMargin = backIconMargin;
            lp.topMargin = backIconMargin;
            lp.leftMargin = backIconMargin;
            lp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
            backView.setLayoutParams(lp);
            backView.setPadding(0, 0, 20, 0);
            titleLayout.addImageView(true, true, backView, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeFragment();
                }
            });

            initConversationList();

        }else {
            // The cached view is removed from its old parent first, because attaching a view that
            // already has a parent throws IllegalStateException.
            ViewGroup parent = (ViewGroup) rootView.getParent();

            if(parent != null){
                parent.removeView(rootView);
            }

        }

        return rootView;
    }

    private void initConversationList(){
        //这儿的fragment是指融云封装好的ConversationListFragment
        conversationListFragment = (ConversationListFragment) getChildFragmentManager().findFragmentById(R.id.conversationlist);

        Uri uri = Uri.parse("rong://" + XApplication.getAppContext().getApplicationInfo().packageName).buildUpon()
                .appendPath("conversationlist")
                .appendQueryParameter(Conversation.ConversationType.PRIVATE.getName(), "false") //设置私人会话，该会话聚合显示
                .build();
        // The next step reaches the kit's ListView through conversationListFragment.getView(),
        // which must be non-null by now or the lookup throws.
        conversationListFragment.setUri(uri);

        //监听listfragment的整行点击事件
        ((ListView)conversationListFragment.getView().findViewById(R.id.rc_list)).setOnItemClickListener(this);
        //监听头像点击事件
        conversationListFragment.getAdapter().setOnPortraitItemClick(new ConversationListAdapter.OnPortraitItemClick() {
            @Override
            public void onPortraitItemClick(View view, UIConversation uiConversation) {
                View portraitView = view.findViewById(R.id.rc_left);
                portraitView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });

            }

            @Override
            public boolean onPortraitItemLongClick(View view, UIConversation uiConversation) {
                return false;
            }
        });
    }

    //会话列表点击事件
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The item at the tapped position is treated as a UIConversation, and each tap builds a
        // new child fragment.
        UIConversation uiConversation = (UIConversation) adapterView.getAdapter().getItem(i);
        conversationFragment = MyConversationFragment1.newInstance();

        // Zeroes the unread count on this row's model as the conversation opens.
        uiConversation.setUnReadMessageCount(0);

        Bundle args = new Bundle();
        // Locale.ENGLISH keeps the uppercasing locale-independent, so valueOf in
        // MyConversationFragment1 finds the constant; under a Turkish locale, for instance,
        // lowercase i would otherwise map to dotted İ.
        args.putString("type", uiConversation.getConversationType().getName().toUpperCase(Locale.ENGLISH));
        args.putString("targetId",uiConversation.getConversationTargetId());
        args.putString("title", uiConversation.getUIConversationTitle());
        conversationFragment.setArguments(args);

        // Display, and the meaning of the true argument, are handled by the activity's
        // showFragment.
        VideoPlayerActivity.instance.showFragment(conversationFragment, true);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming sets this fragment as the activity's current one again after a child has been
        // closed.
        VideoPlayerActivity.getInstance().currentFragment = this;
    }

    public void closeFragment() {
        // Because popBackStack is asynchronous, the field is cleared before the fragment actually
        // leaves.
        getFragmentManager().popBackStack();
        VideoPlayerActivity.getInstance().currentFragment = null;
    }
}
