/*
 * Redeems a coupon at the point of sale: it shows the coupon value, checks the entered sale amount
 * and, when manual_flag is "2", a six-digit security code that sendSMS requests and getToken
 * caches under "smsToken" in the "user_info" preferences. A valid submit posts the JSON from
 * getData() and hands the reply to the handler through the result field. On success the handler
 * clears the cached code and starts a worker thread that updates the salesperson's total bonus,
 * records a bonus detail, texts the member and then opens CashSuccessActivity. Countdown threads
 * post MSG_TIMEING once a second so the handler can re-enable the security-code button after 60
 * seconds.
 */
package com.welmelor.wlbmobilepos;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.welmelor.Zxing.CaptureActivity;
import com.welmelor.tool.TimeTool;
import com.welmelor.tool.UrlInfTool;
import com.welmelor.widget.OpenProgress;

import java.net.URLEncoder;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ProductMessageActicity extends BasicActivity {

	/**
	 * 标签
	 */
	private TextView textView_face, textView_securityNo; // 优惠券面值，安全码文字
	private EditText editText_consume, editText_securityNo; // 消费金额，安全码编辑框
	private Button button_ok, button_security; // 确定按钮，安全码获取按钮
	private ImageButton coupon_back_button; // 返回按钮
	private TextView textView_CouponExpiry; // 优惠券效期
	/**
	 * 变量
	 */
	private String manual_flag; // 手动输入标志
	private String phone; // 手机号
	private String couponValue; // 优惠券面值
	private String couponID; // 优惠券ID号
	private String copID; // 公司ID
	private String couponExpiry2; // 优惠券效期验证
	private String couponType; // 优惠券类型
	private String couponStatus; // 优惠券使用状态
	private String consume; // 输入的消费金额
	private String _id; // 优惠码在优惠项表中的id
	private String sourceID; // 获券来源
	private String usedTime;
	private String salesMobile; // 销售员手机号
	private String memMobile; // 会员手机号
	private SharedPreferences sp;
	double d_consume = 0; // double类型的的消费金额
	/**
	 * Eleven digits starting with 12, 13, 14, 15 or 18. A phone that matches takes the domestic
	 * SMS endpoint, and its code is read from the reply's "token" field.
	 */
	private String phone_regex = "^(12|13|14|15|18)\\d{9}$"; // 国内手机号正则表达式
	/**
	 * Exactly ten digits selects the overseas endpoint, whose code is read from "msg". A phone
	 * matching neither pattern sends no SMS.
	 */
	private String phone_regex2 = "\\d{10}"; // 国外手机号正则表达式

	/**
	 * Stays false until the first countdown reaches "0". The security-code button listener ignores
	 * clicks until then.
	 */
	private boolean clickable = false;
	private String onlyOneFlag = "";
	public OpenProgress openProgress; // 加载对话框
	private String errorMessage = ""; // 错误信息
	private String salesBonus = ""; // 销售员提成
	private String result;
	private String ProdName = "";
	private String GetCouponTime = "";

	/**
	 * Both codes share the handler with the literal 0x20, which signals that the post-submit work
	 * is finished.
	 */
	private static final int MSG_SUBMITED = 21; // 提交结果
	private static final int MSG_TIMEING = 31; // 安全码倒计时

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.productmessage);
		Intent intent = getIntent();
		if (intent != null) {
			
			couponValue = intent.getStringExtra("CouponValue"); // 卷面值
			memMobile = intent.getStringExtra("MemMobile"); // 会员手机号
			sourceID = intent.getStringExtra("SourceID"); // 获券来源
			couponID = intent.getStringExtra("CouponID"); // 优惠券ID号
			copID = intent.getStringExtra("CopID"); // 公司ID
			manual_flag = intent.getStringExtra("manual_flag"); // 手动输入标志
			phone = intent.getStringExtra("phone"); // 手机号
			onlyOneFlag = intent.getStringExtra("onlyOneFlag"); // 新用户标记
			phone = intent.getStringExtra("phone"); // 手机号
			_id = intent.getStringExtra("_id"); // 优惠劵在优惠券表中的ID
			ProdName = intent.getStringExtra("ProdName");//项目名称
			GetCouponTime= intent.getStringExtra("GetCouponTime");//获取优惠券时间
		}
		// The first manual entry for a new user requests a code at once. The request runs on its
		// own thread because sendSMS blocks on the network. getToken opens its own preferences
		// object, so it does not depend on sp, which is assigned below.
		if ("2".equals(manual_flag) && "onlyOne".equals(onlyOneFlag)) {

			// 第一次使用手动输入时，发送安全码
			new Thread(new Runnable() {
				@Override
				public void run() {
					sendSMS();
				}
			}).start();

		}
		sp = getSharedPreferences("user_info", MODE_PRIVATE);
		// 查找控件
		findView();
		// 设置显示
		setView();
		// 设置监听器
		clickView();
		// Adds this activity to SparkActivity's shared activityList.
		SparkActivity.activityList.add(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// 查找找控件
	public void findView() {
		textView_face = (TextView) findViewById(R.id.textView_face);
		editText_consume = (EditText) findViewById(R.id.editText_consume);
		button_ok = (Button) findViewById(R.id.button_ok);
		textView_securityNo = (TextView) findViewById(R.id.textView_securityNo);
		editText_securityNo = (EditText) findViewById(R.id.editText_securityNo);
		button_security = (Button) findViewById(R.id.button_security);

	}

	// 设置控件显示
	public void setView() {
		textView_face.setText(couponValue);

		// Manual mode shows the code input, explains which phone receives the code, and locks the
		// resend button behind a countdown.
		if ("2".equals(manual_flag)) {
			editText_securityNo.setVisibility(View.VISIBLE); // 显示安全码输入框
			textView_securityNo.setVisibility(View.VISIBLE); // 显示安全码信息
			textView_securityNo.setText(this
					.getResources().getString(R.string.str1)
					+ phone
					+

					this.getResources().getString(R.string.str2));
			button_security.setVisibility(View.VISIBLE); // 显示安全码获取按钮
			// The button stays unclickable until the countdown's final "0" message reaches the
			// handler.
			button_security.setClickable(false);

			// Sleeps before each post, so the posts carry "60", "59" … "0": 61 messages over about
			// 61 seconds. The loop stops after i reaches 60.
			new Thread(new Runnable() {
				int i = 0;
				@Override
				public void run() {
					while (true) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						Message msg = new Message();
						msg.what = MSG_TIMEING;
						msg.obj = new StringBuilder(String.valueOf(60 - i))
								.toString();
						handler.sendMessage(msg);
						if (i == 60) {
							break;
						}
						i++;
					}
				}
			}).start();
		} else if ("1".equals(manual_flag)) {
			editText_securityNo.setVisibility(View.GONE);
			textView_securityNo.setVisibility(View.GONE);
		}
	}

	// 设置控件监听器
	public void clickView() {
		// 提交使用优惠券
		button_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isConnect()) {
					// Only manual mode needs the security code. Any other flag goes to the confirm
					// dialog (showDialog), which then runs the same submit without a code.
					if ("2".equals(manual_flag)) {
						String token = editText_securityNo.getText()
								.toString().trim();

						// After trim() an empty field gives "", which triggers the securityEmpty
						// message.
						if (token == null || "".equals(token)) {

							// 判断安全码是否为空
							errorMessage = getResources().getString(
									R.string.securityEmpty);
							showDailog();
							return;
						}

						// Accepts exactly six digits, for example "012345". "12345" or "12a456"
						// gets the format error instead.
						if (token.matches("^\\d{6}$")) {
							// 从本地获取安全码
							SharedPreferences sp = getSharedPreferences(
									"user_info", MODE_PRIVATE);
							String s_token = sp.getString("smsToken", "");

							// The typed code must equal the cached one. If no code request
							// succeeded, the cache holds "" and every six-digit entry is rejected.
							if (!token.equals(s_token)) {
								// 判断输入的安全码是否有效
								errorMessage = getResources().getString(
										R.string.securityError);
								showDailog();
								return;
							}
						} else {

							// 判断安全码是否为6位
							errorMessage = getResources().getString(
									R.string.securityFormatError);
							showDailog();
							return;
						}

						// checkConsume() validates the amount and also stores it in consume, which
						// getData() reads, so it must run before the payload is built.
						if (checkConsume()) {
							// 数据合法
							String url = "http://w.couponpos.example/w/webservice.php";
							SharedPreferences sp = getSharedPreferences(
									"user_info", MODE_PRIVATE);
							salesMobile = sp.getString("phone", "");
							String data = getData();
							if (isConnect()) {
								// Both the raw reply and its null case are kept in result. The
								// handler checks them when MSG_SUBMITED is processed.
								result = UrlInfTool.getStringFromPost(url, data,
										_id, consume, salesMobile);
								button_ok.setText("提交中");
								button_ok.setClickable(false);

								Message msg = new Message();
								msg.what = MSG_SUBMITED;
								handler.sendMessage(msg);
							}
						}
					} else {
						// 只能使用一次提示框
						showDialog();
					}
				}
			}
		});

		// 获取安全码
		button_security.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isConnect()) {
					// Ignores taps until a countdown has ended. The same request-and-countdown
					// sequence then restarts.
					if (clickable) {
						// 发送生成安全码的短信
						sendSMS();

						button_security.setClickable(false);

						new Thread(new Runnable() {
							int i = 0;

							@Override
							public void run() {
								while (true) {
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									Message msg = new Message();
									msg.what = MSG_TIMEING;
									msg.obj = new StringBuilder(String.valueOf(60 - i)).toString();
									handler.sendMessage(msg);
									if (i == 60) {
										break;
									}
									i++;
								}
							}
						}).start();
					}
				}
			}
		});
	}

	/**
	 * Created without a Looper argument, so it runs messages on the thread that built the
	 * activity. Worker threads use it to touch the views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SUBMITED:
					// Success only needs the reply text to contain both "ok" and "1" somewhere. It
					// is not parsed as JSON.
					if (result != null && result.contains("ok") && result.contains("1")) {
						// 提交成功
						button_ok.setText(getResources().getString(
								R.string.operatSuccess));

						if ("2".equals(manual_flag)) {
							SharedPreferences sp = getSharedPreferences(
									"user_info", MODE_PRIVATE);
							SharedPreferences.Editor editor = sp.edit();
							editor.putString("smsToken", "");
							editor.commit();
						}

						openProgress = new OpenProgress(
								ProductMessageActicity.this,
								getResources().getString(
										R.string.datacosubmitting));
						openProgress.create();
						openProgress.showDialog();
						// The bonus detail is recorded only when addBonus() fully succeeds. The
						// thank-you SMS goes through the domestic or overseas sender according to
						// the member phone. 0x20 is posted last, so the success screen waits for
						// all of this.
						new Thread(new Runnable() {

							@Override
							public void run() {
								if (addBonus()) {
									addBonusDetail();
								}
								if (phone.matches(phone_regex)) {
									sendSMSIn();
								} else if (phone.matches(phone_regex2)) {
									sendSMSOut();
								}
								Message msg = new Message();
								msg.what = 0x20;
								handler.sendMessage(msg);
							}
						}).start();
					} else {
						// 提交失败，恢复按钮
						button_ok.setText(getResources().getString(R.string.ok));
						button_ok.setClickable(true);

						Toast.makeText(
								ProductMessageActicity.this,
								getResources()
										.getString(R.string.operateFail),
								Toast.LENGTH_LONG).show();
					}
				break;
			// Closes the progress dialog if one was opened, then passes phone, amount and coupon
			// value to the success screen.
			case 0x20:
				if (openProgress != null) {
					openProgress.closeDialog();
				}
				
				Intent intent = new Intent(ProductMessageActicity.this,CashSuccessActivity.class);
				intent.putExtra("phone", phone);
				intent.putExtra("consume", consume);
				intent.putExtra("couponValue", couponValue);
				startActivity(intent);
				break;
			case MSG_TIMEING:
				// "0" is the text of the countdown's last message. It turns the button back on and
				// sets clickable so the listener accepts taps again.
				if ("0".equals(msg.obj)) {
					button_security.setText(getResources().getString(R.string.getSecurityAgain));
					button_security.setClickable(true);
					clickable = true;
				} else {
					// Shows the seconds left before the label, for example "45" followed by the
					// getSecurityAgain text.
					button_security.setText((String) msg.obj + getResources().getString(R.string.getSecurityAgain));
				}
				break;
			}
		}
	};

	/**
	 * 解析安全码
	 */
	public void getToken(String str) {
		try {
			// 安全码
			String token = "";
			// 解析数据
			JSONTokener jsonParser = new JSONTokener(str);
			// Expects a JSON object with a numeric "code". Only 0 stores a code. A reply that
			// fails to parse, such as the empty string from an unmatched phone, is printed and
			// leaves the cache untouched.
			JSONObject json = (JSONObject) jsonParser.nextValue();
			int security_code = json.getInt("code");
			if (security_code == 0) {
				// 发送安全码成功
				if (phone != null && phone.matches(phone_regex)) {
					// 国内
					token = json.getString("token");
				} else if (phone != null && phone.matches(phone_regex2)) {
					// 国外
					token = json.getString("msg");
				}
				// 保存安全码
				SharedPreferences sp = getSharedPreferences("user_info", MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				// The code is stored as text. It is what the submit check compares the typed
				// digits against.
				editor.putString("smsToken", token + "");
				editor.commit();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 只能使用一次提示框
	public void showDialog() {
		// Confirmation for the non-manual path. Its positive button repeats the amount check and
		// submit from the main button, skipping the security code.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.attention));
		builder.setMessage(getResources().getString(R.string.sureUse));
		builder.setPositiveButton(R.string.dialog_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

						dialog.dismiss();

						if (checkConsume()) {
							// 数据合法
							String url = "http://w.couponpos.example/w/webservice.php";
							SharedPreferences sp = getSharedPreferences(
									"user_info", MODE_PRIVATE);
							salesMobile = sp.getString("phone", "");
							String data = getData();
							if (isConnect()) {
								result = UrlInfTool.getStringFromPost(url, data,
										_id, consume, salesMobile);
								button_ok.setText("提交中");
								button_ok.setClickable(false);

								Message msg = new Message();
								msg.what = MSG_SUBMITED;
								handler.sendMessage(msg);
							}
						}
					}
				});

		builder.setNegativeButton(R.string.dialog_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public String getData() {
		// The JSON is built by string concatenation and values go in as they are. CopID is written
		// without quotes, so it must hold a number. CouponStatus, CouponType and SalesSource are
		// fixed, and UsedTime comes from getCreateTime().
		String str = "{" + "\"MemMobile\":\"" + memMobile + "\","
				+ "\"SourceID\":\"" + sourceID + "\"," + "\"CouponID\":\""
				+ couponID + "\"," + "\"CopID\":" + copID + ","
				+ "\"CouponStatus\":1,\"CouponType\":\"1\",\"CouponValue\":\""
				+ couponValue + "\"," + "\"SalesAmount\":\"" + consume + "\","
				+ "\"SalesMobile\":\"" + salesMobile + "\","
				+ "\"GetCouponTime\":\""+GetCouponTime+"\", "
				+ "\"SalesSource\" : \"1\","
				+"\"ProdName\":\""+ProdName+"\","
				+ "\"UsedTime\":\""+getCreateTime()+"\"}";
		return str;
	}
	
	/**
	 * Builds "yyyy-MM-ddTHH:mm:ss.000Z" from the default-zone Calendar, zero-padding each field
	 * below 10. For example, month 3, day 7 and hour 9 become "-03-07T09:". The ".000Z" suffix is
	 * appended as a literal, and no zone conversion is done.
	 */
	public String getCreateTime() {
		Calendar c = Calendar.getInstance();

		int year = c.get(Calendar.YEAR); // 获取年
		int month = c.get(Calendar.MONTH) + 1; // 获取月份，0表示1月份
		int day = c.get(Calendar.DAY_OF_MONTH); // 获取当前天数
		int hour = c.get(Calendar.HOUR_OF_DAY); // 获取当前小时
		int minute = c.get(Calendar.MINUTE); // 获取当前分钟
		int second = c.get(Calendar.SECOND); // 获取当前秒
		String sDate = new StringBuilder(String.valueOf(year)).append("-")
				.toString();
		if (month < 10) {
			sDate = new StringBuilder(String.valueOf(sDate)).append("0")
					.append(month).append("-").toString();
		} else {
			sDate = new StringBuilder(String.valueOf(sDate)).append(month)
					.append("-").toString();
		}
		if (day < 10) {
			sDate = new StringBuilder(String.valueOf(sDate)).append("0")
					.append(day).append("T").toString();
		} else {
			sDate = new StringBuilder(String.valueOf(sDate)).append(day)
					.append("T").toString();
		}
		if (hour < 10) {
			sDate = new StringBuilder(String.valueOf(sDate)).append("0")
					.append(hour).append(":").toString();
		} else {
			sDate = new StringBuilder(String.valueOf(sDate)).append(hour)
					.append(":").toString();
		}
		if (minute < 10) {
			sDate = new StringBuilder(String.valueOf(sDate)).append("0")
					.append(minute).append(":").toString();
		} else {
			sDate = new StringBuilder(String.valueOf(sDate)).append(minute)
					.append(":").toString();
		}
		if (second < 10) {
			sDate = new StringBuilder(String.valueOf(sDate)).append("0")
					.append(second).append(".000Z").toString();
		} else {
			sDate = new StringBuilder(String.valueOf(sDate)).append(second)
					.append(".000Z").toString();
		}
		return sDate;
	}

	/**
	 * Fetches the product record for _id and overwrites ProdName from its "ProdName" field.
	 * Replies containing "Error", or of four characters or fewer, leave ProdName unchanged.
	 */
	public void getProductName() {
		String url = "http://w.couponpos.example/api.php?table=Product/" + _id;
		String str = UrlInfTool.getStringFromURL(url).trim();
		if (str == null) {
			return;
		}

		if (str.contains("Error") || str.length() <= 4) {
			return;
		}

		try {
			JSONTokener jsonParser = new JSONTokener(str);
			JSONObject json = (JSONObject) jsonParser.nextValue();
			ProdName = json.getString("ProdName");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only for a positive amount with at most two decimals. "12.5" passes. "0" fails
	 * the 0.01 floor, and "abc" throws and is caught. Each failure shows a message and, except for
	 * an empty field, clears the input.
	 */
	public boolean checkConsume() {

		boolean valid = false;

		consume = editText_consume.getText().toString().trim();
		try {
			if ("".equals(consume) || consume == null) {
				errorMessage = getResources().getString(R.string.consumeEmpty);
				showDailog();
			} else {
				d_consume = Double.parseDouble(consume);

				// 输入金额是否合法
				if (d_consume < 0.01) {
					errorMessage = getResources().getString(
							R.string.consumeError);
					showDailog();
					editText_consume.setText("");
				} else {
					// The decimals are counted on the double's own text, so "12.50" becomes "12.5"
					// and passes. "12.345" leaves three digits after the dot and fails. Amounts of
					// ten million or more print as "1.0E7" style, whose tail "0E7" is three
					// characters, so they fail too.
					String s_consume = new StringBuilder(String.valueOf(d_consume)).toString();
					String[] split = s_consume.split("[.]");
					if (split.length == 2 && split[1].length() > 2) {
						errorMessage = getResources().getString(
								R.string.consumeError);
						showDailog();
						editText_consume.setText("");
					} else {
						// 合法
						valid = true;
					}
				}
			}
		} catch (Exception e) {
			errorMessage = getResources().getString(R.string.consumeError);
			showDailog();
			editText_consume.setText("");
			e.printStackTrace();
		}

		return valid;
	}

	/**
	 * Asks the service to send a code to phone over the domestic or overseas endpoint, then caches
	 * whatever the reply holds. The call blocks on the network. onCreate calls it from a
	 * background thread, and the resend button calls it from its click handler.
	 */
	public void sendSMS() {
		String response = "";
		if (phone != null && phone.matches(phone_regex)) {
			String url = "http://w.couponpos.example/w/webservice.php" + "?fun=sendToken&mobile="
					+ phone;
			response = UrlInfTool.getStringFromURL(url);
		} else if (phone != null && phone.matches(phone_regex2)) {
			// 国外
			String url = "http://w.couponpos.example/w/webservice.php"
					+ "?fun=sendOutseaMsg&mobile=" + phone
					+ "&content=token&copName=示例商户";
			response = UrlInfTool.getStringFromURL(url);
		}
		getToken(response);
	}

	/**
	 * 添加提成明细
	 * 
	 * @return
	 */
	public boolean addBonusDetail() {
		// Reads store, salesperson and location data from preferences. BonusValue uses the
		// salesBonus field that salesBonus() filled, so addBonus() must run first. Any reply
		// containing "ok" counts as success.
		String CopID = sp.getString("copID", "");
		String storeID = sp.getString("storeID", "");
		salesMobile = sp.getString("phone", "");
		String lat = sp.getString("lat", "");
		String lon = sp.getString("lon", "");

		String url = "http://w.couponpos.example/w/webservice.php";
		String data = "{\"CopID\" : " + CopID + ", " + "\"StoreID\" : \""
				+ storeID + "\", " + "\"SalesMobile\" : \"" + salesMobile
				+ "\", " + "\"BonusValue\" : \"" + salesBonus + "\", "
				+ "\"lat\" : \"" + lat + "\", " + "\"lon\" : \"" + lon + "\", "
				+ "\"MemMobile\" : \"" + phone + "\", "
				+ "\"UsedTime\" : \""

				+ new TimeTool().getCurrentTime() + "\" }";
		String str = UrlInfTool.addBonusDetailWithPost(url, data,
				"SalesBonus", "memberRegister");

		return str != null && str.contains("ok");
	}

	/**
	 * 更新总提成
	 * 
	 * @return
	 */
	public boolean addBonus() {

		// 获取salesID
		String salesId = getSalesId();
		if (salesId == null || "".equals(salesId)) {
			return false;
		}

		// 销售员提成
		String salesBonus = salesBonus();
		if (salesBonus == null || "".equals(salesBonus)) {
			return false;
		}

		// 更新总提成
		boolean isOk = updataBonus(salesBonus, salesId);
		if (isOk) {
			return true;
		}
		return false;
	}

	/**
	 * 获取销售员ID
	 * 
	 * @return
	 */
	public String getSalesId() {
		// Looks up the SalesStaff row by company, store and the logged-in salesperson's phone. A
		// reply over four characters has its first and last characters cut off, turning a
		// one-element array such as "[{…}]" into "{…}". getData(str, 1) then returns that row's
		// "_id", or "" if parsing fails.
		String url = "";
		String salesId = "";

		String CopID = sp.getString("copID", "");
		String storeID = sp.getString("storeID", "");
		// This local shadows the member phone field. It holds the salesperson's login phone from
		// preferences.
		String phone = sp.getString("phone", "");
		url = "http://w.couponpos.example/w/webservice.php"
				+ "?fun=queryDBService&table=SalesStaff&where={\"CopID\":"
				+ CopID + ",\"StoreID\":\"" + storeID + "\",\"SalesMobile\":\""
				+ phone + "\"}";

		String str = UrlInfTool.getStringFromURL(url);
		if (str != null && str.length() > 4) {
			str = str.substring(1, str.length() - 1);

			salesId = getData(str, 1);
		}

		return salesId;
	}

	/**
	 * 销售员提成
	 * 
	 * @return
	 */
	public String salesBonus() {
		// Queries the Cop row for the stored company and keeps its "SalesBonus" in the salesBonus
		// field, which addBonusDetail later sends. When the reply is four characters or fewer, the
		// field's earlier value (initially "") is returned.
		String url = "";

		SharedPreferences sp = getSharedPreferences("user_info", MODE_PRIVATE);
		String CopID = sp.getString("copID", "");
		url = "http://w.couponpos.example/w/webservice.php"
				+ "?fun=queryDBService&table=Cop&where={\"CopID\":" + CopID
				+ "}";

		String str = UrlInfTool.getStringFromURL(url);
		if (str != null && str.length() > 4) {
			str = str.substring(1, str.length() - 1);

			salesBonus = getData(str, 2);
		}
		return salesBonus;
	}

	/**
	 * 更新提成
	 * 
	 * @param salesBonus
	 * @param salesId
	 * @return
	 */
	public boolean updataBonus(String salesBonus, String salesId) {
		// Adds the bonus to the running total held in CaptureActivity.totalBonus. For example,
		// "10.0" plus "2.5" gives "12.5", which is posted for salesId. The shared total is
		// replaced only when the reply contains "ok". An unparsable bonus counts as 0, and an
		// empty total returns false at once.
		String totalBonus = CaptureActivity.totalBonus;

		double i_salesBonus = 0;
		try {
			i_salesBonus = Double.parseDouble(salesBonus);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 更新总提成
		if (totalBonus == null || "".equals(totalBonus)) {
			return false;
		}
		try {
			double i_totalBonus = Double.parseDouble(totalBonus);

			totalBonus = new StringBuilder(String.valueOf(i_totalBonus + i_salesBonus)).toString();

			SharedPreferences sp = getSharedPreferences("user_info", MODE_PRIVATE);

			String CopID = sp.getString("copID", "");
			String storeID = sp.getString("storeID", "");
			String phone = sp.getString("phone", "");

			String url = "http://w.couponpos.example/w/webservice.php";
			String data = "{\"CopID\" : " + CopID + ", "
					+ "\"StoreID\" : \"" + storeID + "\", "
					+ "\"SalesMobile\" : \"" + phone + "\", "
					+ "\"TotalBonus\" : \"" + totalBonus + "\" }";

			String str = UrlInfTool
					.updataBonusWithPost(url, data, salesId);

			if (str != null && str.contains("ok")) {
				CaptureActivity.totalBonus = totalBonus;
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * @param str
	 * @param flag
	 *            1: salesID; 2: SalesBonus
	 * @return
	 */
	public String getData(String str, int flag) {
		String result = "";
		try {
			JSONTokener jsonParser = new JSONTokener(str);
			JSONObject json = (JSONObject) jsonParser.nextValue();
			if (flag == 1) {
				result = json.getString("_id");
			} else if (flag == 2) {
				result = json.getString("SalesBonus");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 显示提示框
	 */
	public void showDailog() {
		// Shows whatever errorMessage currently holds, so callers set it first. The single button
		// only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.attention));
		builder.setMessage(errorMessage);
		builder.setPositiveButton(getResources().getString(R.string.back),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Texts the member on the domestic endpoint. The message is smsCashStr1 + couponValue +
	 * smsCashStr2, URL-encoded into the query, and the reply is not checked.
	 */
	public void sendSMSIn() {
		// 商家名称
		sp.getString("CopShortName", "示例商家");

		String url = "http://w.couponpos.example/w/webservice.php" + "?fun=noteCommit&mobile="
				+ phone + "&content="
				+ URLEncoder.encode(getResources().getString(R.string.smsCashStr1)
						+ couponValue
						+ getResources().getString(R.string.smsCashStr2));
		UrlInfTool.getStringFromURL(url);
	}

	/**
	 * 发送短信---国外客户
	 * 
	 */
	public void sendSMSOut() {
		// The overseas version: it sends the same encoded message text through the overseas
		// endpoint and also ignores the reply.
		sp.getString("CopShortName", "示例商家");

		String url = "http://w.couponpos.example/w/webservice.php"
				+ "?fun=sendOutseaMsg&mobile=" + phone
				+ "&content="
				+ URLEncoder.encode(getResources().getString(R.string.smsCashStr1)
								+ couponValue
								+ getResources().getString(R.string.smsCashStr2));
		UrlInfTool.getStringFromURL(url);
	}
}
