/*
 * Connects a live video room to an IM chat room and drives the overlay drawn on top of the video.
 * The anchor first asks the server to create the chat room, while viewers join it directly.
 * Outgoing talk, like, gift and control messages are built as JSON, URL-encoded and Base64-encoded
 * before sending; received text messages go the reverse way through parseMessage,
 * checkSpecialMessage and showMessage into the comment list, the gift list, the heart animation or
 * the gif queue. The roomJoined and closed flags gate every display and retry, and three Timers
 * run the gif queue, delayed viewer refreshes and send retries until stopTimers cancels them. The
 * constructor must run first to bind the views and start the gif task; connectMessageCenter then
 * sets the room ids and joins.
 */
package com.obnovan.danmeng.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.obnovan.danmeng.R;
import com.obnovan.danmeng.activity.ContributionListActivity;
import com.obnovan.danmeng.activity.LiveOverActivity;
import com.obnovan.danmeng.activity.XApplication;
import com.obnovan.danmeng.adapter.CommentAdapter;
import com.obnovan.danmeng.adapter.GiftListAdapter;
import com.obnovan.danmeng.adapter.OnlinePeopleAdapter;
import com.obnovan.danmeng.network.ApiRequest;
import com.obnovan.danmeng.network.JsonCallback;
import com.obnovan.danmeng.network.LiveManager;
import com.obnovan.danmeng.network.UserManager;
import com.obnovan.danmeng.bean.Diamond;
import com.obnovan.danmeng.bean.RoomMessage;
import com.obnovan.danmeng.bean.PopBean;
import com.obnovan.danmeng.bean.User;
import com.obnovan.danmeng.heartview.HeartLayout;
import com.obnovan.danmeng.view.ItemPopupWindow;
import com.obnovan.danmeng.view.SharePopupWindow;
import com.obnovan.danmeng.view.StrokeTextView;
import com.obnovan.danmeng.widget.MediaController;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;


/**
 * Implements OnPopItemClickListener so the song popup built in initAfterJoinOrCreateGroup can
 * report the chosen song back through onPopItemClick.
 */
public class Messager implements ItemPopupWindow.OnPopItemClickListener {

	private Context context;
	/**
	 * Kept so anonymous listeners can hand this instance to the song popup as its click listener.
	 */
	private Messager self;
	private RecyclerView danmakuRecycler;
	private CommentAdapter danmakuAdapter;
	private RecyclerView giftRecycler;
	private GiftListAdapter giftAdapter;
	private MediaController mediaController;
	private String logTag = "Messager";
	
	private String adClickUrl = null;
	/**
	 * The share fields are read only when a share target is picked in the constructor's share
	 * button listener, so the setters take effect for the next share.
	 */
	private String shareVideoPath = null;
	private String shareVideoThumb = null;
	private String shareTitle = "你想知道的,都在星桥直播!";
	private String shareContent = "想知道我在星桥直播看什么？点开就知道了!";
	private String shareAppSite = "http://streamapp.example";
	private String appName = "星桥-手机视频直播";
	private String spareText;

	private TextView onlinePeopleText;
	private List<Diamond> gifts;
	private TextView headerText;
	/**
	 * "0" is the gift id and coin value sent with messages that carry no gift.
	 */
	private String giftValue = "0";
	private String biValue = "0";
	private RelativeLayout sendMsgLayer;
	private EditText messageInput;
	private ImageView talkButton;
	/**
	 * Set in joinNowGroup when anchorId equals the current user; together with inLivingRoom it
	 * picks the anchor or viewer controls and decides whether an enter notice is sent.
	 */
	private boolean isAnchor = false;
	private String anchorId;
	private String videoId;
	/**
	 * Static, so the one-per-second like throttle is shared by every instance; the worker thread
	 * that sends the like sets it back to true.
	 */
	private static Boolean canSend = true;
	/**
	 * Set when a live-end control message arrives; public so the owner can read it.
	 */
	public boolean liveEnded = false;
	private Drawable defaultHeader;
	private HeartLayout heartLayout;
	private boolean inLivingRoom = false;
	/**
	 * Running sum of the coin values of received gift messages, handed to the summary screen as
	 * "getShowBin".
	 */
	private int receivedBi = 0;
	private RelativeLayout gifLayout = null;
	private TextView diamondText = null;
	private View extraView;
	private View mainView;
	private ViewGroup extraContainer;
	private View placeholderView;

	private com.obnovan.danmeng.activity.AudioPlayer musicPlayer;
	private View contentView;
	private ItemPopupWindow songPopup;
	private ItemPopupWindow.OnPopItemClickListener popItemListener;
	private PopupWindow popupWindow;
	private List<PopBean> songs = new ArrayList<PopBean>();
	/**
	 * FIFO of gif gifts; every access holds its monitor because the UI thread adds to it while
	 * GifQueueTask removes from it on the timer thread.
	 */
	private List<GifItem> gifQueue = new ArrayList<GifItem>();
	private Random random = new Random();
	private Timer refreshTimer = new Timer();
	private Timer spareTimer = new Timer();
	private Timer gifTimer = new Timer();

	private RecyclerView onlinePeopleRecycler;
	private OnlinePeopleAdapter onlinePeopleAdapter;
	private List<User> onlineUsers;
	private int onlineCount;
	
	private UserCardPopup userCard;
	/**
	 * True while a scroll-triggered query is pending, so its response is appended to the list
	 * instead of being counted.
	 */
	private boolean refreshingOnline;
	
	/**
	 * Must be called before connectMessageCenter, because the join path reads this flag.
	 */
	public void setInLivingRoom(boolean inLiving) {
		inLivingRoom = inLiving;
	}

	/**
	 * showGifts matches incoming gift ids against this list; while it is null, gift messages
	 * change nothing.
	 */
	public void setGiftsList(List<Diamond> list) {
		gifts = list;
	}
	
	public void setSongList(List<PopBean> list) {
		songs = list;
	}
	
	public void setAdClickUrl(String url) {
		adClickUrl = url;
	}
	
	public void setShareVideoPath(String path) {
		shareVideoPath = path;
	}
	
	public void setShareVideoThumb(String thumb) {
		shareVideoThumb = thumb;
	}
	
