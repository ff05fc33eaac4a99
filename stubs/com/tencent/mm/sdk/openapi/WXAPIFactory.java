// Stand-in for the WeChat SDK's factory (com.tencent.mm.sdk.openapi.WXAPIFactory). WeChat itself
// is played by the API object: no WeChat app, no network. Sign-in (SendAuth) is granted with a code
// made from the app id and the request's state; payment (PayReq) is billing and answers unpaid
// (ERR_USER_CANCEL), unless a test has called setNextPayPaidForTests(true) for the next payment.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

public class WXAPIFactory {

    private static final AtomicBoolean nextPayPaid = new AtomicBoolean(false);

    /** Does not touch the context: it may be an Activity still under construction. */
    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXApiImpl(context, appId);
    }

    /**
     * For tests only: the next PayReq sent through any IWXAPI is answered as paid (ERR_OK) when
     * paid is true. The answer is used once; later payments answer unpaid again.
     */
    public static void setNextPayPaidForTests(boolean paid) {
        nextPayPaid.set(paid);
    }

    /** Takes the test's answer for this payment, leaving unpaid for the next one. */
    static boolean takeNextPayPaid() {
        return nextPayPaid.getAndSet(false);
    }
}
