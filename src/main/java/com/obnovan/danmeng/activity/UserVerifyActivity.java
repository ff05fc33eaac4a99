/*
 * Collects a real name, a mobile number and an ID number, checks each against a regular
 * expression, and submits them through UserManager.verifyPerson behind a loading dialog that
 * cannot be cancelled. The outcome arrives as a VerifyUserInfo event, which dismisses the dialog
 * and shows either the success state or the server's message. If the page was opened with
 * EXTRA_START_FROM equal to ReleaseLiveActivity's simple name, a successful verification jumps to
 * MainActivity and closes this page.
 */
package com.obnovan.danmeng.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.network.ApiRequest;
import com.obnovan.danmeng.network.UserManager;
import com.obnovan.danmeng.bean.VerifyUserInfo;
import com.obnovan.danmeng.presenter.BasePresenter;
import com.obnovan.danmeng.view.LoadingDialog;

import io.rong.eventbus.EventBus;

public class UserVerifyActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key; its value is compared with a class's simple name to decide where to go
     * after success.
     */
    public static final String EXTRA_START_FROM = "start_from";

    private LinearLayout verifyLayout;
    private TextView infoText;
    private EditText nameEdit;
    private EditText numberEdit;
    private EditText idEdit;
    private Button verifyButton;
    private ImageView resultImage;

    private ProgressDialog progressDialog;

    @Override
    protected BasePresenter createPresenter() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the result is still received if the
        // page is paused when it arrives.
        EventBus.getDefault().register(this);

        setContentView(R.layout.activity_user_verify);
        initDefaultBackButton();
        verifyLayout = findViewById(R.id.lyt_verify);
        infoText = findViewById(R.id.txt_info);
        nameEdit = findViewById(R.id.edt_name);
        idEdit = findViewById(R.id.edt_id);
        numberEdit = findViewById(R.id.edt_number);

        resultImage = findViewById(R.id.img_show);
        verifyButton = findViewById(R.id.btn_verify);
        verifyButton.setOnClickListener(this);

    }

    @Override
    protected void onStart() {
        super.onStart();
        setTitleText(getString(R.string.my_authentication));
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // All three inputs are trimmed, so leading or trailing spaces do not fail the patterns.
        final String name = nameEdit.getText().toString().trim();
        final String number= numberEdit.getText().toString().trim();
        final String id = idEdit.getText().toString().trim();

        if (!TextUtils.isEmpty(name) && name.matches("(([\\u4e00-\\u9fa5]{2,50})|([a-zA-Z]{3,50}))")) {
            // Exactly 11 digits starting with 1: "12345678901" passes, and anything with a plus
            // sign or spaces fails.
            if (!TextUtils.isEmpty(number) && number.matches("^1[0-9]{10}$")) {
                // 15 digits, 18 digits, or 17 digits followed by X or x; for example 16 digits
                // fails.
                if (!TextUtils.isEmpty(id) && id.matches("^(\\d{15}$|^\\d{18}$|^\\d{17}(\\d|X|x))$")) {
                    UserManager.getInstance().verifyPerson(name,number,id);
                    // Not cancellable, so the user waits until the VerifyUserInfo event dismisses
                    // it.
                    progressDialog = LoadingDialog.showLoading(this, "", "");
                    progressDialog.setCancelable(false);
                } else {
                    showToast(getString(R.string.activity_user_verify_id_error));
                }
            } else {
                showToast(getString(R.string.activity_user_verify_number_error));
            }
        } else {
            showToast(getString(R.string.activity_user_verify_name_error));
        }
    }

    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void onEventMainThread(VerifyUserInfo bean) {
        // Dismissed before the result is inspected, so a null result still closes the dialog and
        // then does nothing more.
        progressDialog.dismiss();
        if (null != bean) {
            // Any code other than ApiRequest.CODE_SUCCESS only toasts the server message and
            // leaves the form in place for another try.
            if(bean.getCode()==ApiRequest.CODE_SUCCESS){
                resultImage.setImageResource(R.drawable.activity_user_verify_success_image);
                infoText.setText(getString(R.string.activity_user_verify_success_status_text));
                verifyLayout.setVisibility(View.GONE);
                if (TextUtils.equals(getIntent().getStringExtra(EXTRA_START_FROM),
                        ReleaseLiveActivity.class.getSimpleName())) {
                    Intent intent = new Intent(UserVerifyActivity.this, MainActivity.class);
                    // MainActivity is started with to_tab 2 and to_pager 0, and this page finishes
                    // so back does not return to it.
                    intent.putExtra("to_tab", 2);
                    intent.putExtra("to_pager", 0);
                    startActivity(intent);
                    finish();
                }
            }else{
                showToast(bean.getMsg());
            }



        }
    }
}
