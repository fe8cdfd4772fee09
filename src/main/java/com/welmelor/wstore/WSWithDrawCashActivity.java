/*
 * Shows the withdrawal page inside a WebView: onCreate builds a page address from the intent's
 * token and cid plus the stored openid, loads it and shows a progress dialog. The WebViewClient
 * keeps every navigation inside the WebView and, once a page finishes, hides the title bar and
 * closes the dialog; the back key steps back through the WebView's history before leaving the
 * screen.
 */
package com.welmelor.wstore;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.welmelor.widget.OpenProgress;
import com.welmelor.wlbmobilepos.BasicActivity;
import com.welmelor.wlbmobilepos.R;

/**
 * @description:				提现
 */
public class WSWithDrawCashActivity extends BasicActivity{
	private OpenProgress opProgress;
	private WebView wv_cash;
	private RelativeLayout rl_title;
	private String token,cid;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.withdrawcash);
		Intent intent = getIntent();
		if(intent!=null){
			
			token = intent.getStringExtra("token");
			cid = intent.getStringExtra("cid");
		}
		findView();
		setView();
		// The twid parameter is sent empty; a missing token or cid is concatenated as the text
		// "null".
		String url = "http://store.example/index.php?g=Wap&m=Store&a=mytwitter&token="+token+"&wecha_id="+readInfo("openid")+"&cid="+cid+"&twid=";
		wv_cash.loadUrl(url);
		opProgress = new OpenProgress(this, "");
		opProgress.showDialog();
	}

	public void findView() {
		wv_cash = (WebView) this.findViewById(R.id.wv_cash);
		rl_title = (RelativeLayout) this.findViewById(R.id.rl_title);
	}

	public void setView() {
		wv_cash.getSettings().setJavaScriptEnabled(true);
		wv_cash.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				// 返回值是true的时候控制去WebView打开，为false调用系统浏览器或第三方浏览器
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				
				super.onPageFinished(view, url);
				// The native title bar is hidden once any page finishes loading.
				rl_title.setVisibility(View.GONE);
				opProgress.closeDialog();
			}

		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//返回键在网页内后退
		if (keyCode == KeyEvent.KEYCODE_BACK && wv_cash.canGoBack()) {
			wv_cash.goBack(); 
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
