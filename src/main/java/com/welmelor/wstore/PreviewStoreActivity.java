/*
 * Shows a store's web page in a WebView and lets the user pick a display theme from a drop-down
 * list. At startup a worker thread fetches the theme list, and the results are handed to the UI
 * thread, where each theme becomes a one-entry map of theme name to theme file. Picking a theme
 * saves its name under "style" in the "user_info" preferences, puts the name on the button, and
 * sends the file name to the server on another thread. The handler then reloads the page on
 * success or shows a toast on failure. A rightward fling on the WebView closes the screen without
 * setting a result.
 */
package com.welmelor.wstore;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.welmelor.biz.Const;
import com.welmelor.tool.StringRevert;
import com.welmelor.tool.UrlInfTool;
import com.welmelor.tool.WLBLog;
import com.welmelor.wlbmobilepos.BasicActivity;
import com.welmelor.wlbmobilepos.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreviewStoreActivity extends BasicActivity implements
		GestureDetector.OnGestureListener {

	private WebView wv;
	/**
	 * Message codes that changeStyle sends from its worker thread to handler.
	 */
	public static final int MSG_CHANGESUCCESS = 21;
	public static final int MSG_CHANGEFAIL = 22;

	private String wx_store_id;
	private String id;

	private WindowManager manager;
	/**
	 * Full display height in pixels, read once in onCreate.
	 */
	private int w_height;
	/**
	 * Button's y position in the window, refreshed on every focus change; w_height minus this caps
	 * the popup height.
	 */
	private int b_height;

	private Button bt_style;
	private PopupWindow popupWindow;
	private ListView lv_styles;
	private GestureDetector detector;

	private LinearLayout ll_wait;

	LayoutInflater mInflater;
	private SharedPreferences sp;
	/**
	 * Each element holds exactly one entry, theme name to theme file name; it is changed only on
	 * the UI thread.
	 */
	ArrayList<HashMap<String, String>> list_style = new ArrayList<HashMap<String, String>>();
	/**
	 * Created while the activity is built on the main thread, so handleMessage runs there and may
	 * touch views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CHANGESUCCESS:
				wv.loadUrl("http://ec.shopsite.example/index.php?app=store&id=" + id
						+ "&wx_store_id=" + wx_store_id);
				// Shows the waiting panel again; onPageFinished hides it once the reloaded page is
				// done.
				ll_wait.setVisibility(View.VISIBLE);
				break;
			case MSG_CHANGEFAIL:
				Toast.makeText(PreviewStoreActivity.this, "主题更换失败", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
	private int moveDistance =300;// 控制必须滑动的距离

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.previewstore);
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		sp = getSharedPreferences("user_info",MODE_PRIVATE);
		// An empty or missing saved style makes the button show the default label instead of a
		// theme name.
		String s_style=sp.getString("style", "");
		WLBLog.i(this, "s_style:"+s_style);
		Intent intent = getIntent();
		if (intent != null) {
			wx_store_id = intent.getStringExtra("wx_store_id");
			id = intent.getStringExtra("id");
		}
		bt_style = (Button) findViewById(R.id.bt_style);
		ll_wait = (LinearLayout) findViewById(R.id.ll_wait);
		if(s_style!=null&&!"".equals(s_style)){
			bt_style.setText(s_style);
			WLBLog.i(this, "not null");
		}else {
			bt_style.setText("产品介绍");
			WLBLog.i(this, "null");
		}
		
		// The theme request runs off the UI thread; its results reach the UI through handler.post.
		new Thread(new Runnable() {
			@Override
			public void run() {
				laodThemes();
			}
		}).start();

		wv = (WebView) findViewById(R.id.wv);
		wv.getSettings().setJavaScriptEnabled(true);
		WebSettings webSettings = wv.getSettings();
		webSettings.setAllowFileAccess(true);
		webSettings.setBuiltInZoomControls(true);// 显示放大缩小 controler
		webSettings.setDefaultTextEncodingName("GBK");// 设置编码格式

		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			// 发生加载错误时回调
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Toast.makeText(PreviewStoreActivity.this, "error",
						Toast.LENGTH_LONG).show();
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				ll_wait.setVisibility(View.GONE);
			}
		});

		wv.loadUrl("http://ec.shopsite.example/index.php?app=store&id=" + id
				+ "&wx_store_id=" + wx_store_id);
		WLBLog.i(this, "http://ec.shopsite.example/index.php?app=store&id=" + id
				+ "&wx_store_id=" + wx_store_id);
		detector = new GestureDetector(this);

		wv.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return detector.onTouchEvent(event);
			}
		});

		manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		w_height = manager.getDefaultDisplay().getHeight();
		moveDistance=readMoveDistance();

	}

	// 获取主题信息
	public void laodThemes() {
		String url = "http://ec.shopsite.example/dbFun.php?method=getThemeInfo";
		String result = UrlInfTool.getStringFromURL(url);
		if (result != null) {
			result = StringRevert.revert(result);
			result = "{\"a\":" + result + "}";
			JSONObject jo=null;
			final ArrayList<HashMap<String, String>> themes = new ArrayList<HashMap<String, String>>();
			try {
				jo = new JSONObject(result);
				JSONArray ja=(JSONArray) jo.get("a");
				for (int i = 0; i < ja.length(); i++) {
					JSONObject theme=(JSONObject) ja.get(i);
					String theme_name=theme.getString("theme_name");
					String theme_filename=theme.getString("theme_filename");
					HashMap<String, String> hmp =new HashMap<String, String>();
					// Each theme gets its own map, so two themes with the same name stay separate
					// rows.
					hmp.put(theme_name, theme_filename);
					themes.add(hmp);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The adapter's list changes on the UI thread; a popup sized before the themes came is
			// made again.
			handler.post(new Runnable() {
				public void run() {
					list_style.addAll(themes);
					if (popupWindow != null) {
						popupWindow.dismiss();
						popupWindow = null;
					}
				}
			});
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first; with none left, default handling applies.
		boolean handled = false;
		// 如果是返回键,且webView有历史访问记录，则返回
		if (keyCode == KeyEvent.KEYCODE_BACK && wv.canGoBack()) {
			wv.goBack();
			handled = true;
		} else
			handled = super.onKeyDown(keyCode, event);
		return handled;
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.bt_style:
			showPopupWindow(v);
			break;

		default:
			break;
		}

	}

	public void showPopupWindow(View parent) {
		// The popup is built once and reused until laodThemes drops it. Height is 36 dp per theme,
		// capped at the space below the button. At density 2.0, ten themes need dip2px(360)=720
		// px; with w_height 1280 and b_height 200 the cap is 1080, so the popup is 720 tall, while
		// forty themes (2880 px) are cut to 1080.
		if (popupWindow == null) {
			View view = mInflater.inflate(R.layout.pre_styles, null);

			lv_styles = (ListView) view.findViewById(R.id.lv_styles);
			final int height = w_height - b_height;
			WLBLog.i(this, "w_height:" + w_height);
			WLBLog.i(this, "getBottom:" + b_height);
			WLBLog.i(this, "height:" + height);
			WLBLog.i(this, "dip:" + dip2px(list_style.size() * 36));
			if (dip2px(list_style.size() * 36) > height) {
				popupWindow = new PopupWindow(view, dip2px(115), height);
			} else {
				popupWindow = new PopupWindow(view, dip2px(115),
						dip2px(list_style.size() * 36));
			}
			// A non-null background together with outside-touchable lets a touch outside the popup
			// dismiss it.
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.setFocusable(true);
			popupWindow.setOutsideTouchable(true);

			lv_styles.setAdapter(new MBaseAdapter());
		}
		popupWindow.showAsDropDown(parent);
		// The item listener is set again on every show, replacing the previous one.
		lv_styles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long l_id) {
				 String s_value="";
			        HashMap<String, String> hmp =list_style.get(position);
					// The map has one entry, so the loop runs once: its key becomes the button
					// text and saved style, and its value the file to request.
					Iterator iter = hmp.entrySet().iterator();
					while (iter.hasNext()) {
						 @SuppressWarnings("unchecked")
						 Map.Entry<String,String> entry = (Map.Entry<String,String>) iter.next();
						 bt_style.setText(entry.getKey());
						 SharedPreferences.Editor editor=sp.edit();
						 editor.putString("style",entry.getKey());
						 s_value=entry.getValue();
						 // commit writes the preference synchronously before the server call
						 // starts.
						 editor.commit();
					}
					if (popupWindow != null)
						popupWindow.dismiss();
					// Copied into a final local for the worker thread; it stays "" if the map was
					// empty.
					final String values=s_value;
					new Thread(new Runnable() {
						@Override
						public void run() {
							changeStyle(values);
						}
					}).start();
			}
		});
	}

	/**
	 * By the time the window gains or loses focus the button has been laid out, so its window
	 * position is usable for sizing the popup.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		int[] location = new int[2];
		bt_style.getLocationInWindow(location);
		b_height = location[1];
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Reads list_style directly; after the themes arrive the popup is rebuilt, so a fresh adapter
	 * sees them.
	 */
	class MBaseAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list_style.size();
		}

		@Override
		public Object getItem(int position) {
			return list_style.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			TextView tv_styleName;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			HashMap<String,String> hmp = new HashMap<String,String>();
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.style_item, null);
				holder.tv_styleName = (TextView) convertView.findViewById(R.id.tv_styleName);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			hmp = list_style.get(position);
		
			 Iterator iter = hmp.entrySet().iterator();
			 while (iter.hasNext()) {
				 @SuppressWarnings("unchecked")
				 Map.Entry<String,String> entry = (Map.Entry<String,String>) iter.next();
				 // Rows show the theme name, the map's key; the file name is used only when an
				 // item is picked.
				 holder.tv_styleName.setText(entry.getKey());
			}
			return convertView;
		}
	}

	/**
	 * Runs on a worker thread. Success requires a reply whose "code" is the string "0"; any other
	 * code, a null reply or a JSON error all send MSG_CHANGEFAIL.
	 */
	public void changeStyle(String theme_filename) {
		String url = "http://ec.shopsite.example/dbFun.php?method=setTheme&store_id="
				+ wx_store_id + "&theme_filename=" + theme_filename;
		String result = UrlInfTool.getStringFromURL(url);

		JSONObject jo = null;
		String code = "";
		if (result != null) {
			try {
				jo = new JSONObject(result);
				code = jo.getString("code");
				if ("0".equals(code)) {
					Message msg = Message.obtain();
					msg.what = MSG_CHANGESUCCESS;
					handler.sendMessage(msg);
					// Returning here keeps the failure message below from also being sent.
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		Message msg = Message.obtain();
		msg.what = MSG_CHANGEFAIL;
		handler.sendMessage(msg);
	}

	public int dip2px(int dipValue) {
		// Converts dp to pixels, and adding 0.5 rounds to the nearest pixel: at density 1.5, 115
		// dp gives 115*1.5+0.5 = 173.0, so 173.
		float scale = getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only logs; the detector is not fed here, so flings are noticed only through the
		// WebView's touch listener.
		WLBLog.i(this, "touch");
		return super.onTouchEvent(event);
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

		// Same rightward-swipe test as the corporation preview, but this screen finishes without
		// setting a result.
		if (e2.getX() - e1.getX() > moveDistance
				&& Math.abs(velocityX) > Const.MINVELOCITY) {
			finish();
		}

		return false;
	}

}
