/*
 * Plays one video or live stream full screen, with a gift popup, a chat entry point, a shake
 * gesture that jumps to the next live room and a running live-time counter. onCreate reads the
 * host's details and stream address from the launching Intent, wires the player callbacks and
 * connects the message center through Messager. Playback events then go to onCompletion, onError,
 * onInfo and onPrepared, which show or hide the buffering indicator and schedule reconnects
 * through the single shared retryRunnable. Network results come back as EventBus events on the
 * main thread, and the onEventMainThread handlers use them to update the balance, the gift list
 * and the user card.
 */
package com.obnovan.danmeng.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Vibrator;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.network.ApiResponses;
import com.obnovan.danmeng.network.DiamondModel;
import com.obnovan.danmeng.network.LiveManager;
import com.obnovan.danmeng.network.UserManager;
import com.obnovan.danmeng.bean.Diamond;
import com.obnovan.danmeng.bean.LiveHallListVo;
import com.obnovan.danmeng.bean.RoomMessage;
import com.obnovan.danmeng.bean.User;
import com.obnovan.danmeng.fragment.HollFragment;
import com.obnovan.danmeng.pay.Base64Util;
import com.obnovan.danmeng.util.AppUtils;
import com.obnovan.danmeng.util.ImageLoaderManager;
import com.obnovan.danmeng.util.Messager;
import com.obnovan.danmeng.util.ShakeDetector;
import com.obnovan.danmeng.util.UserCardPopup;
import com.obnovan.danmeng.view.GifView;
import com.obnovan.danmeng.widget.MediaController;
import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLMediaPlayer;
import com.pili.pldroid.player.widget.PLVideoView;
import com.belretix.fragment.MyConversationFragment1;
import com.belretix.fragment.MyConversationListFragment1;
import com.umeng.analytics.MobclickAgent;

