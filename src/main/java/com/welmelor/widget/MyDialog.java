/*
 * Presents a two-option dialog that shares a fixed web page link through the WeChat SDK. onCreate
 * creates the API object for the app id, then findView attaches one listener to each row, tag 1
 * for the first and tag 2 for the second. A click builds a webpage message with a title, a
 * description and a launcher-icon thumbnail, and sends it to either the chat scene or the timeline
 * scene. The onReq and onResp callbacks are empty, so send results are not acted on here.
 */
package com.welmelor.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.welmelor.tool.Util;
import com.welmelor.wlbmobilepos.R;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class MyDialog extends Dialog implements IWXAPIEventHandler {
	Context context;
	IWXAPI api;
	
	private LinearLayout ll_sharetofriend,ll_sharetofriends;
	@Override
	public void onReq(BaseReq req) {
		
	}

	@Override
	public void onResp(BaseResp resp) {
		
	}
	
	

	public MyDialog(Context context) {
		super(context);
		this.context = context;
	}
	public MyDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mydialog);
		// api is assigned before findView installs the listeners that use it, so no click can
		// reach sendReq while api is still null.
		api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
		findView();
	}

	
	public void findView(){
		ll_sharetofriend = (LinearLayout) findViewById(R.id.ll_sharetofriend);
		ll_sharetofriends = (LinearLayout) findViewById(R.id.ll_sharetofriends);
		
		
		ll_sharetofriend.setOnClickListener(new MOnClickListener(1));
		ll_sharetofriends.setOnClickListener(new MOnClickListener(2));
	}
	public void click(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}
	
	class MOnClickListener implements View.OnClickListener{
		/**
		 * The initial value 1 is overwritten by the constructor; any tag other than 1 selects the
		 * timeline.
		 */
		int tag = 1;
		public MOnClickListener(int tag) {
			this.tag = tag;
		}
		@Override
		public void onClick(View v) {
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = "http://www.store-home.example";
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = "title "; 
			msg.description = "description";

			// The thumbnail bytes are rebuilt from the launcher icon on every click.
			Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
			msg.thumbData = Util.bmpToByteArray(thumb, true);

			SendMessageToWX.Req req = new SendMessageToWX.Req(); 
			// The transaction id is the prefix "webpage" followed by the current time in
			// milliseconds, so requests sent in different milliseconds get different ids.
			req.transaction = buildTransaction("webpage");
			req.message = msg;
			if(tag==1){
				req.scene = SendMessageToWX.Req.WXSceneSession;
			}else{
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
			}
			
			api.sendReq(req);
		
		}
		
	}
	private String buildTransaction(final String type) {
		// A null type yields just the millisecond count.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis(); 
	 };
}
