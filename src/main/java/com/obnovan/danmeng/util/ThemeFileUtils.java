/*
 * Builds, and in some cases creates, the folders the app uses for themes, icon packs, widgets,
 * wallpapers, crash reports and caches, either under the app's private files and cache directories
 * from XApplication's context or under a "danmeng" folder on external storage, and writes bitmaps
 * into them. Directory paths are built ending in a separator so callers can append a file name
 * directly. Several external getters return null when FileUtils reports external storage
 * unavailable, while the icon and recommend caches fall back to the app cache directory instead.
 * Some getters also create the folder and a ".nomedia" marker; others only compute the path.
 */
package com.obnovan.danmeng.util;

import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import com.obnovan.danmeng.activity.XApplication;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * File helper.
 */
public class ThemeFileUtils {

  /**
   * Log tag for the errors and warnings this class reports through Logger.
   */
  public static final String TAG = "FileCacheUtils";

  public static final String PNG_SUFFIX = ".png";
  public static final String JPG_SUFFIX = ".jpg";
  /**
   * Appended by both getCacheFile and saveCacheBitmap, so the same cache name maps to the same
   * file on read and write.
   */
  public static final String CACHE_SUFFIX = ".a";
  public static final String ZIP_SUFFIX = ".zip";
  
  public static final String CURRENT_DIY_THEME_DIR_NAME = "curr_diytheme";
  public final static String LOCK_SCREEN_FILE_NAME = "lock_screen.png";
  private static final String ICON_DIR_NAME = ".icon";
  private static final String RECOMMEND_DIR_NAME = ".recommend";

  private static final String WALLPAPER_DIR_NAME = "wallpaper";
  private static final String HIDDEN_THEME_DIR_NAME = ".theme";
  private static final String THEME_DIR_NAME = "theme";
  private static final String WIDGET_DIR_NAME = "widget";
  private static final String ICON_PACK_DIR_NAME = "iconpack";
  private static final String DIY_WIDGET_DIR_NAME = "diy_widget";
  private static final String CRASH_DIR_NAME = "crash";
  private static final String CACHE_DIR_NAME = "cache";

  /**
   * Buffer size in bytes for the BufferedOutputStream used by saveBitmap and saveBitmapWithFormat.
   */
  private static final int BUFFER_SIZE = 10240;

  private static final String THEME_PATH_NAME = "theme";


  /**
   * Path is "<external storage>/theme/", at the storage root rather than under "danmeng", with no
   * availability check; mkdir creates only the last level, so the folder is made only if its
   * parent already exists.
   */
  public static final String getExternalThemeDir() {
    String dir = Environment.getExternalStorageDirectory() + File.separator + THEME_PATH_NAME
        + File.separator;
    File themeFile = new File(dir);
    if (!themeFile.isDirectory()) {
      themeFile.mkdir();
    }
    return dir;
  }

  /**
   * Remove all the expired files in a directory.
   */
  public static int deleteExpiredFiles(File dir, int expiredDays) {
    // Descends into each subdirectory first and adds its deletions, then tests the entry itself;
    // File.delete fails on a non-empty directory, so a directory is removed and counted only once
    // its contents are gone.
    int count = 0;
    if (dir != null && dir.isDirectory()) {
      try {
        // listFiles can return null, for example when the directory cannot be read; the resulting
        // exception is caught below and the count reached so far is returned.
        File[] files = dir.listFiles();
        for (File f : files) {
          if (f.isDirectory()) {
            count += deleteExpiredFiles(f, expiredDays);
          }
          long current = new Date().getTime();
          long lastModified = f.lastModified();
          // Entries modified before this cutoff are deleted: with expiredDays 7, anything older
          // than now minus seven days of milliseconds goes.
          long cleanCacheTime = current - expiredDays * TimeUtils.ONE_DAY_MILLIS;
          if (lastModified < cleanCacheTime) {
            boolean result = f.delete();
            if (result) {
              count++;
            }
          }
        }
      } catch (Exception e) {
        // Logger.logDebug has an empty body, so a failure here leaves no log output.
        Logger.logDebug(TAG, String.format("Failed to clean the cache, error %s", e.getMessage()));
      }
    }
    return count;
  }

