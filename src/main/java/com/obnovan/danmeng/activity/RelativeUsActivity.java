/*
 * Shows the "about us" text by reading the asset file relation.txt through
 * ProtocolActivity.readAssetText into a TextView; the screen has no presenter.
 */
package com.obnovan.danmeng.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.presenter.BasePresenter;

/***
 * 关于我们
 */

public class RelativeUsActivity extends BaseActivity{

    @Override
    protected BasePresenter createPresenter() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_relativeus);
        setTitleText(getString(R.string.setting_relativeus));
        initDefaultBackButton();
        TextView textRelation=findViewById(R.id.text_protocol);
        String contentRelation = ProtocolActivity.readAssetText(this, "relation.txt");
        textRelation.setText(contentRelation);
    }



}
