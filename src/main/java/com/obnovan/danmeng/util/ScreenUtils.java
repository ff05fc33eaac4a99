/*
 * Static helpers for screen size, dp and px conversion, status bar height, navigation bar presence
 * and full-screen mode. Width, height, density and the conversions all read one cached
 * DisplayMetrics, loaded lazily from the application context or replaced by init(Activity).
 * statusBarHeight is shared by both status bar methods and holds the last height either one
 * obtained. The real-size methods query the Activity's display directly and skip the cache.
 */
package com.obnovan.danmeng.util;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.obnovan.danmeng.activity.XApplication;

import java.lang.reflect.Field;

/**
 * Screen大小工具类
 */
public class ScreenUtils {
	
	
	/**
	 * Reads the cached metrics, which may leave out system decorations such as a navigation bar;
	 * getRealWidth reports the full display.
	 */
	public static int getScreenWidth()
	{
		return getDisplayMetrics().widthPixels;
	}
	
	
	/**
	 * Comes from the same cached object as getScreenWidth, so both values describe one display.
	 */
	public static int getScreenHeight()
	{
		return getDisplayMetrics().heightPixels;
	}

	/**
	 * store getDisplayMetrics instance to reduce current system useless instantiation
	 */
	private static DisplayMetrics metrics;
	
	/**
	 * Fetched once from the application context and reused by every later call, so no Activity is
	 * needed for the width, height or density helpers.
	 */
	private static DisplayMetrics getDisplayMetrics()
	{
		if (metrics == null)
		{
			// XApplication.appContext must already be set; otherwise the first call throws a
			// NullPointerException.
			metrics = XApplication.appContext.getResources().getDisplayMetrics();
		}
		return metrics;
	}
	
	/**
	 * Takes the metrics from the activity, so the sizes are those of the screen it shows on.
	 */
	public static void init(Activity activity) {
		// Replaces the cache for every later caller, including calls made without an Activity,
		// until init runs again.
		metrics = activity.getResources().getDisplayMetrics();
	}

