/*
 * Records uncaught exceptions and decides whether to kill the process. register installs this
 * object as the default handler and keeps the handler it replaced. On a crash, a report is built
 * and written to a crash file and to logcat. A crash counter and the last exception name are then
 * checked; both are kept in the private "crashhandler" preferences. A repeat of the same exception
 * class at the threshold is reported through CrashReporter instead of killing the process, and
 * resetCrashState clears that state.
 */
package com.obnovan.danmeng.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.obnovan.danmeng.activity.XApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 全局崩溃日志处理器
 * 
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	/** 日志TAG */
	private static final String TAG = "RuntimeException";

	private static final String PREFS_NAME = "crashhandler";
	private static final String KEY_CRASH_TIMES = "crash_times";

	private static final String KEY_EP_NAME = "ep_name";

	/**
	 * Static, so every instance puts the last version given to register into its reports.
	 */
	public static String versionName = "";

	public CrashHandler() {
	}

	/**
	 * 注册
	 * 
	 * @param verName
	 *            版本号
	 */
	public void register(String verName) {
		// A null version keeps the value already held.
		if (verName != null) {
			versionName = verName;
		}

		try {
			Thread.UncaughtExceptionHandler handler = Thread
					.getDefaultUncaughtExceptionHandler();
			// 正常情况下，设置未捕获异常的处理类为this，那么当发生崩溃的时候就会回调本类的uncaughtException方法来将崩溃内容写入文件。
			if (handler != this) {
				// Keeps the replaced handler so crashes can be passed on and unregister can
				// restore it. The check above stops a second register call from saving this object
				// as its own delegate.
				defaultHandler = handler;
				Thread.setDefaultUncaughtExceptionHandler(this);
			}
		} catch (Exception e) {
			Logger.logError(TAG, "Error while setting the default uncaught exception handler", e);
		}
	}

	/**
	 * 取消注册
	 */
	public void unregister() {
		try {
			// Does nothing when register never replaced a handler, and clearing the field makes
			// repeat calls harmless.
			if (null != defaultHandler)  {
				Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
				defaultHandler = null;
			}
		} catch (Exception e) {
			Logger.logError(TAG, "Error while setting the default uncaught exception handler", e);
		}
	}

	private Thread.UncaughtExceptionHandler defaultHandler;

	/* (non-Javadoc)
	 * @see java.lang.Thread.UncaughtExceptionHandler#uncaughtException(java.lang.Thread, java.lang.Throwable)
	 */
	@Override
	public void uncaughtException(Thread aThread, Throwable throwable) {
		try {
			// recordCrash may kill the process. The previous handler is reached only when
			// recordCrash returns: on a repeated crash, a null throwable, or a failure while
			// building the report.
			recordCrash(throwable);

			if (defaultHandler != null) {
				defaultHandler.uncaughtException(aThread, throwable);
			}
		} catch (Throwable t) {
			Logger.logError(TAG, "Unexpected error", t);
		}
	}

	private void recordCrash(Throwable ex) {
		if (ex != null) {
			/* 使用StringWriter和PrintWriter将ex信息写入file */
			try {
				StringWriter buffer = new StringWriter();
				PrintWriter printWriter = new PrintWriter(buffer);
				ex.printStackTrace(printWriter);
				// Only ex and its direct cause are printed into the report.
				Throwable cause = ex.getCause();
				if (cause != null) {
					cause.printStackTrace(printWriter);
					cause = cause.getCause();
				}
				printWriter.close();
				StringBuilder content = new StringBuilder();
				content.append("VersionName = " + versionName + "\n");
				content.append(" Device Info = " + Build.PRODUCT + "/"
						+ Build.MODEL + "/SDK=" + Build.VERSION.SDK_INT + "\n");
				content.append(" Exception info = \n" + buffer.toString());

				// 将崩溃内容写入文件（引用程序方法），定义为私有静态方法
				writeLogFile(content.toString());

				Log.e(TAG, content.toString());

				String expName = ex.getClass().getSimpleName();
				Logger.logDebug(TAG, "expName:" + expName + ", crash times: " + getCrashTimes());

				// The count and the name come from earlier crashes. Example with three
				// NullPointerExceptions in a row: counts 0 and 1 lead to an increment and a kill.
				// The third sees count 2 and the same name, so it is reported and the process is
				// left to the previous handler.
				if (getCrashTimes() >= 2
						&& expName.equals(getLastCrashName())) {
					// 同一异常连续崩溃时不再重启进程
					Logger.logDebug(TAG, "no longer reboot");

					CrashReporter.reportException(ex);
					CrashReporter.reportMessage("Crash twice : " + expName);
				} else {
					// Both writes use commit, which finishes before killProcess ends the process,
					// so the new state is on disk at the next start.
					incrementCrashTimes();
					setLastCrashName(expName);
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			} catch (Exception e) {
				Logger.logError(TAG, "Error while retrieving stack trace", e);
			}
		}
	}

	private int getCrashTimes() {
		SharedPreferences sp = XApplication.getAppContext()
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return sp.getInt(KEY_CRASH_TIMES, 0);
	}

	private void incrementCrashTimes() {
		SharedPreferences.Editor sp = XApplication.getAppContext()
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		int times = getCrashTimes();
		sp.putInt(KEY_CRASH_TIMES, times + 1);

		sp.commit();
	}

	/**
	 * Empties the databases and shared_prefs directories but skips this class's own preferences
	 * file, so the crash counter survives.
	 */
	private static void deleteAppData() {
		Context context = XApplication.getAppContext();
		String dbPath = "/data/data/" + context.getPackageName() + "/databases";
		try {
			File dir = new File(dbPath);
			if (dir.exists()) {
				File[] files = dir.listFiles();
				for (int i = 0; i < files.length; i++) {
					FileUtils.deleteFile(files[i]);
				}
			}
		} catch (Exception e) {
			Logger.logError(TAG, "Error on delete!");
		}

		String prefsPath = "/data/data/" + context.getPackageName()
				+ "/shared_prefs";
		try {
			File dir = new File(prefsPath);
			if (dir.exists()) {
				File[] files = dir.listFiles();
				for (int i = 0; i < files.length; i++) {
					if (files[i].getName().equals(PREFS_NAME + ".xml")) {
						continue;
					}
					FileUtils.deleteFile(files[i]);
				}
			}
		} catch (Exception e) {
			Logger.logError(TAG, "Error on delete!");
		}
	}

	private String getLastCrashName() {
		SharedPreferences sp = XApplication.getAppContext()
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return sp.getString(KEY_EP_NAME, "");
	}

	public void setLastCrashName(String name) {
		SharedPreferences.Editor sp = XApplication.getAppContext()
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		sp.putString(KEY_EP_NAME, name);
		sp.commit();
	}

	/**
	 * Zeroes the counter and clears the name, so the next crash takes the kill branch again.
	 */
	public static void resetCrashState() {
		SharedPreferences.Editor sp = XApplication.getAppContext()
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		sp.putInt(KEY_CRASH_TIMES, 0);
		sp.putString(KEY_EP_NAME, "");
		sp.commit();
	}

	/**
	 * 用来将崩溃异常信息写入日志
	 * 
	 * @param msg
	 *            崩溃信息内容
	 */
	private static void writeLogFile(String msg) {
		// 用日期作为日志文件名
		String time = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		// 崩溃日志目录
		String sdcardPathString = ThemeFileUtils.getCrashDir();
		PrintWriter pw = null;
		try {
			// Nothing is written when the crash directory string is null or empty.
			if (!TextUtils.isEmpty(sdcardPathString)) {
				File path = new File(sdcardPathString);
				// 如果路径不存在就创建该路径
				if (!path.exists()) {
					path.mkdir();
				}

				// The file name is added straight onto the directory string, so that string needs
				// a trailing separator. The stream opens in append mode with auto-flush.
				pw = new PrintWriter(new FileOutputStream(sdcardPathString
						+ "crash_" + time + ".txt", true), true);
				pw.println();// 换行
				pw.println(msg);// 写入内容
			}
		} catch (Exception e) {
			Log.w(TAG, "There are something wrong when output log file.", e);
		} finally {
			if (pw != null) {
				pw.close();
				pw = null;
			}
		}
	}
}
