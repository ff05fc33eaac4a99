package com.obnovan.danmeng.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.adapter.PayRecordAdapter;
import com.obnovan.danmeng.network.ApiResponses.TradingRequestListHolder;
import com.obnovan.danmeng.network.UserManager;
import com.obnovan.danmeng.presenter.BasePresenter;
import com.obnovan.danmeng.presenter.RetryPresenter;
import com.obnovan.danmeng.presenter.impl.NoopPresenter;

import io.rong.eventbus.EventBus;

public class MePayRecordsActivity extends BaseActivity {
	
	ListView recordList;
	
	boolean loaded;
	
	@Override
	protected BasePresenter createPresenter() {
		return createRecordPresenter();
	}

	protected RetryPresenter createRecordPresenter(){
		return new NoopPresenter();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_payrecord);
		initDefaultBackButton();
		recordList = findViewById(R.id.pay_list);


		setTitleText("充值记录");
		
		EventBus.getDefault().register(this);

        // Selects the "all" tab on start, and so loads its records, by handling a click on its view.
        onClick(findViewById(R.id.me_pay_record_tab0));
	}

	/**
	 * The clicked tab label turns black and the other gray, and its records are loaded: all of
	 * them (source 0) or the recharges (source 1); any other id changes nothing. Both labels are
	 * looked up again on every call.
	 */
	public void onClick(View view){
        TextView tabAll = findViewById(R.id.me_pay_record_tab0);
        TextView tabRecharge = findViewById(R.id.me_pay_record_tab1);

        switch(view.getId()){
            case R.id.me_pay_record_tab0:
                tabAll.setTextColor(Color.BLACK);
                tabRecharge.setTextColor(Color.GRAY);
                UserManager.getInstance().fetchPayRecords(0, 0);
                break;
            case R.id.me_pay_record_tab1:
                tabRecharge.setTextColor(Color.BLACK);
                tabAll.setTextColor(Color.GRAY);
                UserManager.getInstance().fetchPayRecords(1, 0);
                break;
        }
	}

	/**
	 * The first page of the chosen tab's records (trade/payquery) replaces the list.
	 */
	public void onEventMainThread(TradingRequestListHolder holder){
		if(holder.records != null){
			recordList.setAdapter(new PayRecordAdapter(this, holder.records));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
	
}
