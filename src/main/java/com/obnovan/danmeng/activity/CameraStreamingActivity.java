/*
 * Runs the host's side of a live broadcast. It builds a camera, microphone and watermark streaming
 * setup from the stream JSON in the intent, starts a per-second duration timer, and wires a
 * Messager for chat, sharing, gifts and songs. Data reaches the screen only through EventBus
 * onEventMainThread handlers; the first UserHolder event creates the user card popup and connects
 * the message center. Ending takes two steps. A back press with no conversation fragment on top
 * sends the live-end event and asks LiveManager to end the live, and only the EndLiveResult event
 * stops streaming and finishes.
 */
package com.obnovan.danmeng.activity;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.network.ApiResponses;
import com.obnovan.danmeng.network.DiamondModel;
import com.obnovan.danmeng.network.UserManager;
import com.obnovan.danmeng.network.LiveManager;
import com.obnovan.danmeng.bean.Diamond;
import com.obnovan.danmeng.bean.PopBean;
import com.obnovan.danmeng.bean.User;
import com.obnovan.danmeng.util.Messager;
import com.obnovan.danmeng.util.ClickListener;
import com.obnovan.danmeng.util.AppUtils;
import com.obnovan.danmeng.util.ImageLoaderManager;
import com.obnovan.danmeng.util.MenuItem;
import com.obnovan.danmeng.util.UserCardPopup;
import com.obnovan.danmeng.view.CameraPreviewFrameView;
import com.obnovan.danmeng.view.ItemPopupWindow;
import com.qiniu.pili.droid.streaming.CameraStreamingSetting;
import com.qiniu.pili.droid.streaming.MediaStreamingManager;
import com.qiniu.pili.droid.streaming.MicrophoneStreamingSetting;
import com.qiniu.pili.droid.streaming.StreamingProfile;
import com.qiniu.pili.droid.streaming.StreamingState;
import com.qiniu.pili.droid.streaming.WatermarkSetting;
import com.qiniu.pili.droid.streaming.widget.AspectFrameLayout;
import com.belretix.fragment.MyConversationFragment;
import com.belretix.fragment.MyConversationListFragment;
import com.umeng.analytics.MobclickAgent;

import io.rong.eventbus.EventBus;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import io.rong.imageloader.core.display.RoundedBitmapDisplayer;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.UserInfo;
import io.rong.message.InformationNotificationMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主播开启直播间的activity
 */
@MessageTag(value="RC:TxtMsg", flag= 3)
public class CameraStreamingActivity extends StreamingBaseActivity implements View.OnLayoutChangeListener{

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null before the screen is
     * created and after it is destroyed. The message button's showFragment call goes through it.
     */
    public static CameraStreamingActivity instance;

