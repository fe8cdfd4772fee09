/*
 * Runs the phone-and-security-code login screen, with a region picker and a WeChat entry point.
 * The security button sends the phone number to a web service and keeps the returned token. The
 * login button compares the typed code with that token, then on a background thread checks whether
 * the phone belongs to exactly one sales staff record. It calls login_ with a flag, and login()
 * uses that flag either to open WSHomeActivity directly or to fetch the store name first.
 * Background threads reach the UI only through the handler's message codes or runOnUiThread.
 */
package com.welmelor.wlbmobilepos;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.welmelor.Zxing.CaptureActivity;
import com.welmelor.biz.Const;
import com.welmelor.http_.AppDataMap;
import com.welmelor.http_.AppRequest;
import com.welmelor.http_.AppResponse;
import com.welmelor.widget.OpenProgress;
import com.welmelor.wstore.WSHomeActivity;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 
 * @ClassName: LoginActivity
 * @Description: 登录页面
 * 
 */
public class LoginActivity extends BasicActivity {
	/**
	 * Handler `what` codes; the raw codes 21 to 25 used elsewhere do not collide with these, which
	 * are 26, 27, 31 and 32.
	 */
	public static final int MSG_CHECKEXIST = 0x1a;
	public static final int MSG_FILLSECURITY = 0x1b;
	public static final int MSG_STORENAME_SUCCESS = 0x1f;
	public static final int MSG_STORENAME_FAIL = 0x20;

	private EditText editText_phone;
	public static EditText editText_securityNo;
	private Button button_security;
	private Button button_login;

	private TextView tv_area;
	private Button bt_area;
	private Button bt_cn; // 选择中国
	private Button bt_canada; // 选择加拿大
	private Button button_Wlogin; // 微信登录
	LayoutInflater mInflater;
	PopupWindow popupWindow;

	/**
	 * Chinese mobile format: 11 digits starting with 13, 15 or 18; matches() anchors the whole
	 * string, so for example "13812345678" passes and a 12-digit string fails.
	 */
	private String phone_regex = "^(13|15|18)\\d{9}$";
	/**
	 * Under matches() this accepts exactly ten digits, which is the format required when isCanada
	 * is set.
	 */
	private String phone_regex2 = "\\d{10}$";
	private String security_regex = "[0-9]{11}";
	private int security_code; // 安全码发送结果
	private MTimerTask mTimerTask;
	private String user_id;

	/**
	 * Starts at 0, so the first back press always shows the exit hint instead of closing.
	 */
	private long mExitTime = 0; // 上次按返回键的时间
	private String token;
	private String login_url = "http://w.pos-service.example"
			+ "/w/webservice.php?fun=queryDBService&table=Store&where={\"SalesMobile\":\"";
	private String phone;
	private String CopID;
	/**
	 * Set by phoneIsExit from the single matching staff record and read by login() and the
	 * store-name request.
	 */
	private String storeID = "";
	private OpenProgress opProgress;
	/**
	 * Chosen in the region popup; decides which phone pattern the security button requires.
	 */
	private boolean isCanada = false;
	/**
	 * Routing mode read by login(): "p" and "pw" fetch the store name, "w" goes straight to
	 * WSHomeActivity; the login flows overwrite it before login_ runs.
	 */
	private String flag = "p";
	/**
	 * Created by login() before the store-name request; the MSG_STORENAME_* handler cases close
	 * it, so it must exist before those messages arrive.
	 */
	private OpenProgress openProgress;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		findview();
		setview();
		clickView();
		
