/*
 * Shows the signed-in user's profile: avatar, id, nickname, signature, level, sex, verification
 * state, diamond counts, follow, video and fan counts, and the top three contributors, with each
 * row opening its own screen. onStart asks UserManager for balance, detail and contribution data
 * for XApplication.currentUser. The results arrive as EventBus events and are handled by the
 * onEventMainThread overloads while the fragment is registered, from onResume to onPause. The
 * detail handler also copies fields into XApplication.currentUser and saves it through UserPrefs.
 * verifyState and sexModifyTag, kept from the last detail event, later steer the verification row
 * and the extra passed to EditDataActivity.
 */
package com.obnovan.danmeng.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obnovan.danmeng.R;
import com.obnovan.danmeng.network.ApiResponses;
import com.obnovan.danmeng.network.UserManager;
import com.obnovan.danmeng.activity.AdvertisementActivity;
import com.obnovan.danmeng.activity.ContributionListActivity;
import com.obnovan.danmeng.activity.DiamondActivity;
import com.obnovan.danmeng.activity.EditDataActivity;
import com.obnovan.danmeng.activity.FansActivity;
import com.obnovan.danmeng.activity.FocusActivity;
import com.obnovan.danmeng.activity.GiftBagActivity;
import com.obnovan.danmeng.activity.IncomeActivity;
import com.obnovan.danmeng.activity.MySettingActivity;
import com.obnovan.danmeng.activity.UserVerifyActivity;
import com.obnovan.danmeng.activity.VideoActivity;
import com.obnovan.danmeng.activity.XApplication;
import com.obnovan.danmeng.bean.User;
import com.obnovan.danmeng.presenter.BasePresenter;
import com.obnovan.danmeng.presenter.UserInfoPresenter;
import com.obnovan.danmeng.presenter.impl.AccountPresenter;
import com.obnovan.danmeng.util.AppUtils;
import com.obnovan.danmeng.util.ImageLoaderManager;
import com.obnovan.danmeng.util.UserPrefs;
import com.obnovan.danmeng.util.TimeUtils;

import io.rong.eventbus.EventBus;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import io.rong.imageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;


public class SelfFragment extends BaseFragment implements View.OnClickListener {
	private SimpleDraweeView avatarView;
	private TextView showIdText;
	private ImageView editButton;
	private TextView nicknameText;
	private TextView descriptionText;
	private ImageView sexIcon;
	private TextView levelText;
	private TextView verifyStateText;
	private TextView sendDiamondsText;
	private View contributionLayout;
	private TextView diamondText;
	private TextView focusText, videoText, fansText;
	private UserManager userManager = UserManager.getInstance();
	private View modifyInfoLayout;
	private View diamondLayout,incomeLayout,levelLayout,applyLayout,redEnvelopeLayout,settingLayout,rankListLayout,videoLayout,fansLayout,focusLayout;
	private String nickName;//用户昵称
	private String noticeWord;//用户签名
	/**
	 * Values -1, 0, 1 and 2 map to the four labels in the UserHolder handler; a value of 1 also
	 * stops the apply row from opening UserVerifyActivity.
	 */
	private int verifyState;//用户认证状态
	private int userLevel;//用户等级
	private int showId;//用户id
	private ImageView levelIcon;//等级icon
	/**
	 * Copied from the last UserHolder event and passed to EditDataActivity as an extra; it stays 0
	 * until that event arrives.
	 */
	private int sexModifyTag;
	@Override
	protected BasePresenter createPresenter() {
		// Goes through the newPresenter hook, so a subclass can supply a different
		// UserInfoPresenter.
		return newPresenter();
	}
	protected UserInfoPresenter newPresenter() {
		return new AccountPresenter();
	}

