/*
 * Deletes and measures the app's on-device storage: internal and external cache, databases, shared
 * preferences, files and any given paths. Each clear method resolves a directory and hands it to
 * deleteRecursively, which removes the tree depth-first. clearAll runs them in a fixed order and
 * then clears the extra paths. getCacheSize sums the cache directories with calculateSize and
 * turns the byte count into text with formatSize.
 */
package com.obnovan.danmeng.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.math.BigDecimal;

public class CacheUtils {
	/**
	 * 
	 * 清除cache目录. <br/>
	 *
	 * @param context
	 */
	public static void clearCache(Context context){
		File cacheFile=context.getCacheDir();
		deleteRecursively(cacheFile);
	}
	
	/**
	 * 
	 * 清除databases缓存. <br/>
	 *
	 * @param context
	 */
	public static void clearDatabases(Context context){
		// The path is built from a fixed /data/data/ prefix and the package name rather than asked
		// of the Context.
		String path="/data/data/"+context.getPackageName()+"/databases";
		File cacheFile= new File(path);
		deleteRecursively(cacheFile);
	}
	
	/**
	 * 
	 * 清除shared缓存. <br/>
	 *
	 * @param context
	 */
	public static void clearSharedPrefs(Context context){
		String path="/data/data/"+context.getPackageName()+"/shared_prefs";
		File cacheFile= new File(path);
		deleteRecursively(cacheFile);
	}

	/**
	 * Delete the specified database.
	 *
	 * @param context      application context
	 * @param databaseName the name of the database to delete
	 */
	public static void deleteDatabase(Context context, String databaseName) {
		context.deleteDatabase(databaseName);
	}
	
	/**
	 * 
	 * 清除files目录. <br/>
	 *
	 * @param context
	 */
	public static void clearFiles(Context context){
		File cacheFile=context.getFilesDir();
		deleteRecursively(cacheFile);
	}

	/**
	 * Clear cache data from external storage.
	 *
	 * @param context application context.
	 */
	public static void clearExternalCache(Context context) {
		// External cache is touched only when the storage state is mounted; otherwise nothing
		// happens.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			deleteRecursively(context.getExternalCacheDir());
		}
	}

	public static void clearPath(String path) {
		deleteRecursively(new File(path));
	}

	/**
	 * Each step runs whether or not the previous deletion worked, since the results are ignored;
	 * an empty paths array clears only the app directories.
	 */
	public static void clearAll(Context context, String ... paths) {
		clearCache(context);
		clearExternalCache(context);
		clearDatabases(context);
		clearSharedPrefs(context);
		clearFiles(context);
		for (String path : paths) {
			clearPath(path);
		}
	}

	public static String getCacheSize(Context context) throws Exception {
		long fileSize = 0;
		File cacheDir = context.getCacheDir();

		// The total is the internal cache plus, when external storage is mounted, the external
		// cache.
		fileSize += calculateSize(cacheDir);
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File externalCacheDir = context.getExternalCacheDir();
			fileSize += calculateSize(externalCacheDir);
		}

		return formatSize(fileSize);
	}
	
	/**
	 * 
	 * 清除cache目录和外部cache目录. <br/>
	 *
	 * @param context
	 */
	public static void clearCacheDirs(Context context){
		/** 清除缓存目录 */
		deleteRecursively(context.getCacheDir());
		/** 清除外接缓存目录 */
		if (Environment.getExternalStorageState().equals(Environment
				.MEDIA_MOUNTED)) {
			deleteRecursively(context.getExternalCacheDir());
		}
		
	}

	/**
	 * Deletes children first, because File.delete() removes a directory only when it is empty. It
	 * then deletes dir itself, so the root passed in is removed too, not just emptied. Returns
	 * false for null, or at the first child that fails, which leaves the rest of that tree in
	 * place.
	 */
	private static boolean deleteRecursively(File dir) {
		if (dir == null) {
			return false;
		}
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteRecursively(new File(dir, children[i]));

				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}

	/**
	 * @param dir
	 * @return
	 * @throws Exception
	 */
	public static long calculateSize(File dir) throws Exception {

		long size = 0;

		try {
			// A null dir, or a plain file (listFiles gives null), makes this step throw. The catch
			// then returns whatever was summed so far, which is 0 here.
			File[] list = dir.listFiles();

			for (int i = 0; i < list.length; i++) {
				if (list[i].isDirectory()) {
					size = size + calculateSize(list[i]);
				} else {
					size = size + list[i].length();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return size;
	}

	/**
	 * @param size
	 * @return
	 */
	public static String formatSize(double size) {

		String suffix = null;
		// The unit is found by dividing by 1024 step by step. Anything under 1024 bytes is "0KB"
		// with no decimals. Example: 1536 bytes gives 1.5, then 1.5 / 1024 < 1, so the value is
		// taken again as 1536 / 1024 and printed as "1.50KB".
		double sum = size / 1024;
		if (sum < 1) {
			suffix = "0KB";
		} else {
			sum = sum / 1024;
			if (sum < 1) {
				// 计算出的文件大小大于1KB
				sum = size / 1024;
				suffix = "KB";
			} else {
				sum = sum / 1024;
				if (sum < 1) {
					// 计算出的文件大小大于1MB
					sum = size / 1024 / 1024;
					suffix = "MB";
				} else {
					sum = sum / 1024;
					if (sum < 1) {
						// 计算出的文件大小大于1GB
						sum = size / 1024 / 1024 / 1024;
						suffix = "GB";
					} else {
						sum = size / 1024 / 1024 / 1024 / 1024;
						suffix = "TB";
					}
				}
			}
			// TB 按 double 原值构造，其余按字符串构造
			BigDecimal bg = "TB".equals(suffix) ? new BigDecimal(sum) : new BigDecimal(Double.toString(sum));

			// Rounds half-up to two decimals; toPlainString keeps exponent notation out of the
			// text.
			suffix = bg.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + suffix;
		}

		return suffix;
	}


}
