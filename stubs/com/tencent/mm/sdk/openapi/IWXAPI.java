// Stand-in for the WeChat SDK's API (com.tencent.mm.sdk.openapi.IWXAPI).
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

    boolean registerApp(String appId);

    /**
     * Hands the request to WeChat. Its answer comes later, in an Intent that starts the app's
     * <package>.wxapi.WXEntryActivity (sign-in) or <package>.wxapi.WXPayEntryActivity (payment).
     */
    boolean sendReq(BaseReq req);

    /** Reads WeChat's answer out of an entry activity's Intent and gives it to handler.onResp. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
