/*
 * Closes out a viewer's stay in a live room. onCreate reads the viewer count and the anchor id
 * from the intent, shows the count and routes both buttons to onClick. The home button restarts
 * MainActivity with to_tab and finishes this screen. The anchor button only asks UserManager for
 * the anchor's detail. The screen is registered on the EventBus from onCreate to onDestroy, and
 * the first CurrentUserHolder it receives in that time closes it.
 */
package com.obnovan.danmeng.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.network.ApiResponses.CurrentUserHolder;
import com.obnovan.danmeng.network.UserManager;

import io.rong.eventbus.EventBus;

/**
 * Shown to a viewer when the live they watched has ended: the number of viewers (int extra
 * "totalPeople") and two ways on, back to the home tab, or to the anchor's page (String extra
 * "userId"). The anchor's page opens from the user detail answer, as everywhere in the app; this
 * screen closes when that answer arrives.
 */
public class WatchOverActivity extends Activity implements View.OnClickListener {

    private String anchorId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_over);
        // Registered here and unregistered in onDestroy. Without it, the CurrentUserHolder answer
        // to the anchor request would never reach onEventMainThread.
        EventBus.getDefault().register(this);
        int totalPeople = getIntent().getIntExtra("totalPeople", 0);
        anchorId = getIntent().getStringExtra("userId");
        ((TextView) findViewById(R.id.watch_over_people)).setText(totalPeople + "");
        findViewById(R.id.watch_over_home).setOnClickListener(this);
        View anchorButton = findViewById(R.id.watch_over_anchor);
        anchorButton.setOnClickListener(this);
        // With no userId extra the anchor button is gone, so onClick never asks for the detail of
        // a null id.
        anchorButton.setVisibility(anchorId == null ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.watch_over_home:
                backToMain();
                break;
            case R.id.watch_over_anchor:
                UserManager.getInstance().fetchUserDetail(anchorId);
                break;
        }
    }

    public void onEventMainThread(CurrentUserHolder holder) {
        // Any CurrentUserHolder posted while this screen is registered closes it, not only the
        // answer to its own request.
        finish();
    }

    private void backToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("to_tab", 1);
        startActivity(intent);
        // Finishing after the start keeps this screen out of the back stack, so Back from
        // MainActivity does not return here.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