		// Loading dialog used only by the WeChat openid login in _login.
		opProgress = new OpenProgress(this ,"");
	}

	/**
	 * 
	 * @Title: findview
	 * @Description: 初始化组件
	 * @return void
	 */
	public void findview() {
		editText_phone = (EditText) findViewById(R.id.editText_phone);
		editText_securityNo = (EditText) findViewById(R.id.editText_securityNo);
		button_security = (Button) findViewById(R.id.button_security);
		button_login = (Button) findViewById(R.id.button_login);
		tv_area = (TextView) findViewById(R.id.tv_area);
		bt_area = (Button) findViewById(R.id.bt_area);

		button_Wlogin = (Button) findViewById(R.id.button_Wlogin);
	}

	/**
	 * 
	 * @Title: setview
	 * @Description: 设置登录按钮为不可点击
	 * @return void
	 */
	public void setview() {
		// Stays unclickable until parseData receives code 0 from the security-code service.
		button_login.setClickable(false);
	}

	/**
	 * 
	 * @Title: clickView
	 * @Description: 登录,安全码,选择区域,微信登录监听
	 * @return void
	 */
	public void clickView() {

		// 登录监听
		button_login.setOnClickListener(new View.OnClickListener() {

			// Validation runs in order: non-empty phone, phone format, non-empty code, code equal
			// to the stored token; the first check that fails shows its own toast.
			public void onClick(View v) {
				if (isConnect()) {
					phone = editText_phone.getText().toString().trim();
					// Strips spaces, dashes and other non-digits, so a formatted entry is checked
					// as plain digits.
					phone = phone.replaceAll("\\D+", "");
					String stoken = editText_securityNo.getText().toString()
							.trim();
					if (!"".equals(phone) && phone != null) {
						if (phone.matches(phone_regex)
								|| phone.matches(phone_regex2)) {
							if (!"".equals(stoken) && stoken != null) {
								// token is null until a security code has been requested
								// successfully, so this check fails before then.
								if (stoken.equals(token)) {
									if (isConnect()) {
										// phoneIsExit blocks on network I/O, so the lookup and the
										// login_ call run on a worker thread.
										new Thread(new Runnable() {
											@Override
											public void run() {
												// 手机号已登记门店则按门店登录，否则进微营销
												if (!phoneIsExit(phone)) {
													flag = "w";
													login_(phone, "w");
												} else {
													flag = "pw";
													login_(phone, "pw");
												}
											}
										}).start();
									} else {
										Toast.makeText(LoginActivity.this,
												"请检查网络", Toast.LENGTH_SHORT)
												.show();
									}
								} else {
									Toast.makeText(
											LoginActivity.this,
											getResources().getString(
													R.string.securityError),
											Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(
										LoginActivity.this,
										getResources().getString(
												R.string.securityEmpty),
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(
									LoginActivity.this,
									getResources().getString(
											R.string.phoneFormatEmpty),
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(
								LoginActivity.this,
								getResources().getString(R.string.phoneEmpty),
								Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		// 获取安全码，按钮禁用60秒后才能再次获取
		button_security.setOnClickListener(new View.OnClickListener() {
			// Requests a security code after checking the phone against the selected region's
			// pattern and setting Const.ISCHINA to match.
			public void onClick(View v) {
				if (isConnect()) {
					phone = editText_phone.getText().toString().trim();
					phone = phone.replaceAll("\\D+", "");
					if (!"".equals(phone) && phone != null) {
						if (isCanada) {
							if (!phone.matches(phone_regex2)) {
								Toast.makeText(
										LoginActivity.this,
										getResources().getString(
												R.string.phoneFormatEmpty),
										Toast.LENGTH_LONG).show();
								return;
							}
							Const.ISCHINA = false;
						} else {
							if (!phone.matches(phone_regex)) {
								Toast.makeText(
										LoginActivity.this,
										getResources().getString(
												R.string.phoneFormatEmpty),
										Toast.LENGTH_LONG).show();
								return;
							}
							Const.ISCHINA = true;
						}

						new Thread(new Runnable() {
							@Override
							public void run() {
								String security_url = "http://w.pos-service.example"
										+ "/w/webservice.php?fun=sendToken&mobile=";
								Message msg = new Message();
								// Code 24 disables the button before the request, so repeated taps
								// cannot start a second request.
								msg.what = 24;
								handler.sendMessage(msg);
								// An 11-digit number uses the token endpoint; a 10-digit number
								// switches to the overseas message endpoint.
								if (phone.matches(phone_regex)) {
									security_url += phone;
								} else if (phone.matches(phone_regex2)) {
									security_url = "http://w.pos-service.example"
											+ "/w/webservice.php?fun=sendOutseaMsg&mobile="
											+ phone
											+ "&content=token&copName="
											+ "演示商户";
								}
								String response = getData(security_url);
								// Schedules the button to be re-enabled 60 seconds later whatever
								// the response, including an empty one.
								change_button_security_state();
								// getData returns an empty string on failure, so a failed request
								// shows nothing and only waits for the re-enable.
								if (!"".equals(response)
										&& response != null) {
									if (response.contains("<html>")
											|| response == null
											|| "".equals(response)) {
										runOnUiThread(new Runnable() {
											public void run() {
												Toast.makeText(LoginActivity.this,
														getResources().getString(R.string.netDisable),
														Toast.LENGTH_LONG).show();
											}
										});
									} else {
										// 发送成功，在界面线程解析token用于登录校验
										runOnUiThread(new Runnable() {
											public void run() {
												parseData(response, 1);
											}
										});
										// Runs the 60-second countdown on this worker thread,
										// which stays blocked until it ends.
										changeButtonNum();
									}
								}

							}
						}).start();
					} else {
						Toast.makeText(
								LoginActivity.this,
								getResources().getString(R.string.phoneEmpty),
								Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		// 选择区域
		bt_area.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showPopWindow(view);
			}
		});
		// 微信登录
		button_Wlogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sends a WeChat authorization request for the user-info scope and closes this
				// screen at once.
				IWXAPI api = WXAPIFactory.createWXAPI(getApplicationContext(),
						"YOUR_WECHAT_APP_ID");

				final SendAuth.Req req = new SendAuth.Req();
				req.scope = "snsapi_userinfo";
				req.state = "YOUR_WECHAT_AUTH_STATE";
				WXAPIFactory.createWXAPI(
						getApplicationContext(), "YOUR_WECHAT_APP_ID");
				api.sendReq(req);
				LoginActivity.this.finish();
			
			}
		});

	}

	/**
	 * 
	 * @Title: showPopWindow
	 * @Description: 弹出选择区域
	 * @param parent
	 * @return void
	 */
	public void showPopWindow(View parent) {
		// 一个自定义的布局，作为显示的内容
		if (popupWindow == null) {
			// The popup and its two buttons are built once and reused; only the listeners below
			// are reattached on each show.
			View contentView = mInflater.inflate(R.layout.selectarea, null);
			bt_cn = (Button) contentView.findViewById(R.id.bt_cn);
			bt_canada = (Button) contentView.findViewById(R.id.bt_canada);
			popupWindow = new PopupWindow(contentView,
					LoginActivity.dip2px(this, 80),
					LoginActivity.dip2px(this, 72));
			// 设置背景，否则点击外部不能消失
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			// 设置点击外边Pop消失
			popupWindow.setOutsideTouchable(true);
			popupWindow.setFocusable(true);
		}
		popupWindow.showAsDropDown(parent);
		
		// 点击选择中国
		bt_cn.setOnClickListener(new View.OnClickListener() {
			// Sets the China prefix and clears isCanada, so the next code request uses the
			// 11-digit pattern.
			@Override
			public void onClick(View view) {
				tv_area.setText("+86");
				bt_area.setText("中国");
				isCanada = false;
				popupWindow.dismiss();
				
			
			}
		});
		// 点击选择加拿大
		bt_canada.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				tv_area.setText("+1");
				isCanada = true;
				bt_area.setText("加拿大");
				popupWindow.dismiss();
			}
		});
		

	}

	/**
	 * 
	 * @Title: dip2px
	 * @Description: 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 * @param context
	 * @param dpValue
	 * @return int
	 */
	public static int dip2px(Context context, float dpValue) {
		// Converts dp to pixels with rounding: 80 dp at density 1.5 gives 80 × 1.5 + 0.5 = 120.5,
		// which truncates to 120.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);

	}

	
	/**
	 * 
	 * @Title: login
	 * @Description: 登录
	 * @return void
	 */
	public void login() {
		// Dispatches on the flag field; for "p" the store-name request runs on the calling thread,
		// while "pw" moves it to a new thread.
		if ("p".equals(flag)) {

			openProgress= new OpenProgress(this, getResources().getString(
					R.string.datacosubmitting));
			openProgress.create();
			openProgress.showDialog();
			getStoreNameById(storeID);

		} else if ("w".equals(flag)) {
			// 不存在门店信息，进微营销
			Intent intent = new Intent(this, WSHomeActivity.class);
			// Opens the marketing home without a store and saves only the phone and an empty
			// openid.
			intent.putExtra("flag", "w");
			intent.putExtra("user_id", user_id);
			intent.putExtra("storeID", storeID);
			intent.putExtra("openid", "");
			startActivity(intent);
			SharedPreferences sp = getSharedPreferences("user_info", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("phone", phone);
			editor.putString("openid", "");
			editor.commit();

			finish();
		} else if ("pw".equals(flag)) {
			// 存在门店信息，取门店名后进入
			openProgress = new OpenProgress(this, getResources().getString(
					R.string.datacosubmitting));
			openProgress.create();
			openProgress.showDialog();
			
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					getStoreNameById(storeID);
				
				}
			}).start();
		}
	}

	/**
	 * Handler created on the UI thread during construction; worker threads and the timer post UI
	 * updates through it.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// Code 21 shows the countdown text and restores the button label at "0"; 22 re-enables
			// the button; 23 and 25 report lookup errors; 24 disables the button.
			case MSG_CHECKEXIST:
				login();
				break;
			case 22:
				// 恢复获取安全码按钮
				button_security.setEnabled(true);

				break;

			case 23:
				// 手机号不是店员
				Toast.makeText(LoginActivity.this,
						getResources().getString(R.string.notOperator),
						Toast.LENGTH_SHORT).show();
				break;

			case 25:
				// 手机号对应多个操作员
				Toast.makeText(LoginActivity.this,
						getResources().getString(R.string.operatorInfoError),
						Toast.LENGTH_SHORT).show();
				break;

			case 21:
				// 倒计时显示
				if ("0".equals((String) msg.obj)) {
					button_security.setText(getResources().getString(
							R.string.getSecurityCode));
				} else {
					button_security.setText((String) msg.obj);
				}
				break;

			case 24:
				// 禁用获取安全码按钮
				button_security.setEnabled(false);

				break;
			case MSG_FILLSECURITY:
				editText_securityNo.setText((String) msg.obj);
				break;
			// Parses the store record, saves the name, phone, CopID and storeID in "user_info",
			// and opens the home screen in "pw" mode; parse errors show autoLoginFail instead.
			case MSG_STORENAME_SUCCESS:
				try {

					JSONTokener jsonParser = new JSONTokener((String) msg.obj);
					JSONObject json = (JSONObject) jsonParser.nextValue();
					String storeName = json.getString("StoreName");
					String copID = json.getString("CopID");

					SharedPreferences sp = getSharedPreferences("user_info", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("storeName", storeName);
					editor.putString("phone", phone);
					editor.putString("copID", copID);
					editor.putString("storeID", storeID);
					editor.putString("openid", "");
					editor.commit();

					Intent intent = new Intent(LoginActivity.this,
							WSHomeActivity.class);
					intent.putExtra("flag", "pw");
					intent.putExtra("phone", phone);
					intent.putExtra("user_id", user_id);
					intent.putExtra("storeID", storeID);
					intent.putExtra("openid", "");
					startActivity(intent);
					finish();

				} catch (Exception e) {
					Toast.makeText(LoginActivity.this,
							getResources().getString(R.string.autoLoginFail),
							Toast.LENGTH_LONG).show();

				}
				// The progress dialog closes on both success and failure.
				openProgress.closeDialog();

				break;
			case MSG_STORENAME_FAIL:
				Toast.makeText(LoginActivity.this,
						getResources().getString(R.string.loginFail),
						Toast.LENGTH_LONG).show();
				openProgress.closeDialog();
				break;

			default:
				break;

			}
		}
	};

	/**
	 * 
	 * @Title: changeButtonNum
	 * @Description: 更改获取安全码按钮提示信息
	 * @return void
	 */
	public void changeButtonNum() {
		// Sends 61 updates one second apart, from "60" down to "0", so the countdown takes about
		// 61 seconds.
		int i = 0;
		while (true) {
			try {
				Thread.sleep(1000); // 秒
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Message msg = new Message();
			msg.what = 21;
			// For example, on the pass where i is 15 the label reads "45".
			msg.obj = (60 - i) + "";

			handler.sendMessage(msg);
			// The check comes after sending, so the final "0" message is sent and the handler
			// restores the original label.
			if (i == 60) {
				break;
			}
			i++;
		}

	}

	/**
	 * 
	 * @Title: phoneIsExit
	 * @Description: 手机号存在性校验
	 * @param phone
	 * @return boolean
	 */
	public boolean phoneIsExit(String phone) {
		boolean flag = false;
		// Looks up sales staff by mobile number and returns true only when exactly one record
		// matches.
		String SalesStaff_url = "http://w.pos-service.example"
				+ "/w/webservice.php?fun=queryDBService&table=SalesStaff&where={\"SalesMobile\":\""
				+ phone + "\"}";
		String response = getData(SalesStaff_url).trim();
		if (response != null) {
			// A response shorter than 7 characters or containing "SyntaxError" counts as no
			// operator, so code 23 is posted.
			if (response.length() < 7 || response.contains("SyntaxError")) {
				response = response.trim();
				Message msg = new Message();
				msg.what = 23;
				handler.sendMessage(msg);
				return flag;
			}

			response = response.trim();
			// Wraps the response as the value of key "a" so that a bare JSON array parses through
			// JSONObject.
			response = "{\"a\":" + response + "}";
			try {
				JSONObject jsonObject = new JSONObject(response);
				JSONArray array = jsonObject.getJSONArray("a");
				int json_size = array.length();
				// More than one record posts code 25, and none returns false silently; both lead
				// the caller into the "w" branch.
				if (json_size > 1) {
					Message msg = new Message();
					msg.what = 25;
					handler.sendMessage(msg);
					return flag;
				} else if (json_size < 1) {
					return flag;
				}
				// Runs once here, since size is exactly one; a missing StoreID throws and leaves
				// the result false.
				for (int i = 0; i < array.length(); i++) {
					JSONObject jsonObject2 = (JSONObject) array.get(i);
					storeID = jsonObject2.getString("StoreID");
				}
				flag = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Message msg = new Message();
			msg.what = 23;
			handler.sendMessage(msg);
		}
		return flag;
	}

	/**
	 * 
	 * @Title: getStoreNameById
	 * @Description: 获得门店名
	 * @param id
	 * @return void
	 */
	public void getStoreNameById(String id) {
		// Requests the store record by id and treats any response longer than 7 characters as
		// success.
		String Store_url = "http://w.pos-service.example"
				+ "/w/webservice.php?fun=queryDBService&table=Store/" + id;
		String response = getData(Store_url);
		// Results go back through the handler, so this method works on a worker thread.
		if (response != null && response.length() > 7) {
			Message msg = Message.obtain();
			msg.what = LoginActivity.MSG_STORENAME_SUCCESS;
			msg.obj = response;
			handler.sendMessage(msg);
		} else {
			handler.sendEmptyMessage(MSG_STORENAME_FAIL);
		}
	}

	/**
	 * 
	 * @Title: login
	 * @Description: 点击登录
	 * @param phone
	 * @return void
	 */
	public void login(String phone) {
		// Blocks on network I/O through phoneIsExit, then logs in with "w" or "pw" in the same way
		// the login button does.
		if ((SparkActivity.ibinder != null)
				&& (!SparkActivity.ibinder.isOpenNetwork())) {
			Toast.makeText(LoginActivity.this,
					getResources().getString(R.string.netDisable),
					Toast.LENGTH_LONG).show();

		} else {
			// The 10-digit pattern is tested first, so ISCHINA is false for overseas numbers and
			// unchanged for numbers that match neither pattern.
			if (phone.matches(phone_regex2)) {
				Const.ISCHINA = false;
			} else if (phone.matches(phone_regex)) {
				Const.ISCHINA = true;
			}

			if (!phoneIsExit(phone)) {
				// 不存在门店信息，进微营销
				flag = "w";
				login_(phone, "w");
			} else {
				// 存在门店信息，取门店名后进入
				flag = "pw";
				login_(phone, "pw");
			}
		}
	}

	/**
	 * 
	 * @Title: change_button_security_state
	 * @Description: 修改安全码提示状态
	 * @return void
	 */
	public void change_button_security_state() {
		// Cancelling the previous task means only the newest request's 60-second timer re-enables
		// the button.
		Timer timer = new Timer();
		if (mTimerTask != null) {
			mTimerTask.cancel();
		}
		mTimerTask = new MTimerTask();
		timer.schedule(mTimerTask, 60000);
	}

	/**
	 * 
	 * @ClassName: MTimerTask
	 * @Description: 到时后恢复获取安全码按钮
	 * 
	 */
	class MTimerTask extends TimerTask {
		/**
		 * Runs on the timer thread, so it posts code 22 to re-enable the button on the UI thread.
		 */
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 22;
			handler.sendMessage(msg);
		}
	}

	/**
	 * 
	 * @Title: onKeyDown
	 * @Description: 两秒内连按两次返回键退出
	 * @param keyCode
	 * @param event
	 * @return boolean
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A second back press within 2000 ms closes every activity in SparkActivity.activityList
		// and then this one.
		boolean status = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// For example, presses at 10,000 ms and 11,500 ms differ by 1500 and exit; a press at
			// 12,500 ms differs by 2500, shows the hint again and resets the time.
			if (System.currentTimeMillis() - mExitTime <= 2000) {
				int size = SparkActivity.activityList.size();
				for (int i = 0; i < size; i++) {
					if (SparkActivity.activityList.get(i) != null) {
						SparkActivity.activityList.get(i).finish();
					}
				}
				finish();
				return status;
			} else {
				Toast.makeText(LoginActivity.this,
						getResources().getString(R.string.pressExit),
						Toast.LENGTH_LONG).show();
				mExitTime = System.currentTimeMillis();
			}
		} else {
			status = super.onKeyDown(keyCode, event);
		}
		return status;

	}

	/**
	 * 
	 * @Title: onBackPressed
	 * @Description: 屏蔽默认的返回处理
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * Asks for confirmation before closing both SparkActivity.obj and this screen; cancelling only
	 * dismisses the dialog.
	 */
	public void sureDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_close);
		builder.setMessage(R.string.dialog_sure);
		builder.setPositiveButton(R.string.dialog_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						SparkActivity.obj.finish();
						finish();
					}
				});
		builder.setNegativeButton(R.string.dialog_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				});
		builder.create().show();
	}

	/**
	 * 
	 * @Title: getData
	 * @Description: 根据surl获取HTTP联网数据
	 * @param surl
	 * @return String 返回类型
	 */
	public String getData(String surl) {

		// Performs a blocking GET and returns the body decoded with the platform default charset;
		// errors are printed, and what was read so far is returned, so the result is never null.
		InputStream in = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] data = new byte[1024];
		int len = 0;
		try {
			URL url = new URL(surl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Only the read timeout is set; the connect timeout keeps the default.
			conn.setReadTimeout(10000);
			conn.setRequestMethod("GET");
			in = conn.getInputStream();
			// Non-200 responses leave the buffer empty, so callers receive "".
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

				while ((len = in.read(data)) != -1) {
					out.write(data, 0, len);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			new String(out.toByteArray());
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return new String(out.toByteArray());
	}

	/**
	 * 
	 * @Title: parseData
	 * @Description: 解析返回数据
	 * @param data
	 * @param type 1：安全码校验，返回安全码code，成功则会有安全码token；
	 *        2：门店信息，返回CopID、_id、StoreName
	 */
	public void parseData(String data, int type) {
		// type 1 handles the security-code reply and type 2 a store record; data shorter than 3
		// characters after trimming shows the notOperator toast for either type.
		try {
			if (data.trim().length() < 3) {
				Toast.makeText(LoginActivity.this,
						getResources().getString(R.string.notOperator),
						Toast.LENGTH_LONG).show();
			} else {
				JSONTokener jsonParser = new JSONTokener(data);
				JSONObject json = (JSONObject) jsonParser.nextValue();

				// Store mode saves the store details and opens the scanner, provided "_id" is not
				// empty.
				if (type == 2) {
					String copID = json.getString("CopID");
					String _id = json.getString("_id");
					String storeName = json.getString("StoreName");
					if (!"".equals(_id) && _id != null) {
						SharedPreferences sp = getSharedPreferences(
								"user_info", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sp.edit();
						editor.putString("phone", phone);
						editor.putString("copID", copID);
						editor.putString("storeID", _id);
						editor.putString("storeName", storeName);
						editor.commit();

						Intent intent = new Intent(LoginActivity.this,
								CaptureActivity.class);
						intent.putExtra("storeName", storeName);
						startActivity(intent);
						finish();
					} else {
						Toast.makeText(LoginActivity.this,
								getResources().getString(R.string.loginFail),
								Toast.LENGTH_LONG).show();
					}

				} else if (type == 1) {
					// Code 0 means the code was sent; any other value asks the user to check the
					// phone number.
					security_code = json.getInt("code");
					if (security_code == 0) {// 安全码发送成功
						// For 11-digit numbers the expected code comes from "token", and one fixed
						// number has it filled in automatically; for 10-digit numbers it comes
						// from "msg".
						if (phone != null && phone.matches(phone_regex)) {
							token = json.getString("token");

							/** 自动填充安全码--测试环境 */
							if ("13000000000".equals(phone)) {

								Message msg = Message.obtain();
								msg.what = MSG_FILLSECURITY;
								msg.obj = token;
								handler.sendMessage(msg);
							}

						} else if (phone != null && phone.matches(phone_regex2)) {
							token = json.getString("msg");
						}
						// Enables login only after a successful send, which keeps the login button
						// unclickable until a token exists.
						button_login.setClickable(true);
					} else {
						Toast.makeText(
								LoginActivity.this,
								getResources().getString(
										R.string.checkPhoneCorrect),
								Toast.LENGTH_LONG).show();
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the login API request with id set to the phone and flag 1; on success it saves user_id
	 * and lets login() route by the flag field.
	 */
	public void login_(String phone, final String loginFlag) {
		AppRequest arqe = AppRequest.newInstance(this);
		arqe.pushVar("api", "login");
		arqe.pushVar("id", phone);
		arqe.pushVar("flag", 1);
		arqe.request(new AppResponse.Listener<String>() {

					@Override
					public void onSucceed(AppDataMap dmap) {
						user_id = dmap.get("userid");

						
						login();
					}

					@Override
					public void onFailed(AppDataMap dmap) {
						Toast.makeText(LoginActivity.this,
								dmap.getHead("message"), Toast.LENGTH_SHORT)
								.show();
					}
				});

	}

	/**
	 * Logs in with a WeChat openid (flag 2) and on success opens the home screen in "w" mode; the
	 * progress dialog is closed only on failure, since success finishes this activity.
	 */
	public void _login(String openid) {
		if (isConnect()) {
			opProgress.showDialog();
			AppRequest arqe = AppRequest.newInstance(this);
			arqe.pushVar("api", "login");
			arqe.pushVar("id", openid);
			arqe.pushVar("flag", 2);
			arqe.request(new AppResponse.Listener<String>() {

						@Override
						public void onSucceed(AppDataMap dmap) {
							user_id = dmap.get("userid");
							Intent intent = new Intent(LoginActivity.this,
									WSHomeActivity.class);
							intent.putExtra("flag", "w");
							intent.putExtra("user_id", user_id);
							startActivity(intent);
							finish();
						}

						@Override
						public void onFailed(AppDataMap dmap) {
							Toast.makeText(LoginActivity.this,
									dmap.getHead("message"), Toast.LENGTH_SHORT)
									.show();
							opProgress.closeDialog();
						}
					});
		} else {
			Toast.makeText(this, "请检查网络", Toast.LENGTH_SHORT).show();

		}

	}

}
