/*
 * Runs the store home screen: it takes user_id, phone and storeID from the launching intent and
 * sends a fire-and-forget server request, then sends each button click to another screen. The scan
 * button shows a progress dialog and runs gotoScan on a new thread. That thread fetches the store
 * record, saves the store name, phone, CopID and storeID in the "user_info" preferences, and opens
 * CaptureActivity. It reports back only by posting messages that the main-thread handler uses to
 * close the dialog or show a toast. Logout blanks the saved phone and returns to LoginActivity,
 * and two back presses within two seconds close the screen.
 */
package com.welmelor.wstore;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welmelor.Zxing.CaptureActivity;
import com.welmelor.http.MyRequstQueue;
import com.welmelor.http.MyStringRequest;
import com.welmelor.tool.UrlInfTool;
import com.welmelor.widget.OpenProgress;
import com.welmelor.wlbmobilepos.BasicActivity;
import com.welmelor.wlbmobilepos.LoginActivity;
import com.welmelor.wlbmobilepos.R;

import org.json.JSONObject;
import org.json.JSONTokener;

public class WStoreActivity extends BasicActivity {
	/**
	 * Assigned in findView, but click() chooses its action by view id, so these fields are not
	 * needed for the routing.
	 */
	private Button bt_personInfo,bt_product, bt_order, bt_logout,bt_scan,bt_invite;
	private String flag;
	private String user_id;// 商家编号
	private String storeID;
	private String phone;
	/**
	 * Shared by the product, personal-info, order and logout branches; the invite branch and
	 * gotoScan use their own local Intent instead.
	 */
	Intent intent;
	/**
	 * Time of the last back press in milliseconds; starting at 0 makes the first press always fall
	 * in the more-than-2000 ms branch.
	 */
	private long mExitTime = 0;
	/**
	 * Created lazily by the scan branch and read later by the handler and onDestroy.
	 */
	private OpenProgress openProgress;
	public static final int MSG_LOADSCAN = 21;// 扫描查询结束
	public static final int MSG_NOTCORPORATOR = 22;// 不是操作员

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wstore);
		// This local shadows the intent field; any extra that is missing stays null.
		Intent intent = getIntent();
		if(intent != null){
			flag = intent.getStringExtra("flag");
			user_id = intent.getStringExtra("user_id");
			phone = intent.getStringExtra("phone");
			storeID = intent.getStringExtra("storeID");
		}		
		// Must run after the extras are read, because the request URL is built from user_id.
		sendWhat(); 
		findView();
	}

	/***
	 * 绑定组件
	 */
	public void findView() {
		bt_personInfo = (Button) findViewById(R.id.bt_personInfo);
		bt_product = (Button) findViewById(R.id.bt_product);
		bt_order = (Button) findViewById(R.id.bt_order);
		bt_logout = (Button) findViewById(R.id.bt_logout);
		bt_scan = (Button) findViewById(R.id.bt_scan);
		bt_invite = (Button) findViewById(R.id.bt_invite);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.bt_product:
			// 我的产品
			intent = new Intent(WStoreActivity.this,
					WSCheckProductActivity.class);
			intent.putExtra("user_id", user_id);
			intent.putExtra("token", readInfo("token"));
			startActivity(intent);
			break;
		case R.id.bt_personInfo:
			// 个人信息
			intent = new Intent(WStoreActivity.this,
					WSPersonalInfoActivity.class);
			intent.putExtra("user_id", user_id);
			startActivity(intent);
			break;
		case R.id.bt_order:
			// 查看订单
			intent = new Intent(WStoreActivity.this, WSOrderActivity2.class);
			// The order screen gets user_id under the key "store_id", not the storeID extra.
			intent.putExtra("store_id", user_id);
			intent.putExtra("phone", phone);
			startActivity(intent);
			break;
		case R.id.bt_invite: {
			// 邀请朋友
			 Intent intent = new Intent(WStoreActivity.this, WSInviteFriendActivity.class);
			 intent.putExtra("phone", phone);
			startActivity(intent);
			break;
		}
		case R.id.bt_scan:
			// 扫描
			if (openProgress == null || !openProgress.isShowing()) {
				openProgress = new OpenProgress(this, getResources().getString(
						R.string.datacosubmitting));
				openProgress.showDialog();
			}
			// gotoScan runs off the main thread, and its results reach the UI only through handler
			// messages.
			new Thread(new Runnable() {
				public void run() {
					gotoScan(phone);
				}
			}).start();

			break;
		case R.id.bt_logout:
			// 退出
			SharedPreferences sp = getSharedPreferences("user_info", MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("phone", "");
			editor.commit();
			intent = new Intent(WStoreActivity.this, LoginActivity.class);
			startActivity(intent);
			// Finishing here removes this screen, so back from the login screen does not return to
			// it.
			finish();
			break;
		}

	}

	/**
	 * 扫描快速登陆时候
	 */
	public void gotoScan(String phone) {
		// 读取企业身份
		String Store_url = "http://w.store.example/w/webservice.php?fun=queryDBService"
				+ "&table=Store/" + storeID;
		// A null response skips both branches below and only leads to the dialog being closed.
		String response = UrlInfTool.getStringFromURL(Store_url);
		if(response != null){
			// A response of 15 characters or fewer is handled like a failed lookup and posts
			// MSG_NOTCORPORATOR.
			if(response.length() > 15){
				try{	
					JSONTokener tokener = new JSONTokener(response);
					// If the top-level value is not an object, the cast throws; that exception,
					// like a missing StoreName or CopID key, lands in the catch below.
					JSONObject json = (JSONObject) tokener.nextValue();
					String storeName=json.getString("StoreName");
					String copID=json.getString("CopID");
					// The values are committed synchronously before the scanner opens.
					SharedPreferences sp = this.getSharedPreferences("user_info", MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("storeName", storeName);
					editor.putString("phone", phone);
					editor.putString("copID", copID);
					editor.putString("storeID", storeID);
					editor.commit();
					// 进入扫描页面
					Intent intent = new Intent(WStoreActivity.this, CaptureActivity.class);	
					intent.putExtra("storeName", storeName);
					startActivity(intent);

				} catch (Exception e) {
					Message msg = Message.obtain();
					msg.what = MSG_NOTCORPORATOR;
					handler.sendMessage(msg);
				}
				
				
			}else{
				Message msg = Message.obtain();
				msg.what = MSG_NOTCORPORATOR;
				handler.sendMessage(msg);
			}

			
		}
			
		// Posted on every path, so a failed lookup delivers MSG_NOTCORPORATOR first and
		// MSG_LOADSCAN after it; both close the dialog.
		Message msg = new Message();
		msg.what = MSG_LOADSCAN;
		handler.sendMessage(msg);
	}

	/**
	 * Built in a field initializer on the main thread, so handleMessage runs on the UI thread even
	 * when the worker thread posts.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOADSCAN:
				// No null check is made here; the scan branch creates openProgress before starting
				// the thread that posts this message.
				openProgress.closeDialog();
				break;
			case MSG_NOTCORPORATOR:
				Toast.makeText(WStoreActivity.this,
						"你还不是操作员", Toast.LENGTH_SHORT).show();
				if (openProgress != null) {
					openProgress.closeDialog();
				}
				break;		
			default:
				break;
			}
		};
	};

	/***
	 * 监听回退键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Example: a press at t=0 shows the prompt, and a second press at t=1500 finishes; if
			// the second press comes at t=2500 instead, the prompt shows again and the timer
			// resets.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(this,
						getResources().getString(R.string.pressExit),
						Toast.LENGTH_LONG).show();
				mExitTime = System.currentTimeMillis();
			} else {
				finish();
			}
			// Returning true consumes every back press, so the default back handling never runs.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/***
	 * 通知服务更新品牌店铺编号
	 */

	public void sendWhat() {
		// The URL passes user_id as the store_id query parameter.
		String url = new StringBuilder(64).append("http://ec.store.example/").append("dbFun.php?method=").append("updateBrandStoreID&store_id=").append(user_id).toString();
		// Both listeners are empty, so neither the response nor an error has any effect on this
		// screen.
		MyStringRequest stringRequest = new MyStringRequest(url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
		MyRequstQueue.getinstance(this).add(stringRequest);

	}
	
	@Override
	protected void onDestroy() {	
		super.onDestroy();
		// Closes a dialog that is still open when the activity is destroyed, for example while a
		// scan is in progress.
		if (openProgress != null) {
			openProgress.closeDialog();
		}
	}
	
}
