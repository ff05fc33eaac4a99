/*
 * Time and number formatting helpers, plus a debug flag read from the app's manifest meta-data.
 * They produce durations, clock times, dates, short counts and relative "ago" and "until" strings.
 * The relative strings use string resources from the application context. isDebug stays false
 * until loadDebugFlag has run.
 */
package com.obnovan.danmeng.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.activity.XApplication;

import java.text.SimpleDateFormat;

public class TimeUtils {
	/**
	 * 时间常量
	 */
	public static final long ONE_DAY_MILLIS = 86400000L;
	public static final long HALF_DAY_MILLIS = ONE_DAY_MILLIS / 2;
	public static final long ONE_HOUR_MILLIS = 3600000L;
	/**
	 * A year is taken as exactly 365 days.
	 */
	public static final long ONE_YEAR_MILLIS = 365L * ONE_DAY_MILLIS;

	/**
	 * 默认的日期格式
	 */
	public static SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	public static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyy.MM.dd");
	/**
	 * debug状态
	 */
	public static boolean isDebug = false;

	public static boolean initialized = false;

	/**
	 * 加载logger的状态
	 * 
	 * @param context
	 */
	public static void loadDebugFlag(Context context) {

		String debugValue = readMetaData(context, "isDebug");
		if (!isEmpty(debugValue)) {
			// Boolean.valueOf gives true only for "true" in any letter case. Any other value, or a
			// missing key, leaves the flag false.
			isDebug = Boolean.valueOf(debugValue);
		} else {
			isDebug = false;
		}
	}

	/**
	 * 判断是否为空("")，不支持无字符的空格
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isEmpty(String str) {
		if (null == str || "".equals(str)) {
			return true;
		}
		return false;
	}

	private static String readMetaData(Context context, String key) {

		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			// Any failure, including an app with no meta-data bundle, is caught and gives null,
			// the same as a missing key.
			Object obj = appInfo.metaData.get(key);
			if (obj != null) {
				return obj.toString();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * *转换成时、分、秒
	 * 
	 * @param time
	 * @return
	 */
	public static String formatClock(long time) {
		// The value is read as epoch milliseconds and shown as the wall-clock time in the default
		// time zone.
		return new SimpleDateFormat("HH:mm:ss").format(time);
	}

	public static String formatDuration(int duration) {
		if (duration <= 0) {
			return "00:00:00";
		}
		// Input is in seconds. Example: 3725 gives minute 62, then hour 1, minute 2 and second
		// 3725 - 3600 - 120 = 5, printed as "01:02:05". 100 hours or more is capped at "99:59:59".
		int minute = duration / 60;
		if (minute < 60) {
			int second = duration % 60;
			return "00:" + padTwoDigits(minute) + ":" + padTwoDigits(second);
		}

		int hour = minute / 60;
		if (hour > 99) {
			return "99:59:59";
		}
		minute = minute % 60;
		int second = duration - hour * 3600 - minute * 60;
		return padTwoDigits(hour) + ":" + padTwoDigits(minute) + ":"
				+ padTwoDigits(second);
	}

	public static String padTwoDigits(int num) {
		// Only 0 to 9 get a leading zero; negatives and larger numbers are printed as they are.
		return (num >= 0 && num < 10) ? "0" + Integer.toString(num) : ""
				+ num;
	}

	/**
	 * 获取格式化的时间 [yyyy-mm-dd hh:mm:ss]
	 * 
	 * @return
	 */
	public static String formatDateTime(long time) {
		return DATE_TIME_FORMAT.format(time);
	}

	/**
	 * 获取格式化的日期 [yyyy.MM.dd]
	 * 
	 * @return
	 */
	public static String formatDate(long time) {
		return DATE_FORMAT.format(time);
	}

	/**
	 * 格式化数字，<br/>
	 * eg：<br/>
	 * 1万以内显示原始数字，<br/>
	 * 1万以上，例如：12345 => 1.2w，<br/>
	 * 10万以上，例如：123456 => 12.3w，以此类推。
	 * @param count
	 * @return
	 */
	public static String formatCount(int count) {
		// Every count under 10000, negatives included, comes back as the plain number. From 10000
		// up the tenth is cut off, not rounded: 12345 gives 1 and 2345 / 1000 = 2, so "1.2w".
		if (1000 >= count && count < 10000) {
			return String.valueOf(count);
		} else if (count >= 10000) {
			// 大于一万时，单位w，保留1位小数（截断）
			return count / 10000 + "." + count % 10000 / 1000 + "w";
		}
		return String.valueOf(count);
	}
	
	/**
	 * 获取多久以前的时间
	 * 
	 * @param time
	 * @return
	 */
	public static String formatTimeAgo(long time) {
		String timeStr = null;
		long timeGap = System.currentTimeMillis() - time;// 与现在时间相差毫秒数
		// The gap is in milliseconds, and each branch divides it down with truncation; 90 seconds
		// gives 1 minute. A time in the future gives a negative gap and lands in this minute
		// branch.
		if (timeGap < ONE_HOUR_MILLIS) {// 1小时以内
			timeStr = String.format(XApplication.getAppContext().getString(
					R.string.minute_before),
					timeGap/(ONE_HOUR_MILLIS / 60));
		} else if (timeGap < ONE_DAY_MILLIS) {// 24小时以内
			timeStr = String.format(XApplication.getAppContext().getString(
					R.string.hour_before),
					timeGap / (ONE_HOUR_MILLIS));
		} else if (timeGap < ONE_YEAR_MILLIS) {// 1年以内
			timeStr = String.format(XApplication.getAppContext().getString(
					R.string.day_before),
					timeGap / (ONE_DAY_MILLIS));
		} else {// 1年以前
			// A formatter of its own, so the shared DATE_TIME_FORMAT keeps its pattern.
			timeStr = new SimpleDateFormat("yyyy/MM/dd").format(time);
		}
		return timeStr;
	}

	/**
	 * 获取多久以后的时间
	 * 
	 * @param time
	 * @return
	 */
	public static String formatTimeUntil(long time) {
		String timeStr = null;
		long timeGap = time - System.currentTimeMillis();// 与现在时间相差毫秒数
		// Here a time already past gives a negative gap and lands in the minute branch.
		if (timeGap < ONE_HOUR_MILLIS) {// 1小时以内
			timeStr = String.format(XApplication.getAppContext().getString(
					R.string.minute_after),
					timeGap/(ONE_HOUR_MILLIS / 60));
		} else if (timeGap < ONE_DAY_MILLIS) {// 24小时以内
			timeStr = String.format(XApplication.getAppContext().getString(
					R.string.hour_after),
					timeGap / (ONE_HOUR_MILLIS));
		} else if (timeGap < ONE_YEAR_MILLIS) {// 1年以内
			timeStr = String.format(XApplication.getAppContext().getString(
					R.string.day_after),
					timeGap / (ONE_DAY_MILLIS));
		} else {// 1年以后
			// The pattern comes from a string resource; a formatter of its own, so the shared
			// DATE_TIME_FORMAT keeps its pattern.
			timeStr = new SimpleDateFormat(
					XApplication.getAppContext().getString(R.string.date_begin)).format(time);
		}
		return timeStr;
	}
	
}
