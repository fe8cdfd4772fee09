/*
 * Builds a WeChat web-page share request when the screen opens, then sends it to a single chat or
 * to Moments depending on which button is tapped, and closes. onCreate calls share() before any
 * click can happen, so req is already set when click uses it.
 */
package com.welmelor.wstore;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import com.welmelor.tool.Util;
import com.welmelor.wlbmobilepos.R;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class ShareActivity extends Activity{

	IWXAPI api;
	/**
	 * Built once in share(); click only sets its scene before sending it.
	 */
	private SendMessageToWX.Req req;
	@Override  
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share2);
		
		api = WXAPIFactory.createWXAPI(getApplicationContext(), "YOUR_WECHAT_APP_ID");
		share();
	}
	
	public void click(View v){
		switch (v.getId()) {
		case R.id.share_friend:
			// 默认分享给好友。
			req.scene = SendMessageToWX.Req.WXSceneSession;
			api.sendReq(req);
			finish();
			break;

		case R.id.share_friends:
			//分享到朋友圈
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
			api.sendReq(req);
			finish();
			break;
		}
	}
	
	public void share(){

		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = "http://www.shopsite.example";
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = "title ";
		msg.description = "description";
		// The thumbnail is the launcher icon, converted to bytes by Util.bmpToByteArray.
		msg.thumbData = Util.bmpToByteArray(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher),true);
	
		req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
	}

	private String buildTransaction(final String type) {
		// Appends the current time in milliseconds to the type, so requests made at different
		// moments carry different transaction strings; a null type gives the milliseconds alone.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
}
