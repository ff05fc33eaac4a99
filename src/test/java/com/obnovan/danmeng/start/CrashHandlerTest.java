/*
 * Checks that the uncaught-exception handler installed at app start turns a crash on a background
 * thread into a report file. The test marks storage as mounted and lets a worker thread die. It
 * joins the worker so the handler has finished, then reads every file in the crash folder and
 * checks each file's name pattern and contents.
 */
package com.obnovan.danmeng.start;

import android.os.Environment;

import com.obnovan.danmeng.util.CrashHandler;
import com.obnovan.danmeng.util.ThemeFileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** J10: an uncaught exception is written to the crash folder. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void uncaughtExceptionIsWrittenToTheCrashFolder() throws Exception {
        // Storage is marked mounted before the crash happens, so that state is already in place
        // when the handler writes its report.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // registered when the app started
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);

        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("crash on a worker thread");
            }
        });
        worker.start();
        // The thread's uncaught handler runs on the dying worker before the thread ends, and join
        // returns only after that, so the report exists once this line returns.
        worker.join();

        File[] reports = new File(ThemeFileUtils.getCrashDir()).listFiles();
        assertNotNull(reports);
        assertTrue(reports.length > 0);
        for (File file : reports) {
            // Every file must match: "crash_", eight digits, an underscore, six digits, then
            // ".txt".
            assertTrue(file.getName(), file.getName().matches("crash_\\d{8}_\\d{6}\\.txt"));
            String report = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            assertTrue(report, report.contains("java.lang.IllegalStateException: crash on a worker thread"));
            // Besides the exception line, the report must carry the app's version entry.
            assertTrue(report, report.contains("VersionName = "));
        }
    }
}