  /**
   * mkdirs also creates the "danmeng" parent if needed; returns null when external storage is
   * unavailable.
   */
  public final static String getCrashDir() {
    if (FileUtils.isExternalStorageAvailable()) {
      String dir =
          Environment.getExternalStorageDirectory() + File.separator + "danmeng"
              + File.separator + CRASH_DIR_NAME + File.separator;
      File themeFile = new File(dir);
      if (!themeFile.isDirectory()) {
        themeFile.mkdirs();
      }
      return dir;
    }
    return null;
  }

  /**
   * Path only, nothing is created: "prefs" gives "<files dir>/prefs.xml".
   */
  public final static String getSettingsXmlPath(String fileName) {
    return XApplication.getAppContext().getFilesDir() + File.separator + fileName + ".xml";
  }

  /**
   * Creates "danmeng/theme/" and a ".nomedia" marker inside it; createNewFile leaves an existing
   * marker alone and IO errors are ignored, so the path is returned either way.
   */
  public final static String getNoMediaThemeDir() {
    if (FileUtils.isExternalStorageAvailable()) {
      String dir =
          Environment.getExternalStorageDirectory() + File.separator + "danmeng"
              + File.separator + THEME_DIR_NAME + File.separator;
      File themeFile = new File(dir);
      if (!themeFile.isDirectory()) {
        themeFile.mkdirs();
      }
      File noMediaFile = new File(dir, ".nomedia");
      try {
        noMediaFile.createNewFile();
      } catch (IOException e) {
      }
      return dir;
    }
    return null;
  }

  /**
   * Computes the path only; the curr_diytheme folder is not created here.
   */
  public final static String getInternalThemeDir() {
    return XApplication.getAppContext().getFilesDir() + File.separator + THEME_DIR_NAME
        + File.separator + CURRENT_DIY_THEME_DIR_NAME + File.separator;
  }

  /**
   * Same path as getExternalThemeSubPath, but this one also creates the folder.
   */
  public final static String getExternalThemeSubDir(String folder) {
    if (FileUtils.isExternalStorageAvailable()) {
      String dir =
          Environment.getExternalStorageDirectory() + File.separator + "danmeng"
              + File.separator + THEME_DIR_NAME + File.separator + folder + File.separator;
      File themeFile = new File(dir);
      if (!themeFile.isDirectory()) {
        themeFile.mkdirs();
      }
      return dir;
    }
    return null;
  }

  public final static String getExternalAppFilterPath(String folder) {
    return getExternalThemeSubPath(folder) + "appfilter.xml";
  }

  public final static String getInternalAppFilterPath(String folder) {
    return getThemeResourceDir(folder) + "appfilter.xml";
  }

  /**
   * Builds the path without touching the file system, unlike getExternalThemeSubDir.
   */
  public final static String getExternalThemeSubPath(String folder) {
    if (FileUtils.isExternalStorageAvailable()) {
      return Environment.getExternalStorageDirectory() + File.separator + "danmeng"
          + File.separator + THEME_DIR_NAME + File.separator + folder + File.separator;
    }
    return null;
  }

  /**
   * Both candidates are built first, which creates the internal iconpack and theme root folders as
   * a side effect; the choice between them is left to FileUtils.choosePath.
   */
  public final static String getThemeResourceDir(String packageName) {
    String internalIconPath = getInternalIconPackDir() + packageName + File.separator;
    String internalThemePath = getInternalThemeRootDir() + packageName + File.separator;
    return FileUtils.choosePath(internalIconPath, internalThemePath);
  }

  public final static String getExternalDiyWidgetDir() {
    if (FileUtils.isExternalStorageAvailable()) {
      // Going through getNoMediaThemeDir creates the theme folder and its ".nomedia" marker, but
      // the diy_widget subfolder itself is not created.
      return getNoMediaThemeDir() + DIY_WIDGET_DIR_NAME + File.separator;
    }
    return null;
  }

  /**
   * mkdirs here builds the whole "theme/<folder>/" chain under the files dir.
   */
  public final static String getInternalThemeSubDir(String folder) {
    String dir =
        XApplication.getAppContext().getFilesDir() + File.separator + THEME_DIR_NAME
            + File.separator + folder + File.separator;
    File themeFile = new File(dir);
    if (!themeFile.isDirectory()) {
      themeFile.mkdirs();
    }
    return dir;
  }

