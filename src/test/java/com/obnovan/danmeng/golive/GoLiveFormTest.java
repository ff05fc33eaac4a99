/*
 * Robolectric tests of the go-live form on the live tab. Going live is checked with a share, with
 * a blank title, as an unverified user who must verify first, after the tab's view is rebuilt, and
 * when the share is cancelled or the server refuses. Each test drives the form through GoLive and
 * reads the outcome from the broadcast intent's extras and from the test server's record of the
 * live.
 */
package com.obnovan.danmeng.golive;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obnovan.danmeng.R;
import com.obnovan.danmeng.TestSupport;
import com.obnovan.danmeng.activity.CameraStreamingActivity;
import com.obnovan.danmeng.activity.MainActivity;
import com.obnovan.danmeng.activity.ReleaseLiveActivity;
import com.obnovan.danmeng.activity.UserVerifyActivity;
import com.obnovan.danmeng.activity.XApplication;
import com.obnovan.danmeng.fragment.CameraPreviewFragment;
import com.obnovan.danmeng.fragment.LiveFragment;
import com.obnovan.danmeng.view.CameraPreviewFrameView;
import com.umeng.socialize.ShareAction;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J26: the go-live form on the live tab. */
@RunWith(RobolectricTestRunner.class)
public class GoLiveFormTest {

    @Test
    public void sharesThenGoesLiveWithTheTypedTitle() throws Exception {
        // A share option is picked before start, so the share runs before the broadcast screen
        // opens.
        MainActivity main = GoLive.openMain(GoLive.ANCHOR_PHONE).get();
        assertTrue(main.findViewById(R.id.sfv_cameraPreview) instanceof CameraPreviewFrameView);
        View form = GoLive.form(main);
        form.findViewById(R.id.rb_share_weixin).performClick();
        GoLive.start(form, "火锅直播");
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // The loading dialog cannot be cancelled, and it must close once the broadcast screen is
        // started.
        assertFalse(shadowOf(loading).isCancelable());

        Intent live = GoLive.waitForStart(CameraStreamingActivity.class);
        assertFalse(loading.isShowing());
        String videoId = live.getStringExtra("videoid");
        assertEquals("火锅直播", TestSupport.server().liveTitle(videoId));
        // streamobject is a JSON string extra whose title begins with "live" followed by the video
        // id.
        JSONObject stream = new JSONObject(live.getStringExtra("streamobject"));
        assertTrue(stream.getString("title").startsWith("live" + videoId));
        assertEquals("大熊正在单檬直播\"火锅直播\", 快来看看吧", live.getStringExtra("videoCnname"));
        // the shared link carries the live's HLS address, as the broadcast screen gives it
        String link = ShadowLog.getLogsForTag("ShareAction").get(0).msg.split(" / ")[2];
        // The 7 characters of "liveid=" are skipped and the rest is decoded from Base64 as UTF-8;
        // the result must be the HLS address built from the stream's hub and title with an .m3u8
        // suffix.
        String hls = new String(Base64.getDecoder().decode(link.substring(link.indexOf("liveid=") + 7)), StandardCharsets.UTF_8);
        assertEquals("http://live-hls.stream.example/" + stream.getString("hub") + "/" + stream.getString("title") + ".m3u8", hls);
    }

