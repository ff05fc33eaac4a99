/*
 * Shows the user's coin count and account balance, and routes to withdrawal, exchange,
 * withdrawal-record and help screens. Each onStart asks UserManager.fetchBalanceById for fresh
 * data. The reply arrives as a UserInfoHolder event, which fills both counters and the three
 * binding flags. onClick reads those flags to pick the withdrawal route.
 */
package com.obnovan.danmeng.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.bean.User;
import com.obnovan.danmeng.network.UserManager;
import com.obnovan.danmeng.network.ApiResponses.UserInfoHolder;
import com.obnovan.danmeng.util.AppUtils;
import com.obnovan.danmeng.util.Logger;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import io.rong.eventbus.EventBus;

public class IncomeActivity extends Activity implements View.OnClickListener {

    private static final String TAG = IncomeActivity.class.getSimpleName();
    Button btn_exchange, btn_tixian;
    ImageView ivBack;
    TextView tvCommonquestion, tvXiubiNum, tvAccountBalance, tvTixianRecord;
    /**
     * A shared singleton; its replies come back through EventBus rather than as return values.
     */
    UserManager dataManager = UserManager.getInstance();

    User user;
    RelativeLayout mainLayout;
    FrameLayout frameLayout;
    private IWXAPI wxApi;
    /**
     * All three stay false until the first UserInfoHolder event, so an early withdrawal tap starts
     * a WeChat login.
     */
    private boolean isWechatAppBound, isWechatPublicBound, needVerifyPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_income);
        // Registered in onCreate, before onStart sends the first fetch, so that reply cannot be
        // missed.
        EventBus.getDefault().register(this);
        mainLayout = (RelativeLayout)findViewById(R.id.main);
        frameLayout = (FrameLayout)findViewById(R.id.framelayout);
        tvXiubiNum = (TextView) findViewById(R.id.tvXiubi);
        tvAccountBalance = (TextView) findViewById(R.id.tvAccountNum);
        btn_tixian = (Button) findViewById(R.id.btn_tixain);
        btn_tixian.setOnClickListener(this);
        btn_exchange = (Button) findViewById(R.id.btn_exchange);
        btn_exchange.setOnClickListener(this);
        ivBack = (ImageView) findViewById(R.id.ivBack);
        ivBack.setOnClickListener(this);
        tvCommonquestion = (TextView) findViewById(R.id.tvCommonquestion);
        tvCommonquestion.setOnClickListener(this);
        tvTixianRecord = (TextView) findViewById(R.id.tvTixian);
        tvTixianRecord.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every return to the foreground, so the counters refresh after a withdrawal or
        // exchange on another screen.
        dataManager.fetchBalanceById(XApplication.currentUser.getUserId());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvTixian:
                startActivity(new Intent(IncomeActivity.this,WithDrawRecordActivity.class));
                break;
            case R.id.btn_exchange:
                AppUtils.startActivitySafely(this,new Intent(IncomeActivity.this, ExchangeDiamondActivity.class));
                break;
            case R.id.btn_tixain:
                // Public-account binding takes precedence and leads to phone verification when
                // needed, otherwise to withdrawal. App binding alone swaps the main layout for the
                // frame layout, and neither binding starts a login. For example, app bound but not
                // public bound shows the frame layout.
                if(isWechatPublicBound){
                    if(needVerifyPhone){
                        AppUtils.startActivitySafely(this,new Intent(IncomeActivity.this,VerifyPhoneActivity.class));
                    }else {
                        AppUtils.startActivitySafely(this,new Intent(IncomeActivity.this, WithDrawActivity.class));
                    }
                }else if(isWechatAppBound){
                    mainLayout.setVisibility(View.INVISIBLE);
                    frameLayout.setVisibility(View.VISIBLE);
                }else{
                    startWechatLogin();
                }
                break;
            case R.id.ivBack:
                finish();
                break;
            case R.id.tvCommonquestion:
                Intent intentURL = new Intent(IncomeActivity.this, AdvertisementActivity.class);
                // User id and access token go into the query, then fixed version and platform
                // parameters are appended before the address is passed as content_url.
                String url = String.format("http://api.livestream.example/liveService/app/h5Request/commonProblem?userId=%1$s&accessToken=%2$s", XApplication.currentUser.getUserId(), XApplication.currentUser.getAccessToken());
                intentURL.putExtra("content_url",(url+"&vc=2.3.2&ai=Android"));
                intentURL.putExtra("title", getString(R.string.xiubi_problem));
                startActivity(intentURL);
                break;
            default:
                break;
        }
    }

    private void startWechatLogin(){
        // The WeChat API handle is created and registered only on first use and reused afterwards.
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
            wxApi.registerApp("YOUR_WECHAT_APP_ID");
        }
        Logger.logError(TAG, "loginWeiXinSelf()..." + wxApi + "--KEY=YOUR_WECHAT_APP_ID");
        SendAuth.Req req = new SendAuth.Req();
        // The scope asks for profile access. The state value is returned unchanged in WeChat's
        // response, tagging it as coming from this withdrawal flow.
        req.scope = "snsapi_userinfo";
        req.state = "tixian";
        wxApi.sendReq(req);
    }

    public void onEventMainThread(UserInfoHolder h){
        // The counters are rendered as plain integers; the flags set here decide the next
        // withdrawal tap.
        user = h.user;
        int xiubiNum = user.getShowBinNum();
        tvXiubiNum.setText(""+xiubiNum);
        tvAccountBalance.setText(""+user.getAccountBalanceNum());
        isWechatAppBound = user.getWechatAppOpenIdIsBinding();
        isWechatPublicBound = user.getWechatPublicOpenIdIsBinding();
        needVerifyPhone = user.getNeedVerifyPhone();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops later balance replies from reaching a destroyed screen.
        EventBus.getDefault().unregister(this);
    }
}
