/*
 * Confirms that a product coupon was added for a member by fetching the product through the uid
 * extra and showing its name, value and info under a title built from the phone extra.
 * getProductInf runs from onCreate and queues message 21. Because the message is queued, handler
 * fills the views and hides the waiting layout only after onCreate returns. The back button
 * returns to CaptureActivity with an "addBonusSuccess" extra.
 */
package com.welmelor.wlbmobilepos;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welmelor.Zxing.CaptureActivity;
import com.welmelor.tool.UrlInfTool;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ProductAddSuccessActivity extends Activity{
	private TextView textView_title;
	private TextView textView_value;
	private TextView textView_info;
	private Button button_back;
	private SharedPreferences sp;
	private RelativeLayout th_waiting_layout;
	private TextView textView_name;//商品的名字
	private String uid = "";
	private String ProdName = "";
	private String ProdInfo = "";
	private String CouponValue = "";
	private String phone = "";
	private String salesBonus = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.productaddsuccess);
		sp = this.getSharedPreferences("user_info", MODE_PRIVATE);
		Intent intent = getIntent();
		if(intent != null){
			uid = intent.getStringExtra("uid");
			phone = intent.getStringExtra("phone");
		}
		findView();
		clickView();
		// Called after findView, since the queued message later updates those views.
		getProductInf();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Placed in onResume, so the activity is added to the list each time it comes back to the
		// foreground.
		SparkActivity.activityList.add(this);//加入活动堆栈
	}
	
	public void findView(){
		textView_title = (TextView) this.findViewById(R.id.textView_title);
		textView_value = (TextView) this.findViewById(R.id.textView_value);
		textView_info = (TextView) this.findViewById(R.id.textView_info);
		button_back = (Button) this.findViewById(R.id.button_back);
		textView_name = (TextView) this.findViewById(R.id.textView_name);
		th_waiting_layout = (RelativeLayout) this.findViewById(R.id.th_waiting_layout);
	}


	public void setView() {
		// The phone is placed between the two resource strings member and member2.
		textView_title.setText(this.getResources().getString(R.string.member)
				+ phone+this.getResources().getString(R.string.member2));
		
		textView_value.setText(this.getResources().getString(R.string.couponValue)+this.CouponValue);
		textView_name.setText(this.getResources().getString(R.string.prodectName2)+this.ProdName);
		textView_info.setText(this.ProdInfo);
	}
	


	public void clickView(){
		button_back.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				Intent intent = new Intent(ProductAddSuccessActivity.this,CaptureActivity.class);
				intent.putExtra("addBonusSuccess", "success");
				startActivity(intent);
			}
			
		});
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 21:
				setView();
				th_waiting_layout.setVisibility(View.GONE);
				break;
			}
		}
	};
	
	public void getProductInf(){
		String url = "http://w.pos-service.example/api.php?table=Product/"+uid;
		// On a short or "Error" response the three fields stay "", and setView shows the labels
		// with empty values.
		String str = UrlInfTool.getStringFromURL(url).trim();
		if (str != null && !str.contains("Error") && str.length()>4) {
			try {
				JSONTokener jsonParser = new JSONTokener(str);
				JSONObject json = (JSONObject) jsonParser.nextValue();
				ProdName = json.getString("ProdName");
				ProdInfo = json.getString("ProdInfo");
				CouponValue = json.getString("CouponValue");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The message is sent whether or not parsing succeeded, so the waiting layout is hidden in
		// both cases.
		Message ms = new Message();
		ms.what = 21;
		handler.sendMessage(ms);
		
	}
	
}
