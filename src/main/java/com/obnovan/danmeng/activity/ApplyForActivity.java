/*
 * Collects an identity-card photo and an SMS verification code, then uploads both. The send button
 * validates the phone and asks LoginManager for a code. The answer arrives over EventBus as
 * SmsCodeResult, which stores smsToken and starts a 60-second countdown on the button. Tapping the
 * card image offers camera or album, and the result is compressed into photoFile and previewed.
 * Submit uploads that file path with smsToken and the code, and IdCardUploadResult closes the
 * screen on success. Events are received only between register in onCreate and unregister in
 * onDestroy.
 */
package com.obnovan.danmeng.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.network.ApiRequest;
import com.obnovan.danmeng.network.UserManager;
import com.obnovan.danmeng.network.LoginManager;
import com.obnovan.danmeng.network.ApiResponses.IdCardUploadResult;
import com.obnovan.danmeng.network.ApiResponses.SmsCodeResult;
import com.obnovan.danmeng.presenter.BasePresenter;
import com.obnovan.danmeng.presenter.UserInfoPresenter;
import com.obnovan.danmeng.util.AppUtils;
import com.obnovan.danmeng.util.ImageCompressor;

import io.rong.eventbus.EventBus;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class ApplyForActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The first four codes are handled by resultHandler, the last two by countdownHandler.
     */
    private static final int MSG_SEND_SUCCESS = 0;
    private static final int MSG_SEND_ERROR = 1;
    private static final int MSG_VERIFY_SUCCESS = 2;
    private static final int MSG_VERIFY_FAILED = 3;
    private static final int MSG_COUNTDOWN = 4;
    private static final int MSG_RESET_BUTTON = 5;
    private Uri photoUri;
    /**
     * phone is set on each send click. smsToken comes from the latest SmsCodeResult and is sent
     * with the code at upload.
     */
    String phone;
    String code;
    String smsToken;
    private ImageView idCardImage;
    private TextView cameraText;
    private TextView albumText;
    private TextView cancelText;
    private Button submitButton;
    private Button sendButton;
    private EditText phoneEdit;
    private EditText codeEdit;
    /**
     * One Timer lives for the whole activity. Each successful send schedules a fresh CountdownTask
     * on it.
     */
    private Timer countdownTimer;
    /**
     * These request codes tell camera results from album results in onActivityResult.
     */
    final int requestCameraCode = 100;
    final int requestAlbumCode = 200;
    /**
     * Stays null until an image is picked and compressed; submit refuses to go on while it is
     * null.
     */
    Bitmap idCardBitmap = null;
    private Handler resultHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SEND_SUCCESS:
                    AppUtils.showToast(ApplyForActivity.this, getString(R.string.phone_number_send_success));
                    // Delay 0 and period 1000 ms, so "60s" appears at once and then changes every
                    // second.
                    countdownTimer.schedule(new CountdownTask(), 0, 1000);
                    break;
                case MSG_SEND_ERROR:
                    AppUtils.showToast(ApplyForActivity.this, getString(R.string.sms_code_get_error));
                    break;
                case MSG_VERIFY_SUCCESS:
                    AppUtils.showToast(ApplyForActivity.this, getString(R.string.verify_success));
                    break;
                case MSG_VERIFY_FAILED:
                    AppUtils.showToast(ApplyForActivity.this, getString(R.string.verify_failed));
                    break;
            }
        }
    };

    /**
     * CountdownTask posts here from the Timer's background thread. Making the button unclickable
     * during the countdown stops a second send from starting another timer task.
     */
    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_COUNTDOWN:
                    // During the countdown, msg.obj holds the remaining seconds as text, such as
                    // "42s".
                    sendButton.setText((String) msg.obj);
                    sendButton.setClickable(false);
                    break;
                case MSG_RESET_BUTTON:
                    sendButton.setText((String) msg.obj);
                    sendButton.setClickable(true);
                    break;
            }
        }
    };
    /**
     * photoName is fixed when the activity is constructed. Every camera shot and every compressed
     * album pick overwrites this one file, and the upload always sends its path.
     */
    File saveDir = new File(Environment.getExternalStorageDirectory() + File.separator + "xiubo" + File.separator);
    final String photoName = "idcard" + System.currentTimeMillis() + ".jpg";
    final File photoFile = new File(saveDir, photoName);

    @Override
    protected BasePresenter createPresenter() {
        return createApplyPresenter();
    }

    /**
     * The default returns null, which leaves the activity without a presenter unless overridden.
     */
    protected UserInfoPresenter createApplyPresenter() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_for);
        // The timer exists before EventBus registration, because an SmsCodeResult leads to
        // scheduling on it.
        countdownTimer = new Timer();
        EventBus.getDefault().register(this);
        // The directory must exist before the camera is told to write photoFile into it.
        if (!saveDir.exists()) {
            saveDir.mkdir();
        }

        initDefaultBackButton();
        setTitleText(getString(R.string.anchor_authentication));
        phoneEdit = (EditText) findViewById(R.id.etPhone);
        codeEdit = (EditText) findViewById(R.id.etCode);
        idCardImage = (ImageView) findViewById(R.id.ivIdentityCard);
        idCardImage.setOnClickListener(this);
        submitButton = (Button) findViewById(R.id.btSubmit);
        submitButton.setOnClickListener(this);
        sendButton = (Button) findViewById(R.id.btSend);
        sendButton.setOnClickListener(this);
    }

    public void openCamera() {
        // EXTRA_OUTPUT makes the camera write the full image into photoFile. The camera branch of
        // onActivityResult reads photoUri rather than the result intent.
        photoUri = Uri.fromFile(photoFile);
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(captureIntent, requestCameraCode);
    }

    public void openAlbum() {
        Intent albumIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        albumIntent.setType("image/*");
        startActivityForResult(albumIntent, requestAlbumCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both sources use the same options: only sourceUri differs, the output always goes to
        // photoFile, and the size is capped at 480 by 600. The returned bitmap becomes the
        // preview.
        ImageCompressor.CompressOptions options = new ImageCompressor.CompressOptions();
        options.maxWidth = 480;
        options.maxHeight = 600;
        options.outputFile = photoFile;
        ImageCompressor compressor = new ImageCompressor();
        // Any result other than cancel is processed, and requestCode picks the source.
        if (resultCode != RESULT_CANCELED) {
            if (requestCode == requestCameraCode) {
                options.sourceUri = photoUri;
                idCardBitmap = compressor.compressImage(this, options);
            }
            if (requestCode == requestAlbumCode) {
                options.sourceUri = data.getData();
                idCardBitmap = compressor.compressImage(this, options);
            }
            // If compression returns null, the earlier preview stays as it was.
            if (idCardBitmap != null) {
                idCardImage.setImageBitmap(idCardBitmap);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivIdentityCard:
                final AlertDialog dialog = new AlertDialog.Builder(this).create();
                dialog.show();
                Window window = dialog.getWindow();
                window.setBackgroundDrawableResource(R.color.transparent);
                View view = View.inflate(this, R.layout.takepic_dialog, null);
                window.setContentView(view);
                cameraText = (TextView) view.findViewById(R.id.tvCamera);
                albumText = (TextView) view.findViewById(R.id.tvAlbum);
                // Each choice dismisses the dialog before launching the camera or album, so the
                // dialog is gone when the result comes back.
                cancelText = (TextView) view.findViewById(R.id.tvCancle);
                cancelText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }

                });
                cameraText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        ApplyForActivity.this.openCamera();
                    }
                });
                albumText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        ApplyForActivity.this.openAlbum();
                    }
                });
                break;
            case R.id.btSend:
                phone = phoneEdit.getText().toString();
                // Only a number accepted by AppUtils.checkPhone leads to a send; the 2 is passed
                // through to sendSmsCode as is.
                if (AppUtils.checkPhone(phone, true)) {
                    LoginManager.getInstance().sendSmsCode(phone, 2);
                }
                break;
            case R.id.btSubmit:
                // Checks run in order: empty code, then missing image, then a length of exactly 6.
                // For example, "12345" reaches the third check and is rejected.
                if (TextUtils.isEmpty(codeEdit.getText())) {
                    AppUtils.showToast(this, getString(R.string.please_enter_verify_code));
                } else if(null==idCardBitmap){
                    AppUtils.showToast(this, getString(R.string.please_select_idphoto));
                } else {
                    code = codeEdit.getText().toString();
                    if (code.length() != 6) {
                        AppUtils.showToast(this, getString(R.string.verify_code_iswrong));
                    } else {
                        // The file path is uploaded, not the bitmap. smsToken is whatever the last
                        // SmsCodeResult stored, and null before any send.
                        UserManager.getInstance().uploadIdCard(photoFile.getAbsolutePath(),smsToken,code);
                    }
                }
                break;
        }
    }

    /**
     * Runs on the Timer thread and posts to countdownHandler, so the button is changed on that
     * handler's thread.
     */
    private void enableResend() {
        Message msg = new Message();
        msg.what = MSG_RESET_BUTTON;
        msg.obj = getString(R.string.get_verify_code);
        countdownHandler.sendMessage(msg);
    }

    private void updateCountdown(int restSecond) {
        Message msg = new Message();
        msg.what = MSG_COUNTDOWN;
        msg.obj = restSecond + "s";
        countdownHandler.sendMessage(msg);
    }

    /**
     * An empty smsId means the send failed, and the server's message is shown. Success goes
     * through resultHandler, which shows a toast and starts the countdown.
     */
    public void onEventMainThread(SmsCodeResult event) {
        smsToken = event.smsId;
        if (TextUtils.isEmpty(smsToken)) {
            AppUtils.showToast(this, event.message);
        } else {
            resultHandler.sendEmptyMessage(MSG_SEND_SUCCESS);
        }
    }

    /**
     * The server message is shown either way; only the success code closes the screen.
     */
    public void onEventMainThread(IdCardUploadResult event) {
        if (ApiRequest.CODE_SUCCESS == event.code) {
            AppUtils.showToast(this, event.message);
            finish();
        } else {
            AppUtils.showToast(this, event.message);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * 计时器
     */
    private class CountdownTask extends TimerTask {

        /**
         * Trace: the first run shows "60s" and leaves 59. The run that shows "0s" leaves -1. The
         * next run restores the button text and cancels, so sixty-one ticks show 60 down to 0
         * before reset.
         */
        private int restSecond = 60;

        @Override
        public void run() {
            if (restSecond < 0) {
                enableResend();
                cancel();
            } else {
                updateCountdown(restSecond);
                restSecond--;
            }
        }
    }
}
