/*
 * Shows a store's web page in a WebView for the store id passed in, lets the user open a
 * product-selection screen, and hands a "flag" string back to the caller. The flag starts empty
 * and is replaced only by what the product screen returns with RESULT_OK. Three ways out each put
 * the current flag into a RESULT_OK intent before finishing: the back key once no web history is
 * left, the cancel button, and a rightward fling. Touches on the WebView feed a GestureDetector,
 * and onFling is the only callback that acts.
 */
package com.welmelor.wstore;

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
import com.welmelor.wlbmobilepos.BasicActivity;
import com.welmelor.wlbmobilepos.R;

public class PreviewCorporationActivity extends BasicActivity implements
		GestureDetector.OnGestureListener {

	private WebView wv;
	private String store_id;
	private String wx_store_id;
	
	private String store_name;
	private String user_id;
	/**
	 * Starts as "" so the caller gets an empty string rather than null when no product result has
	 * come back; onActivityResult can still set it to null if the returned intent has no "flag"
	 * extra.
	 */
	private String flag="";
	
	private LinearLayout ll_wait;

	public static final int REQ_ADDPRODUCT = 121;
	
	private String id;
	private GestureDetector detector;
	/**
	 * Minimum rightward travel in pixels for a fling to close the screen; 300 is only a default
	 * until onCreate replaces it with readMoveDistance().
	 */
	private int moveDistance=300;// 控制必须滑动的距离
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.previewcorporation);

		Intent intent = getIntent();
		if (intent != null) {
			store_id = intent.getStringExtra("store_id");
			store_name = intent.getStringExtra("store_name");
			user_id = intent.getStringExtra("user_id");
		}
		detector= new GestureDetector(this);
		ll_wait=(LinearLayout) findViewById(R.id.ll_wait);
		
		wv = (WebView) findViewById(R.id.wv);
		wv.getSettings().setJavaScriptEnabled(true);
        WebSettings webSettings = wv.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(true);//显示放大缩小 controler 
        webSettings.setDefaultTextEncodingName("GBK");//设置编码格式 
      
        wv.setWebViewClient(new WebViewClient(){  
            @Override  
            public boolean shouldOverrideUrlLoading(WebView view, String url) {  
            	// Loading every link in this same WebView and returning true keeps navigation
            	// inside the activity, so the back key can walk through the page history.
            	view.loadUrl(url);
                return true;  
            }  
            // 发生加载错误时回调
            public void onReceivedError(WebView view, int errorCode,String description, String failingUrl){
            	Toast.makeText(PreviewCorporationActivity.this, "error",Toast.LENGTH_LONG).show();
            }

        	public void onPageFinished(WebView view, String url) { 
        		 super.onPageFinished(view, url);    
                 // Hides the waiting panel after each page finishes, including pages that reported
                 // an error.
                 ll_wait.setVisibility(View.GONE);
        	}
            
        });  
		
		
		// Both query parameters are built from store_id; a missing extra is concatenated as the
		// text "null".
		wv.loadUrl("http://ec.shopsite.example/index.php?app=store&id="+store_id+"&wx_store_id="+store_id);
		wv.setOnTouchListener(new View.OnTouchListener() {  
            public boolean onTouch(View v, MotionEvent event) {     
                // When the detector reports the event unhandled, the WebView still gets it through
                // its own onTouchEvent, so scrolling and links keep working while flings are
                // watched.
                return detector.onTouchEvent(event);
            }  
        });  
		moveDistance=readMoveDistance();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through WebView history; only when nothing is left does it return the
		// flag and finish.
		boolean handled = false;
		// 如果是返回键,且webView有历史访问记录，则返回
		if (keyCode == KeyEvent.KEYCODE_BACK && wv.canGoBack()) {
			wv.goBack();
			handled = true;
		} else {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				Intent intent = new Intent();
				intent.putExtra("flag", flag);
				setResult(RESULT_OK, intent);
				finish();
			}
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	public void click(View v) {
		switch (v.getId()) {

		// Passes the store details plus the saved token on to the product screen; its answer
		// arrives in onActivityResult under REQ_ADDPRODUCT.
		case R.id.bt_select:
			Intent intent = new Intent(PreviewCorporationActivity.this, WSCop_ProductActivity.class);
			intent.putExtra("store_id", store_id);
			intent.putExtra("token", readInfo("token"));
			intent.putExtra("store_name", store_name);
			intent.putExtra("user_id", user_id);
			startActivityForResult(intent, REQ_ADDPRODUCT);
			break;
		case R.id.bt_cancel:
			Intent intent1 = new Intent();
			intent1.putExtra("flag", flag);
			setResult(RESULT_OK, intent1);
			finish();
			break;
		default:
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQ_ADDPRODUCT:
			// A cancelled product screen leaves the previous flag untouched.
			if (resultCode == RESULT_OK) {
				flag=data.getStringExtra("flag");
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {  
        return detector.onTouchEvent(me);  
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
        // Only a left-to-right swipe passes: from x=100 to x=450 gives 350 > 300, so it finishes
        // if the horizontal speed also exceeds Const.MINVELOCITY; a leftward swipe gives a
        // negative difference and never passes.
        if(e2.getX()-e1.getX()>moveDistance&&Math.abs(velocityX)>Const.MINVELOCITY){    
			Intent intent = new Intent();
			intent.putExtra("flag", flag);
			setResult(RESULT_OK, intent);
			finish();
       }   
        
        return false;  
    }  
	
	
}
