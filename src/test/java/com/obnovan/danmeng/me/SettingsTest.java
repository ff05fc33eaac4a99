/*
 * Exercises the settings screen reached from the me tab and the screens its rows open.
 * openSettings logs in through MeHelpers.openMeTab and follows the settings row, and follow hands
 * a row click to MeHelpers.follow, which returns the screen that row starts. The tests then click
 * rows and check what results: started intents and their extras, the latest popup window, log
 * lines under the ShareAction tag, toasts, a cache file on disk and the user record that
 * MeHelpers.me reads. Wherever a result comes back from the server, the test polls with
 * TestSupport.waitFor instead of reading it once.
 */
package com.obnovan.danmeng.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.TestSupport;
import com.obnovan.danmeng.activity.AboutUsActivity;
import com.obnovan.danmeng.activity.AdvertisementActivity;
import com.obnovan.danmeng.activity.BlackListActivity;
import com.obnovan.danmeng.activity.MySettingActivity;
import com.obnovan.danmeng.activity.ProposeActivity;
import com.obnovan.danmeng.activity.PushManagerActivity;
import com.obnovan.danmeng.activity.XApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J36: the settings screen (MySettingActivity, as the me tab opens it) and the screens of its rows. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Logs the fixed test account in, opens the me tab and follows its settings row. Every test
     * here that needs the settings screen starts from this helper.
     */
    private static MySettingActivity openSettings() {
        return MeHelpers.follow(MeHelpers.openMeTab("13800000006").get(), R.id.layout_my_setting, MySettingActivity.class);
    }

    /**
     * Only forwards to MeHelpers.follow, so calls in this class stay short.
     */
    private static <T extends Activity> T follow(Activity from, int row, Class<T> screen) {
        return MeHelpers.follow(from, row, screen);
    }

    /**
     * Polls until the latest toast equals text. Only the newest toast is compared, so if a later
     * toast replaces the expected one before a poll sees it, the wait times out.
     */
    private static void waitForToast(final String text) {
        TestSupport.waitFor("toast " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void rowsOpenAboutHelpAndBlacklistAndShareTheApp() {
        MySettingActivity settings = openSettings();
        follow(settings, R.id.layout_about_us, AboutUsActivity.class);
        follow(settings, R.id.layout_blacklist, BlackListActivity.class);

        // The help row is checked as a raw intent rather than with follow, so the title and URL
        // extras it carries can be asserted.
        settings.findViewById(R.id.layout_helpcenter).performClick();
        Intent help = shadowOf(settings).getNextStartedActivity();
        assertEquals(AdvertisementActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(settings.getString(R.string.help_center), help.getStringExtra("title"));
        // The expected URL is built from XApplication.currentUser at assertion time. It therefore
        // matches only while the login made by openSettings is still the current user.
        assertEquals("https://api.liveapp.example/appService/app/h5Request/HelpCenter?userId="
                + XApplication.currentUser.getUserId() + "&accessToken=" + XApplication.currentUser.getAccessToken()
                + "&vc=2.3.2&ai=Android", help.getStringExtra("content_url"));

        settings.findViewById(R.id.layout_share).performClick();
        // The share row shows a PopupWindow instead of starting a screen, and the application
        // shadow returns the most recent popup.
        PopupWindow sheet = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(sheet.isShowing());
        // Clearing the log first means the size check below counts only the share this click
        // produces.
        ShadowLog.clear();
        sheet.getContentView().findViewById(R.id.iv_share_qq).performClick();
        List<ShadowLog.LogItem> shares = ShadowLog.getLogsForTag("ShareAction");
        assertEquals(1, shares.size());
        // Only the prefix is matched, leaving the rest of the message open after the last
        // separator.
        assertTrue(shares.get(0).msg, shares.get(0).msg.startsWith("share to QQ from MySettingActivity: "
                + "单檬直播，一个专注于内容的直播平台 / 我在单檬直播中@了你，快来看看吧 / "
                + "http://a.app.qq.com/o/simple.jsp?pkgname=com.obnovan.danmeng / "));
    }

    @Test
    public void pushSwitchIsReportedAndKept() throws Exception {
        MySettingActivity settings = openSettings();
        PushManagerActivity push = follow(settings, R.id.layout_push, PushManagerActivity.class);
        // The tap shows a toast at once, but the change reaches the server asynchronously, so the
        // recvNotice value is awaited separately.
        push.findViewById(R.id.checkBox_push).performClick();
        assertEquals(push.getString(R.string.push_is_close), ShadowToast.getTextOfLatestToast());
        TestSupport.waitFor("the switch reported", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return "0".equals(MeHelpers.me().getString("recvNotice"));
            }
        });

        // opened again, it starts off: a tap turns it on
        PushManagerActivity again = follow(settings, R.id.layout_push, PushManagerActivity.class);
        // This tap proves the off state was kept. If the reopened screen started on, the tap would
        // show push_is_close and the wait for 1 would time out.
        again.findViewById(R.id.checkBox_push).performClick();
        assertEquals(again.getString(R.string.push_is_open), ShadowToast.getTextOfLatestToast());
        TestSupport.waitFor("the switch reported", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return "1".equals(MeHelpers.me().getString("recvNotice"));
            }
        });
    }

    @Test
    public void cacheSizeIsShownAndCleaned() throws Exception {
        // Puts a non-empty file in the app's cache dir so the screen has a size other than 0KB to
        // show when it opens.
        File cached = MeHelpers.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "cached.bin"), new byte[30000]);
        MySettingActivity settings = openSettings();
        TextView size = (TextView) settings.findViewById(R.id.tvCache);
        String before = size.getText().toString();
        assertNotEquals("0KB", before);

        settings.findViewById(R.id.layout_cacheclean).performClick();
        // The toast quotes the size shown before cleaning, so it is built from the captured text
        // rather than a fixed value.
        assertEquals(settings.getString(R.string.hlep_you_clean) + before + settings.getString(R.string.cache),
                ShadowToast.getTextOfLatestToast());
        assertFalse(cached.exists());
        assertEquals("0KB", size.getText().toString());

        // A second clean, with nothing left to remove, must give the already-clean toast instead.
        settings.findViewById(R.id.layout_cacheclean).performClick();
        assertEquals(settings.getString(R.string.your_app_is_clean), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cacheIsCleanedWhenItsSizeCouldNotBeRead() throws Exception {
        File cached = MeHelpers.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "cached.bin"), new byte[30000]);
        Activity me = MeHelpers.openMeTab("13800000006").get();
        // the storage state cannot be read while the screen opens, so it has no cache size
        ShadowEnvironment.setExternalStorageState(null);
        // The screen opens while the storage state is null. The state is restored right after, so
        // the clean itself runs with storage mounted.
        MySettingActivity settings = follow(me, R.id.layout_my_setting, MySettingActivity.class);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Even with no size shown, cleaning must still delete the file.
        settings.findViewById(R.id.layout_cacheclean).performClick();
        assertFalse(cached.exists());
    }

    @Test
    public void suggestionNeedsTextAndIsSent() {
        MySettingActivity settings = openSettings();
        final ProposeActivity propose = follow(settings, R.id.layout_suggest, ProposeActivity.class);
        // An empty submit is refused locally: the toast appears with no wait and the screen stays
        // open.
        propose.findViewById(R.id.propose_submit).performClick();
        assertEquals("请输入您的意见或建议", ShadowToast.getTextOfLatestToast());
        assertFalse(propose.isFinishing());

        ((EditText) propose.findViewById(R.id.propose_content)).setText("希望增加夜间模式");
        ((EditText) propose.findViewById(R.id.propose_contact)).setText("13800000006");
        // A filled form goes to the server, so both the success toast and the screen finishing are
        // awaited.
        propose.findViewById(R.id.propose_submit).performClick();
        waitForToast(propose.getString(R.string.propose_success));
        TestSupport.waitFor("the screen to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return propose.isFinishing();
            }
        });
    }
}