  /**
   * Creates a single level, "theme/", under the app files dir.
   */
  public final static String getInternalThemeRootDir() {
    String dir =
        XApplication.getAppContext().getFilesDir() + File.separator + THEME_DIR_NAME
            + File.separator;
    File themeFile = new File(dir);
    if (!themeFile.isDirectory()) {
      themeFile.mkdir();
    }
    return dir;
  }

  /**
   * Creates a single level, "widget/", under the app files dir.
   */
  public final static String getInternalWidgetDir() {
    String dir =
        XApplication.getAppContext().getFilesDir() + File.separator + WIDGET_DIR_NAME
            + File.separator;
    File widgetFile = new File(dir);
    if (!widgetFile.isDirectory()) {
      widgetFile.mkdir();
    }
    return dir;
  }

  /**
   * Creates a single level, "iconpack/", under the app files dir.
   */
  public final static String getInternalIconPackDir() {
    String dir =
        XApplication.getAppContext().getFilesDir() + File.separator + ICON_PACK_DIR_NAME
            + File.separator;
    File iconFile = new File(dir);
    if (!iconFile.isDirectory()) {
      iconFile.mkdir();
    }
    return dir;
  }

  /**
   * Path only; getSourceJsonFile looks for source.json in this same hidden folder.
   */
  public final static String getExternalHiddenThemeDir() {
    if (FileUtils.isExternalStorageAvailable()) {
      return Environment.getExternalStorageDirectory() + File.separator
          + "danmeng" + File.separator + HIDDEN_THEME_DIR_NAME + File.separator;
    }
    return null;
  }

  public final static String getExternalCacheDir() {
    if (FileUtils.isExternalStorageAvailable()) {
      String dir =
          Environment.getExternalStorageDirectory() + File.separator + "danmeng"
              + File.separator + CACHE_DIR_NAME + File.separator;
      // Makes sure the cache folder exists and holds a ".nomedia" marker before handing the path
      // out.
      ensureNoMediaDir(dir);
      return dir;
    }
    return null;
  }

  /**
   * fileDir must end with a separator, since ".nomedia" is appended by plain concatenation.
   */
  private static void ensureNoMediaDir(String fileDir) {
    FileUtils.makeDirs(fileDir);
    File noMedia = new File(fileDir + ".nomedia");
    if (!noMedia.exists()) {
      try {
        noMedia.createNewFile();
      } catch (IOException e) {
      }
    }
  }

  /**
   * Uses the external "danmeng/.icon/" when storage is available, otherwise ".icon/" under the app
   * cache dir; neither folder is created here.
   */
  public final static String getIconCacheDir() {
    if (FileUtils.isExternalStorageAvailable()) {
      return Environment.getExternalStorageDirectory() + File.separator
          + "danmeng" + File.separator + ICON_DIR_NAME + File.separator;
    } else {
      return XApplication.getAppContext().getCacheDir() + File.separator + ICON_DIR_NAME
          + File.separator;
    }
  }

  /**
   * Same choice as getIconCacheDir but for the ".recommend" folder.
   */
  public final static String getRecommendCacheDir() {
    if (FileUtils.isExternalStorageAvailable()) {
      return Environment.getExternalStorageDirectory() + File.separator
          + "danmeng" + File.separator + RECOMMEND_DIR_NAME + File.separator;
    } else {
      return XApplication.getAppContext().getCacheDir() + File.separator + RECOMMEND_DIR_NAME
          + File.separator;
    }
  }

  /**
   * No availability check and no folder creation; the path is built from the external storage
   * directory regardless.
   */
  public final static String getWallpaperDir() {
    return Environment.getExternalStorageDirectory() + File.separator + "danmeng"
        + File.separator + WALLPAPER_DIR_NAME + File.separator;
  }

  public final static String getInternalFilesDir() {
    return XApplication.getAppContext().getFilesDir() + File.separator;
  }

  /**
   * The boolean from delete is ignored, so a file that cannot be removed stays without any report.
   */
  public final static void deleteLockScreen() {
    final File lockScreenFile = new File(getInternalFilesDir(), LOCK_SCREEN_FILE_NAME);
    if (lockScreenFile.exists()) {
      try {
        lockScreenFile.delete();
      } catch (Exception e) {
        Logger.logError(TAG, "saveLockScreen:", e);
      }
    }
  }

