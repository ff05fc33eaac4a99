/*
 * Checks the in-app update flow started from the settings screen. Settings is opened only after
 * the main screen's own silent check has posted its answer on the EventBus, so later answers
 * belong to the click under test. A row click runs a check, and when the server has a newer
 * release a MaterialDialog appears. download clicks its positive button and steps the loopers
 * until the saved file reaches the served length. The package manager shadow is primed so the
 * saved archive either reads as this app with the installed app's signature, which gives one
 * install intent and a success text on 99, or does not, which gives a failure text on 98.
 */
package com.obnovan.danmeng.me;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obnovan.danmeng.R;
import com.obnovan.danmeng.TestSupport;
import com.obnovan.danmeng.activity.MainActivity;
import com.obnovan.danmeng.activity.MySettingActivity;
import com.obnovan.danmeng.network.ApiResponses;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import io.rong.eventbus.EventBus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J40: the version check from the settings screen, the update dialog, the APK download and the install. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private Application app;
    private ShadowNotificationManager notifications;

    @Before
    public void freshUpdater() throws Exception {
        // Taken fresh before each test, so the notification shadow belongs to that test's
        // application.
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Counts the update checks' answers on the app's event bus. */
    public static class Answers {
        /**
         * Volatile, so a count raised during a bus delivery is seen by the thread that polls it.
         */
        volatile int count;

        /**
         * The bus calls this for each UserAppInfoHolder posted, which is the answer type of an
         * update check.
         */
        public void onEvent(ApiResponses.UserAppInfoHolder answer) {
            count++;
        }
    }

    /** The settings screen from the me tab, once the main screen's own silent check has had its answer. */
    private MySettingActivity openSettings() {
        final Answers answers = new Answers();
        // Registered before the main screen opens, so the answer to its first check cannot be
        // missed.
        EventBus.getDefault().register(answers);
        MainActivity main = MeHelpers.openMeTab("13800000006").get();
        TestSupport.waitFor("the silent update check", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Exactly one answer is expected here: the main screen's own check.
                return answers.count == 1;
            }
        });
        // Unregistered so that later checks in the test do not touch this counter.
        EventBus.getDefault().unregister(answers);
        return MeHelpers.follow(main, R.id.layout_my_setting, MySettingActivity.class);
    }

    private MaterialDialog waitForDialog() {
        TestSupport.waitFor("the update dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both conditions are needed, because the latest dialog could be another kind of
                // dialog or one already dismissed.
                return ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Downloads after OK, watching for the progress notification, until the whole archive is on the
     * device and the app has handled the end; true when a progress notification was shown.
     */
    private boolean download(MaterialDialog dialog, final byte[] served) throws Exception {
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // The tests prime the package manager with this same path, so it has to be where the app
        // saves the update.
        final File apk = new File(app.getExternalCacheDir(), "livestage.apk");
        final boolean[] progressShown = new boolean[1];
        MeHelpers.stepUntil("the download", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A length equal to the served bytes shows the write has finished, and an idle
                // main looper shows nothing is still queued from it.
                return apk.length() == served.length && shadowOf(Looper.getMainLooper()).isIdle();
            }
        }, new Runnable() {
            @Override
            public void run() {
                progressShown[0] |= notifications.getNotification(98) != null;
            }
        });
        // Lets work posted after the last byte run before the caller checks the install and the
        // notifications.
        TestSupport.idle(500);
        return progressShown[0];
    }

    /** The text the notification shows. */
    private String textOf(int notificationId) {
        Notification n = notifications.getNotification(notificationId);
        // RemoteViews must be inflated against a parent before its text can be read. The title
        // view holds the message.
        View shown = n.contentView.apply(app, new FrameLayout(app));
        return ((TextView) shown.findViewById(R.id.wjq_notify_title)).getText().toString();
    }

    @Test
    public void aNewerReleaseIsOfferedDownloadedAndInstalledOnce() throws Exception {
        MySettingActivity settings = openSettings();
        // Published only after openSettings, so the silent check saw no newer release and showed
        // no dialog.
        TestSupport.server().publishRelease(20400, "2.4.0", "更流畅的直播");
        // the device reads the downloaded archive as this app, signed with the installed app's key
        PackageManager pm = app.getPackageManager();
        Signature key = new Signature("3082019a30820103a0030201020204");
        // Any fixed signature works here. What matters is that the installed package and the
        // archive carry the same one.
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{key};
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[]{key};
        File apk = new File(app.getExternalCacheDir(), "livestage.apk");
        // Registers the archive info at the exact path the download writes, so the device reads
        // that file as this app.
        shadowOf(pm).setPackageArchiveInfo(apk.getAbsolutePath(), archive);

        settings.findViewById(R.id.layout_versionUpdata).performClick();
        MaterialDialog dialog = waitForDialog();
        // The dialog body shows the release notes passed to publishRelease.
        assertEquals("更流畅的直播", dialog.getContentView().getText().toString());
        byte[] served = MeHelpers.get("http://api.liveshow.example/appService/res/apk/danmeng-20400.apk");
        assertTrue("a progress notification while downloading", download(dialog, served));

        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getAbsolutePath(), install.getData().getPath());
        assertNull("the install is offered once", shadowOf(app).getNextStartedActivity());
        assertNull(notifications.getNotification(98));
        // The success text sits on notification 99, while 98 is already gone.
        assertEquals(app.getString(R.string.version_download_success), textOf(99));
        assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void noNewerReleaseSaysSoAndAForeignArchiveIsNotInstalled() throws Exception {
        final MySettingActivity settings = openSettings();
        settings.findViewById(R.id.layout_versionUpdata).performClick();
        TestSupport.waitFor("the answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return settings.getString(R.string.version_newest).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // When already on the newest release, only the toast appears and no dialog is shown.
        assertNull(ShadowDialog.getLatestDialog());

        // a newer release whose archive the device does not read as this app
        TestSupport.server().publishRelease(20400, "2.4.0", "");
        settings.findViewById(R.id.layout_versionUpdata).performClick();
        MaterialDialog dialog = waitForDialog();
        // With empty release notes, the dialog shows the generic version_find_new text.
        assertEquals(settings.getString(R.string.version_find_new), dialog.getContentView().getText().toString());
        // No archive info is registered in this test, so the saved file is not read as this app.
        download(dialog, MeHelpers.get("http://api.liveshow.example/appService/res/apk/danmeng-20400.apk"));
        // Neither an install nor a success notification follows, and the failure text stays on 98.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(notifications.getNotification(99));
        assertEquals(app.getString(R.string.version_download_failure), textOf(98));
    }
}
