/*
 * Checks that the trimmed suggestion is not empty, then hands it and the trimmed contact to
 * UserManager.sendFeedback. The request's outcome comes back as events. Only a FeedbackSent event
 * closes the screen, so after a failure the text stays for another try.
 */
package com.obnovan.danmeng.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.network.ApiResponses.FeedbackSent;
import com.obnovan.danmeng.network.UserManager;
import com.obnovan.danmeng.presenter.BasePresenter;
import com.obnovan.danmeng.util.AppUtils;

import io.rong.eventbus.EventBus;

/**
 * Suggestion box: the user's text and an optional contact go to user/feedback. UserManager shows
 * the success or failure toast; the screen closes once the server has taken the suggestion.
 */
public class ProposeActivity extends BaseActivity implements View.OnClickListener {

    private EditText contentView;
    private EditText contactView;
    private Button submitButton;

    @Override
    protected BasePresenter createPresenter() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_propose);
        initDefaultBackButton();
        setTitleText("意见反馈");
        EventBus.getDefault().register(this);

        contentView = findViewById(R.id.propose_content);
        contactView = findViewById(R.id.propose_contact);
        submitButton = findViewById(R.id.propose_submit);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String content = contentView.getText().toString().trim();
        // Because of the trim, whitespace-only text counts as empty here, and nothing is sent.
        if (TextUtils.isEmpty(content)) {
            AppUtils.showToast(this, "请输入您的意见或建议");
            return;
        }
        // The contact is optional, so an empty string is passed on as is.
        String contact = contactView.getText().toString().trim();
        UserManager.getInstance().sendFeedback(content, contact);
    }

    /**
     * EventBus delivers this on the main thread. Registering in onCreate and unregistering in
     * onDestroy limit when it can arrive.
     */
    public void onEventMainThread(FeedbackSent event) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