	/**
	 * Hides the status bar for the activity's window.
	 */
	public static void setFullScreen(Activity activity) {
		// The flag is only turned on here; nothing in this class clears it again.
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public static float getDensity(){
		return getDisplayMetrics().density;
	}
	
	/**
	 * get screen size.
	 * @return int[0] = width,int[1] = height;
	 */
	public static int[] getScreenSize(){
		// Returns a new array on every call, so the caller may change it.
		return new int[]{getDisplayMetrics().widthPixels, getDisplayMetrics().heightPixels};
	}
	
  /**
   * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
   */
  public static int dpToPx(float dp) {
    float scale = getDensity();
    // The cast truncates toward zero, so density 2.75 and 10 dp give 27.5 and return 27; it never
    // rounds up.
    return (int) (scale * dp);
  }

  /**
   * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
   */
  public static int pxToDp(float pxValue) {
    float scale = getDensity();
    // Truncates as well: 100 px at density 3 gives 33.3 and returns 33.
    return (int) (pxValue / scale);
  }
	
	/**
	 * Same result as dpToPx; both read the cached density.
	 */
	public static int dpToPixels(float dp){
		return (int)( getDensity() * dp);
	}
	
	/**
	 * Same result as pxToDp, truncating toward zero.
	 */
	public static int pixelsToDp(float pixels){
		return (int)( pixels / getDensity());
	}
	
	/**
	 * 最近一次获取到的状态栏高度
	 */
	private static int statusBarHeight = 0;

	/**
	 * 通过窗口可见区域获取状态栏高度
	 * @param act
	 * @return
	 */
    public static int getStatusBarTop(Activity act) {
        // Any exception leaves the last stored height in place, which is 0 until one of the two
        // status bar methods has succeeded once.
        try {
            Rect frame = new Rect();
            act.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            // When the window hides the status bar or has not been laid out yet, top can be 0, and
            // that 0 replaces the stored height.
            statusBarHeight = frame.top;
        } catch (Exception e) {
        }
        return statusBarHeight;
    }
    
    /**
     * 通过系统资源获取状态栏高度
     */
    public static int getStatusBarHeight() {
        try {
            // Reads the framework dimension id by reflection; if any step throws, the previously
            // stored height is returned unchanged.
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            // The field value is the dimension's resource id; toString and parseInt turn the boxed
            // value into an int.
            int x = Integer.parseInt(field.get(obj).toString());
            // Resolved with the application context's resources, so the result is in pixels for
            // that density.
            statusBarHeight = XApplication.appContext.getResources().getDimensionPixelSize(x);
        } catch (Exception e1) {
        }
        return statusBarHeight;
    }
	
	/**
	 * 获取view在全屏的坐标
	 * @param view
	 * @return 数组0=x,1=y
	 */
	public static int[] getViewLocationOnScreen(View view){
		// A null view yields {0, 0} rather than throwing.
		if(view == null){
			return new int[2];
		}
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		return location;
	}
	
	
    /**
     * 判断是否显示虚拟导航栏
     * @param activity
     * @return
     */
	public static boolean hasNavigationBar(Activity activity){
		// A null activity returns false.
		boolean hasNavBar = false;
		if(activity != null) {
			Resources rs = activity.getResources();
			// An id of 0 means the framework resource was not found, so hardware keys are checked
			// instead.
			int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
			if (id > 0) {
				// The key check runs only when this resource is missing: a device whose resource
				// says false gives false even if it has no keys.
				hasNavBar = rs.getBoolean(id);
			} else {
				// In the fallback a navigation bar is assumed only when neither a permanent menu
				// key nor a back key exists.
				boolean hasMenuKey = ViewConfiguration.get(activity).hasPermanentMenuKey();
				boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
				if (!hasMenuKey && !hasBackKey) {
					hasNavBar = true;
				}
			}
		}
		return hasNavBar;
	}
	
	   /**
	    * 获得屏幕的物理宽度
	    *
	    * @param activity
	    *            the activity
	    * @return the real width
	    */
	   public static int getRealWidth(Activity activity)
	   {
	      // Stays 0 for a null activity.
	      int rw = 0;
	      if(null != activity){
	    	  Display mDisplay = activity.getWindowManager().getDefaultDisplay();
		      try {
		         // API 17 and later report the full display size. API 14 to 16 use the hidden
		         // getRawWidth through reflection. Below 14 the result stays 0, and any exception
		         // falls back to getWidth.
		         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
		            Point realSize = new Point();
		            mDisplay.getRealSize(realSize);
		            rw = realSize.x;
		         } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
		            // getMethod throws NoSuchMethodException when the hidden method is absent;
		            // that exception is one of those the catch below turns into getWidth.
		            rw = (Integer) Display.class.getMethod("getRawWidth").invoke(mDisplay);
		         }
		      } catch (Exception e) {
		         // getWidth leaves out system decorations, so this fallback can be smaller than
		         // the physical width.
		         rw = mDisplay.getWidth();
		      }
	      }
	      return rw;
	   }

	   /**
	    * 获得屏幕的物理高度
	    *
	    * @param activity
	    *            the activity
	    * @return the real height
	    */
	   public static int getRealHeight(Activity activity)
	   {
		  // Stays 0 for a null activity and on API levels below 14.
		  int rh = 0;
	      if(null != activity){
	    	  Display mDisplay = activity.getWindowManager().getDefaultDisplay();
		      try {
		         // Same version split as getRealWidth: getRealSize, then reflective getRawHeight,
		         // with getHeight used if an exception is thrown.
		         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
		            Point realSize = new Point();
		            mDisplay.getRealSize(realSize);
		            rh = realSize.y;
		         } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
		            rh = (Integer) Display.class.getMethod("getRawHeight").invoke(mDisplay);
		         }
		      } catch (Exception e) {
		    	  // Like the width fallback, this can be smaller than the physical height.
		    	  rh = mDisplay.getHeight();
		      }
		    }
	      return rh;
	   }
	   
}
