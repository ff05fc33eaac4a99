/*
 * Drives the app from its launcher intent under Robolectric. Each round advances the main looper's
 * clock by 100 ms and then sleeps briefly in real time, so replies from other threads can arrive.
 * It then builds whatever activity the app asked to start and saves a shot of it. The last
 * activity shown is saved once more at the end.
 */
package com.obnovan.danmeng;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app the way Android does, under Robolectric. The manifest's application class
 * (with the backend stand-in running, see TestXApplication), then its launcher activity; the app's own
 * timers run for -Dstart.seconds (default 20); each screen reached is printed and saved as a PNG under
 * target/screens/. Run with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the package manager, so the manifest's launcher activity is
        // the one started.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        File dir = new File("target/screens");
        dir.mkdirs();
        int shown = 0;
        Activity current = show(launch, dir, shown++);
        // Ten 100 ms steps make one second of app time, so the default of 20 seconds gives 200
        // steps.
        long ticks = Long.getLong("start.seconds", 20) * 10;
        for (long i = 0; i < ticks; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real-time pause lets work on other threads, such as HTTP replies, finish between
            // looper steps.
            Thread.sleep(20);
            Intent next = shadowOf(app).getNextStartedActivity();
            // Only intents naming a component are built, because show needs a class name; the
            // others are skipped.
            if (next != null && next.getComponent() != null) {
                current = show(next, dir, shown++);
            }
        }
        // The end shot takes the index after the last one used, so its file sorts after every
        // screen.
        save(current, new File(dir, String.format("%02d-%s-end.png", shown, current.getClass().getSimpleName())));
    }

    private static Activity show(Intent intent, File dir, int index) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, so its views are laid out
        // before the shot.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("screen: " + cls.getName());
        save(activity, new File(dir, String.format("%02d-%s.png", index, cls.getSimpleName())));
        return activity;
    }

    private static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A decor view with no size yet cannot back a bitmap, so the shot is skipped instead of
        // failing.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