    /**
     * Created in onCreate and again in each onResume, and nulled in onPause after the handler's
     * queue is cleared.
     */
    private CameraSwitchTask cameraSwitchTask;
    /**
     * Tracks the torch state last requested. It is flipped on a worker thread just before the
     * matching light call.
     */
    private boolean torchOn = false;
    private User cardUser;
    /**
     * Set by showFragment and read by onBackPressed to decide whether back closes a conversation
     * view or ends the live.
     */
    public Fragment currentFragment;
    public static CameraStreamingActivity getInstance() {
        return instance;
    }
    private static final String TAG = "CameraStreamingActivity";
    // apart from the base class's codes (0 to 4), which share its handler
    private static final int MSG_STREAM_STATUS = 5;
    private String userId;
    private String videoId;
    private String videoName;
    private StreamingProfile streamingProfile;
    private Context context;
    private GLSurfaceView previewView;
    /**
     * Stays null if the intent's stream string fails to parse; the Stream is still built from it.
     */
    private JSONObject streamJson;
    private Messager messager;
    private Timer timer;
    /**
     * Counts timer ticks, one per second, and is the source of durationText.
     */
    private long elapsedSeconds = 0;
    private long startTimeMillis;
    private String durationText;
    private boolean useSoftwareMode;
    private View contentView;
    private MyConversationListFragment conversationListFragment;
    /**
     * Replaces whatever is in the conversation container. addToBackStack puts the change on the back stack.
     * commitAllowingStateLoss lets this run after state is saved without throwing. currentFragment
     * drives onBackPressed.
     */
    public void showFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.conversition, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commitAllowingStateLoss();
        currentFragment = fragment;
    }
    private ImageView messageButton;
    private ImageView iconView;
    private TextView diamondNumView;
    private ImageButton closeButton;
    private ImageView cameraButton;

    /**
     * Built anew on each camera-button click. addLightMenuItems writes into it, so it must be
     * assigned first.
     */
    private ItemPopupWindow cameraMenu;

    /**
     * Items are added in order, so the light item is position 0 and the camera-switch item is
     * position 1 in the title listener's switch.
     */
    private void addLightMenuItems() {
        cameraMenu.addItem(new MenuItem(this, getString(R.string.lights), R.drawable.turnlight_normal));
        cameraMenu.addItem(new MenuItem(this, getString(R.string.turn_out), R.drawable.camera_switch_normal));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this runs before
        // super.onCreate and setContentView. It requests an overlay action bar from Honeycomb on
        // and no title bar below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        } else {
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Keeps the display on for as long as this window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        context = this;
        instance = this;
        setContentView(R.layout.activity_camera_streaming);
        // Registered before the data requests below start, so their answers can reach the
        // onEventMainThread handlers.
        EventBus.getDefault().register(this);
        cameraSwitchTask = new CameraSwitchTask();
        findViews();
        // Intent extras read here and below are videoid, videoCnname, streamobject and ad_click.
        videoId = getIntent().getStringExtra("videoid");
        videoName = getIntent().getStringExtra("videoCnname");
        userId = XApplication.currentUser.getUserId();
        // Starts loading the host's detail, balance, gift list and song list. The screen updates
        // from these only through the event handlers further down.
        UserManager.getInstance().fetchOtherUserDetail(userId);
        UserManager.getInstance().fetchBalanceById(userId);
        DiamondModel.getInstance().loadGiftList();
        LiveManager.getInstance().getFunnySongList();
        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click makes a new list fragment and puts it on the back stack, so back can
                // return from it.
                conversationListFragment = MyConversationListFragment.newInstance();
                instance.showFragment(conversationListFragment, true);
            }
        });
        closeButton.setOnClickListener(new ClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Goes through onBackPressed so the close button follows the same rule: close a
                // conversation view if one is current, otherwise end the live.
                CameraStreamingActivity.this.onBackPressed();
            }
        });

        // Any touch on the chat list hides the send-message panel and the soft keyboard. It
        // returns false when nothing has focus, so the touch is not consumed then; otherwise it
        // returns whatever hideSoftInputFromWindow reports.
        View.OnTouchListener listener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                View sendMessageView = findViewById(R.id.play_layer_sendmsg);
                sendMessageView.setVisibility(View.INVISIBLE);
                InputMethodManager imm=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                View focusedView = getCurrentFocus();
                if (focusedView == null) {
                    return false;
                }
                return imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            }
        };
        findViewById(R.id.recycler_view).setOnTouchListener(listener);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new popup is built on every click, anchored to the root content view and shown
                // above the tapped button.
                cameraMenu = new ItemPopupWindow(context, contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                addLightMenuItems();
                cameraMenu.showAbove(view);
                cameraMenu.setTitleListener(new ItemPopupWindow.OnTitleItemClickListener() {
                    @Override
                    public void onTitleItemClick(MenuItem item, int position) {
                        switch (position) {
                            case 0: {
                                // The light call runs on its own thread. Because torchOn flips
                                // before each call, successive taps alternate on, off, on.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(!torchOn){
                                            torchOn = true;
                                            streamingManager.turnLightOn();
                                        } else {
                                            torchOn = false;
                                            streamingManager.turnLightOff();
                                        }
                                    }
                                }).start();
                                break;
                            }
                            case 1:
                                // Removing any queued switch before posting a new one debounces
                                // taps. Two taps 50 ms apart leave a single switch, which runs 100
                                // ms after the second tap.
                                handler.removeCallbacks(cameraSwitchTask);
                                handler.postDelayed(cameraSwitchTask, 100);
                                break;
                            case 2:
                                // Queues a status message only if none is already waiting, so
                                // repeated taps never stack several.
                                if (!handler.hasMessages(MSG_STREAM_STATUS)) {
                                    handler.sendEmptyMessage(MSG_STREAM_STATUS);
                                }
                                break;
                        }
                    }
                });
            }
        });
        useSoftwareMode = false;
        String streamObject = getIntent().getStringExtra("streamobject");
        // On a parse failure the stack trace is printed and streamJson stays null.
        try {
            streamJson = new JSONObject(streamObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StreamingProfile.Stream stream = new StreamingProfile.Stream(streamJson);
        messager = new Messager(this, null);
        String adClickUrl = getIntent().getStringExtra("ad_click");
        messager.setAdClickUrl(adClickUrl);
        // The share link's liveid is built from the stream. A fixed HTTP prefix, the publish host,
        // the hub name and the title are joined with slashes. Then every occurrence of player
        // becomes hls, publish. becomes a dot and rtmp becomes http across the whole string.
        // Finally .m3u8 is appended and the result is Base64-encoded.
        String shareUrl = "http://sharing.example/service/user/downloadapp?liveid=" + com.obnovan.danmeng.pay.Base64Util.encode((("http://live-hls"+
                stream.getPublishRtmpHost() + "/" + stream.getHubName() + "/" + stream.getTitle()).replace("player","hls").replace(
                "publish.",".") .replace("rtmp","http")+".m3u8").getBytes());
        messager.setShareVideoPath(shareUrl);
        messager.setShareVideoThumb(XApplication.currentUser.getIconUrl());
        messager.setShareTitle("你想知道的，都在单檬直播！");
        messager.setShareContent("想知道我在单檬直播看什么？点开就知道了！");
        messager.setInLivingRoom(true);
        // 1024 × 1000 = 1,024,000 bits per second, used as the video bitrate.
        int bitrateValue = 1024*1000;

        // A 44,100 Hz sample rate with 96 × 1024 = 98,304 bits per second of audio.
        StreamingProfile.AudioProfile aProfile = new StreamingProfile.AudioProfile(44100, 96 * 1024);
        StreamingProfile.VideoProfile vProfile = new StreamingProfile.VideoProfile(30, bitrateValue, 48); // 30fps, 1Mbps
        StreamingProfile.AVProfile avProfile = new StreamingProfile.AVProfile(vProfile, aProfile);
        streamingProfile = new StreamingProfile();
        if (useSoftwareMode) {
            previewView.setVisibility(View.INVISIBLE);
            streamingProfile.setStream(stream)
                    .setAudioQuality(0);
            streamingManager = new MediaStreamingManager(this);
            streamingManager.setStreamingStateListener(this);
            streamingManager.prepare(streamingProfile);
        } else {
            // This profile carries the stream and the audio/video profile built above. It is
            // handed to prepare together with the camera, microphone and watermark settings.
            streamingProfile.setVideoQuality(22).setAudioQuality(11)
                    .setEncodingSizeLevel(2)
                    .setEncoderRCMode(StreamingProfile.EncoderRCModes.QUALITY_PRIORITY)
                    .setAVProfile(avProfile)
                    .setStream(stream)
                    .setStreamStatusConfig(new StreamingProfile.StreamStatusConfig(3))
                    .setSendingBufferProfile(new StreamingProfile.SendingBufferProfile(0.2f, 0.8f, 3.0f, 20 * 1000));
            CameraStreamingSetting setting = new CameraStreamingSetting();
            // Uses the front camera with continuous focus, touch focus reset after 3000 ms,
            // built-in face beauty, and a small preview size at a 16:9 ratio.
            setting.setCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT)
                    .setContinuousFocusModeEnabled(true)
                    .setRecordingHint(false)
                    .setResetTouchFocusDelayInMs(3000)
                    .setBuiltInFaceBeautyEnabled(true) //Set Faceu(built-in) Beauty
                    .setCameraPrvSizeLevel(CameraStreamingSetting.PREVIEW_SIZE_LEVEL.SMALL)
                    .setCameraPrvSizeRatio(CameraStreamingSetting.PREVIEW_SIZE_RATIO.RATIO_16_9)
                    .setFaceBeautySetting(new CameraStreamingSetting.FaceBeautySetting(1.0f, 1.0f, 0.8f));

            AspectFrameLayout afl = (AspectFrameLayout) findViewById(R.id.cameraPreview_afl);
            afl.setShowMode(AspectFrameLayout.SHOW_MODE.FULL);
            CameraPreviewFrameView cameraPreviewFrameView =
                    (CameraPreviewFrameView) findViewById(R.id.cameraPreview_surfaceView);
            cameraPreviewFrameView.setListener(this);

            microphoneSetting = new MicrophoneStreamingSetting();
            microphoneSetting.setBluetoothSCOEnabled(false);

            WatermarkSetting watermarkSetting = new WatermarkSetting(this);
            // The launcher icon is stamped as a small watermark in the top-right corner at alpha
            // 100.
            watermarkSetting.setResourceId(R.drawable.ic_launcher)
                    .setSize(WatermarkSetting.WATERMARK_SIZE.SMALL)
                    .setAlpha(100)
                    .setLocation(WatermarkSetting.WATERMARK_LOCATION.NORTH_EAST);

            // Binds the manager to the aspect layout and the preview view. The activity receives
            // the manager's state changes through onStateChanged.
            streamingManager = new MediaStreamingManager(context, afl, cameraPreviewFrameView); // pass the cameraPreviewFrameView to SDK
            streamingManager.setStreamingStateListener(this);
            streamingManager.prepare(setting, microphoneSetting, watermarkSetting, streamingProfile);
            // Ticks every second with no initial delay, so elapsedSeconds is 1 right after start.
            // durationText is written on the timer thread and read by the EndLiveResult handler.
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    elapsedSeconds++;
                    durationText = AppUtils.formatDuration(elapsedSeconds);
                }
            },0,1000);
            // Read by the EndLiveResult handler to report the broadcast length.
            startTimeMillis = System.currentTimeMillis();
        }
        // The host's nickname and avatar are shown in both branches, with the avatar drawn at 25
        // dp rounded corners.
        TextView nickNameView = (TextView) findViewById(R.id.textViewNickName);
        nickNameView.setText(XApplication.currentUser.getNickName());

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(AppUtils.dpToPx(25.0F))).cacheInMemory(true)
                .cacheOnDisk(true).build();
        ImageLoaderManager.getInstance().displayImage(XApplication.currentUser.getIconUrl(), (ImageView) findViewById(R.id.imageViewIcon), options);
    }

    private void findViews() {
        contentView = findViewById(R.id.content);
        messageButton = (ImageView) findViewById(R.id.privateMsgButton);
        iconView = (ImageView) findViewById(R.id.imageViewIcon);
        diamondNumView = (TextView) findViewById(R.id.zuanshi_num);
        closeButton = (ImageButton) findViewById(R.id.play_btn_close);
        cameraButton = (ImageView) findViewById(R.id.cameraButton);
        // The preview view is kept as a GLSurfaceView, which the software branch hides.
        previewView = (CameraPreviewFrameView) findViewById(R.id.cameraPreview_surfaceView);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start queues one stream-status message on the shared handler.
        handler.sendEmptyMessage(MSG_STREAM_STATUS);
    }

    private class CameraSwitchTask implements Runnable {

        @Override
        public void run() {
            // Runs on the handler's thread after the 100 ms delay set by the camera menu.
            streamingManager.switchCamera();
        }
    }

    /**
     * Only notifies the room and the server. The screen finishes later, in the EndLiveResult
     * handler.
     */
    private void endLiveAndExit() {
        messager.sendLiveEndEvent();
        LiveManager.getInstance().endLive(videoId);
    }
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // Drops every pending message and runnable, including a queued camera switch or status
        // request. cameraSwitchTask stays null until onResume makes a new one.
        handler.removeCallbacksAndMessages(null);
        cameraSwitchTask = null;
    }
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        cameraSwitchTask = new CameraSwitchTask();
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {


        // Adds no handling of its own; every touch goes to the default dispatch.
        return super.dispatchTouchEvent(event);
    }
    @Override
    public void onBackPressed() {
        // Back closes whichever conversation fragment is current. Only when neither kind is on top
        // does it start ending the live.
        if(currentFragment instanceof MyConversationListFragment) {
            ((MyConversationListFragment)currentFragment).closeFragment();
        } else if(currentFragment instanceof MyConversationFragment) {
            ((MyConversationFragment)currentFragment).closeFragment();
        } else {
            endLiveAndExit();
        }
    }
    @Override
    protected void onDestroy() {
        // Dismisses the user card popup if one was made, stops the duration timer, clears the
        // static instance and unregisters from EventBus.
        super.onDestroy();
        if (liveRoomPanel != null) {
            liveRoomPanel.dismiss();
        }
        if(timer!= null) {
            timer.cancel();
        }
        if (instance!=null){
            instance = null;
        }
        EventBus.getDefault().unregister(this);
    }
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only logs the view whose layout changed.
        Log.i(TAG, "view!!!!:"+v);
    }

    @Override
    public void onStateChanged(StreamingState state, Object extra) {
        // The base class handles the state first; here camera switches and torch support are only
        // logged.
        super.onStateChanged(state, extra);
        switch (state) {
            case CAMERA_SWITCHED:
                if (extra != null) {
                    Log.i(TAG, "current camera id:" + (Integer) extra);
                }
                Log.i(TAG, "camera switched");
                break;
            case TORCH_INFO:
                if (extra != null) {
                    boolean isSupportedTorch = (boolean) extra;
                    Log.i(TAG, "isSupportedTorch=" + isSupportedTorch);
                }
                break;
        }
    }
    /**
     * Created by the first UserHolder event. The follow and unfollow handlers call it directly, so
     * they need that event to have come first.
     */
    private UserCardPopup liveRoomPanel;
    private boolean panelCreated = false;
    public void onEventMainThread(ApiResponses.UserInfoHolder userData) {
        User user = userData.user;
        // The diamond counter shows the total show-bin count carried by the event's user.
        diamondNumView.setText(String.valueOf(user.getTotalShowBinNum()));
    }

    public void onEventMainThread(ApiResponses.UnfollowSuccess data) {
        liveRoomPanel.markUnfollowed();
    }

    public void onEventMainThread(ApiResponses.FollowSuccess data) {
        liveRoomPanel.markFollowed();
    }

    public void onEventMainThread(ApiResponses.EndLiveResult data) {
        String inputurl = data.text;
        // A no_url answer from the server becomes an empty string before it is passed on with the
        // duration text and the live name.
        String mes_url = inputurl.equals("no_url") ? "" : inputurl;
        messager.disconnectMessageCenter(mes_url, durationText, videoName);
        //结束友盟统计数据
        Map<String, String> duration_map = new HashMap<>();
        duration_map.put("userid", userId);
        duration_map.put("videoid", videoId);
        long duration = System.currentTimeMillis() - startTimeMillis;
        // The cast binds before the division, so the millisecond count becomes an int first and is
        // then divided by 1000; for example, 125,400 ms gives 125. A count beyond
        // Integer.MAX_VALUE milliseconds would wrap on the cast.
        MobclickAgent.onEventValue(this, "live_during", duration_map, (int) duration/1000);
        if (streamingManager!= null) {
            // Streaming stops only after messaging is disconnected and the duration is reported,
            // and finish comes last.
            streamingManager.stopStreaming();
        }
        finish();
    }

    public void onEventMainThread(ApiResponses.UserHolder userData) {
        cardUser = userData.user;
        // The first event builds the popup and connects the message center with it, using the user
        // and video IDs. Later events reuse the popup: they point it at the new user, register
        // restoreUser to run on dismiss, then show and refresh it.
        if (panelCreated) {
            liveRoomPanel.setUser(cardUser, new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    liveRoomPanel.restoreUser();
                }
            });
            liveRoomPanel.show();
            liveRoomPanel.refreshUser(cardUser);
        } else {
            liveRoomPanel = new UserCardPopup(this, cardUser, contentView,
                    iconView, videoId);
            messager.connectMessageCenter(userId,videoId, liveRoomPanel);
            panelCreated = true;
        }
    }

    public void onEventMainThread(ApiResponses.StringListHolder data) {
        final List<String> names = data.names;
        final String label = data.label;
        // On a background thread, one notification message is built per entry in names. Each
        // carries the host's ID and nickname and the host's icon URL, or a fixed default avatar
        // URL when the host has no icon URL.
        new Thread() {
            @Override
            public void run() {
                super.run();
                for (int i = 0; i < names.size(); i++) {
                    String id = names.get(i);
                    InformationNotificationMessage informationNotificationMessage = InformationNotificationMessage.obtain("你订阅 "
                            + XApplication.currentUser.getNickName() + " 的直播已经开始!");
                    if (XApplication.currentUser.getIconUrl() == null) {

                        informationNotificationMessage.setUserInfo(new UserInfo(XApplication.currentUser.getUserId(), XApplication
                                .currentUser.getNickName(), Uri.parse("http://images.example/avatar/default.jpg")));
                    } else {
                        informationNotificationMessage.setUserInfo(new UserInfo(XApplication.currentUser.getUserId(), XApplication
                                .currentUser.getNickName(), Uri.parse(XApplication.currentUser.getIconUrl())));
                    }
                }

            }
        }.start();
    }

    public void onEventMainThread(ApiResponses.GiftList data) {
        List<Diamond> gifts = data.diamonds;
        // The gift list here, and the song list below, are passed straight to the messager.
        messager.setGiftsList(gifts);
    }

    public void onEventMainThread(ApiResponses.PopListResponse data) {
        List<PopBean> popBeanList = data.pops;
        messager.setSongList(popBeanList);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every activity result to the messager once it exists.
        if (messager != null) {
            messager.onActivityResult(requestCode, resultCode, data);
        }
    }

}
