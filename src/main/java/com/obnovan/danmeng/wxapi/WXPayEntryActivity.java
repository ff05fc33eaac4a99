package com.obnovan.danmeng.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.activity.DiamondActivity;
import com.obnovan.danmeng.network.UserManager;
import com.obnovan.danmeng.util.AppUtils;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Where WeChat answers the payment DiamondActivity sent. A paid order is reported to the app
 * server (pay type 2, WeChat) with the order DiamondActivity kept; anything else is a failed
 * payment. Shows nothing and closes.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    public static final int PAY_TYPE_WECHAT = 2;

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, null);
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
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
        if (resp instanceof PayResp) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                UserManager.getInstance().buyDiamonds(PAY_TYPE_WECHAT, DiamondActivity.selectedDiamonds,
                        DiamondActivity.outTradeNo, DiamondActivity.selectedPrice, DiamondActivity.attach,
                        DiamondActivity.prepayId, "weixin");
            } else {
                AppUtils.showToast(getApplicationContext(), getString(R.string.pay_failure));
            }
        }
        finish();
    }
}
