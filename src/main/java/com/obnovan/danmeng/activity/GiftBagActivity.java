/*
 * Lets the user redeem a gift code. A tap on the receive button passes the typed text to
 * UserManager.exchangeCode. The result comes back as an ExchangeCodeError or ExchangeCodeSuccess
 * event on the default EventBus, and the activity turns it into a toast. Registering in onCreate
 * and unregistering in onDestroy bound the time in which those events are received.
 */
package com.obnovan.danmeng.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.network.UserManager;
import com.obnovan.danmeng.network.ApiResponses.ExchangeCodeError;
import com.obnovan.danmeng.network.ApiResponses.ExchangeCodeSuccess;
import com.obnovan.danmeng.presenter.BasePresenter;
import com.obnovan.danmeng.util.AppUtils;
import com.obnovan.danmeng.util.ClickListener;

import io.rong.eventbus.EventBus;

public class GiftBagActivity extends BaseActivity {

    private EditText giftBagKeyInput;
    private Button receiveButton;

    @Override
    protected BasePresenter createPresenter() {
        // No presenter is created; the exchange result reaches this screen only through EventBus
        // events.
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the button exists, so a reply can never arrive before the activity is
        // listening.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_gift_bag);
        setTitleText(getString(R.string.gift_bag));
        initDefaultBackButton();
        bindViews();
    }

    private void bindViews() {
        giftBagKeyInput = (EditText) findViewById(R.id.etGiftBagKey);
        receiveButton = (Button) findViewById(R.id.btnReceive);
        receiveButton.setOnClickListener(new ClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The code is sent exactly as typed, untrimmed and unchecked; a wrong length is
                // only reported after the request fails.
                String code = giftBagKeyInput.getText().toString();
                UserManager.getInstance().exchangeCode(code);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(ExchangeCodeError h) {
        // Length wins over the server code. For example, a 7-character entry rejected with code
        // 330 still shows the length message, not the wrong-code one.
        if (giftBagKeyInput.length() != 8) {
            AppUtils.showToast(this, "兑换码长度有误");
        } else if (h.code == 330) {
            AppUtils.showToast(this, "兑换码有误");
        } else if (h.code == 300) {
            AppUtils.showToast(this, "兑换码已经被兑换");
        } else {
            AppUtils.showToast(this, "领取失败");
        }
    }

    public void onEventMainThread(ExchangeCodeSuccess h) {
        AppUtils.showToast(this, "领取成功");
    }

}