	private ImageView rankIconOne,rankIconTwo,rankIconThree;

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater .inflate(R.layout.mine_information, container ,false);
		Log.i("", "MineFragment user onCreateView");
		// Falls back to the application-wide user when UserManager has none, before the presenter
		// starts.
		if (UserManager.currentUser == null) 
			UserManager.currentUser = XApplication.currentUser;
		((UserInfoPresenter) presenter).onStart();

		showIdText = view.findViewById(R.id.tvShowId); // 用户ID
		levelText = view.findViewById(R.id.tvMylevel);// 用户等级
		avatarView = view.findViewById(R.id.img_head_portrait); // 用户头像
		avatarView.setOnClickListener(this);
		modifyInfoLayout=view.findViewById(R.id.modify_info);
		modifyInfoLayout.setOnClickListener(this);
		sexIcon = view.findViewById(R.id.ivSex); // 性别图标
		rankIconOne=view.findViewById(R.id.ivOne); // 贡献榜头像
		rankIconTwo=view.findViewById(R.id.ivTwo);
		rankIconThree=view.findViewById(R.id.ivThree);

		diamondLayout=view.findViewById(R.id.layout_my_diamond);
		diamondLayout.setOnClickListener(this);

		incomeLayout=view.findViewById(R.id.layout_my_income);
		incomeLayout.setOnClickListener(this);

		levelLayout=view.findViewById(R.id.layout_my_level);
		levelLayout.setOnClickListener(this);

		applyLayout=view.findViewById(R.id.layout_my_applyfor);
		applyLayout.setOnClickListener(this);