	public void setShareTitle(String title) {
		shareTitle = title;
	}
	
	public void setShareContent(String content) {
		shareContent = content;
	}
	
	public void setShareAppSite(String site) {
		shareAppSite = site;
	}

	/**
	 * Requires anchorId and roomId to be set, as connectMessageCenter does before calling. The
	 * controls are set up before any network call, so the screen matches the role even if joining
	 * fails.
	 */
	private void joinNowGroup() {
		if(anchorId.equals(XApplication.currentUser.getUserId())){
			isAnchor = true;
		}
		
		initAfterJoinOrCreateGroup();

		// The anchor asks the server to create the chat room and joins only when that succeeds; on
		// error an error message is shown and the anchor never joins. Viewers join directly.
		if (isAnchor) {
			ApiRequest request = new ApiRequest<String>(false, true, false, "rongyun/createChatroom", new JsonCallback() {

				@Override
				public void onSuccess(Object rawData) {
					handleSuccess((String) rawData);
				}

				@Override
				public Object parseResponse(String rawData) throws JSONException {
					// Hands the raw response text on unchanged, so handleSuccess receives the
					// server's string as is.
					return passThrough(rawData);
				}
				
				public void handleSuccess(String rawData) {
					joinChatRoom();
					
					// The song list is loaded only for the anchor, once the room exists.
					LiveManager.getInstance().getFunnySongList();

				}

				@Override
				public void onError(int code, String message) {
					Log.e("player", "ju bao fail:" + message);
					
					ErrorHandler.show(message+"", true);

				}
				
				public String passThrough(String rawData) throws com.alibaba.fastjson.JSONException {
			        return rawData;
			    }
			});

			request.addParam("userId", XApplication.currentUser.getUserId());
			request.addParam("accessToken", XApplication.currentUser.getAccessToken());
			// roomId and videoId both come from the same vId in connectMessageCenter, so the room
			// is created under the video's id and also named after it.
			request.addParam("videoId", roomId);
			request.addParam("roomName", roomId);
			request.addParam("vc", "2.3.2");
			request.addParam("ai", "Android");

			LiveManager.getInstance().sendRequest(request);
		} else {
			joinChatRoom();
		}
	}

	private void refreshOnlinePeople() {
		// The query goes to the room's path with a user id parameter. For example, room "42" seen
		// by a viewer of anchor "7" gives
		// "rongyun/chatroom/user/query/42?userId=7&vc=2.3.2&ai=Android".
		String requestSlug = String.format("rongyun/chatroom/user/query/%1$s", roomId);

		requestSlug += "?userId=";
		if (isAnchor){
			requestSlug += XApplication.currentUser.getUserId();
		} else {
			requestSlug += anchorId.equals(XApplication.currentUser.getUserId()) ? null : anchorId;
		}
		requestSlug += "&vc=2.3.2&ai=Android";

		ApiRequest request = new ApiRequest<ArrayList<User>>(true, true, false, requestSlug, new JsonCallback() {

			@Override
			public void onSuccess(Object rawData) {
				handleOnlineUsers((ArrayList<User>) rawData);
			}

			@Override
			public Object parseResponse(String rawData) throws JSONException {
				return parseUsers(rawData);
			}

			// Merges a page of viewers into onlineUsers. Ids already listed are removed from the
			// response first, so the count grows only by new viewers.
			public void handleOnlineUsers(ArrayList<User> users) {
				if (users != null) {
					for (int i = 0; i < onlineUsers.size(); i++) {
						for (int j = 0; j < users.size(); j++) {
							if(onlineUsers.get(i).getId().equals(users.get(j).getId()))
								users.remove(j--);
						}
					}
					// isSame becomes true once any remaining response user differs from any listed
					// user; it stays false when either list is empty.
					boolean isSame = false;
					
						for (int j = 0; j < users.size(); j++) {
							for (int k = 0; k < onlineUsers.size(); k++) {
								if(!onlineUsers.get(k).getId().equals(users.get(j).getId()))
									isSame = true;
							}
							
						}
					if(isSame){

						onlineUsers.addAll(users);
						onlinePeopleAdapter.setUsers(onlineUsers);
						// Clearing refreshingOnline here makes the else branch below run as well,
						// so the new users are also added to onlineCount.
						refreshingOnline = false;
						
					}
					if (refreshingOnline) {
						onlineUsers.addAll(users);
						onlinePeopleAdapter.setUsers(onlineUsers);
						refreshingOnline = false;
					} else {
						// The very first response fills the empty list; later non-scroll responses
						// only raise the count, because the list is extended only through the
						// isSame branch or a scroll refresh.
						if (onlineUsers.isEmpty()) {
							onlineUsers.addAll(users);
							onlinePeopleAdapter.setUsers(onlineUsers);
							
						}
						onlineCount += users.size();
						
						onlinePeopleText.setText(""+onlineCount + XApplication.getAppContext().getString(R.string.people));
					}
					// roomJoined is set only once a response arrives (or the query fails), so
					// showMessage drops every message received before the first viewer query
					// completes. A null user list leaves it unchanged.
					roomJoined = true;
				}
			}

			@Override
			public void onError(int code, String message) {
				// the chat room is joined all the same: its messages are shown, and the next enter
				// notice queries the viewers again
				roomJoined = true;
			}

			// An empty or null body yields null, which handleOnlineUsers treats as nothing to do.
			public ArrayList<User> parseUsers(String rawData) throws JSONException {

				ArrayList<User> users = null;
				if (!TextUtils.isEmpty(rawData)) {
					users = (ArrayList<User>)(JSON.parseArray(rawData, User.class));
				}
				return users;
			}
		});

		LiveManager.getInstance().sendRequest(request);
	}

