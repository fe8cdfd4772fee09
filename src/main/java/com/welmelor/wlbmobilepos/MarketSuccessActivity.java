/*
 * Shows the result of a redemption for a member, taking phone, name, used amount and remaining
 * amount from the launching intent's extras. It then records itself in SparkActivity.activityList.
 * Its OK button opens CaptureActivity, marked with addBonusSuccess set to "success".
 */
package com.welmelor.wlbmobilepos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welmelor.Zxing.CaptureActivity;

public class MarketSuccessActivity extends Activity {
	private TextView textView_phone,textView_name,textView_useamount,textView_lastamount;
	private Button button_ok;
	private String phone,useamount,lastamount,name;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.marketsuccess);
		
		Intent intent = getIntent();
		// Extras that are absent leave the matching fields null.
		if(intent!=null){
			phone = intent.getStringExtra("phone");
			useamount = intent.getStringExtra("useamount");
			lastamount = intent.getStringExtra("lastamount");
			name = intent.getStringExtra("name");
			
		}
		
		// findView must run first, because setView and clickView use the views it looks up.
		findView();
		setView();
		clickView();
		SparkActivity.activityList.add(this);
	}
	
	@Override
    protected void onResume() {
        super.onResume();
    }
    

	public void findView() {
		textView_phone = (TextView)findViewById(R.id.textView_phone);
		textView_name = (TextView)findViewById(R.id.textView_name);
		
		textView_useamount = (TextView)findViewById(R.id.textView_useamount);
		textView_lastamount = (TextView)findViewById(R.id.textView_lastamount);
		button_ok = (Button)findViewById(R.id.button_ok);
	}

	public void setView() {
		textView_phone.setText(phone);
		textView_name.setText(name);
		textView_useamount.setText(useamount);
		textView_lastamount.setText(lastamount);
	}

	public void clickView() {
		button_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MarketSuccessActivity.this, CaptureActivity.class);
				// This flag tells CaptureActivity that it was opened after a successful
				// redemption.
				intent.putExtra("addBonusSuccess","success");
				startActivity(intent);
			}
		});
	}
}
