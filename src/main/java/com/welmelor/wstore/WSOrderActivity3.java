/*
 * Shows a web page in a WebView, with a progress dialog while pages load; the URL is built from
 * the cid and token passed to the parent activity plus the stored openid. setView must run after
 * findView because it configures the WebView and title bar that findView looks up, and both run
 * before loadUrl so the first load already goes through the custom client.
 */
package com.welmelor.wstore;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.welmelor.widget.OpenProgress;
import com.welmelor.wlbmobilepos.BasicActivity;
import com.welmelor.wlbmobilepos.R;

public class WSOrderActivity3 extends BasicActivity {
	private WebView wv;
	private String cid,user_id,token;
	private RelativeLayout rl_title;
	WSSpreadDialog2 sprDialog;
	private OpenProgress opProgress;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order3);
		// Extras are read from the parent activity's intent, so this activity is expected to run
		// embedded in another one.
		Intent intent = getParent().getIntent();
		if(intent != null){
			cid = intent.getStringExtra("cid");
			user_id = intent.getStringExtra("user_id");
			token = intent.getStringExtra("token");
		}
		opProgress = new OpenProgress(WSOrderActivity3.this, "");
		findView();
		setView();
		String url = "http://shop.example/index.php?g=Wap&m=Store&a=mytwitter&token="+token+"&wecha_id="+readInfo("openid")+"&cid="+cid+"&twid=";
		wv.loadUrl(url);
	}
	
	/**
	 * 找到控件
	 */
	public void findView(){
		wv = (WebView) findViewById(R.id.wv);
		rl_title = (RelativeLayout) findViewById(R.id.rl_title);
	}
	
	/**
	 * 设置控件（初始化WebView）
	 */
	public void setView(){
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links load in this same WebView instead of an outside browser; returning true
				// tells the WebView the navigation is handled here.
				view.loadUrl(url);
				return true;
			}
			@Override
	        public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The title bar is hidden once any page finishes loading.
				rl_title.setVisibility(View.GONE);
				if(opProgress != null && opProgress.isShowing()){
					opProgress.closeDialog();
				}
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap icon) {
				super.onPageStarted(view, url, icon);
				if(opProgress != null && !opProgress.isShowing()){
					opProgress.showDialog();
				}
				
				
			}
	    });
	}
	
	/**
	 * 返回键监听
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView history first; only when there is no earlier page does
		// the key reach the activity.
		if(keyCode==KeyEvent.KEYCODE_BACK && wv.canGoBack()){
			wv.goBack(); //返回上一页
			return true;
        }
		return super.onKeyDown(keyCode, event);
	}
}
