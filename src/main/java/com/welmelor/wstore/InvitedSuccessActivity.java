/*
 * Shows a friend's number after a successful invite, offering to dial it or to return past the
 * invite screen.
 */
package com.welmelor.wstore;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.welmelor.wlbmobilepos.BasicActivity;
import com.welmelor.wlbmobilepos.R;

/**
 * 点击添加好友，成功后显示，然后点击界面中的拨打电话按钮，启动系统拨打电话界面
 * 
 */
public class InvitedSuccessActivity extends BasicActivity {

	private Button btn_dial;
	private Button btn_return;
	
	String phone;//用户点击添加好友，返回成功后，提示拨打朋友电话
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invitedsuccess);
		Intent intent = getIntent();
		if(intent!=null)
			phone = intent.getStringExtra("phone");
		
		findAndSetView();
	}

	public void findAndSetView(){
		this.btn_dial = (Button)findViewById(R.id.btn_dial);
		// phone is the "phone" extra from the launching intent, appended to the button label.
		this.btn_dial.setText("拨打朋友电话"+phone);
	}
	
	
	public void click(View v){
		
		switch(v.getId()){
			case R.id.btn_dial:
					Intent intent = new Intent();
					// ACTION_DIAL only opens the dialer with the number filled in; the user still
					// places the call.
					intent.setAction("android.intent.action.DIAL");
					intent.setData(Uri.parse("tel:" + phone));
					startActivity(intent );
				
				break;
			case R.id.btn_return:
				//当返回到我邀请的朋友，说明添加好友成，这时要finish这个Activity
				if(WSInviteFriendActivity.activity!=null)
					WSInviteFriendActivity.activity.finish();
				finish();
				break;
		}
		
	}
	
}