  /**
   * Always writes PNG, where the quality value 100 has no effect because PNG is lossless. The
   * parent folder must already exist or createNewFile throws, and failures are only logged, so the
   * caller cannot tell whether the write succeeded.
   */
  public final static void saveBitmapToFile(File file, Bitmap bmp) {
    FileOutputStream fos = null;
    try {
      file.createNewFile();
      fos = new FileOutputStream(file);
      bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
      fos.flush();
    } catch (FileNotFoundException e) {
      Logger.logError(TAG, e.getMessage(), e);
    } catch (IOException e) {
      Logger.logError(TAG, e.getMessage(), e);
    } finally {
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException e) {
          Logger.logError(TAG, e.getMessage(), e);
        }
      }
    }
  }

  /**
   * Returns null rather than a File when source.json is absent, so callers must check before
   * reading.
   */
  public final static File getSourceJsonFile() {
    String filePath =
        Environment.getExternalStorageDirectory() + File.separator + "danmeng"
            + File.separator + HIDDEN_THEME_DIR_NAME + File.separator + "source.json";
    File file = new File(filePath);
    if (!file.exists()) {
      return null;
    }
    return file;
  }

  public final static File getCacheFile(String fileName) {
    return new File(getIconCacheDir(), fileName + CACHE_SUFFIX);
  }

  /**
   * Writes into "walpaper/", a different folder from the "wallpaper/" used by getWallpaperDir; it
   * creates the folder and a ".nomedia" marker, ignoring IO errors.
   */
  public final static String getExternalWallpaperCacheDir() {
    String dir =
        Environment.getExternalStorageDirectory() + File.separator + "danmeng"
            + File.separator + "walpaper" + "/";
    File dirFile = new File(dir);
    if (!dirFile.exists()) {
      dirFile.mkdirs();
    }
    File noMedia = new File(dirFile, ".nomedia");
    try {
      noMedia.createNewFile();
    } catch (IOException e) {
    }
    return dir;
  }

  /**
   * Returns the absolute path of the written PNG, or null when bmp is null, a name or dir is
   * empty, or any step throws.
   */
  public static String saveBitmap(String fileName, String fileDir, Bitmap bmp) {
    String result = null;
    if ((bmp == null) || TextUtils.isEmpty(fileName) || TextUtils.isEmpty(fileDir)) {
      return result;
    }

    BufferedOutputStream stream = null;
    try {
      FileUtils.makeDirs(fileDir);
      final File file = new File(fileDir, fileName);
      // The path is recorded before writing, which is why the catch resets it to null on failure.
      result = file.getAbsolutePath();
      stream = new BufferedOutputStream(new FileOutputStream(file), BUFFER_SIZE);

      bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
      stream.flush();
    } catch (Exception e) {
      Logger.logWarn(TAG, "saveToFile " + e.toString());
      result = null;
    } finally {
      if (stream != null) {
        try {
          stream.close();
        } catch (Exception e) {
        }
      }
    }

    return result;
  }
  
  
  /**
   * Like saveBitmap but with the caller's format and quality, for example JPEG at 80.
   */
  public static String saveBitmapWithFormat(String fileName, String fileDir, Bitmap bmp,Bitmap.CompressFormat format,int quility) {
	    String result = null;
	    if ((bmp == null) || TextUtils.isEmpty(fileName) || TextUtils.isEmpty(fileDir)) {
	      return result;
	    }

	    BufferedOutputStream stream = null;
	    try {
	      FileUtils.makeDirs(fileDir);
	      final File file = new File(fileDir, fileName);
	      result = file.getAbsolutePath();
	      stream = new BufferedOutputStream(new FileOutputStream(file), BUFFER_SIZE);

	      bmp.compress(format, quility, stream);
	      stream.flush();
	    } catch (Exception e) {
	      Logger.logWarn(TAG, "saveToFile " + e.toString());
	      result = null;
	    } finally {
	      if (stream != null) {
	        try {
	          stream.close();
	        } catch (Exception e) {
	        }
	      }
	    }

	    return result;
	  }
  

  /**
   * Stores "<name>.a" in the icon cache folder, the same file getCacheFile returns: "foo" becomes
   * "<icon cache>/foo.a".
   */
  public static String saveCacheBitmap(String fileName, Bitmap bmp) {
    return saveBitmap(fileName + CACHE_SUFFIX, getIconCacheDir(), bmp);
  }
}