import io.rong.eventbus.EventBus;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayerActivity extends FragmentActivity implements
		PLMediaPlayer.OnCompletionListener, PLMediaPlayer.OnErrorListener, PLMediaPlayer.OnInfoListener,
		PLMediaPlayer.OnPreparedListener, PLMediaPlayer.OnVideoSizeChangedListener {
	private static final String TAG = "VideoPlayerActivity";
	/**
	 * Set in onCreate and cleared in onDestroy unless a newer screen has set it. The chat button
	 * opens fragments through it.
	 */
	public static VideoPlayerActivity instance;
	/**
	 * Only set for live streams; vibrate() uses it from the shake listener.
	 */
	private Vibrator vibrator;
	private ShakeDetector shakeDetector;
	/**
	 * Base reconnect delay in milliseconds; onResume and onPrepared reset retryDelay to it.
	 */
	private static final int DEFAULT_DELAY = 3000;
	/**
	 * Gifts shown on each page of the gift pager, so 17 gifts need (17 + 7) / 8 = 3 pages.
	 */
	private static final int GIFTS_PER_PAGE = 8;
	/**
	 * Static, so every instance of this screen shares one count; onCreate and onCompletion reset
	 * it and IO errors raise it.
	 */
	private static int retryCount = 0;
	private PowerManager.WakeLock wakeLock;
	private String hlsUrl;
	private String userId;
	private String videoId;
	private String thumbUrl;
	private User targetUser;
	/**
	 * Index into HollFragment.liveHalls that the shake listener uses to choose the next room.
	 */
	private int position;
	private Context context;
	private Timer timer;
	private TimerTask timerTask;
	private boolean attention;
	private boolean isLive = false;
	/**
	 * Elapsed live time in seconds; it starts from the Intent and the timer adds one for each
	 * second of visible playback.
	 */
	private Long timeStart;
	private View giftPopupView;
	private ImageView chatButton;
	private ImageView giftButton;
	private GifView loadingGif;
	private PLVideoView videoView;
	private List<RoomMessage> beans;
	private Button sendButton;
	private String videoPath;
	/**
	 * The one pending reconnect; every scheduler removes the old one before posting a new one, so
	 * at most one reconnect waits at a time.
	 */
	private Runnable retryRunnable;
	public static int enterNum = 0;
	private User user;
	private MyConversationListFragment1 conversationFragment;
	/**
	 * The fragment most recently passed to showFragment; onBackPressed checks its type to decide
	 * whether Back closes a conversation or leaves the player.
	 */
	public Fragment currentFragment;
	private UserCardPopup userCard;
	private TextView diamondCountView;
	private TextView showBinView;
	private TextView timeView;
	private ViewPager giftPager;
	private GiftPagerAdapter giftPagerAdapter;
	private View giftGridParent;
	private View rootView;
	private PopupWindow giftPopup;
	/**
	 * False until the first UserHolder event, which only refreshes the card; later events also pop
	 * the card open.
	 */
	private boolean userSet = false;
	private View bufferingIndicator;
	private ImageView coverImage;
	private int giftId;
	/**
	 * Zero means no gift is selected, and the send button then does nothing.
	 */
	private int giftPrice = 0;
	private GridView giftGrid;
	private Messager messager;
	private MediaController mediaController = null;
	/**
	 * Grows by 200 ms for each end-of-stream reconnect after completion, so the waits run 3000,
	 * 3200, 3400 ms until a prepare or resume resets it.
	 */
	private int retryDelay = DEFAULT_DELAY;
	private int mediaSourceType = 1;
	private long startTime;
	/**
	 * Playback position saved in onPause so that onResume can seek back to it for non-live video.
	 */
	private long lastPosition = 0L;
	/**
	 * Remaining entries of a brace-wrapped list of paths, played in order by onCompletion.
	 */
	private ArrayList<String> playlist = null;
	private String animationUrl;
	private String orderId;

	/**
	 * Set once playback completes; onError only reconnects on the end-of-stream code after this is
	 * true.
	 */
	private boolean mCompleted = false;
	private ImageButton closeButton;
    private ViewPager playerPager;
	    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The wake lock is only created here; onResume acquires it and onPause releases it, so the
		// two calls stay paired.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
				PowerManager.FULL_WAKE_LOCK, "VideoPlayerActivity");
		setContentView(R.layout.activity_player);
		context = this;
		instance = this;
		// Registering before the requests below are issued lets their result events reach the
		// onEventMainThread handlers.
		EventBus.getDefault().register(this);

		// Must be inflated before bindViews, which looks up the balance text, gift pager and send
		// button inside this view; in the other order those lookups would fail.
		giftPopupView = getLayoutInflater().inflate(R.layout.sendgift_dialog,
				null);

        bindViews();

		giftPopup = new PopupWindow(giftPopupView,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		giftPopup.setFocusable(true);
		// An empty background together with outside-touchable lets a tap outside the popup dismiss
		// it.
		giftPopup.setBackgroundDrawable(new BitmapDrawable());
		giftPopup.setOutsideTouchable(true);

        // The three pages already exist in the layout; a limit of 2 keeps all of them alive, and
        // opening on page 1 leaves a page on each side to swipe to.
        playerPager.setOffscreenPageLimit(2);
        PlayerPagerAdapter pagerAdapter = new PlayerPagerAdapter();
        playerPager.setAdapter(pagerAdapter);
        playerPager.setCurrentItem(1);

		userId = getIntent().getStringExtra("userid");
		videoId = getIntent().getStringExtra("videoid");
		timeStart = getIntent().getLongExtra("timestart", 0L);
		thumbUrl = getIntent().getStringExtra("video_thumb");
		attention = getIntent().getBooleanExtra("attention", false);
		position = getIntent().getIntExtra("position", 0);
		enterNum = getIntent().getIntExtra("enters", 100);
		videoPath = getIntent().getStringExtra("videoPath");
		String userIcon = getIntent().getStringExtra("usericon");
		String nickName = getIntent().getStringExtra("userNickName");
		String type = getIntent().getStringExtra("type");
		String summary = getIntent().getStringExtra("summary");
		String fanNum = getIntent().getStringExtra("fanNum");
		String followNum = getIntent().getStringExtra("followNus");
		String sendNum = getIntent().getStringExtra("sendNum");
		String xiubiNum = getIntent().getStringExtra("xiubiNum");
		String level = getIntent().getStringExtra("level");
		String videoCnname = getIntent().getStringExtra("videoCnname");
		int sex = getIntent().getIntExtra("sex", 2);

		// Results of these four requests come back as the events handled by the onEventMainThread
		// methods near the end of the class.
		DiamondModel.getInstance().loadGiftList();
		UserManager.getInstance().fetchBalanceById(
				XApplication.currentUser.getUserId());
		UserManager.getInstance().fetchOtherUserDetail(userId);
		LiveManager.getInstance().reportIntoRoom(videoId);
		
		if (type.equals("live")) {
			isLive = true;
			vibrator = (Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE);
			shakeDetector = new ShakeDetector(this);
			shakeDetector.setOnShakeListener(new ShakeDetector.OnShakeListener() {
				@Override
				public void onShake() {
					vibrate();
					// switch to the next room of the live hall list, if there is one
					if (HollFragment.liveHalls != null && position != HollFragment.liveHalls.size()) {
						LiveHallListVo liveHallListVo = HollFragment.liveHalls
								.get(position++);
						Intent intent = new Intent(VideoPlayerActivity.this,
								VideoPlayerActivity.class);
						if (liveHallListVo.getLiveOrRecording().equals("1")) {
							intent.putExtra("videoPath",
									liveHallListVo.getHLSPlaybackURLs());
						} else {
							intent.putExtra("videoPath",
									liveHallListVo.getOriginUrl());
						}
						intent.putExtra("userid", liveHallListVo.getUserId());
						intent.putExtra("usericon", liveHallListVo.getIconUrl());
						intent.putExtra("userNickName", liveHallListVo.getNickName());
						// Seconds since the room went live: a begin time 90,000 ms before now
						// gives 90.
						intent.putExtra(
								"timestart",
								(System.currentTimeMillis() - liveHallListVo
										.getLiveBeginTime()) / 1000L);
						intent.putExtra("videoid", liveHallListVo.getVideoId());
						intent.putExtra("type", "live");
						intent.putExtra("ad_click", liveHallListVo.getAdRelationUrl());
						intent.putExtra("video_thumb",
								liveHallListVo.getSnapShotTargetUrl());
						intent.putExtra("summary", liveHallListVo.getNoticeWord());
						intent.putExtra("fanNum",
								String.valueOf(liveHallListVo.getFansNum()));
						intent.putExtra("followNus",
								String.valueOf(liveHallListVo.getFocusNum()));
						intent.putExtra("sendNum",
								String.valueOf(liveHallListVo.getSendDiamondsNum()));
						intent.putExtra("xiubiNum",
								String.valueOf(liveHallListVo.getTotalShowBinNum()));
						intent.putExtra("sex", liveHallListVo.getSex());
						intent.putExtra("enters", liveHallListVo.getEnterManTime());
						intent.putExtra("attention",liveHallListVo.getAttention());
						intent.putExtra("position", position);
						intent.putExtra("level",
								String.valueOf(liveHallListVo.getUserLevel()));
						AppUtils.startActivity(VideoPlayerActivity.this, intent);
						// The current screen finishes so that only the new room's player stays
						// open.
						VideoPlayerActivity.this.finish();
					}
				}
			});
		} else {
			isLive = false;
		}
		if (videoPath == null) {
			finish();
		} else {
			// A path such as {"a","b"} is stripped of braces and quotes and split on commas; "a"
			// plays now and "b" waits in the playlist.
			if (this.videoPath.startsWith("{")) {
				playlist = new ArrayList<String>();
				String[] videos = videoPath.replace("{", "").replace("}", "")
						.replace("\"", "").split(",");
				for (int k = 0; k < videos.length; k++) {
					playlist.add(k, videos[k]);
				}
				videoPath = playlist.get(0);
				playlist.remove(0);
			}

			if (videoPath.contains(".m3u8")) {
				hlsUrl = videoPath;
			} else if (TextUtils.equals(type, "live")) {
				hlsUrl = videoPath.replace("player", "hls")
						.replace("-rtmp", "-hls").replace("rtmp", "http")
						+ ".m3u8";
			} else {
				hlsUrl = videoPath.replace("player", "hls")
						.replace("-rtmp", "-hls").replace("rtmp", "http");
			}

			// Only http and rtmp addresses are played; any other scheme closes the screen with a
			// toast.
			if (videoPath.startsWith("http://")
					|| videoPath.startsWith("rtmp://")) {
				User mUser = new User();
				// A missing or non-numeric count makes parseInt throw, so the remaining setters
				// are skipped and the card gets a partly filled user.
				try {
					mUser.setUserId(userId);
					mUser.setIconUrl(userIcon);
					mUser.setNickName(nickName);
					mUser.setNoticeWord(summary);
					mUser.setSex(sex);
					mUser.setFansNum(Integer.parseInt(fanNum));
					mUser.setFocusNum(Integer.parseInt(followNum));
					mUser.setSendDiamondsNum(Integer.parseInt(sendNum));
					mUser.setTotalShowBinNum(Integer.parseInt(xiubiNum));
					mUser.setUserLevel(Integer.parseInt(level));
				} catch (Exception e) {
					e.printStackTrace();
				}
				userCard = new UserCardPopup(this, mUser, rootView,
						findViewById(R.id.imageViewIcon), videoId);
				setUser(mUser);
				UserManager.currentUser = this.user;
				UserManager.getInstance().fetchBalance();
				TextView nickNameView = findViewById(R.id.textViewNickName);
				nickNameView.setText(nickName);
				// Opens the conversation list in the conversation container and adds it to the
				// back stack, so Back closes it rather than the player.
				chatButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						conversationFragment = MyConversationListFragment1
								.newInstance();
						VideoPlayerActivity.instance.showFragment(
								conversationFragment, true);
					}
				});
				closeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Playback is stopped before onBackPressed, which may finish the screen.
						videoView.stopPlayback();
						onBackPressed();
					}
				});
				giftButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					    giftPopup.setAnimationStyle(R.style.sendgift_style);
						giftPopup.showAtLocation(rootView, Gravity.BOTTOM, 0,
								0);
						// Ceiling division for the page count: 17 gifts give 3 pages, no gifts
						// give 0 pages and an empty pager.
						int pageCount = (gifts.size() + GIFTS_PER_PAGE - 1)
								/ GIFTS_PER_PAGE;
						// Pages are rebuilt from the current gifts list on every opening, so a
						// list that arrived later shows up the next time the popup opens.
						giftAdapters.clear();
						giftViews.clear();
						LayoutInflater inflater = LayoutInflater.from(giftPopupView
								.getContext());
						for (int i = 0; i <pageCount; i++) {
							giftGridParent = inflater.inflate(
									R.layout.gift_gridview, null);
							giftGrid = giftGridParent
									.findViewById(R.id.gridview);
							GiftAdapter giftAdapter = new GiftAdapter(context, i,
									gifts);
							giftGrid.setAdapter(giftAdapter);
							// Clears any earlier selection, so Send is ignored until a gift in the
							// new grid is tapped.
							giftPrice = 0;
							giftGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									// getItemAtPosition goes through GiftAdapter.getItem, which
									// adds the page offset, so the Diamond taken here is the one
									// shown in that cell.
									Diamond gift = (Diamond) parent.getItemAtPosition(position);
									giftPrice = gift.getDiamondsNum();
									giftId = gift.getId();
									animationUrl = gift.getAnimation();
									SimpleDateFormat format=new SimpleDateFormat("MMddHHmmss", Locale.getDefault());
									Date date =new Date();
									String time=format.format(date);
									Random random =new Random();
									// The order id is the user id plus the first 15 characters of
									// the MMddHHmmss time joined with a random int; time
									// 0314153045 and random 123456789 give 031415304512345 after
									// the user id.
									orderId = XApplication.currentUser.getUserId()+(time+random.nextInt()).substring(0, 15);
								}
							});
							giftAdapter.notifyDataSetChanged();
							giftAdapters.add(giftAdapter);
							giftViews.add(giftGridParent);
						}
						giftPagerAdapter = new GiftPagerAdapter();
						giftPager.setAdapter(giftPagerAdapter);
						giftPagerAdapter.notifyDataSetChanged();
						sendButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (giftPrice == 0) {
									return;
								}
								// The balance is parsed back from the popup's text, so it is only
								// as current as the last UserInfoHolder event.
								int myBalance = Integer.valueOf(diamondCountView
										.getText().toString());
								// When the balance is short, a dialog offers to open
								// DiamondActivity and no gift is sent.
								if (myBalance < giftPrice) {
									new AlertDialog.Builder(
											VideoPlayerActivity.this)
											.setTitle(
													getString(R.string.prompt))
											.setMessage(
													getString(R.string.go_to_pay))
											.setPositiveButton(
													getString(R.string.confirm),
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															Intent intent = new Intent(
																	VideoPlayerActivity.this,
																	DiamondActivity.class);
															startActivity(intent);
														}
													})
											.setNegativeButton(
													getString(R.string.cancel),
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															dialog.dismiss();
														}
													}).show();
									return;
								} else {
									    // The popup closes only for gif animations; for other
									    // gifts it stays open.
									    if(animationUrl.contains(".gif")){
										  giftPopup.dismiss();
										}
									// The result comes back as the SendDiamondsResult event.
									DiamondModel.getInstance().sendDiamonds(
											userId, giftPrice, orderId);
								}
							}
						});
					}
				});
				// The cover stays hidden until the blurred thumbnail is ready.
				coverImage.setVisibility(View.INVISIBLE);
				if (thumbUrl == null) {
					thumbUrl = userIcon;
				}
				(new Thread() {
					@Override
					public void run() {
						// loadImageSync blocks, so the load and blur run on this thread and only
						// setting the bitmap goes back to the UI thread.
						if (thumbUrl == null || AppUtils.skipCoverImage) {
							return;
						}
						final Bitmap bm = ImageLoaderManager.getInstance().loadImageSync(thumbUrl);
						if (bm != null) {
							// Gives the blur an ARGB_8888 bitmap, which matches the four-byte U8_4
							// element the blur script is created with.
							Bitmap copiedBitmap = copyBitmap(bm);
							final Bitmap blurredBitmap = blurBitmap(copiedBitmap);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									coverImage.setVisibility(View.VISIBLE);
									coverImage.setImageBitmap(blurredBitmap);
								}
							});
						}
					}
				}).start();
				// Live streams get no seek controls; recorded video attaches the controller to the
				// player and shows it.
				if (isLive) {
					mediaController.setVisibility(View.GONE);
				} else {
					mediaController.setVisibility(View.VISIBLE);
					mediaController.setMediaPlayer(videoView);
					videoView.setMediaController(mediaController);
					mediaController.setShowing(true);
				}
				messager = new Messager(this, mediaController);
				// The share address carries hlsUrl Base64-encoded as its liveid parameter.
				String shareVideoUrl = "http://share.example/service/user/downloadapp?liveid="+Base64Util.encode(hlsUrl.getBytes());
				messager.setAdClickUrl(getIntent().getStringExtra("ad_click"));
				messager.setShareVideoPath(shareVideoUrl);
				messager.setShareVideoThumb(thumbUrl);
				messager.setShareTitle("你想知道的，都在示例直播！");
				if(!TextUtils.isEmpty(videoCnname)){
					messager.setShareContent(nickName+"正在示例直播\""+videoCnname+"\", 快来看看吧");
				}else{
					messager.setShareContent("想知道我在示例直播看什么？点开就知道了！");
				}
				// The message center is disconnected again in onBackPressed, onCompletion's end
				// branch and onDestroy.
				messager.connectMessageCenter(userId, videoId,
						userCard);
				AVOptions options = new AVOptions();
				options.setInteger("mediacodec", 0);
				options.setInteger("rtmp_buffer", 1000);
				options.setInteger("get-av-frame-timeout", 10 * 1000);
				// Live playback turns on live-streaming mode and the nobuffer flag; recorded video
				// turns live-streaming off.
				if (isLive) {
					options.setInteger("live-streaming", 1);
					options.setString("fflags", "nobuffer");
				} else {
					options.setInteger("live-streaming", 0);
				}
				videoView.setAVOptions(options);
				videoView.setVideoPath(videoPath);
				videoView.setDisplayAspectRatio(2);
				// All four player callbacks are handled by this activity's overrides below.
				videoView.setOnErrorListener(this);
				videoView.setOnCompletionListener(this);
				videoView.setOnInfoListener(this);
				videoView.setOnPreparedListener(this);
				videoView.requestFocus();
				retryCount = 0;
				// On ACTION_UP the controller toggles; every touch also hides the message input
				// layer and the keyboard. The touch counts as consumed only when
				// hideSoftInputFromWindow reports that it hid the keyboard.
				View.OnTouchListener listener = new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (mediaController != null) {
							if (event.getAction() == MotionEvent.ACTION_UP) {
								mediaController.setShowing(!mediaController.isShowing());
							}
						}
						findViewById(R.id.play_layer_sendmsg).setVisibility(View.INVISIBLE);
						return ((InputMethodManager) getSystemService(
								Context.INPUT_METHOD_SERVICE))
								.hideSoftInputFromWindow(getWindow().getDecorView()
										.getWindowToken(), 0);
					}
				};
				findViewById(R.id.recycler_view).setOnTouchListener(listener);
				// Stays visible until onPrepared or a buffering-end event hides it.
				setBufferingVisible(View.VISIBLE);
				timer=new Timer();
				// Runs on the timer's own thread every 1000 ms and counts only while playing with
				// the buffering indicator hidden, so 90 becomes 91; the text update is posted to
				// the UI thread.
				timerTask=new TimerTask() {
					@Override
					public void run() {
						if(!bufferingIndicator.isShown() && videoView.isPlaying()){
						  timeStart++;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(timeView!=null) timeView.setText(AppUtils.formatDuration(timeStart));
							}
						});
						}
					}
				};
				timer.scheduleAtFixedRate(timerTask,0, 1 * 1000);
				// Start of the play-duration measure reported in onBackPressed.
				startTime = System.currentTimeMillis();
			} else {
				finish();
				AppUtils.showToast(this, getString(R.string.this_live_is_not_exist));
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Each acquire here is matched by the release in onPause.
		wakeLock.acquire();
		MobclickAgent.onResume(this);
		retryDelay = DEFAULT_DELAY;
		// Recorded video resumes from the position saved in onPause; a saved 0 means there is
		// nothing to seek to, so playback just starts.
		if(videoView!=null&&!isLive&&lastPosition!=0){
           videoView.seekTo(lastPosition);
           videoView.start();
		}else{
			videoView.start();
		}
	}

	@Override
	public void onPause() {
		super.onPause();	
		wakeLock.release();				
		if(videoView!=null){
		  // The position has to be read before pause so that onResume can seek back to it.
		  lastPosition = videoView.getCurrentPosition();
		  videoView.pause();
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
		MobclickAgent.onPause(this);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared only if no newer screen has taken the field over, for example one opened by a
		// shake.
		if (instance == this)
			instance = null;
		if (userCard!=null) {
			userCard.dismiss();
		}
		// Cancelling the timer ends its thread, so the live-time counter stops.
		if (timer != null) {
			timer.cancel();
		}
		if (timerTask != null) {
			timerTask.cancel();
		}
		if (videoView != null) {
			videoView.stopPlayback();
			EventBus.getDefault().unregister(this);
			// Resets the static viewer count that onCreate took from the Intent.
			enterNum = 0;
		}
		if(loadingGif!=null){
		  loadingGif.release();
		}
		if (shakeDetector != null) {
			shakeDetector.stop();
		}
		if (messager != null) {
			messager.disconnectMessageCenter();
		}
	}

	@Override
	public void onCompletion(PLMediaPlayer pLMediaPlayer) {
		// Marks completion so that the end-of-stream error branch in onError can reconnect.
		mCompleted  = true;
		retryCount = 0;
		// Three outcomes: the next playlist entry starts after 2000 ms; a live stream that has not
		// ended is reopened after retryDelay; otherwise playback ends.
		if (playlist != null && !playlist.isEmpty()) {
			videoPath = playlist.get(0);
			playlist.remove(0);
			// Removing the pending reconnect first keeps only one queued at a time.
			videoView.removeCallbacks(retryRunnable);
			retryRunnable = new Runnable() {
				@Override
				public void run() {
					videoView.setVideoPath(videoPath);
				}
			};
			videoView.postDelayed(retryRunnable, 2 * 1000);
			setBufferingVisible(View.VISIBLE);
		} else if (isLive  && !messager.liveEnded) {
			AppUtils.showToast(XApplication.getAppContext(), getString(R.string.please_wait_a_moment));
			videoView.stopPlayback();
			videoView.removeCallbacks(retryRunnable);
			retryRunnable = new Runnable() {
				@Override
				public void run() {
					videoView.setVideoPath(videoPath);
				}
			};
			videoView.postDelayed(retryRunnable, retryDelay);
		} else {
			messager.disconnectMessageCenter();
			setBufferingVisible(View.INVISIBLE);
			if (isLive) {
				// A finished live stream leads to the watch-over screen with the online count and
				// host id, and this screen closes.
				Intent intent = new Intent(this, WatchOverActivity.class);
				intent.putExtra("totalPeople", messager.getOnLinePeopleNum());
				intent.putExtra("userId", userId);
				startActivity(intent);
				finish();
			} else {
				// For recorded video the user chooses whether to leave; Cancel keeps the screen
				// open on the finished video.
				new AlertDialog.Builder(this)
						.setTitle(getString(R.string.prompt))
						.setMessage(getString(R.string.is_leave))
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										setBufferingVisible(View.INVISIBLE);
										VideoPlayerActivity.this.finish();
									}
								})
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();
			}
		}
	}

	@Override
	public boolean onError(PLMediaPlayer pLMediaPlayer, int errorcode) {
		// Every branch returns true, so the player treats each error as handled. An invalid URI or
		// a 404 only hides the indicator.
		if (errorcode == PLMediaPlayer.ERROR_CODE_INVALID_URI) {
			setBufferingVisible(View.INVISIBLE);		
		} else if (mCompleted && errorcode == -541478725) {
			// end of stream after completion: reconnect with a growing delay
		    Log.d(TAG, "mVideoView reconnect!!!");
            videoView.removeCallbacks(retryRunnable);
            retryRunnable = new Runnable() {
				@Override
				public void run() {
					videoView.setVideoPath(videoPath);
				}
			};
			videoView.postDelayed(retryRunnable, retryDelay);
			// The delay grows after posting, so the first reconnect waits 3000 ms and the next
			// 3200 ms.
			retryDelay += 200; 
		}  else if (errorcode == PLMediaPlayer.ERROR_CODE_404_NOT_FOUND) {
			// HTTP 404
			setBufferingVisible(View.INVISIBLE);
		} else if (errorcode == PLMediaPlayer.ERROR_CODE_IO_ERROR) {
			// IO errors reopen the same path after retryDelay unless the message center reports
			// that the live stream has ended.
			if (!messager.liveEnded) {
				retryCount += 1;
				videoView.stopPlayback();
				videoView.removeCallbacks(retryRunnable);
				retryRunnable = new Runnable() {
					@Override
					public void run() {
						videoView.setVideoPath(videoPath);
					}
				};
				videoView.postDelayed(retryRunnable, retryDelay);
			} else {
				setBufferingVisible(View.INVISIBLE);
			}
		} else if (errorcode == -2002) {
			// This code is handled exactly as a normal completion.
			onCompletion(pLMediaPlayer);
		}
		return true;
	}

	@Override
	public boolean onInfo(PLMediaPlayer plMediaPlayer, int what, int extra) {
		Log.d(TAG, "onInfo what=" + what + ", extra=" + extra);
		// Buffering start and end show and hide the indicator; every other code is only logged,
		// and true is returned for all codes.
		if (what == PLMediaPlayer.MEDIA_INFO_BUFFERING_START) {
			Log.i(TAG, "onInfo: (MEDIA_INFO_BUFFERING_START)");
			setBufferingVisible(View.VISIBLE);
		} else if (what == PLMediaPlayer.MEDIA_INFO_BUFFERING_END) {
			Log.i(TAG, "onInfo: (MEDIA_INFO_BUFFERING_END)");
			setBufferingVisible(View.INVISIBLE);
		} else if (what == 802) {
			Log.i(TAG, "MEDIA_INFO_METADATA_UPDATE : " +
					"getDuration:" + plMediaPlayer.getDuration() + " getCurrentPosition:" + plMediaPlayer.getCurrentPosition());
		}
		return true;
	}

	@Override
	public void onPrepared(PLMediaPlayer pLMediaPlayer) {
		Log.d(TAG, "onPrepared");
		// Also resets retryDelay, so the next run of failures starts again at 3000 ms.
		setBufferingVisible(View.GONE);
		retryDelay = DEFAULT_DELAY;
	}

	@Override
	public void onVideoSizeChanged(PLMediaPlayer plMediaPlayer, int width, int height) {
		Log.d(TAG, "onVideoSizeChanged: " + width + "," + height);
	}

	
	/**
	 * Needs setContentView to have run and giftPopupView to exist, since three of these views come
	 * from the popup.
	 */
	private void bindViews() {
		 rootView = findViewById(R.id.main);
		 videoView = findViewById(R.id.video_view);
         mediaController= findViewById(R.id.mediacontorller);
		 chatButton = findViewById(R.id.privateMsgButton);
         diamondCountView = giftPopupView.findViewById(R.id.tvDiamondnum);
		 giftPager = giftPopupView.findViewById(R.id.hscrollview);
		 loadingGif = findViewById(R.id.loading_gifview);
		 playerPager = findViewById(R.id.playerviewpager);
		 giftButton = findViewById(R.id.giftButton);
		 closeButton = findViewById(R.id.play_btn_close);
		 sendButton = giftPopupView.findViewById(R.id.btnSend);
		 bufferingIndicator = findViewById(R.id.buffering_indicator);
		 coverImage = findViewById(R.id.item_buffer_img);
		 showBinView = findViewById(R.id.zuanshi_num);
		 timeView = findViewById(R.id.play_time);
		
	}

	private void vibrate() {
		// The pattern waits 500 ms, vibrates 200 ms, waits 500 ms and vibrates 200 ms; -1 plays it
		// once without repeating.
		vibrator.vibrate(new long[] { 500, 200, 500, 200 }, -1);
	}
	
	@Override
	public void onBackPressed() {
		// When a conversation fragment is showing, Back closes that fragment; otherwise the play
		// duration is reported and the screen finishes.
		if (currentFragment instanceof MyConversationListFragment1) {
			((MyConversationListFragment1) currentFragment).closeFragment();
		}else if(currentFragment instanceof MyConversationFragment1){
			((MyConversationFragment1) currentFragment).closeFragment();
		}else{
			messager.disconnectMessageCenter();
			Map<String, String> map = new HashMap<String, String>();
			map.put("userid", userId);
			map.put("videoid", videoId);
			// The cast binds before the division, so 95,400 ms of playing is reported as 95
			// seconds.
			MobclickAgent.onEventValue(this, "play_during", map, (int) (System
					.currentTimeMillis() - startTime) / 1000);
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(getWindow().getDecorView()
							.getWindowToken(), 0);
			finish();
		}
	
	}

	public static VideoPlayerActivity getInstance() {
		return instance;
	}

	public void showFragment(Fragment fragment, boolean addToBackStack) {
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		// The fragment replaces whatever is in the conversation container; currentFragment is
		// updated whether or not it went on the back stack.
		fragmentTransaction.replace(R.id.conversition, fragment);
		if (addToBackStack) {
		  fragmentTransaction.addToBackStack(null);
		}
		// commitAllowingStateLoss also commits after state has been saved. Only when addToBackStack is
		// true can Back pop the fragment again.
		fragmentTransaction.commitAllowingStateLoss();
		currentFragment = fragment;
	}

	/**
	 * Every call also hides the blurred cover, so once the buffering state changes the cover stays
	 * hidden.
	 */
	private void setBufferingVisible(int viewVisibility) {
		if(bufferingIndicator != null) {
            bufferingIndicator.setVisibility(viewVisibility);
        }
        if(bufferingIndicator != null) {
            coverImage.setVisibility(View.INVISIBLE);
        }
	}

	private void setUser(User user) {
		this.user = user;
	}

	/**
	 * @param sentBitmap
	 *            the bitmap to be copied
	 * @return copied bitmap
	 */
	private Bitmap copyBitmap(Bitmap sentBitmap) {
		// One int per pixel: a 720 x 1280 thumbnail takes 921,600 ints.
		int[] allpixels = new int[sentBitmap.getWidth() * sentBitmap.getHeight()];
		sentBitmap.getPixels(allpixels, 0, sentBitmap.getWidth(), 0, 0,
				sentBitmap.getWidth(), sentBitmap.getHeight());
		Bitmap copiedBitmap = Bitmap.createBitmap(sentBitmap.getWidth(),
				sentBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		copiedBitmap.setPixels(allpixels, 0, copiedBitmap.getWidth(), 0, 0,
				copiedBitmap.getWidth(), copiedBitmap.getHeight());
		return copiedBitmap;
	}

	/**
	 * ScriptIntrinsicBlur needs API 17. The image is first scaled to 40%, so 720 x 1280 becomes
	 * 288 x 512, which makes the blur cheaper and wider relative to the image; a radius of 7.5 is
	 * inside the script's range up to 25.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private Bitmap blurBitmap(Bitmap sentBitmap) {
		Bitmap scaledBitmap;
		try {
			scaledBitmap = Bitmap.createScaledBitmap(sentBitmap,
					Math.round(sentBitmap.getWidth() * 0.4f),
					Math.round(sentBitmap.getHeight() * 0.4f), false);
			// The output allocation is made from a same-sized copy of the scaled bitmap, and the
			// blurred pixels are copied back into it.
			Bitmap bitmap = Bitmap.createBitmap(scaledBitmap);
			RenderScript rs = RenderScript.create(this);
			ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs,
					Element.U8_4(rs));
			Allocation allIn = Allocation.createFromBitmap(rs, scaledBitmap);
			Allocation allOut = Allocation.createFromBitmap(rs, bitmap);
			blurScript.setRadius(7.5f);
			blurScript.setInput(allIn);
			blurScript.forEach(allOut);
			allOut.copyTo(bitmap);
			blurScript.destroy();
			rs.destroy();
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Replaced whenever a GiftList event brings a list; the gift button builds its pages from
	 * whatever list is here at that moment.
	 */
	private List<Diamond>gifts=new ArrayList<>();

	public void onEventMainThread(ApiResponses.GiftList event) {	
		// Adapters already built keep the old list, but each popup opening builds new adapters
		// from this one. A failed request brings no list and keeps the one there is.
		if (event.diamonds == null) {
			return;
		}
		gifts = event.diamonds;
		messager.setGiftsList(gifts);
		Log.i("list", gifts.size()+"");
}
	
	/**
	 * Writes the diamond balance into the popup text that the send button parses.
	 */
	public void onEventMainThread(ApiResponses.UserInfoHolder event) {
		targetUser = event.user;
		diamondCountView.setText(String.valueOf(targetUser.getDiamondsNum()));
	}

	public void onEventMainThread(ApiResponses.UserDataHolder event) {
		targetUser = event.user;
		showBinView.setText(String.valueOf(targetUser.getTotalShowBinNum()));
	}

	/**
	 * Whatever the code, no balance refresh happens for 9000.
	 */
	public void onEventMainThread(ApiResponses.SendDiamondsResult event) {
		// For any code other than 9000, the gift count sent to chat is the price divided by
		// diamondToShowBin. For example, 100 diamonds at rate 10 give 10, at rate 0.5 give 200. The
		// balance is then reloaded.
		if(event.code!=9000){
			   if(XApplication.appConfig.diamondToShowBin!=0.0F){
		           messager.sendGiftWithId(giftId,(int)(giftPrice/XApplication.appConfig.diamondToShowBin));
			   }else{
				  messager.sendGiftWithId(giftId,giftPrice);
			   }	
			UserManager.getInstance()
			.fetchBalanceById(XApplication.currentUser.getUserId());
		}
	}
	
	public void onEventMainThread(ApiResponses.UnfollowSuccess event) {
		userCard.markUnfollowed();
	}
	
	public void onEventMainThread(ApiResponses.FollowSuccess event) {
		userCard.markFollowed();
	}

	/**
	 * The first event answers the fetch started in onCreate and only fills the card; later ones
	 * open the card and restore the host when it is dismissed.
	 */
	public void onEventMainThread(ApiResponses.UserHolder event) {
		targetUser = event.user;
		if (userSet) {
			userCard.setUser(targetUser, new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					userCard.restoreUser();
				}
			});
			userCard.show();
			userCard.refreshUser(targetUser);
		} else {
			userCard.refreshUser(targetUser);
			userSet = true;
		}
	}
	
	/**
	 * Pages are the views in giftViews, which the gift button rebuilds on each opening before it
	 * sets a new instance of this adapter.
	 */
	private class GiftPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return giftViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the page view straight from giftPager, the only pager this adapter is set
			// on.
			giftPager.removeView((View) object);
		}

		// 返回View对象
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(giftViews.get(position),
					new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			// Returns the page view itself as the key, which isViewFromObject matches by identity.
			return giftViews.get(position);
		}
	}
	
    /**
     * The three pages are views already in the layout, so instantiateItem looks them up by id and
     * adds nothing to the container.
     */
    private class PlayerPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            int id = 0;
            switch (position) {
                case 0:
                    id = R.id.play_page_one;
                    break;
                case 1:
                    id = R.id.play_page_two;
                    break;
                case 2:
                    id = R.id.play_page_three;
                    break;
            }
            return findViewById(id);
        }

    }
    
	/**
	 * Page i of the gift pager is giftViews entry i; both lists are cleared and refilled each time
	 * the popup opens.
	 */
	private List<View> giftViews = new ArrayList<View>();
	private List<GiftAdapter> giftAdapters = new ArrayList<GiftAdapter>();
	
	/**
	 * Shows one page of the shared gift list: grid position p maps to list index page * 8 + p.
	 */
	private class GiftAdapter extends BaseAdapter {
		
		private List<Diamond> diamonds;

		private Context context;
		private LayoutInflater inflater;
		private final DisplayImageOptions options;
		private int page;

		private GiftAdapter(Context context, int page, List<Diamond> diamonds) {
			this.context = context;
			this.page = page;
			this.diamonds = diamonds;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			options= new DisplayImageOptions.Builder()  
					 .showImageOnFail(R.drawable.loading_icon)  
					 .showImageOnLoading(R.drawable.loading_icon)  
					 .showImageForEmptyUri(R.drawable.loading_icon)  
					 .cacheInMemory(true)  
					 .cacheOnDisk(true)  
					 .build();
		}

		@Override
		public int getCount() {
			// With 17 gifts, page 0 gives 17 and is capped at 8, page 2 gives 17 - 16 = 1, and a
			// page past the end gives a negative size that becomes 0; a null list gives 0.
			int size = (diamonds == null ? 0 : diamonds.size() - page * GIFTS_PER_PAGE);
			Log.d(TAG, "size: " +size);
			if (size > GIFTS_PER_PAGE) {
				size = GIFTS_PER_PAGE;
			} else {
				if (size <= 0) {
					size = 0;
				}
			}
			return size;
		}

		@Override
		public Object getItem(int position) {
			return diamonds.get(page * GIFTS_PER_PAGE + position);
		}

		@Override
		public long getItemId(int position) {
			return page * GIFTS_PER_PAGE + position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	
			// The page offset is applied here, so everything below indexes the whole list.
			position = page * GIFTS_PER_PAGE + position;
			GiftViewHolder holder;

			// A new row is inflated only when there is no view to reuse; reused rows keep their
			// holder in the tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_gift, null);
				holder = new GiftViewHolder();
				holder.name = convertView
						.findViewById(R.id.tvGiftName);
				holder.icon = convertView
						.findViewById(R.id.ivGift);
				convertView.setTag(holder);
			} else {
				holder = (GiftViewHolder) convertView.getTag();
			}
			Diamond diamond = diamonds.get(position);
			// The label shows the gift's diamond price, not a name.
			holder.name.setText(diamond.getDiamondsNum() + "");
			
			String url =diamond.getUrl();
			
		     // The name runs from the last slash to the last dot, so …/gifts/rose.gif gives
		     // /rose.png; File still places it inside cacheDir.
		     String cacheFileName=url.substring(url.lastIndexOf("/"),url.lastIndexOf("."))+".png";
				
			   File cacheDir =	new File(Environment.getExternalStorageDirectory()+File.separator+"xiubo"+File.separator); 
				File cacheFile = new File(cacheDir, cacheFileName);
				
				// A copy in external storage is shown from disk; otherwise the image loads from
				// the network, with loading_icon shown while loading and on failure.
				if (cacheFile.exists()) {  
				    	Log.i("TAG", "文件已经存在！");
				    	String filepath=cacheFile.getAbsolutePath();
				    	
				    	XApplication.getImageLoader().displayImage("file://"+filepath,holder.icon,options);
				    	
				    	
				    } else {
				    	XApplication.getImageLoader().displayImage(url,holder.icon,options);
				    }
			return convertView;
		}

	}
	static class GiftViewHolder {
		ImageView icon;
		TextView name;
		RelativeLayout layout;
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// messager is null when onCreate returned before creating it, so results are forwarded
		// only when it exists.
		if (messager != null)
		{
			messager.onActivityResult(requestCode, resultCode, data);
		}
	}
}