	private void joinChatRoom() {
		RongIM.getInstance().joinChatRoom(roomId, 1, new RongIMClient.OperationCallback() {

			@Override
			public void onSuccess() {
				// Every joiner except the anchor in the live room announces itself with an enter
				// notice; the viewer query that follows is what sets roomJoined.
				if (!(isAnchor && inLivingRoom)) {
					sendTalkMsg(EncodedStrings.enterRoom, giftValue, biValue);
				}
				refreshOnlinePeople();
			}

			// A failed join is ignored, so roomJoined stays false and no room message is ever
			// shown.
			@Override
			public void onError(RongIMClient.ErrorCode errorCode) {
			}
		});

		RongIM.getInstance();
		// The listener is registered again on each join.
		RongIM.setOnReceiveMessageListener(new RongIMClient.OnReceiveMessageListener() {

			@Override
			public boolean onReceived(Message message, int left) {
				boolean receiveHandled = false;
				// The app-wide chat client sees each message first; when it handles one, the
				// method returns true and the room display is skipped.
				if (XApplication.chatClient.handleMessage(message)) {
					receiveHandled = true;
				} else {
					if (message.getContent() instanceof TextMessage) {
						TextMessage textMessage = (TextMessage) message.getContent();
						if (textMessage.getContent() != null) {
							// Only text messages with non-null content are decoded and shown;
							// other content types fall through and return false.
							RoomMessage bean = parseMessage(textMessage.getContent());

							showMessage(bean);
							Log.i(logTag, "get one message:" + bean.getMsg());
						}
					}
				}
				return receiveHandled;
			}
		});
	}

