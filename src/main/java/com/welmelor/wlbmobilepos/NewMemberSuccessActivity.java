/*
 * Shows the registered member's phone and name, taken from the intent extras sent by the
 * registration form, hiding the name row when there is no usable name. The back button opens
 * CaptureActivity.
 */
package com.welmelor.wlbmobilepos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welmelor.Zxing.CaptureActivity;

public class NewMemberSuccessActivity extends Activity {
	private String s_phone;
	private String s_name;
	private Button button_back;
	private TextView textView_phone;
	private TextView textView_name;
	private TextView textView_sex;
	private TextView textView_email;
	private LinearLayout linearLayout_name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = this.getIntent();
		if (intent != null) {
			s_name = intent.getStringExtra("name");
			s_phone = intent.getStringExtra("phone");
		}
		this.setContentView(R.layout.newmembersuccess);
		this.findView();
		this.setView();
		this.clickView();
		SparkActivity.activityList.add(this);//加入活动堆栈
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void findView() {
		textView_phone = (TextView) this.findViewById(R.id.textView_phone);
		textView_name = (TextView) this.findViewById(R.id.textView_name);
		textView_sex = (TextView) this.findViewById(R.id.textView_sex);
		textView_email = (TextView) this.findViewById(R.id.textView_email);
		button_back = (Button) this.findViewById(R.id.button_back);
		linearLayout_name = (LinearLayout) this.findViewById(R.id.linearLayout_name);
	}

	public void clickView() {
		button_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Starts the scanner screen without calling finish, so this screen stays below it
				// in the back stack.
				Intent intent = new Intent(NewMemberSuccessActivity.this,
						CaptureActivity.class);
				startActivity(intent);
			}
		});
	}

	public void setView() {
		textView_phone.setText(s_phone);
		// A null or whitespace-only name hides the whole name row; setText below still receives
		// the value either way.
		if(s_name==null||"".equals(s_name.trim())){
			linearLayout_name.setVisibility(View.GONE);
		}
		textView_name.setText(s_name);
	}

}