		redEnvelopeLayout=view.findViewById(R.id.layout_my_redEnvelope);
		redEnvelopeLayout.setOnClickListener(this);
		editButton = view.findViewById(R.id.ivEdit);
		// Opens the same editor as the modify_info row and the avatar in onClick, with the same
		// sexModifyTag extra.
		editButton.setOnClickListener(new View.OnClickListener() { //修改用户信息
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), EditDataActivity.class);
				intent.putExtra("sexModifyTag",sexModifyTag);
				AppUtils.startActivity(getActivity(), intent);
			}
		});
		settingLayout=view.findViewById(R.id.layout_my_setting);
		settingLayout.setOnClickListener(this);
		nicknameText = view.findViewById(R.id.tvUsername); // 昵称
		descriptionText = view.findViewById(R.id.tvDescription); // 个性签名
		verifyStateText = view.findViewById(R.id.tvVerifyState); // 认证状态
		sendDiamondsText = view.findViewById(R.id.tvSendDiamonds); // 送出钻石数量
		diamondText = view.findViewById(R.id.tvMydiamond); // 钻石数量
		contributionLayout = view.findViewById(R.id.rl_Contributionlist); //贡献榜
		contributionLayout.setOnClickListener(this);

		rankListLayout=view.findViewById(R.id.gongxianbang);
		rankListLayout.setOnClickListener(this);

		fansText=view.findViewById(R.id.tvFans);
		levelIcon=view.findViewById(R.id.ivLevel);
		focusText=view.findViewById(R.id.tvFocus);
		videoText=view.findViewById(R.id.tvVideo);

		fansLayout=view.findViewById(R.id.click_fans);
		fansLayout.setOnClickListener(this);

		focusLayout=view.findViewById(R.id.click_focus);
		focusLayout.setOnClickListener(this);

		videoLayout=view.findViewById(R.id.click_video);
		videoLayout.setOnClickListener(this);

		return view;
	}

	/**
	 * Updates only the avatar, and only when the result is flagged valid.
	 */
	public void onEventMainThread(ApiResponses.HeadPicResult holder) {
		if (holder.valid)
			avatarView.setImageURI(holder.iconUrl);

	}

	/**
	 * 显示用户送出的钻石数量和钻石数量
	 */
	public void onEventMainThread(ApiResponses.UserInfoHolder holder){
		// Replaces the cached user, which the UserHolder handler also overwrites, so whichever
		// event arrives last wins.
		this.user=holder.user;

		// For example, a send count of 30 shows the send1 string followed by 30.
		String sendNum=getString(R.string.send1)+user.getSendDiamondsNum();
		sendDiamondsText.setText(sendNum);
		diamondText.setText(""+user.getDiamondsNum());
	}

	private User user;
	/**
	 * 获取用户信息
	 */
	public void onEventMainThread(ApiResponses.UserHolder holder) {
		// Copies verification, level, id and sex into XApplication.currentUser and saves it, then
		// sets the nickname and signature on that same object and fills every profile view.
		this.user=holder.user;
		int sex=user.getSex();
		verifyState = user.getVerifyState();
		userLevel=user.getUserLevel();
		showId=user.getShowId();
		// For example, showId 1024 shows the id string followed by 1024.
		showIdText.setText(getString(R.string.id)+showId);


		XApplication.currentUser.setVerifyState(verifyState);
		XApplication.currentUser.setUserLevel(userLevel);
		XApplication.currentUser.setShowId(showId);
		XApplication.currentUser.setSex(sex);

		UserPrefs.saveUser(XApplication.currentUser);

		avatarView.setImageURI(user.getIconUrl());

		nickName=user.getNickName();
		XApplication.currentUser.setNickName(nickName);
		noticeWord=user.getNoticeWord();
		XApplication.currentUser.setNoticeWord(noticeWord);


		nicknameText.setText(nickName);
		// For example, level 12 shows "LV.12".
		levelText.setText("LV."+userLevel);

		AppUtils.setLevelIcon(levelIcon,userLevel);
		AppUtils.setSexIcon(sexIcon, user.getSex());

		// A null or empty signature shows the edit_signature prompt instead.
		if (noticeWord==null || noticeWord.length()==0)
			descriptionText.setText(getString(R.string.edit_signature));
		else
			descriptionText.setText(noticeWord);

		focusText.setText(TimeUtils.formatCount(user.getFocusNum()));
		videoText.setText(TimeUtils.formatCount(user.getLiveHistoryCount()));
		fansText.setText(TimeUtils.formatCount(user.getFansNum()));
		sexModifyTag=user.getSexModifyTag();

		// Any verifyState other than -1, 0, 1 or 2 leaves the label as it was.
		if(verifyState==-1){
			verifyStateText.setText(getString(R.string.unauthorized));//未认证
		}else if(verifyState==0){
			verifyStateText.setText(getString(R.string.in_the_authentication));//认证中
		}else if(verifyState==1){
			verifyStateText.setText(getString(R.string.authenticated));//已认证
		}else if(verifyState==2){
			verifyStateText.setText(getString(R.string.authenticated_failed));//认证失败
		}

	}

	public void  setUser(User user){
		this.user=user;
	}

	/**
	 * Fills up to three rank icons in list order; entries after the third are looped over but
	 * ignored, with fewer than three the remaining icons keep what they showed, and a null list
	 * changes nothing.
	 */
	public void onEventMainThread(ApiResponses.TopContributors holder) {

		List<User> contributors = holder.items;
		// Rounds each avatar with a 28dp corner radius and caches it in memory and on disk; the
		// options are rebuilt on every event.
		DisplayImageOptions options=new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(AppUtils.dpToPx(28.0F))).cacheInMemory(true).cacheOnDisk(true).build();
		if (contributors != null) {
			for (int i =0; i < contributors.size(); i++) {
				if (i == 0)
					ImageLoaderManager.getInstance().displayImage(contributors.get(i).getIconUrl(), rankIconOne, options);
				if (i == 1)
					ImageLoaderManager.getInstance().displayImage(contributors.get(i).getIconUrl(), rankIconTwo, options);
				if (i == 2)
					ImageLoaderManager.getInstance().displayImage(contributors.get(i).getIconUrl(), rankIconThree, options);
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Registration lasts only from resume to pause, so events posted while the fragment is
		// paused are not delivered to these handlers.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Every start syncs UserManager's user and requests all three data sets again for the
		// current user's id, passing 1 and 1 for the contribution list.
		UserManager.currentUser = XApplication.currentUser;
		userManager.fetchBalanceById(XApplication.currentUser.getUserId());
		userManager.fetchOtherUserDetail(XApplication.currentUser.getUserId());
		userManager.fetchContribution(XApplication.currentUser.getUserId(), 1, 1);
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Some ids share a case: modify_info goes with the avatar, and gongxianbang goes with
		// rl_Contributionlist.
		switch(v.getId()){
			case R.id.modify_info:
			case R.id.img_head_portrait:
				Intent modifyIntent= new Intent(getActivity(), EditDataActivity.class);
				modifyIntent.putExtra("sexModifyTag",sexModifyTag);
				AppUtils.startActivity(getActivity(),modifyIntent);
				break;
			case R.id.gongxianbang:
			case R.id.rl_Contributionlist:
				// Built on the application context; the contribution list receives the current
				// user's id as "uid".
				Intent gongxianbangIntent = new Intent(XApplication.getAppContext(), ContributionListActivity.class);
				gongxianbangIntent.putExtra("uid", XApplication.currentUser.getUserId());
				AppUtils.startActivity(getActivity(), gongxianbangIntent);
				break;
			case R.id.click_video:
				Intent videoIntent = new Intent(getActivity(), VideoActivity.class);
				AppUtils.startActivity(getActivity(), videoIntent);
				break;
			case R.id.click_focus:
				Intent focusIntent = new Intent(getActivity(), FocusActivity.class);
				AppUtils.startActivity(getActivity(), focusIntent);
				break;
			case R.id.click_fans:
				Intent fansIntent = new Intent(getActivity(), FansActivity.class);
				AppUtils.startActivity(getActivity(), fansIntent);
				break;
			case R.id.layout_my_diamond:
				Intent diamondIntent = new Intent(getActivity(),	DiamondActivity.class);
				AppUtils.startActivity(getActivity(), diamondIntent);
				break;
			case R.id.layout_my_level:
				Intent levelIntent = new Intent(XApplication.getAppContext(), AdvertisementActivity.class);
				// The level page URL carries the user id and access token as path segments, and
				// version and platform query parameters are added before AdvertisementActivity
				// loads it under the my_level title.
				String levelUrl = "http://api.live.example/liveService/user/experienceLevel/" + XApplication.currentUser.getUserId() + "/" + XApplication.currentUser.getAccessToken();
				levelIntent.putExtra("content_url", levelUrl + "?vc=2.3.2&ai=Android");
				levelIntent.putExtra("title", getString(R.string.my_level));
				AppUtils.startActivity(getActivity(), levelIntent);
				break;
			case R.id.layout_my_income:
				Intent incomeIntent = new Intent(getActivity(), IncomeActivity.class);
				AppUtils.startActivity(getActivity(), incomeIntent);
				break;
			case R.id.layout_my_applyfor:
				// A verified user (state 1) gets a toast instead of the form; any other state,
				// including the default 0 before data arrives, opens UserVerifyActivity.
				if(verifyState==1){
					Toast.makeText(getActivity(), getString(R.string.activity_user_verify_success_status_text), Toast.LENGTH_SHORT).show();
				}else{
					Intent applyIntent = new Intent(getActivity(), UserVerifyActivity.class);
					AppUtils.startActivity(getActivity(), applyIntent);
				}

				break;
			case R.id.layout_my_redEnvelope:
				Intent redEnvelopeIntent = new Intent(XApplication.getAppContext(), GiftBagActivity.class);
				AppUtils.startActivity(getActivity(), redEnvelopeIntent);
				break;
			case R.id.layout_my_setting:
				Intent settingIntent = new Intent(getActivity(), MySettingActivity.class);
				AppUtils.startActivity(getActivity(), settingIntent);
				break;
			default:
				break;
		}
	}

}
