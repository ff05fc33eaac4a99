/*
 * Turns the user's xiubi into a WeChat red pack. onCreate registers on the EventBus and asks
 * UserManager for the balance, and the UserInfoHolder answer fills the balance text. A tap on
 * submit parses the amount and calls sendRedPack. The RedPackResult answer is handled by the
 * second event method, so the shown balance follows the server after each success. Registration
 * lasts from onCreate to onDestroy.
 */
package com.obnovan.danmeng.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.network.ApiRequest;
import com.obnovan.danmeng.network.ApiResponses.UserInfoHolder;
import com.obnovan.danmeng.network.ApiResponses.RedPackResult;
import com.obnovan.danmeng.network.UserManager;
import com.obnovan.danmeng.presenter.BasePresenter;
import com.obnovan.danmeng.util.AppUtils;

import io.rong.eventbus.EventBus;

/**
 * Withdraw xiubi as a WeChat red pack: shows the xiubi balance, takes the amount and sends it to
 * trade/wxRed/sendRedPack. The server's answer is shown as a toast; after a success the balance
 * is fetched again.
 */
public class WithDrawActivity extends BaseActivity implements View.OnClickListener {

    private TextView balanceView;
    private EditText amountView;

    @Override
    protected BasePresenter createPresenter() {
        // There is no presenter: this screen calls UserManager directly and hears back through
        // EventBus.
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_draw);
        initDefaultBackButton();
        setTitleText("提现");

        balanceView = findViewById(R.id.with_draw_balance);
        amountView = findViewById(R.id.with_draw_amount);
        findViewById(R.id.with_draw_submit).setOnClickListener(this);

        // Registered before the balance request so its answer cannot be missed.
        EventBus.getDefault().register(this);
        // The answer arrives as a UserInfoHolder and is handled below.
        UserManager.getInstance().fetchBalanceById(XApplication.currentUser.getUserId());
    }

    @Override
    public void onClick(View v) {
        String text = amountView.getText().toString().trim();
        // The text is trimmed first, so "  50 " gives 50. An empty field gives 0 and is stopped by
        // the check below.
        int amount = TextUtils.isEmpty(text) ? 0 : Integer.parseInt(text);
        // Zero and negative amounts stop here with a toast and send nothing.
        if (amount <= 0) {
            AppUtils.showToast(this, "请输入提现的秀币数量");
            return;
        }
        // The server's answer comes back as a RedPackResult.
        UserManager.getInstance().sendRedPack(amount);
    }

    public void onEventMainThread(UserInfoHolder holder) {
        // The balance shown is the user's show-bin count. Any UserInfoHolder posted while this
        // screen is registered updates it.
        balanceView.setText(String.valueOf(holder.user.getShowBinNum()));
    }

    /**
     * Code 200 is a sent red pack; any other code carries the server's reason.
     */
    public void onEventMainThread(RedPackResult holder) {
        AppUtils.showToast(this, holder.message);
        if (holder.code == ApiRequest.CODE_SUCCESS) {
            // Only a success clears the amount. On failure the amount stays, so it can be
            // corrected and sent again.
            amountView.setText("");
            UserManager.getInstance().fetchBalanceById(XApplication.currentUser.getUserId());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register in onCreate. A leftover registration would keep this finished
        // activity reachable from EventBus.
        EventBus.getDefault().unregister(this);
    }
}
