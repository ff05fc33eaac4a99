/*
 * Receives WeChat's callback intent and lets the SDK dispatch it to onReq or onResp. The activity
 * closes itself in every case. Only a successful SendAuth response does any work: it passes its
 * authorization code to UserManager.bindWechat.
 */
package com.obnovan.danmeng.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obnovan.danmeng.network.UserManager;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Where WeChat answers the sign-in asked for by IncomeActivity (withdraw to WeChat): a granted
 * sign-in's code binds the WeChat account to the user on the app server. Shows nothing and closes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The API is created with a null app id. When handleIntent returns false, the intent was
        // not one the SDK could dispatch, so the screen closes at once.
        api = WXAPIFactory.createWXAPI(this, null);
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent keeps getIntent() current when the activity is reused for a later
        // callback.
        setIntent(intent);
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    /**
     * WeChat asks the app for nothing here.
     */
    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Denied or cancelled sign-ins, and responses of other types, bind nothing but still close
        // the screen.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            UserManager.getInstance().bindWechat(((SendAuth.Resp) resp).code);
        }
        finish();
    }
}
