/*
 * Shows the user protocol by loading the protocol.txt asset, read through AssetConfigManager, into
 * a WebView as UTF-8 HTML. It also offers a static helper that reads any asset as text.
 */
package com.obnovan.danmeng.activity;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.network.AssetConfigManager;
import com.obnovan.danmeng.presenter.BasePresenter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 注册协议
 */
public class ProtocolActivity extends BaseActivity{
    /**
     * Reads the asset line by line and ends every line with \r\n, so "a\nb" comes back as
     * "a\r\nb\r\n". An IOException while opening or reading yields an empty string, and bytes are
     * decoded with the platform default charset.
     */
    public static String readAssetText(Context context, String assetFileName){
        String text = "";
        BufferedReader reader = null;
        try{
            InputStream is = context.getResources().getAssets().open(assetFileName);
            reader = new BufferedReader(new InputStreamReader(is));
            StringBuffer sb = new StringBuffer();
            String line = null;
            while( (line = reader.readLine()) != null){
                sb.append(line).append("\r\n");
            }
            text = sb.toString();
        }catch(IOException e){
            e.printStackTrace();
            text = "";
        }finally{
            try{
                reader.close();
            }catch(Exception e2){
                e2.printStackTrace();
            }
        }
        return text;

    }

    @Override
    protected BasePresenter createPresenter() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_protocol);
        setTitleText(getString(R.string.user_protocol));
        initDefaultBackButton();
        // The page text comes from AssetConfigManager, not from readAssetText above.
        String content = AssetConfigManager.getInstance().readAsset("protocol.txt");
        ((WebView) findViewById(R.id.text_protocol)).loadData(content, "text/html; charset=utf-8", null);

    }

}
