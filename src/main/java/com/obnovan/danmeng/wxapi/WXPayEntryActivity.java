/*
 * Overrides only onResp; creating the API, handling intents and closing on unhandled ones all come
 * from WXEntryActivity. The order details are read from DiamondActivity's static fields. They must
 * be filled before the payment starts and must still describe this order when WeChat answers.
 */
package com.obnovan.danmeng.wxapi;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.activity.DiamondActivity;
import com.obnovan.danmeng.network.UserManager;
import com.obnovan.danmeng.util.AppUtils;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayResp;

/**
 * Where WeChat answers the payment DiamondActivity sent. A paid order is reported to the app
 * server (pay type 2, WeChat) with the order DiamondActivity kept; anything else is a failed
 * payment. Takes WeChat's answer as WXEntryActivity does; shows nothing and closes.
 */
public class WXPayEntryActivity extends WXEntryActivity {

    public static final int PAY_TYPE_WECHAT = 2;

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof PayResp) {
            // Only an ERR_OK payment calls buyDiamonds. Every other code just shows the failure
            // toast, and responses that are not payments are ignored before the activity closes.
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
