/*
 * Previews a product's web page in a WebView and lets the user add it through AddProductDialog.
 * Back walks the page history first. The cancel button, a right swipe faster than
 * Const.MINVELOCITY, or Back with no history left all close the screen. Each of these returns
 * RESULT_OK with the current flag, so the caller learns whether a product was added.
 */
package com.welmelor.wstore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.welmelor.biz.Const;
import com.welmelor.widget.AddProductDialog;
import com.welmelor.wlbmobilepos.BasicActivity;
import com.welmelor.wlbmobilepos.R;

public class PreviewCop_ProductActivity extends BasicActivity
		implements GestureDetector.OnGestureListener{

	/**
	 * Request code for AddProductDialog, matched in onActivityResult.
	 */
	final public static int REQ_ADD = 121;
	private WebView wv;
	private String id;
	private String imagePath;
	private String name;// 商品名称
	private String cap; // 商品企价
	private String goods_id;// 所属分类
	private int index;
	private String user_id;//我的id
	private LinearLayout ll_wait;
	/**
	 * Empty until AddProductDialog returns RESULT_OK; every exit path sends it back as the "flag"
	 * extra.
	 */
	private String flag = "";//平台返回值
	private GestureDetector detector;
	/**
	 * Minimum rightward travel in pixels for a closing swipe; 300 applies only until onCreate
	 * replaces it with readMoveDistance().
	 */
	private int moveDistance = 300;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.previewcop_product);
		Intent intent = getIntent();
		if (intent != null) {
			id = intent.getStringExtra("id");
			imagePath = intent.getStringExtra("imagePath");
			name = intent.getStringExtra("name");
			cap = intent.getStringExtra("cap");
			goods_id = intent.getStringExtra("goods_id");
			index = intent.getIntExtra("index", 0);
			user_id = intent.getStringExtra("user_id");
		}
		//手势识别，实现右刷回退
		detector = new GestureDetector(this);

		
		ll_wait = (LinearLayout) findViewById(R.id.ll_wait);
		wv = (WebView) findViewById(R.id.wv);
		wv.getSettings().setJavaScriptEnabled(true);

		// 获取设置
		WebSettings webSettings = wv.getSettings();
		// 设置不允许访问文件数据
		webSettings.setAllowFileAccess(false);
		// 设置支持缩放
		webSettings.setBuiltInZoomControls(true);
		// 设置默认的字符编码
		webSettings.setDefaultTextEncodingName("GBK");
		wv.setWebViewClient(new WebViewClient() {

			// 打开网页时不调用系统浏览器， 而是在本WebView中显示
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			// 页面加载发生异常时提示
			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				Toast.makeText(PreviewCop_ProductActivity.this, "error", Toast.LENGTH_LONG).show();
			}

			// 在页面加载结束时移除进度条
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				ll_wait.setVisibility(View.GONE);
			}

		});
		// The product id from the intent selects the page; a missing id leaves "null" in the
		// query.
		wv.loadUrl("http://shop.example/index.php?app=goods&id=" + id);
		
		wv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touches on the WebView are also fed to the detector, so the swipe works over the
				// page content.
				return detector.onTouchEvent(event);
			}
		});
		
		moveDistance = readMoveDistance();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Page history is consumed first, so several Back presses may be needed before the screen
		// returns its result.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && wv.canGoBack()) {
			wv.goBack();
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.putExtra("flag", flag);
			setResult(Activity.RESULT_OK,intent);
			finish();
		}

		// Reached after finish as well, so the default Back handling still runs.
		return super.onKeyDown(keyCode, event);
	}

	// 点击事件监听
	public void click(View v) {
		switch (v.getId()) {
			case R.id.bt_cancel:
				//关闭预览
				Intent intent = new Intent();
				intent.putExtra("flag", flag);
				setResult(Activity.RESULT_OK,intent);
				finish();
				break;
			case R.id.bt_add:
				// Passes the product details on; the result comes back under REQ_ADD.
				Intent intent2 = new Intent(this,AddProductDialog.class);
				intent2.putExtra("imagePath", imagePath);
				intent2.putExtra("name", name);
				intent2.putExtra("cap", cap);
				intent2.putExtra("goods_id", goods_id);
				intent2.putExtra("index", index);
				intent2.putExtra("user_id", user_id);
				startActivityForResult(intent2,REQ_ADD);
				break;
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQ_ADD:
			if(resultCode == Activity.RESULT_OK){
				// Only a RESULT_OK reply changes flag; a cancelled dialog keeps the earlier value.
				flag = data.getStringExtra("flag");//添加商品返回
			}
			break;
		}
	}
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Touches outside the WebView reach the same detector.
		return this.detector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// With moveDistance 300, a swipe from x 100 to x 450 travels 350 and closes the screen if
		// it is also fast enough; leftward swipes give a negative difference and are ignored.
		if (e2.getX() - e1.getX() > moveDistance
				&& Math.abs(velocityX) > Const.MINVELOCITY) {//手势右划返回
			// 关闭预览
			Intent intent = new Intent();
			intent.putExtra("flag", flag);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
		return false;
	}
}
