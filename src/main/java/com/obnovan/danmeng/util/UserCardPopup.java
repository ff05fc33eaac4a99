/*
 * Shows a user's profile card as a full-width PopupWindow centered over an anchor view, with
 * follow, chat, avatar and moderation actions. The constructor keeps the first user as
 * originalUser and calls bindViews, which inflates a fresh layout and popup for the current user
 * each time it runs. setUser and restoreUser swap the user and rebuild the same way. refreshUser,
 * markFollowed and markUnfollowed only restyle the follow button in place. The manager label acts
 * differently inside CameraStreamingActivity and VideoPlayerActivity.
 */
package com.obnovan.danmeng.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.activity.CameraStreamingActivity;
import com.obnovan.danmeng.activity.VideoPlayerActivity;
import com.obnovan.danmeng.activity.XApplication;
import com.obnovan.danmeng.bean.User;
import com.obnovan.danmeng.network.LiveManager;
import com.obnovan.danmeng.network.UserManager;
import com.belretix.fragment.MyConversationFragment;
import com.belretix.fragment.MyConversationFragment1;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import io.rong.imageloader.core.display.RoundedBitmapDisplayer;
import io.rong.imlib.model.Conversation;

import java.util.Locale;

/**
 * 用户资料卡弹出框
 * 
 */
public class UserCardPopup {

	private Context context;
	private PopupWindow popupWindow;
	private View contentView;
	private ImageView itemImage;
	private Button followButton;
	private User user;
	/**
	 * The user the card was first built for. refreshUser replaces it with newer data for the same
	 * id, so restoreUser brings back the latest state.
	 */
	private User originalUser;
	private View anchorView;
	private View actionView;
	private TextView managerView;
	private String roomId;
	/**
	 * Set only through setUser, so it is null for the popup built in the constructor. It must be
	 * stored before bindViews runs to reach the new popup.
	 */
	private OnDismissListener dismissListener;

	private DisplayImageOptions imageOptions;

	/**
	 * context must be an Activity, since bindViews casts it. With a null user no views or popup
	 * are built, so show needs a card bound to a non-null user.
	 */
	public UserCardPopup(Context context, User user, View anchorView, View actionView, String roomId) {
		this.context = context;
		this.user = user;
		this.roomId = roomId;
		originalUser = user;

		this.anchorView = anchorView;
		this.actionView = actionView;

		imageOptions = new DisplayImageOptions.Builder().showImageOnFail(R.drawable.loading_icon).showImageOnLoading(R.drawable.loading_icon).showImageForEmptyUri(R.drawable.loading_icon).cacheInMemory(true).cacheOnDisk(true).build();

		bindViews();

	}

