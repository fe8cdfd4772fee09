/*
 * Shows the failure reason passed in the "reason" extra. One button closes the screen, and the
 * other adds this activity to SparkActivity.activityList and opens CaptureActivity.
 */
package com.welmelor.wlbmobilepos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welmelor.Zxing.CaptureActivity;

public class CashFailActivity extends Activity {
	private TextView textView_reason;
	private String reason;
	private Button button_back,button_continue;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cashfail);
		
		// The reason is read before findView and setView because setView displays it; if there is
		// no intent, it stays null.
		Intent i = getIntent();
		if(i!=null)
		{
			reason=i.getStringExtra("reason");
		}
		
		findView();
		setView();
		clickView();
	}
	protected void onResume() {
		super.onResume();
	}
	public void findView()
	{
		textView_reason=(TextView)findViewById(R.id.textView_reason);
		button_back=(Button)findViewById(R.id.button_back);
		button_continue=(Button)findViewById(R.id.button_continue);
	}
	public void setView()
	{
		textView_reason.setText(reason);
	}
	public void clickView()
	{
		button_back.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				  CashFailActivity.this.finish();
				
			}
		});
		
		button_continue.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				  // Adds this activity to SparkActivity.activityList before starting the scanner
				  // screen, without finishing it.
				  SparkActivity.activityList.add(CashFailActivity.this);
		          Intent i = new Intent(CashFailActivity.this, CaptureActivity.class);
		          startActivity(i);
			}
		});
	}
	
	/**
	 * Back finishes the screen through the superclass and also adds it to
	 * SparkActivity.activityList.
	 */
	public void onBackPressed() {
       super.onBackPressed();
       SparkActivity.activityList.add(CashFailActivity.this);
	}
}
