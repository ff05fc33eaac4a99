// Stand-in for the WeChat SDK's sign-in messages (com.tencent.mm.sdk.modelmsg.SendAuth): Req asks
// the user to sign in for the app; Resp carries the sign-in code (for the app's server) and the
// state the request gave.
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendAuth {

    public static class Req extends BaseReq {

        public String scope;
        public String state;
    }

    public static class Resp extends BaseResp {

        private static final String KEY_CODE = "wxapi_sendauth_code";
        private static final String KEY_STATE = "wxapi_sendauth_state";

        public String code;
        public String state;

        @Override
        public int getType() {
            return ConstantsAPI.COMMAND_SENDAUTH;
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString(KEY_CODE, code);
            bundle.putString(KEY_STATE, state);
        }

        @Override
        public void fromBundle(Bundle bundle) {
            super.fromBundle(bundle);
            code = bundle.getString(KEY_CODE);
            state = bundle.getString(KEY_STATE);
        }
    }
}
