/*
 * Displays a product's name, description and coupon value received as Intent extras, and opens
 * CaptureActivity from its back button. onCreate must look up the views before wiring the button
 * or filling the text, since both use the fields findView sets.
 */
package com.welmelor.wlbmobilepos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welmelor.Zxing.CaptureActivity;

public class ProductInfActicity extends Activity{


	private TextView textView_name,textView_inf,textView_value;
	private Button button_back;
	private String ProdName="";
	private String ProdInfo="";
	private String CouponValue="";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.productinf);
		// Registers this instance in SparkActivity's static activityList.
		SparkActivity.activityList.add(ProductInfActicity.this);

		findView();
		clickView();
		// 取出被呼叫時傳入的資料
		Intent intent = getIntent();
		// A missing extra comes back as null from getStringExtra, replacing the empty-string
		// default.
		if ( null != intent ) {
			ProdName = intent.getStringExtra("ProdName");
			ProdInfo = intent.getStringExtra("ProdInfo");
			CouponValue = intent.getStringExtra("CouponValue");
		}
		setView();

	}

	public void findView(){
		textView_name = (TextView) findViewById(R.id.textView_name);
		textView_inf = (TextView) findViewById(R.id.textView_inf);
		textView_value = (TextView) findViewById(R.id.textView_value);
		button_back = (Button) findViewById(R.id.button_back);
	}

	public void setView(){
		textView_name.setText(ProdName);
		textView_inf.setText(ProdInfo);
		textView_value.setText(CouponValue);
	}



	public void clickView(){
		button_back.setOnClickListener(new Button.OnClickListener(){

			public void onClick(View v){
				// Starts a new CaptureActivity instead of finishing, so this screen stays on the
				// back stack.
				Intent intent = new Intent(ProductInfActicity.this, CaptureActivity.class);
				startActivity(intent);
			}
		});
	}




}