	/**
	 * The anchor in the live room loses the gift button and gets a song picker on the sound
	 * button. Viewers lose the sound and camera buttons, get gift and share, can like by touching
	 * the overlay, and can open the anchor's contribution list.
	 */
	private void initAfterJoinOrCreateGroup() {
		if (isAnchor && inLivingRoom) {
			((Activity) context).findViewById(R.id.giftButton).setVisibility(View.GONE);
			((Activity) context).findViewById(R.id.soundButton).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A fresh popup is built on each click, so it always shows the current songs
					// list.
					songPopup = new ItemPopupWindow((Activity) context, self, contentView, songs, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					songPopup.showJustAbove(v);
				}
			});
		} else {
			((Activity) context).findViewById(R.id.soundButton).setVisibility(View.GONE);
			((Activity) context).findViewById(R.id.cameraButton).setVisibility(View.GONE);
			((Activity) context).findViewById(R.id.giftButton).setVisibility(View.VISIBLE);
			((Activity) context).findViewById(R.id.shareButton).setVisibility(View.VISIBLE);
			RelativeLayout messager_main = ((Activity) context).findViewById(R.id.messager_main);

			messager_main.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Every touch event adds a heart locally, but canSend limits server likes and
					// like broadcasts to one per second: the worker sleeps 1 s, then likes and
					// sends.
					showLove();
					if(canSend) {
						canSend=false;
						new Thread(new Runnable(){
							@Override
							public void run() {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								zanAction();
								sendTalkMsg(EncodedStrings.like, giftValue, biValue);
								canSend=true;
							}
						}).start();				
					}
					// Returning false leaves the touch unconsumed, so views underneath still
					// receive it.
					return false;
				}
			});
			giftRecycler.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// On the gift list only ACTION_UP counts, so scrolling it produces a single
					// heart when the finger lifts.
					if(event.getAction()== MotionEvent.ACTION_UP)
					{
					showLove();
					if(canSend) {
						canSend=false;
						new Thread(new Runnable(){
							@Override
							public void run() {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								zanAction();
								sendTalkMsg(EncodedStrings.like, giftValue, biValue);
								canSend=true;
							}
						}).start();				
					}}
					return false;
				}
			});
			((Activity) context).findViewById(R.id.top_info_xiubi).setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(XApplication.getAppContext(), ContributionListActivity.class);
					intent.putExtra("uid", anchorId);
					context.startActivity(intent);				
				}
			});			
		}
	}

	/**
	 * Runs on the background thread started by disconnectMessageCenter. The anchor who was
	 * streaming is then taken to the summary screen with the received coins and the viewer count.
	 */
	public void disconnect(String shareUrl, String liveTime, String videoTitle) {
		RongIM.getInstance().quitChatRoom(roomId, null);
		if (isAnchor && inLivingRoom) {
			Intent intent = new Intent(XApplication.getAppContext() , LiveOverActivity.class);
			intent.putExtra("shareUrl", shareUrl);
			intent.putExtra("liveTime", liveTime);
			intent.putExtra("getShowBin", receivedBi);
			intent.putExtra("totalPeople", onlineCount);
			intent.putExtra("videoId", videoId);
			intent.putExtra("videoTitle", videoTitle);
			
			((Activity) context).startActivity(intent);
		}
	}

	/**
	 * Sends an already encoded message to the roomId field's chat room. The sender's own copy is
	 * shown only after the send succeeds, decoded through the same parseMessage and showMessage
	 * path as received messages.
	 */
	public void send(String roomId, String msg) {
		final TextMessage textMessage = new TextMessage(msg);
		RongIM.getInstance().sendMessage(Conversation.ConversationType.CHATROOM, this.roomId, textMessage, null, null, new RongIMClient.SendMessageCallback() {

			@Override
			public void onSuccess(Integer id) {
				RoomMessage bean = parseMessage(textMessage.getContent());
				showMessage(bean);
			}

			@Override
			public void onError(Integer integer, RongIMClient.ErrorCode errorCode) {
				// A failed first send starts the retry chain at attempt 1.
				retryLater(textMessage, 1);
			}
		}, new RongIMClient.ResultCallback<Message>() {

			@Override
			public void onSuccess(Message message) {

			}

			@Override
			public void onError(RongIMClient.ErrorCode errorCode) {
			}
		});
	}
	
	// a failed send is tried again after a growing pause, MAX_SEND_ATTEMPTS times at most, and
	// not once the room is closed
	private void retryLater(final TextMessage message, final int attempt) {
		if (closed || attempt > MAX_SEND_ATTEMPTS) {
			return;
		}
		// The delay grows with the attempt number: attempt 1 waits 1 s, attempt 2 waits 2 s,
		// attempt 3 waits 3 s, and attempt 4 exceeds MAX_SEND_ATTEMPTS and stops.
		refreshTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				reconnect(message, attempt);
			}
		}, 1000L * attempt);
	}

	/**
	 * Reconnects with the stored token, which falls back to "default" when none is saved. It then
	 * rejoins the room and resends the same message; only a failed resend schedules the next
	 * attempt.
	 */
	private void reconnect(final TextMessage message, final int attempt) {
		SharedPreferences sharedPreferences = XApplication.getAppContext().getSharedPreferences(ImHelper.PREFS_NAME, Context.MODE_PRIVATE);
		String token = sharedPreferences.getString(ImHelper.KEY_TOKEN, "default");
		RongIM.connect(token, new RongIMClient.ConnectCallback() {
	
			@Override
			public void onSuccess(String userId) {
				joinAndResend(userId);
			}
	
			@Override
			public void onError(RongIMClient.ErrorCode errorCode) {}
	
			@Override
			public void onTokenIncorrect() {
				// An incorrect token asks the chat client for a new one; the message is not
				// retried from here.
				XApplication.chatClient.refreshToken();
			}
	
			public void joinAndResend(String userId) {
				RongIM.getInstance().joinChatRoom(roomId, 1, new RongIMClient.OperationCallback() {
					@Override
					public void onSuccess() {
						RongIM.getInstance().sendMessage(Conversation.ConversationType.CHATROOM, roomId, message, null, null, new RongIMClient.SendMessageCallback() {
							@Override
							public void onSuccess(Integer id) {
								RoomMessage bean = parseMessage(message.getContent());
								showMessage(bean);
							}
							@Override
							public void onError(Integer integer, RongIMClient.ErrorCode errorCode) {
								retryLater(message, attempt + 1);
							}
						}, null);
					}
					@Override
					public void onError(RongIMClient.ErrorCode errorCode) {
					}
				});
			}
		});
	}

	/**
	 * Values are inserted without JSON escaping. The msg field is already URL-encoded by
	 * sendTalkMsg, so it holds no quotes, while the nickname can hold them, which is why
	 * parseMessage cuts the name out before parsing.
	 */
	private String messageFormat = "{\"userid\":\"%s\",\"icon\":\"%s\",\"name\":\"%s\",\"msg\":\"%s\",\"gift\":\"%s\",\"bi\":\"%s\"}";

	/**
	 * Packs the current user's id, icon and nickname with the talk text, gift id and coins into
	 * JSON. The whole string is then URL-encoded as UTF-8 and Base64-encoded without line breaks,
	 * so the msg field ends up URL-encoded twice.
	 */
	private void packAndSendTalkMsg(String talkContent, String giftId, String bi) {
		String content = null;
		String useridString = XApplication.currentUser.getUserId();
		String iconString = XApplication.currentUser.getIconUrl();
		String nameString = XApplication.currentUser.getNickName();

		try {
			// The getBytes and new String pair uses the platform default charset on both sides.
			content = URLEncoder.encode(new String(String.format(messageFormat, useridString, iconString, nameString, talkContent, giftId, bi).getBytes()), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		byte[] base64String = Base64.encode(content.getBytes(), Base64.NO_WRAP);

		send(roomId, new String(base64String));
	}

	/**
	 * Counts above 1024 are shown in units of 1024 with one decimal: 1536 gives "1.5k" and 2048
	 * gives "2.0k", while exactly 1024 stays "1024".
	 */
	private String getNumberInfo(int onLinePeopleNum) {
		String result = null;
		if (onLinePeopleNum > 1024) {
			DecimalFormat df = new DecimalFormat("##0.0");
			result = df.format((float) onLinePeopleNum / (float) 1024) + "k";
		} else {
			result = onLinePeopleNum + "";
		}
		return result;
	}

	/**
	 * Requires the activity's layout to hold all these ids. Both lists stack from the end, so the
	 * newest entry sits at the bottom.
	 */
	private void init() {
		danmakuRecycler = ((Activity) context).findViewById(R.id.recycler_view);
		danmakuRecycler.setHasFixedSize(true);
		danmakuRecycler.setItemAnimator(new DefaultItemAnimator());

		LinearLayoutManager layoutManager = new LinearLayoutManager(context);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		layoutManager.setStackFromEnd(true);

		danmakuRecycler.setLayoutManager(layoutManager);

		danmakuAdapter = new CommentAdapter(context, danmakuRecycler);
		danmakuRecycler.setAdapter(danmakuAdapter);

		gifLayout = ((Activity) context).findViewById(R.id.gifLayOut);

		giftRecycler = ((Activity) context).findViewById(R.id.recycler_view_gift);
		giftRecycler.setHasFixedSize(true);
		giftRecycler.setItemAnimator(new DefaultItemAnimator());
		giftRecycler.addItemDecoration(new SpaceItemDecoration(20));

		layoutManager = new LinearLayoutManager(context);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		layoutManager.setStackFromEnd(true);

		giftRecycler.setLayoutManager(layoutManager);

		giftAdapter = new GiftListAdapter(context, giftRecycler);
		giftRecycler.setAdapter(giftAdapter);


		sendMsgLayer = ((Activity) context).findViewById(R.id.play_layer_sendmsg);
		messageInput = ((Activity) context).findViewById(R.id.editTextMsg);

		Button sendButton = ((Activity) context).findViewById(R.id.sendButton);
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Empty input is ignored, and the field is cleared only after a send has been
				// started.
				if (messageInput.getText().length() != 0) {
					sendTalkMsg(messageInput.getText().toString(), giftValue, biValue);
					messageInput.setText("");
				}
			}
		});
		talkButton = ((Activity) context).findViewById(R.id.talkButton);
		talkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendMsgLayer.setVisibility(View.VISIBLE);
				messageInput.requestFocus();
				// The keyboard is forced open after the input takes focus, so typing goes straight
				// into the message field.
				InputMethodManager inputManager = (InputMethodManager) ((Activity) context).getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			}
		});

		onlinePeopleText = ((Activity) context).findViewById(R.id.textview_online_people);

		diamondText = ((Activity) context).findViewById(R.id.zuanshi_num);

		mainView = ((Activity) context).findViewById(R.id.main);
		contentView = ((Activity) context).findViewById(R.id.content);

		initOnLinePeopleView();
	}

	private void initOnLinePeopleView() {
		onlineUsers = new ArrayList<User>();
		final LinearLayoutManager layoutManager = new LinearLayoutManager(context);

		onlinePeopleRecycler = ((Activity) context).findViewById(R.id.ryc_online_people);
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		onlinePeopleRecycler.setLayoutManager(layoutManager);

		onlinePeopleAdapter = new OnlinePeopleAdapter(context);
		onlinePeopleRecycler.setAdapter(onlinePeopleAdapter);

		onlinePeopleAdapter.setOnItemClickListener(new OnlinePeopleAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position, long id) {
				// A click fetches the viewer's details by the id at that position in onlineUsers,
				// which is the same list the adapter was given.
				UserManager.getInstance().fetchOtherUserDetail(onlineUsers.get(position).getId());
			}
		});

		onlinePeopleRecycler.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// load more when the list is scrolled near its end
				if (layoutManager.findLastVisibleItemPosition() + 3 >= onlinePeopleAdapter.getItemCount()) {
					// onScrolled fires on every scroll step, so each step near the end sends
					// another query.
					refreshingOnline = true;
					refreshOnlinePeople();
				}
			}
		});
	}
	
	/**
	 * Called through showGiftsWithGif on the UI thread; the lock keeps it apart from
	 * GifQueueTask's removal.
	 */
	public void queueGif(RoomMessage bean,Diamond diamond) {
		synchronized (gifQueue) {
			GifItem gifItem=new GifItem(bean, diamond);
			gifQueue.add(gifItem);
		}
	}
	
	/**
	 * Set by the constructor's sound load and played by showManVoice.
	 */
	private int soundId;
	@Override
	public void onPopItemClick(View v, final int position) {
		if (musicPlayer != null) {
			new Thread() {
				@Override
				public void run() {
					super.run();
					musicPlayer.loadSource(songs.get(position).getSongUrl());
				}
			}.start();			
		}
		songPopup.dismiss();
		
	}
	

	
	private String roomId;
	/**
	 * Stays false until the first viewer query answers, and showMessage drops messages while it is
	 * false.
	 */
	private boolean roomJoined = false;
	private SoundPool soundPool = null;
	/**
	 * Volatile because it is written on the calling thread and read on timer, callback and worker
	 * threads.
	 */
	private volatile boolean closed = false;
	private static final int MAX_SEND_ATTEMPTS = 3;
	
	
	/**
	 * The fields must be set before joinNowGroup, which reads anchorId and roomId. The
	 * announcement goes into the comment list first. musicPlayer exists only after this, so
	 * earlier song or gift sounds are skipped by their null checks.
	 */
	public void connectMessageCenter(String anchorId, String vId, UserCardPopup userCard){
		this.anchorId = anchorId;
		this.videoId = vId;
		this.roomId = vId;
		this.userCard = userCard;
		
        showFirstSystemAdContent();
		joinNowGroup();
		musicPlayer = new com.obnovan.danmeng.activity.AudioPlayer();
		
	}
	
	
	/**
	 * First URL encoding of the talk text, so "a b" becomes "a+b". Control messages pass their
	 * constants through the same path, and checkSpecialMessage compares them after parseMessage
	 * has undone both encodings.
	 */
	private void sendTalkMsg(String talkContent, String giftId, String bi) {
		try {
			talkContent = URLEncoder.encode(talkContent, "utf8");
			packAndSendTalkMsg(talkContent, giftId, bi);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	
	private void zanAction() {
		LiveManager.getInstance().likeRoom(roomId);

	}
	private void showLove() {
		// The loop runs once, so each call adds one heart. Callers reach it on the UI thread,
		// either from a touch or through runOnUiThread.
		for (int i = 0; i < 1; i++) {
			heartLayout.addHeart(randomColor());
		}
	}
	private int randomColor() {
		// nextInt(255) gives 0 to 254 for each channel.
		int r = random.nextInt(255);
		int g = random.nextInt(255);
		int b = random.nextInt(255);
		return Color.rgb(r,g,b);
	}
	
	/**
	 * closed is set before the thread starts, so displays, retries and gif steps stop at once;
	 * quitting the room and cancelling the timers happen off the calling thread.
	 */
	public  void disconnectMessageCenter() {
		closed = true;
		new Thread(){
			@Override
			public void run() {
				RongIM.getInstance().quitChatRoom(roomId, null);
				if(musicPlayer!=null){
					musicPlayer.stop();
				}
				stopTimers();
			};
		}.start();
	}

	// the room's timers, the lists' timers and the sounds end with the room
	private void stopTimers() {
		// Cancelling while holding the queue lock means a running GifQueueTask either finishes
		// rescheduling before the cancel or sees closed and returns, so it never schedules on a
		// cancelled Timer, which would throw IllegalStateException.
		synchronized (gifQueue) {
			gifTimer.cancel();
		}
		refreshTimer.cancel();
		spareTimer.cancel();
		danmakuAdapter.stop();
		giftAdapter.stop();
		soundPool.release();
	}
	/**
	 * Same shutdown, but through disconnect, so the streaming anchor also reaches the summary
	 * screen.
	 */
	public void disconnectMessageCenter(final String shareUrl,final String liveTime,final String videoTitle){
		closed = true;
		new Thread(){
			@Override
			public void run() {
				disconnect(shareUrl,liveTime,videoTitle);
				if(musicPlayer!=null){
					musicPlayer.stop();
				}
				stopTimers();
			};
		}.start();
		
	}
	/**
	 * Reverses packAndSendTalkMsg: Base64 decode, URL decode of the whole string, JSON parse, then
	 * a second URL decode of msg. A null input returns null.
	 */
	private RoomMessage parseMessage(String _content) {
		RoomMessage bean = null;
		String content = null;
		if (_content != null) {
			byte[] data_b = Base64.decode(_content, Base64.NO_WRAP);
			content = new String(data_b);
			try {
				content = URLDecoder.decode(content, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// the nickname is cut out and replaced before parsing, so its characters cannot break the JSON
			int from = content.indexOf("\",\"msg\"");
			// start points just after "name":" and from at the quote before ,"msg". For example,
			// in {"userid":"1","icon":"u","name":"A"b","msg":"hi",...} the name A"b is cut out and
			// "@#!" parsed in its place. When either key is missing, indexOf returns -1 and
			// substring throws.
			int start = "\"name\":\"".length() + content.indexOf("\"name\":\"");
			String name = content.substring(start, from);
			String newContent = content.substring(0, start) + "@#!" + content.substring(from);
			bean = JSON.parseObject(newContent, RoomMessage.class);
			// The raw name is put back after parsing, replacing the placeholder.
			bean.setName(name);
			try {
				// The second decode undoes the encoding sendTalkMsg applied to the text.
				bean.setMsg(URLDecoder.decode(bean.getMsg(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		}
		return bean;
	}
	
	/**
	 * Each call runs on its own thread because checkSpecialMessage and showGifts can load images
	 * synchronously. A null checkSpecialMessage result means the message was fully handled and
	 * adds no comment line.
	 */
	public void showMessage(final RoomMessage bean) {
		new Thread() {
			@Override
			public void run() {
				if (bean != null && roomJoined && !closed) {
					String info = checkSpecialMessage(bean);
					if (info != null) {
						if (info.equals(XApplication.getAppContext().getString(R.string.enter_rooom))) {
							
							// Enter and follow notices are shown with the local text instead of
							// the control constant.
							bean.setMsg(XApplication.getAppContext().getString(R.string.enter_rooom));
							
						} 
						if (info.equals(XApplication.getAppContext().getString(R.string.followed_anchor))) {
							
							bean.setMsg(XApplication.getAppContext().getString(R.string.followed_anchor));
						}
						
						addDanmaKuShowTextAndImage(true, bean.getMsg(),bean.getIcon(), bean.getName(),bean.getUserid());
					}
				}
			};
		}.start();
	}
	
	/**
	 * At most one delayed viewer refresh is pending at a time.
	 */
	private TimerTask refreshTask = null;
	private GifQueueTask gifTask = null;
	/**
	 * Debounces enter notices: each one cancels the pending query and schedules a new one 5 s
	 * later, so a burst of arrivals sends one query 5 s after the last. purge drops the cancelled
	 * tasks from the timer's queue.
	 */
	private void refreshOnlinePeopleWithTimer() {
		if (roomJoined && !closed) {
			if (refreshTask != null) {
				refreshTask.cancel();
			}
			refreshTask = new TimerTask() {
	    		@Override    
	        	public void run() {
	        	   refreshOnlinePeople();
	    		}  
	    	};

			refreshTimer.purge(); 
			refreshTimer.schedule(refreshTask, 5000);
		}
	}
	
	// handles control messages; returns null when nothing should be shown as text
	private String checkSpecialMessage(RoomMessage bean) {
		String text = bean.getMsg();
		if (EncodedStrings.enterRoom.equals(text)) {
			text = XApplication.getAppContext().getString(R.string.enter_rooom);
			
			// An enter notice both schedules a viewer refresh and is shown as text.
			refreshOnlinePeopleWithTimer();
			((Activity) context).runOnUiThread(new Runnable() {

				@Override
				public void run() {

					
				}
			});

		} else if (EncodedStrings.like.equals(text)) {
			((Activity) context).runOnUiThread(new Runnable() {	
				@Override
				public void run() {				
					showLove();
				}
			});
			return null;
		} else if (EncodedStrings.hidden.equals(text)) {
			return null;
		} else if (EncodedStrings.manVoice.equals(text)) {
			showManVoice();
			return null;
		} else if (EncodedStrings.gift.equals(text)) {
			// Gift messages are handled by showGifts and add no comment line.
			showGifts(bean);
			return null;
		} else if (EncodedStrings.liveEnd.equals(text)) {
			// liveEnded is set but nothing is shown; the owner decides what to do.
			liveEnded = true;
			return null;
		} else if (EncodedStrings.followAnchor.equals(text)) {
			text =  XApplication.getAppContext().getString(R.string.followed_anchor);
		} else {
			// Any other message returns non-null text, so showMessage displays bean.getMsg()
			// unchanged.
			text = " " + bean;
		}
		return text;
	}

	/**
	 * Runs on showMessage's worker thread. Coins are counted for any gift message, even when the
	 * id is not in the list, but only known gifts are shown.
	 */
	public void showGifts(RoomMessage bean) {
		if (gifts != null) {
			Diamond gift = null;
			for (int i = 0; i < gifts.size(); i++) {
				if (gifts.get(i).getId() == Integer.parseInt(bean.getGift())) {
					gift = gifts.get(i);
					break;
				}
			}

			try {
				// The total is read back from the displayed text and the message's coins added:
				// "120" plus "30" shows "150". Non-numeric text or coins skip both the display and
				// receivedBi.
				int total = Integer.valueOf(diamondText.getText().toString().trim());
			
				total += Integer.valueOf(bean.getBi());

				final int tp = total;
						
				((Activity) context)
						.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							diamondText.setText(tp+"");
						}
				});
		
				receivedBi += Integer.parseInt(bean.getBi());
			} catch (NumberFormatException e1) {
				e1.printStackTrace();
			}
			

			if (gift != null) {
				// Animations ending in ".gif" wait in the gif queue to be played one at a time;
				// any other image becomes a gift-list entry with count 1, keyed by the gift name.
				if(gift.getAnimation().endsWith(".gif"))
				{
				  showGiftsWithGif(bean, gift);
				}
				else
				{
				final GiftListAdapter.GiftEntry ge = giftAdapter.createGiftEntry();
				ge.nickName = bean.getName();
				// These loads block, which is acceptable here because this runs off the UI thread.
				ge.iconDrawable = getDrawableFromUrl(bean.getIcon());
				ge.giftDrawable = getDrawableFromUrl(gift.getAnimation());
				ge.message = XApplication.getAppContext().getString(R.string.send_a) + gift.getName();
				ge.key = gift.getName();
				ge.count = 1;
				
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						giftAdapter.addGift(ge);
					}
				});
				
				}
			}
		}
	}
	
	/**
	 * Sends a gift control message with the gift id and coin value in the gift and bi fields;
	 * receivers, and this client once the send succeeds, process it through showGifts.
	 */
	public void sendGiftWithId(final int giftId,final int bi) {
		new Thread(new Runnable(){
			@Override
			public void run() {
				sendTalkMsg(EncodedStrings.gift, giftId + "", bi + "");
			}
		}).start();
	}
	public void sendManVoiceShow() {
		sendTalkMsg(EncodedStrings.manVoice, giftValue, biValue);
	}
	public void sendLiveEndEvent() {	
		sendTalkMsg(EncodedStrings.liveEnd, "0", "0");
	}
	
	public void showManVoice() {
		// Plays the sample loaded in the constructor once (loop 0) at normal rate (1).
		soundPool.play(soundId, 100, 100, 1, 0, 1);
	}
	/**
	 * Loads synchronously, so it must not run on the UI thread. A null url, a failed load or any
	 * exception returns defaultHeader; otherwise the image is cropped to a centred square and
	 * rounded into a circle.
	 */
	public Drawable getDrawableFromUrl(String url) {

		Bitmap headerBitmap = null;
		Drawable result = null;

		try {
			
			if (url == null) {
				result = defaultHeader;
			} else {
				headerBitmap = XApplication.getImageLoader().loadImageSync(url,AppUtils.getDisplayOptions(R.drawable.ic_launcher));
				
				
				if (headerBitmap != null) {
					// crop to a centred square before rounding
					Bitmap bitmap2 = null;
					if (headerBitmap.getWidth() >= headerBitmap.getHeight()) {
						// For a wide image the square is centred horizontally: 300x200 starts at x
						// = 150 - 100 = 50 and takes 200x200. Tall images are centred vertically
						// the same way.
						bitmap2 = Bitmap.createBitmap(headerBitmap, headerBitmap.getWidth() / 2 - headerBitmap.getHeight() / 2, 0, headerBitmap.getHeight(), headerBitmap.getHeight());
					} else {
						bitmap2 = Bitmap.createBitmap(headerBitmap, 0, headerBitmap.getHeight() / 2 - headerBitmap.getWidth() / 2, headerBitmap.getWidth(), headerBitmap.getWidth());
					}
					RoundedBitmapDrawable outer = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap2);
					result = outer;
					// A radius of half the side turns the square into a circle.
					outer.setCornerRadius(bitmap2.getWidth() / 2);
					outer.setAntiAlias(true);
				} else {
					result = defaultHeader;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			result = defaultHeader;
		}
		return result;
	}
	
	private void addDanmaKuShowTextAndImage(boolean isName, String body,
			String iconUrl, String name,String userid) {
		final CommentAdapter.CommentItem item = danmakuAdapter.createItem();
		// The line is name, space, body. The body span runs from name.length() to
		// name.length()+body.length()+1, which is the full length, so it also covers the
		// separating space.
		SpannableStringBuilder builder = new SpannableStringBuilder(name + " " + body);
		if (body.equals(XApplication.getAppContext().getString(R.string.enter_rooom))) {
			ForegroundColorSpan nameSpan = new ForegroundColorSpan(Color.parseColor("#FF0066"));
			ForegroundColorSpan bodySpan = new ForegroundColorSpan(Color.parseColor("#ff9900"));
			builder.setSpan(nameSpan, 0, name.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			builder.setSpan(bodySpan, name.length(), name.length() + body.length() + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		} else if (body.equals(XApplication.getAppContext().getString(R.string.followed_anchor))) {
			ForegroundColorSpan nameSpan = new ForegroundColorSpan(Color.parseColor("#FF0066"));
			ForegroundColorSpan bodySpan = new ForegroundColorSpan(Color.parseColor("#FBC02D"));
			builder.setSpan(nameSpan, 0, name.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			builder.setSpan(bodySpan, name.length(), name.length() + body.length() + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		} else {
			ForegroundColorSpan nameSpan = new ForegroundColorSpan(Color.parseColor("#FF0066"));
			ForegroundColorSpan bodySpan = new ForegroundColorSpan(Color.WHITE);
			builder.setSpan(nameSpan, 0, name.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			builder.setSpan(bodySpan, name.length(), name.length() + body.length() + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		}
		
		item.content = builder;
		
		// Icon and name are left null, so the entry is shown as the styled text only.
		item.icon = null;

		item.name = null;
		
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Added on the UI thread because the caller runs on a worker thread.
				danmakuAdapter.addItem(item);
			}
		});
	}
	
	/**
	 * Adds a "notes:value" announcement line when both parts are set. The value span starts at the
	 * colon and ends at notes+value+1, the full length.
	 */
	private void showFirstSystemAdContent(){
		
		if(XApplication.appConfig.announcementValue==null){
			return ;
		}
		if(XApplication.appConfig.announcementNotes==null){
			return ;
		}
		String text = XApplication.appConfig.announcementNotes+":"+XApplication.appConfig.announcementValue;
		
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		 	ForegroundColorSpan notesSpan = new ForegroundColorSpan(Color.parseColor("#ff9900"));
		 	builder.setSpan(notesSpan, 0, XApplication.appConfig.announcementNotes.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		 	ForegroundColorSpan valueSpan = new ForegroundColorSpan(Color.parseColor("#0099cc"));
		 	builder.setSpan(valueSpan, XApplication.appConfig.announcementNotes.length(),XApplication.appConfig.announcementNotes.length()
		 			+ XApplication.appConfig.announcementValue.length()+1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		 	 final CommentAdapter.CommentItem item = danmakuAdapter.createItem();
		 	 item.content = builder;

		 	 item.icon = null;

		 	 item.name = null;
		 	 
		 	((Activity) context).runOnUiThread(new Runnable() {
		 		@Override
		 		public void run() {
		 			danmakuAdapter.addItem(item);
		 			danmakuRecycler.smoothScrollToPosition(danmakuAdapter.getItemCount()-1);
		 		}
		 	});
	}
	/**
	 * A BitmapDrawable's own bitmap is returned as is, not copied; any other drawable is drawn
	 * into a new ARGB_8888 bitmap of its intrinsic size, or 1x1 when it reports no size.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			if(bitmapDrawable.getBitmap() != null) {
				return bitmapDrawable.getBitmap();
			}
		}
		Bitmap bitmap;
		if(drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		} else {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		}
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}
	
	/**
	 * The add is posted to the UI thread; the queue lock still guards it against the timer thread.
	 */
	public void showGiftsWithGif(final RoomMessage bean,final Diamond gift){
		((Activity) context).runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		    	queueGif(bean,gift);
		    }
		});
		
	
	}
	/**
	 * The host activity must forward its results here for share callbacks to complete.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		UMShareAPI.get(context).onActivityResult(requestCode, resultCode, data);
	}

	public int getOnLinePeopleNum(){
		return onlineCount;
	}
	
		// shows queued gift animations one at a time and reschedules itself for the next one
		class GifQueueTask extends TimerTask{
			@Override
			public void run() {
				// The lock is held for the whole step, so stopTimers cannot cancel the timer
				// between the closed check and the rescheduling below.
				synchronized (gifQueue) {
					if (closed) {
						return;
					}
					((Activity) context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							gifLayout.destroyDrawingCache();
							gifLayout.setVisibility(View.GONE);
						}
					});
					if (gifQueue.size()>0) {
						final GifItem item = gifQueue.remove(0);
						// A gif cached in GIF_DIR under the URL's file name is used when present;
						// otherwise the remote URL is used. Sounds are resolved the same way, but
						// only when the gift has one.
						File gifF = new File(AppConstants.GIF_DIR,FilenameUtils.getName(item.gift.getAnimation()));
						String uriGifString = null;
						if (gifF.exists()) {
							uriGifString = gifF.toURI().toString();
						} else {
							uriGifString = item.gift.getAnimation();
						}
						
						String uriMp3String = null;
						if (item.gift.getSound()!=null&&item.gift.getSound().length()!=0) {
							uriMp3String = item.gift.getSound();
							File mp3F = new File(AppConstants.GIF_DIR,FilenameUtils.getName(uriMp3String));
							if (mp3F.exists()) {
								Log.i("TAG", "文件已经存在！");
								uriMp3String = mp3F.getAbsolutePath(); 
							}
						}
						final String uri=uriGifString;
						// the sender's icon is loaded here, off the UI thread
						final Drawable senderIcon = getDrawableFromUrl(item.bean.getIcon());
						((Activity) context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ImageView imageViewIcon=gifLayout.findViewById(R.id.imageView_icon_sender);
								imageViewIcon.setImageDrawable(senderIcon);
								StrokeTextView textViewNotes=gifLayout.findViewById(R.id.textView_notes_sender);
								textViewNotes.setText(item.bean.getName()+ XApplication.getAppContext().getString(R.string.send_a) + item.gift.getName());
								// Auto-play is turned off so the listener starts the animation and
								// stops it after the gift's timesize seconds.
								final SimpleDraweeView draweeView=gifLayout.findViewById(R.id.play_gifs_view);
								gifLayout.setVisibility(View.VISIBLE);
								ControllerListener<ImageInfo> listener = new BaseControllerListener<ImageInfo>() {
								    @Override
								    public void onFinalImageSet(String id, ImageInfo imageInfo, final Animatable animatable) {
								        if (animatable != null) {
								        	draweeView.setVisibility(View.VISIBLE);
								        	animatable.start();
								        	draweeView.postDelayed(new Runnable() {
								        	        @Override
								        	        public void run() {
								        	            animatable.stop();
								        	            
								        	        }
								        	    
								        	}, item.gift.getTimesize()*1000);
								        }
								    }
								};
								ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(uri))
										.build();
								DraweeController controller = Fresco.newDraweeControllerBuilder()
									    .setImageRequest(request)
									    .setAutoPlayAnimations(false)
									    .setControllerListener(listener)
									    .build();
								draweeView.setController(controller);
							}
						});					
						final String soundPath = uriMp3String;
						new Thread(new Runnable(){
							@Override
							public void run() {
								if (musicPlayer!=null&&soundPath!=null) {
									musicPlayer.loadSource(soundPath);
								}
							}
						}).start();		
						// The periodic task is replaced by a fresh one whose first run waits
						// timesize seconds (3 s when timesize is 0 or less). For example, timesize
						// 5 means the next gif is checked after 5 s, then every second while the
						// queue is empty.
						gifTask.cancel();
						gifTask=new GifQueueTask();	
						if(item.gift.getTimesize()>0){
							gifTimer.schedule(gifTask, item.gift.getTimesize()*1000, 1000);
							// Music is paused only for gifts with a duration; gifts without one
							// leave playback running.
							if (musicPlayer!=null&&musicPlayer.isPlaying()) {
								musicPlayer.pause();
							}
						}else {
							gifTimer.schedule(gifTask, 3000, 1000);
						}
					}
				}
			}
		}
		private class GifItem {
			public GifItem(RoomMessage bean,Diamond gift) {
				this.bean = bean;
				this.gift = gift;
			}
			RoomMessage bean;
			Diamond gift;
		}

	/**
	 * Must be constructed after the activity's layout is set, since init and the lines below look
	 * up views by id. The gif task is scheduled first, with its first run after 1 s and then every
	 * second. The SoundPool holds a single stream.
	 */
	public Messager(Activity activity, MediaController mediaCtrl) {
		context=activity;
		self=this;
		if(gifTask==null){
			gifTask=new GifQueueTask();
			gifTimer.schedule(gifTask, 1000, 1000);			
		}
		init();
		mediaController = mediaCtrl;
		defaultHeader = XApplication.getAppContext().getResources().getDrawable(R.drawable.default_header);
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		soundId = soundPool.load(activity, R.raw.man_voice, 1);
		heartLayout = activity.findViewById(R.id.amaya_heart_layout);
		ImageView shareButton = activity.findViewById(R.id.shareButton);

		shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharePopupWindow sharePopup = SharePopupWindow.getInstance(context);
				sharePopup.setListener(new SharePopupWindow.ShareActionListener() {
					
					@Override
					public void onShare(SHARE_MEDIA medial) {
						// Shares with the current title, content and video path, using the
						// thumbnail as image, to whichever target the popup reports.
						ShareHelper.getInstance().share((Activity)context, medial, shareTitle, shareContent, shareVideoPath, new UMImage(context, shareVideoThumb), null);	
					}

					@Override
					public void onCancel() {
						
					}
				});
				sharePopup.show(mainView);

			}
		});
	}

}
