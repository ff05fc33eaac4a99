// Stand-in for the WeChat SDK's answer base (com.tencent.mm.sdk.modelbase.BaseResp): what
// IWXAPI.handleIntent gives to IWXAPIEventHandler.onResp in the app's wxapi entry activities.
// An answer travels in the extras of the Intent that starts the entry activity.
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseResp {

    /** Result codes of errCode. */
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
    }

    private static final String KEY_ERR_CODE = "wxapi_resp_errcode";
    private static final String KEY_ERR_STR = "wxapi_resp_errstr";

    public int errCode;
    public String errStr;

    /** One of ConstantsAPI.COMMAND_*. */
    public abstract int getType();

    public void toBundle(Bundle bundle) {
        bundle.putInt(KEY_ERR_CODE, errCode);
        bundle.putString(KEY_ERR_STR, errStr);
    }

    public void fromBundle(Bundle bundle) {
        errCode = bundle.getInt(KEY_ERR_CODE);
        errStr = bundle.getString(KEY_ERR_STR);
    }
}
