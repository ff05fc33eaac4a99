// Stand-in for the Alipay SDK's payment task (com.alipay.sdk.app.PayTask, the v1 string API),
// as billing: no Alipay app and no network, so pay() answers unpaid with resultStatus 6001 (the
// user left the payment), or 4001 when the order string is empty. The answer has the
// form resultStatus={...};memo={...};result={...} that pay.PayResult reads.
package com.alipay.sdk.app;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class PayTask {

    private static final String VERSION = "1.0-standin";
    /** Package of the Alipay wallet app, which holds the user's Alipay account on a device. */
    private static final String WALLET_PACKAGE = "com.eg.android.AlipayGphone";

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /** Blocking; call it off the main thread. */
    public String pay(String payInfo) {
        // Returns at once here; the Alipay SDK's pay blocks until the user finishes or leaves
        // paying.
        if (TextUtils.isEmpty(payInfo)) {
            return result("4001", "order info is empty", "");
        }
        return result("6001", "payment not made", "");
    }

    /** Whether an Alipay account is on this device, i.e. whether the Alipay wallet app is installed. */
    public boolean checkAccountIfExist() {
        try {
            activity.getPackageManager().getPackageInfo(WALLET_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public String getVersion() {
        // Fixed here; the SDK reports its own version.
        return VERSION;
    }

    private static String result(String status, String memo, String result) {
        return "resultStatus={" + status + "};memo={" + memo + "};result={" + result + "}";
    }
}
