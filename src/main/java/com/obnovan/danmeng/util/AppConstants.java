/*
 * Holds the pager and camera reason codes, a shared camera-ready flag and the gift cache path.
 * GIF_DIR is fixed when the class loads and ends in a separator, so a file name can be appended
 * directly.
 */
package com.obnovan.danmeng.util;

import android.os.Environment;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * App-wide constants. The "reason" codes travel in Bundles under "reason"; they are distinct and
 * non-zero, since a Bundle without "reason" reads 0.
 */
public class AppConstants {

    /** The live pager scrolled (LiveFragment to MainActivity, which slides the bottom tab). */
    public static final int REQUEST_CODE_PAGE_SCROLLED = 1;

    /**
     * Alias of REQUEST_CODE_PAGE_SCROLLED, so both names carry 1 and the codes stay distinct.
     */
    public static final int REASON_PAGER_SCROLL = REQUEST_CODE_PAGE_SCROLLED;

    /** The live pager selected a page. */
    public static final int REQUEST_CODE_PAGE_SELECTED = 2;

    /** Switch the live pager to the page in "to_pager". */
    public static final int REQUEST_CODE_SWITCH_PAGE = 3;

    /** Show the camera preview in the live pager. */
    public static final int REQUEST_CODE_SHOW_PREVIEW = 4;

    /** Switch between the front and back camera. */
    public static final int REASON_SWITCH_CAMERA = 5;

    /** Whether the camera streaming has been set up. */
    public static AtomicBoolean sIsInitialized = new AtomicBoolean(false);

    /**
     * Where DownLoadService keeps the gifts' pictures, animations and sounds: the player looks
     * for them here before it uses the network.
     */
    public static final String GIF_DIR = Environment.getExternalStorageDirectory() + File.separator
            + "xiubo" + File.separator;
}