	private void bindViews() {
		// A null user skips everything, leaving contentView, popupWindow and followButton as they
		// were, which may be null.
		if (user != null) {
			contentView = ((Activity) context).getLayoutInflater().inflate(R.layout.checkmaterial, null);

			// 创建一个宽度填满、高度自适应的popupWindow--pw
			popupWindow = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

			// pw获取焦点
			popupWindow.setFocusable(true);
			// pw设置背景图片
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			// 点击pw后再pw以外的区域要消失，设置该属性
			popupWindow.setOutsideTouchable(true);
			// Attaches whatever listener is stored at this moment, which is why setUser assigns it
			// before calling bindViews.
			popupWindow.setOnDismissListener(dismissListener);
			ImageButton close = contentView.findViewById(R.id.close);
			TextView tvTitle = contentView.findViewById(R.id.tv_title);
			TextView tvSummary = contentView.findViewById(R.id.tv_summary);
			TextView tvFollowNum = contentView.findViewById(R.id.tv_follow_num);
			TextView tvFansNum = contentView.findViewById(R.id.tv_fans_num);

			TextView tvSendNum = contentView.findViewById(R.id.tv_sendNum);
			TextView tvXiubiNum = contentView.findViewById(R.id.tv_xiubiNum);

			ImageView ivSex = contentView.findViewById(R.id.iv_sex);
			ImageView ivLevel = contentView.findViewById(R.id.ivLevel);
			Button btnChat = contentView.findViewById(R.id.btn_chat);
			itemImage = contentView.findViewById(R.id.item_user_img);
			managerView = contentView.findViewById(R.id.tv_manager);

			// Inside CameraStreamingActivity the manager label opens a confirmation dialog whose
			// confirm choice gags this user in roomId.
			if(context instanceof CameraStreamingActivity){
				
				managerView.setText(context.getString(R.string.manager));
				final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			
				managerView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final Dialog dialog = builder.create();
						dialog.show();
						Window window = dialog.getWindow();
						//设置背景和显示动画
						window.setBackgroundDrawableResource(R.color.transparent);
						window.setWindowAnimations(R.style.sendgift_style);
						View view = View.inflate(context, R.layout.shutup_dialog, null);
						window.setContentView(view);
						TextView tvShutup = view.findViewById(R.id.tvShutup);
						TextView tvCancle = view.findViewById(R.id.tvCancle);
						tvShutup.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// The duration argument is 60*60*12, which is 43200.
								UserManager.getInstance().gagUser(user.getUserId(), roomId, 60*60*12);
								 dialog.dismiss();
							}
						});
						tvCancle.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
					}
				});
			}
			
			
			
			
			// Rounded avatar options with a corner radius of 25 dp converted to pixels; the
			// activity icon below reuses them too.
			DisplayImageOptions options = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(AppUtils.dp2px(25))).cacheInMemory(true).cacheOnDisk(true).build();
			ImageLoaderManager.getInstance().displayImage(user.getIconUrl(), (ImageView) contentView.findViewById(R.id.item_user_img), options);
			AppUtils.setSexIcon(ivSex, user.getSex());
			AppUtils.setLevelIcon(ivLevel, user.getUserLevel());

			tvTitle.setText(user.getNickName());
			tvSummary.setText(user.getNoticeWord());
			tvFollowNum.setText(user.getFocusNum() + "");
			tvFansNum.setText(user.getFansNum() + "");
			tvSendNum.setText(user.getSendDiamondsNum() + "");
			tvXiubiNum.setText(user.getTotalShowBinNum() + "");
			itemImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					UserManager.getInstance().fetchUserDetail(user.getUserId());
					popupWindow.dismiss();
				}
			});
			btnChat.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
			// The private chat target goes into a Bundle with type, targetId and title. The type
			// name is uppercased with Locale.ENGLISH so a device locale such as Turkish cannot
			// change the letters. The fragment is shown through the static instance of whichever
			// of the two activities hosts the card.
			if(context instanceof CameraStreamingActivity){	
					MyConversationFragment conversationFragment = MyConversationFragment.newInstance();
					Bundle bundle = new Bundle();
			        bundle.putString("type", Conversation.ConversationType.PRIVATE.getName().toUpperCase(Locale.ENGLISH));
			        bundle.putString("targetId", user.getUserId());
			        bundle.putString("title", user.getNickName());
			        conversationFragment.setArguments(bundle);
					CameraStreamingActivity.instance.showFragment(conversationFragment, true);
			}
			if(context instanceof VideoPlayerActivity){	
					MyConversationFragment1 conversationFragment = MyConversationFragment1.newInstance();
					Bundle bundle = new Bundle();
			        bundle.putString("type", Conversation.ConversationType.PRIVATE.getName().toUpperCase(Locale.ENGLISH));
			        bundle.putString("targetId", user.getUserId());
			        bundle.putString("title", user.getNickName());
			        conversationFragment.setArguments(bundle);
					VideoPlayerActivity.instance.showFragment(conversationFragment, true);
			}
					
					
					
					popupWindow.dismiss();
				}
			});

			close.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
				}
			});
			// Inside VideoPlayerActivity the manager label instead asks to confirm a report
			// against this user. The report goes to LiveManager with type 1 and the violation
			// reason string.
			if (context instanceof VideoPlayerActivity) {
				managerView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						new AlertDialog.Builder(context)
								.setTitle(context.getString(R.string.sure_to_report_user))
								.setPositiveButton(
										context.getString(R.string.confirm),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												LiveManager.getInstance().reportLive(user.getUserId(), 1,
														context.getString(R.string.violation_of_live));
											}
										})
								.setNegativeButton(context.getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										}).show();
					}
				});
			}

			// When an action view is present, the user's avatar is also drawn into the activity's
			// imageViewIcon, and tapping the action view fetches this user's details. setUser
			// clears actionView, so this never happens after a setUser call.
			if (actionView != null) {
				ImageLoaderManager.getInstance().displayImage(user.getIconUrl(), (ImageView)	((Activity) context).findViewById(R.id.imageViewIcon),
						options);

				actionView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						UserManager.getInstance().fetchOtherUserDetail(user.getUserId());
					}
				});
			}

			followButton = contentView.findViewById(R.id.btn_follow);

			if (user.getUserId() != null) {
				// On the current user's own card the follow, chat and manager controls are hidden
				// and the avatar stops being clickable; XApplication.currentUser must be set. A
				// null user id skips both this and the follow-button setup.
				if (user.getUserId().equals(XApplication.currentUser.getUserId())) {
					followButton.setVisibility(View.INVISIBLE);
					btnChat.setVisibility(View.INVISIBLE);
					managerView.setVisibility(View.INVISIBLE);
					itemImage.setClickable(false);
				}
				refreshUser(user);
			}

		}
	}

	public void refreshUser(final User user) {
		if (this.user != null) {
			// The guard checks this.user, but the id and attention come from the argument, which
			// must be non-null with a non-null id; originalUser must be non-null too.
			if (user.getUserId().equals(originalUser.getUserId())) {
				originalUser = user;
			}

			followButton = contentView.findViewById(R.id.btn_follow);

			// Followed users get the attention_yes label, the shape_6d6a6a background and a tap
			// that opens the unfollow dialog. Others get the attention_no label, the shape_ec2e4a
			// background and a tap that follows.
			if (user.getAttention()) {				
				followButton.setText(context.getString(R.string.attention_yes));				
				followButton.setBackgroundResource(R.drawable.shape_6d6a6a);
				followButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						UserManager.getInstance().showUnfollowDialog(context, user.getUserId());
					}
				});
			} else {				
				followButton.setText(context.getString(R.string.attention_no));
				followButton.setBackgroundResource(R.drawable.shape_ec2e4a);
				followButton.setTextColor(Color.parseColor("#9f4c1d"));
				followButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						UserManager.getInstance().followUserById(user.getUserId());
					}
				});
			}
		}
	}

	public void markFollowed() {
		if (user != null) {
			// Changes the bound user's flag and the button in place without rebuilding the card.
			// followButton must already exist from a bind with a non-null user.
			user.setAttention(true);
			followButton.setText(context.getString(R.string.attention_yes));
			followButton.setBackgroundResource(R.drawable.shape_6d6a6a);
			followButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					UserManager.getInstance().showUnfollowDialog(context, user.getUserId());
				}
			});
		}
	}

	public void markUnfollowed() {
		if (user != null) {
			// Mirror of markFollowed: clears the flag and restores the follow label, color,
			// background and follow tap.
			user.setAttention(false);
			followButton.setText(context.getString(R.string.attention_no));
			followButton.setTextColor(Color.parseColor("#9f4c1d"));
			followButton.setBackgroundResource(R.drawable.shape_ec2e4a);
			followButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					UserManager.getInstance().followUserById(user.getUserId());
				}
			});
		}
	}

	public void setUser(User u, OnDismissListener listener) {
		user = u;
		this.dismissListener = listener;
		// Clearing actionView keeps the rebuild from touching the activity icon or the action
		// view's listener. bindViews then builds a new popup, so show and dismiss act on the new
		// one.
		actionView = null;
		bindViews();
	}

	public void restoreUser() {
		// Rebinds the first user, or the newer copy refreshUser stored. actionView and the dismiss
		// listener stay as setUser left them.
		user = originalUser;
		bindViews();
	}

	public void show() {
		// popupWindow exists only after a bind with a non-null user. It is centered in the anchor
		// view's window with no offset.
		popupWindow.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
	}

	public void dismiss() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}
}
