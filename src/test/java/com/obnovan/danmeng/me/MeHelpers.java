/*
 * Shared helpers of the me-tab tests. They open the me tab and the screens its entries start, read
 * from and post forms to the app service to seed and check server state, make PNG bytes, find
 * views by their text and step the Robolectric main looper. me() reads XApplication.currentUser,
 * so it only works after a login such as openMeTab performs.
 */
package com.obnovan.danmeng.me;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.TestSupport;
import com.obnovan.danmeng.activity.MainActivity;
import com.obnovan.danmeng.activity.XApplication;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** Small helpers of the me-tab tests: reading the backend's state as the app's server sees it, pictures, views. */
final class MeHelpers {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private MeHelpers() {
    }

    /** GET through the backend stand-in (the JVM's proxy setting points at it). */
    static byte[] get(String url) throws IOException {
        // Uses a plain HttpURLConnection from the test JVM rather than the app's own client, and
        // reads the whole body into memory.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at end of stream; the loop also stops on 0, which only a zero-length
            // buffer could produce.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            // Disconnects in finally, so the connection is released even when reading throws, for
            // example when getInputStream throws IOException on an error status.
            c.disconnect();
        }
    }

    /**
     * Logs the seeded account in, opens the main screen with the Intent the sign-in screens build
     * and taps the me icon.
     */
    static ActivityController<MainActivity> openMeTab(String phone) {
        TestSupport.login(phone);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        main.get().findViewById(R.id.img_self).performClick();
        final TextView name = (TextView) main.get().findViewById(R.id.tvUsername);
        // The username stays empty until the profile arrives, so a non-empty name marks the tab as
        // loaded.
        TestSupport.waitFor("the me tab's profile", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return name.getText().length() > 0;
            }
        });
        return main;
    }

    /** Clicks the view and opens the screen it starts, with the Intent it built. */
    static <T extends Activity> T follow(Activity from, int viewId, Class<T> screen) {
        from.findViewById(viewId).performClick();
        // getNextStartedActivity removes the start it returns, so each call sees a start that has
        // not been consumed yet; null means the click started nothing.
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        if (next == null || !screen.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + screen.getSimpleName() + ", started " + next);
        }
        // Builds the target from the same Intent, so the extras the click put in reach the new
        // screen.
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** A form POST to the app service through the backend stand-in; returns the envelope's object. */
    static Object post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.liveshow.example/appService/" + path).openConnection();
        // Enabling output makes the request a POST carrying the form body.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(form.getBytes("UTF-8"));
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            JSONObject envelope = new JSONObject(new String(out.toByteArray(), "UTF-8"));
            // Any code other than 200 in the envelope fails the calling test and puts the whole
            // envelope in the message; opt returns null when there is no object.
            if (envelope.getInt("code") != 200) {
                throw new AssertionError(path + ": " + envelope);
            }
            return envelope.opt("object");
        } finally {
            c.disconnect();
        }
    }

    /** Another person signs up on the server with this phone and follows the given user; returns his userId. */
    static String newFollower(String phone, String nickName, String followedUserId) throws Exception {
        // Signs up as the app does: it asks for an SMS code, then registers with the returned
        // smsId and the code the server last sent to that phone. It then follows the given user
        // with the new account's own token. Only the nickname is URL-encoded, since it can be
        // non-ASCII.
        String smsId = (String) post("sendSmsCode/Variablecode", "phoneNum=" + phone + "&type=1");
        JSONObject user = (JSONObject) post("user/userregister", "phoneNum=" + phone + "&password=E1DB6F0379E148A24BE84916D1457BD0"
                + "&smsId=" + smsId + "&smsCode=" + TestSupport.server().lastSmsCode(phone)
                + "&nickName=" + java.net.URLEncoder.encode(nickName, "UTF-8"));
        String id = user.getString("userId");
        post("user/attentionUser", "userId=" + id + "&accessToken=" + user.getString("accessToken")
                + "&passivityFocusId=" + followedUserId + "&action=1");
        return id;
    }

    /** The logged-in user's own record on the server (user/userDetail of himself). */
    static JSONObject me() throws Exception {
        // The path holds the own id, then the token, then the id again as the user being viewed.
        String id = XApplication.currentUser.getUserId();
        String body = new String(get("http://api.liveshow.example/appService/user/userDetail/" + id + "/"
                + XApplication.currentUser.getAccessToken() + "/" + id), "UTF-8");
        return new JSONObject(body).getJSONObject("object");
    }

    /** A picture file as a camera, an album or the crop screen would leave it. */
    static byte[] png(int width, int height) throws IOException {
        // A solid-colour RGB image of the given size, encoded as PNG by ImageIO; BufferedImage
        // throws if width or height is not positive.
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /**
     * Overwrites the file and returns it, so the call can be used inline.
     */
    static File write(File file, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /** The clickable view showing this text inside root, or null. */
    static View viewWithText(View root, String text) {
        // A match needs a TextView (Button included), exactly this text and a click listener. The
        // search is depth-first, so the first match in child order wins.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.hasOnClickListeners()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = viewWithText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the title bar's text item (e.g. Save). */
    static void clickTitleText(Activity activity, int textRes) {
        // Searches from the window's decor view, so the title bar is included along with the
        // content.
        View item = viewWithText(activity.getWindow().getDecorView(), activity.getString(textRes));
        if (item == null) {
            throw new AssertionError("no clickable " + activity.getString(textRes));
        }
        item.performClick();
    }

    /**
     * Runs the main looper one task at a time (moving its clock on while nothing is due) until the
     * condition holds, calling watch after each task: for states that later tasks undo.
     */
    static void stepUntil(String what, Callable<Boolean> condition, Runnable watch) throws Exception {
        ShadowLooper main = Shadows.shadowOf(Looper.getMainLooper());
        // A wall-clock limit of 15 s covers both real sleeps and looper work.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // When the looper is idle, only time can make delayed tasks due. Real time sleeps 2 ms
            // and the fake clock moves 2 ms, so each delayed post comes due on its own and no
            // state between tasks is skipped.
            if (main.isIdle()) {
                if (condition.call()) {
                    return;
                }
                Thread.sleep(2);
                ShadowSystemClock.advanceBy(Duration.ofMillis(2));
                continue;
            }
            // One task at a time, with watch run after each, so a state that a later task undoes
            // can still be seen.
            main.runOneTask();
            watch.run();
            if (condition.call()) {
                return;
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Lays the list out on a tall screen, so that every row is a child view. */
    static void layOut(View list) {
        // Exact 720 by 5000 pixel specs; any rows below 5000 pixels would still not become
        // children.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 5000);
    }

    /**
     * The latest dialog that Robolectric recorded as shown, whatever its type.
     */
    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }
}
