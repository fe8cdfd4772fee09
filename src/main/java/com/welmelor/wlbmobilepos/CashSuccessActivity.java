/*
 * Shows the result of redeeming a cash coupon: phone, amount spent, coupon value and the amount
 * left to pay, all read as trimmed string extras from the starting intent. The activity adds
 * itself to SparkActivity.activityList once created. Its OK button opens CaptureActivity with
 * addBonusSuccess set to success.
 */
package com.welmelor.wlbmobilepos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welmelor.Zxing.CaptureActivity;

public class CashSuccessActivity extends Activity {
	private Button button_ok;
	private String phone,consume,couponValue;
	private TextView textView_phone,textView_consume,textView_DKMoney,textView_factMoney;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if(intent!=null){	
			phone=intent.getStringExtra("phone");
			phone=phone.trim();	
			consume=intent.getStringExtra("consume");
			consume=consume.trim();
			couponValue=intent.getStringExtra("couponValue");
			couponValue=couponValue.trim();
		}
		
		setContentView(R.layout.cashsuccess);
		findView();
		clickView();
		setView();	
		SparkActivity.activityList.add(CashSuccessActivity.this);
	}
	protected void onResume() {
		super.onResume();
	}
	public void findView(){
		textView_phone = (TextView)findViewById(R.id.textView_phone);
    	textView_consume = (TextView)findViewById(R.id.textView_consume);
    	textView_DKMoney = (TextView)findViewById(R.id.textView_DKMoney);
    	textView_factMoney = (TextView)findViewById(R.id.textView_factMoney);
    	button_ok=(Button)findViewById(R.id.button_ok);
	}
	public void clickView(){
		button_ok.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				Intent intent=new Intent(CashSuccessActivity.this,CaptureActivity.class);					
				intent.putExtra("addBonusSuccess", "success");  
				 startActivity(intent);
			}
		});
	}
	public void setView(){
		textView_phone.setText(phone);
		textView_consume.setText(consume);
		textView_DKMoney.setText(couponValue);
		// The amount to pay is consume minus couponValue, so 100 and 30 give 70.0 shown as "70.0".
		// If either value fails to parse, it stays 0.
		double factMoney=0;
		try {
			factMoney=Double.parseDouble(consume)-Double.parseDouble(couponValue);
		}
		catch (Exception e) {
		}
		
		// A coupon worth more than the spend shows 0 rather than a negative amount, so 20 and 30
		// give -10.0 and display "0".
		if (factMoney<0) {
			textView_factMoney.setText("0");
		}
		else {
			textView_factMoney.setText(""+factMoney);
		}
		
		
	}
}
