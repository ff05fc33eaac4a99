package com.obnovan.danmeng.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.network.ApiResponses.ObjectHolder;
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
		recordList = (ListView)findViewById(R.id.pay_list);


		setTitleText("充值记录");
		
		EventBus.getDefault().register(this);

        // Selects the "all" tab on start by handling a click on its view.
        onClick(findViewById(R.id.me_pay_record_tab0));
	}

	/**
	 * The clicked tab label turns black and the other gray; any other id changes nothing. Both
	 * labels are looked up again on every call.
	 */
	public void onClick(View view){
        TextView tabAll = (TextView) findViewById(R.id.me_pay_record_tab0);
        TextView tab1 = (TextView) findViewById(R.id.me_pay_record_tab1);

        switch(view.getId()){
            case R.id.me_pay_record_tab0:
                tabAll.setTextColor(Color.BLACK);
                tab1.setTextColor(Color.GRAY);
                break;
            case R.id.me_pay_record_tab1:
                tab1.setTextColor(Color.BLACK);
                tabAll.setTextColor(Color.GRAY);
                break;
        }
	}

	/**
	 * Only a payload that is a BaseAdapter is shown; any other payload is ignored.
	 */
	public void onEventMainThread(ObjectHolder holder){
		if(holder.payload instanceof BaseAdapter){
			recordList.setAdapter((ListAdapter) holder.payload);
		}
	}
	
}