    @Test
    public void anEmptyTitleGoesLiveUnderTheNicknameTitle() {
        // Two spaces count as empty, so the server records the title made from the no-title format
        // and the anchor's nickname.
        GoLive.start(GoLive.openForm(GoLive.ANCHOR_PHONE), "  ");
        Intent live = GoLive.waitForStart(CameraStreamingActivity.class);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.presenter_camera_preview_no_title_format, "大熊"),
                TestSupport.server().liveTitle(live.getStringExtra("videoid")));
    }

    @Test
    public void anUnverifiedUserIsSentToVerificationAndThenGoesLive() {
        // Starting unverified shows a gate dialog; accepting it opens verification tagged as
        // coming from ReleaseLiveActivity, and after verifying, the user returns to Main and can
        // go live with the same title.
        ActivityController<MainActivity> main = GoLive.openMain(GoLive.UNVERIFIED_PHONE);
        GoLive.start(GoLive.form(main.get()), "第一次直播");
        MaterialDialog gate = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.get().getString(R.string.fragment_release_live_verify_dialog_content),
                gate.getContentView().getText().toString());
        gate.getActionButton(DialogAction.POSITIVE).performClick();
        Intent verify = GoLive.waitForStart(UserVerifyActivity.class);
        assertEquals(ReleaseLiveActivity.class.getSimpleName(), verify.getStringExtra(UserVerifyActivity.EXTRA_START_FROM));
        // nothing went on air (the hook ends a live on air and says whether there was one)
        assertFalse(TestSupport.server().endLive(TestSupport.server().userIdByPhone(GoLive.UNVERIFIED_PHONE)));

        // Main is paused and stopped while verification is in front, as on a device.
        main.pause().stop();
        UserVerifyActivity form = Robolectric.buildActivity(UserVerifyActivity.class, verify).setup().get();
        ((EditText) form.findViewById(R.id.edt_name)).setText("王小明");
        ((EditText) form.findViewById(R.id.edt_number)).setText(GoLive.UNVERIFIED_PHONE);
        ((EditText) form.findViewById(R.id.edt_id)).setText("110105199003071239");
        form.findViewById(R.id.btn_verify).performClick();
        Intent back = GoLive.waitForStart(MainActivity.class);
        // On success the verification screen starts Main with to_tab 2.
        assertEquals(2, back.getIntExtra("to_tab", 0));

        // The intent is delivered to the existing Main, which is then resumed, so the test keeps
        // the same activity and its live tab.
        main.newIntent(back).restart().resume();
        // the me tab's user reply carries the new verify state to the app's current user
        TestSupport.waitFor("the verify state", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // -1 is this user's seeded unverified state, so any other value means the
                // refreshed user has arrived.
                return XApplication.currentUser.getVerifyState() != -1;
            }
        });
        // The live tab is still selected, so the form can be used without another tap.
        assertTrue(main.get().findViewById(R.id.img_live).isSelected());
        GoLive.start(GoLive.form(main.get()), "第一次直播");
        Intent live = GoLive.waitForStart(CameraStreamingActivity.class);
        assertEquals("第一次直播", TestSupport.server().liveTitle(live.getStringExtra("videoid")));
    }

    @Test
    public void theTabBuiltAgainReleasesItsOldCameraAndStillGoesLive() {
        // Rebuilding the live tab's view must destroy the camera manager the old preview held and
        // attach a new preview; going live must still work afterwards.
        MainActivity main = GoLive.openMain(GoLive.ANCHOR_PHONE).get();
        LiveFragment tab = TestSupport.fragment(main.getSupportFragmentManager(), LiveFragment.class);
        // The old manager object is kept so its destroyed flag can be read after the rebuild.
        Object camera = ReflectionHelpers.getField(TestSupport.fragment(tab.getChildFragmentManager(), CameraPreviewFragment.class),
                "streamingManager");
        TestSupport.recreateView(tab);
        assertTrue(ReflectionHelpers.<Boolean>getField(camera, "destroyed"));
        assertTrue(main.findViewById(R.id.sfv_cameraPreview) instanceof CameraPreviewFrameView);
        GoLive.start(GoLive.form(main), "火锅直播");
        Intent live = GoLive.waitForStart(CameraStreamingActivity.class);
        assertEquals("火锅直播", TestSupport.server().liveTitle(live.getStringExtra("videoid")));
    }

    @Test
    public void theLoadingClosesWhenTheShareIsCancelledOrTheBroadcastRefused() {
        // First the share is cancelled, then the server refuses because the session has expired;
        // both times the loading must close, and the second time the busy toast shows and the
        // broadcast never starts.
        final View form = GoLive.openForm(GoLive.ANCHOR_PHONE);
        form.findViewById(R.id.rb_share_qq).performClick();
        // The next share reports a cancel instead of completing.
        ShareAction.cancelNextShare();
        GoLive.start(form, "火锅直播");
        final Dialog cancelled = ShadowDialog.getLatestDialog();
        TestSupport.waitFor("the loading to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !cancelled.isShowing();
            }
        });

        // Expiring the anchor's session makes the next start request fail.
        TestSupport.server().expireSession(TestSupport.server().userIdByPhone(GoLive.ANCHOR_PHONE));
        GoLive.start(form, "火锅直播");
        final Dialog refused = ShadowDialog.getLatestDialog();
        TestSupport.waitFor("the loading to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !refused.isShowing();
            }
        });
        assertEquals(form.getContext().getString(R.string.live_system_busy), ShadowToast.getTextOfLatestToast());
        Intent started;
        // Every activity started during the test is drained, and none may be the broadcast screen.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            assertFalse(started.getComponent().getClassName().equals(CameraStreamingActivity.class.getName()));
        }
    }
}
