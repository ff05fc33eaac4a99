/*
 * Collects a title and a share target, then hands both to a SharePresenter. Checking a radio
 * button in mLytShare turns that button's tag into a SHARE_MEDIA constant for setShareMedia.
 * Tapping play sends the trimmed title to startShare. Through OnVisibilityListener the presenter
 * can show and hide a non-cancelable loading dialog. Activity results go to UMShareAPI so share
 * authorisation can complete.
 */
package com.obnovan.danmeng.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.presenter.OnVisibilityListener;
import com.obnovan.danmeng.presenter.BasePresenter;
import com.obnovan.danmeng.presenter.SharePresenter;
import com.obnovan.danmeng.presenter.impl.SharePresenterImpl;
import com.obnovan.danmeng.view.LoadingDialog;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

public class ReleaseLiveActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener, OnVisibilityListener {
    private static final String TAG = ReleaseLiveActivity.class.getSimpleName();
    private ProgressDialog progressDialog;

    @BindView(R.id.btn_play)
    Button mBtnPlay;
    @BindView(R.id.edt_title)
    EditText mEdtTitle;
    @BindView(R.id.img_cover)
    ImageView mImgCover;
    @BindView(R.id.lyt_share)
    RadioGroup mLytShare;

    @Override
    protected BasePresenter createPresenter() {
        // Subclasses can override createLivePresenter; the SharePresenter casts in onClick and
        // onCheckedChanged hold because that method's return type is SharePresenter.
        return createLivePresenter();
    }

    protected SharePresenter createLivePresenter() {
        return new SharePresenterImpl(this);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The keep-screen-on flag is added before super.onCreate, so the window carries it from
        // the start.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_preview);
        // Binding must follow setContentView, because the annotated views are looked up in the
        // inflated layout.
        ButterKnife.bind(this);
        mLytShare.setOnCheckedChangeListener(this);
    }

    @OnClick({2131558602, 2131558609})
    public void onClick(View view) {
        switch (view.getId()) {
            // Only btn_play acts. The title is trimmed, so "  My live  " is sent as "My live", and
            // the second startShare argument is null.
            case R.id.btn_play:
                ((SharePresenter) presenter).startShare(mEdtTitle.getText().toString().trim(), null);
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The checked button's tag is upper-cased and resolved with SHARE_MEDIA.valueOf, so a tag
        // of "weixin" selects WEIXIN. A tag with no matching constant makes valueOf throw
        // IllegalArgumentException.
        Log.e("logw", "" + SHARE_MEDIA.valueOf("weixin".toUpperCase()));
        ((SharePresenter) presenter).setShareMedia(SHARE_MEDIA.valueOf(group.findViewById(checkedId).getTag().toString().toUpperCase()));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 分享授权回调
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every result on to the share SDK so it can finish its authorisation flow.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onShow() {
        // Each onShow replaces progressDialog with a new dialog that the user cannot cancel.
        progressDialog = LoadingDialog.showLoading(this, "", "");
        progressDialog.setCancelable(false);
    }

    @Override
    public void onHide() {
        // Expects onShow to have run first, since it dismisses the dialog onShow stored.
        progressDialog.dismiss();
    }
}
