/*
 * Lets a salesperson key in a customer's mobile number and then either opens CouponActivity for it
 * or, when the productFlag extra is "product", grants the coupon passed in the intent. The button
 * handler cleans and checks the number, asks the web service whether a member with it exists for
 * the company stored under copID, and sends unknown numbers to NewMemberActivity. On the product
 * path it checks the coupon has no MemCoupon record, loads the product name and posts the coupon;
 * an "ok" reply posts MSG_SUBMITED to the handler. The handler runs the SMS and bonus requests on
 * a worker thread, then opens ProductAddSuccessActivity.
 */
package com.welmelor.wlbmobilepos;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.welmelor.Zxing.CaptureActivity;
import com.welmelor.tool.TimeTool;
import com.welmelor.tool.UrlInfTool;
import com.welmelor.widget.OpenProgress;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ManualActivity extends BasicActivity {
	/**
	 * Posted by addProduct once the coupon is saved; the worker thread answers with message 32
	 * when its follow-up requests finish.
	 */
	public static final int MSG_SUBMITED = 22;
	/**
	 * Set to the newest instance in onCreate and not cleared anywhere in this class.
	 */
	public static ManualActivity obj = null;

	private SharedPreferences sp;
	private Button button_ok;

	private TextView textView_phone;

	private String s_phone;
	/**
	 * Filled from intent extras in onCreate; getStringExtra yields null for absent extras, and
	 * only the value "product" selects the coupon-granting path.
	 */
	public String productFlag = "";
	public String couponId = "";

	private String CouponValue = "";

	private String uid = "";

	/**
	 * Filled by salesBonus() from the Cop record and read by addBonusDetail, so salesBonus() must
	 * run before it.
	 */
	private String salesBonus = "";

	/**
	 * Set by getProductName; if that lookup fails it keeps its earlier value (empty at first) and
	 * is sent as such by addProduct.
	 */
	private String ProdName = "";

	/**
	 * Eleven digits whose first two are 12, 13, 14, 15 or 18.
	 */
	private String regex_mobile_no = "^(12[0-9]|13[0-9]|14[0-9]|15[0-9]|18[0-9])[0-9]{8}$";
	/**
	 * String.matches must cover the whole string, so this accepts exactly ten digits; sendSMS
	 * treats such numbers as overseas.
	 */
	private String regex_mobile_no2 = "\\d{10}$";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		obj = this;
		sp = this.getSharedPreferences("user_info", MODE_PRIVATE);

		Intent intent = this.getIntent();
		if (intent != null) {
			productFlag = intent.getStringExtra("productFlag");
			couponId = intent.getStringExtra("couponId");
			CouponValue = intent.getStringExtra("CouponValue");

			uid = intent.getStringExtra("uid");
		}

		this.setContentView(R.layout.manualinput);
		this.findView();
		this.ClickView();
		SparkActivity.activityList.add(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	public void findView() {
		button_ok = (Button) this.findViewById(R.id.button_ok);
		textView_phone = (TextView) this.findViewById(R.id.textView_phone);
	}

	public void ClickView() {
		button_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				s_phone = textView_phone.getText().toString().trim();
				if (isConnect()) {
					// Removes every non-digit, so "138-1234 5678" becomes "13812345678" before the
					// pattern checks.
					s_phone = s_phone.replaceAll("\\D+", "");
					if (!"".equals(s_phone) && s_phone != null) {
						if (s_phone.matches(regex_mobile_no)
								|| s_phone.matches(regex_mobile_no2)) {
							// checkPhoneIsExist already opens registration for an unknown number,
							// so a false result simply ends this click.
							if (checkPhoneIsExist(s_phone)) {
								if ("product".equals(productFlag)) {
									// A true result means the coupon already has a record, so
									// nothing is added.
									if (!checkProductUsed()) {// 判断是否可以使用该优惠券
										getProductName();
										addProduct();
									}
								} else {
									Intent intent = new Intent(
											ManualActivity.this,
											CouponActivity.class);
									intent.putExtra("phone", s_phone);
									intent.putExtra("manual_flag", "2");
									startActivity(intent);
								}
							}
						} else {
							Toast.makeText(
									ManualActivity.this,
									getResources().getString(
											R.string.phoneFormatEmpty),
									Toast.LENGTH_LONG).show();
						}

					} else {
						Toast.makeText(ManualActivity.this,
								getResources().getString(R.string.phoneEmpty),
								Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}

	/**
	 * Queries Member by number and copID (inserted without quotes) and returns true only when a
	 * record with a non-empty _id comes back; a null or empty reply returns false without opening
	 * registration.
	 */
	public boolean checkPhoneIsExist(String phone) {
		boolean flag = false;
		String s_copID = this.getSharedPreferences("user_info", MODE_PRIVATE)
				.getString("copID", "");
		String url = "http://w.service.example/w/webservice.php?fun=queryDBService&table=Member&where={\"MemMobile\":\""
				+ phone + "\",\"CopID\":" + s_copID + "}";

		String str = "";

		str = UrlInfTool.getStringFromURL(url);

		if (!"".equals(str) && str != null) {
			// Drops the first and last characters so a one-element list such as "[{...}]" becomes
			// "{...}"; only that first object is parsed.
			str = str.substring(1, str.length() - 1);
			if (!parseData(str)) {// 判断手机号是否可以使用，不存在就注册
				Intent intent = new Intent(this, NewMemberActivity.class);

				// On the product path the coupon extras are forwarded to NewMemberActivity along
				// with the number and company id.
				if ("product".equals(productFlag)) {
					intent.putExtra("productFlag", "product");
					intent.putExtra("couponId", couponId);
					intent.putExtra("uid", uid);
					intent.putExtra("CouponValue", CouponValue);
				}

				intent.putExtra("phone", phone);
				intent.putExtra("s_copID", s_copID);
				startActivity(intent);
			} else {
				flag = true;
			}
		}

		return flag;
	}

	/**
	 * Returns true when MemCoupon already holds a record for this company and couponId; the phone
	 * number is not part of the query, and replies shorter than eight characters count as unused.
	 */
	public boolean checkProductUsed() {
		boolean flag = false;

		String CopID = this.getSharedPreferences("user_info", MODE_PRIVATE)
				.getString("copID", "");
		String url = "http://w.service.example/w/webservice.php?fun=queryDBService&table=MemCoupon&where={\"CopID\":"
				+ CopID + ",\"CouponID\":\"" + couponId + "\"}";

		String str = UrlInfTool.getStringFromURL(url);

		if (str != null && !"".equals(str) && str.length() >= 8) {
			str = str.substring(1, str.length() - 1);

			try {
				JSONTokener jsonParser = new JSONTokener(str);
				JSONObject json = (JSONObject) jsonParser.nextValue();
				String _id = json.getString("_id");

				if (_id != null && !"".equals(_id)) {
					flag = true;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return flag;
	}

	public void getProductName() {
		String url = "http://w.service.example/api.php?table=Product/" + uid;
		String str = UrlInfTool.getStringFromURL(url).trim();

		// Replies containing "Error" or of four characters or fewer leave ProdName unchanged.
		if (str != null && !str.contains("Error") && str.length() > 4) {

			try {
				JSONTokener jsonParser = new JSONTokener(str);
				JSONObject json = (JSONObject) jsonParser.nextValue();
				ProdName = json.getString("ProdName");
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

	public void addProduct() {
		String url = "http://w.service.example/w/webservice.php";
		String table = "MemCoupon";
		String fun = "memberRegister";

		String CopID = this.getSharedPreferences("user_info", MODE_PRIVATE)
				.getString("copID", "");
		// JSON is built by concatenation: CopID and CouponStatus go in unquoted, every other value
		// quoted, and GetCouponTime comes from getCreateTime.
		String data = " { \"SourceID\" : \"4\", \"CouponID\" : \""
				+ couponId + "\", \"CouponStatus\" : 0, \"MemMobile\" : \""
				+ s_phone + "\", \"CopID\" : " + CopID
				+ ", \"CouponValue\" : \"" + CouponValue
				+ "\", \"CouponType\" : \"1\",\"ProdName\":\"" + ProdName
				+ "\",\"GetCouponTime\":\"" + getCreateTime() + "\"}";

		String str = UrlInfTool.addBonusDetailWithPost(url, data, table, fun);

		// Only a reply containing "ok" starts the follow-up; otherwise the click ends with no
		// message.
		if (str != null && str.contains("ok")) {

			Message msg = new Message();
			msg.what = MSG_SUBMITED;
			handler.sendMessage(msg);

		}
	}

	/**
	 * Year-month-day without zero padding; Date.getYear counts from 1900 and getMonth from zero,
	 * hence the additions.
	 */
	public String getCurrentTime() {// 年-月-日
		Date d = new Date();
		String str = "";
		str += (d.getYear() + 1900) + "-";
		str += (d.getMonth() + 1) + "-";
		str += d.getDate();
		return str;
	}

	/**
	 * openProgress lives in the handler, so case 32 can close the dialog opened while handling
	 * MSG_SUBMITED.
	 */
	Handler handler = new Handler() {
		private OpenProgress openProgress;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SUBMITED: {
				openProgress = new OpenProgress(
						ManualActivity.this,
						ManualActivity.this.getResources().getString(
								R.string.datacosubmitting));
				openProgress.create();
				openProgress.showDialog();

				new Thread(new Runnable() {

					@Override
					public void run() {
						// The SMS is always attempted; addBonusDetail runs only when addBonus
						// succeeded, which also means salesBonus was loaded.
						sendSMS();// 发送短信

						if (addBonus()) {// 会员注册之后加业务员销售额

							addBonusDetail();// 会员注册之后加业务员提成细节
						}

						Message msg = new Message();
						// Sent whether or not the SMS and bonus requests succeeded, so the success
						// screen always follows.
						msg.what = 32;
						handler.sendMessage(msg);
					}
				}).start();

				break;
			}

			case 32: {
				if (openProgress != null) {
					openProgress.closeDialog();
				}

				Intent intent = new Intent(ManualActivity.this,
						ProductAddSuccessActivity.class);
				intent.putExtra("uid", uid);
				intent.putExtra("phone", s_phone);
				startActivity(intent);
				break;
			}

			default:
				break;
			}
		}

	};

	public void sendSMS() {
		String copShortName = sp.getString("CopShortName", "示例商城");
		// Ten-digit numbers use the overseas function; the message text is three string resources
		// around the shop name and CouponValue, URL-encoded as one parameter.
		String fun = s_phone.matches(regex_mobile_no2) ? "sendOutseaMsg" : "noteCommit";// 10位为海外号码

		String url = "http://w.service.example/w/webservice.php?fun=" + fun + "&mobile="
				+ s_phone
				+ "&content="
				+ URLEncoder.encode(getResources().getString(
						R.string.smsNewStr1)
						+ copShortName
						+ getResources().getString(R.string.smsNewStr2)
						+ CouponValue
						+ getResources().getString(R.string.smsNewStr3));

		UrlInfTool.getStringFromURL(url);

	}

	/**
	 * Stores "token" in user_info when the reply's "code" is 0, otherwise shows a toast; a JSON
	 * error only prints a stack trace.
	 */
	public void getToken(String str) {

		try {

			JSONTokener jsonParser = new JSONTokener(str);
			JSONObject json = (JSONObject) jsonParser.nextValue();
			int security_code = json.getInt("code");

			if (security_code == 0) {
				String token = json.getString("token");
				SharedPreferences sp = getSharedPreferences("user_info",
						MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("token", token + "");
				editor.commit();
			} else {
				Toast.makeText(ManualActivity.this,
						getResources().getString(R.string.checkPhoneCorrect),
						Toast.LENGTH_LONG).show();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * True when str is a JSON object with a non-empty _id; strings under three characters after
	 * trimming, or a missing _id key, give false.
	 */
	public boolean parseData(String str) {
		boolean flag = false;
		try {
			if (str.trim().length() >= 3) {

				JSONTokener jsonParser = new JSONTokener(str);
				JSONObject json = (JSONObject) jsonParser.nextValue();
				String _id = json.getString("_id");

				if (!"".equals(_id) && _id != null) {
					flag = true;
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * 顾客注册成功后增加业务员的提成细节
	 */
	public void addBonusDetail() {
		String CopID = sp.getString("copID", "");
		String storeID = sp.getString("storeID", "");
		String phone = sp.getString("phone", "").trim();

		String url = "http://w.service.example/w/webservice.php";
		String data = "{\"CopID\" : " + CopID + ", \"StoreID\" : \"" + storeID
				+ "\", \"SalesMobile\" : \"" + phone
				+ "\", \"BonusValue\" : \"" + salesBonus
				+ "\", \"MemMobile\" : \"" + s_phone + "\", \"UsedTime\" : \""
				+ new TimeTool().getCurrentTime() + "\" }";
		String table = "SalesBonus";
		String fun = "memberRegister";

		UrlInfTool.addBonusDetailWithPost(url, data, table, fun);
	}

	/**
	 * 增加销售额
	 */

	public boolean addBonus() {
		String result = getSalesId();
		boolean flag = false;

		if (result != null && !"".equals(result)) {
			String sBonus = salesBonus();
			if (sBonus != null && !"".equals(sBonus)) {
				if (updataBonus(sBonus, result)) {
					flag = true;
				}
			}

		}
		return flag;
	}

	/**
	 * Looks up the logged-in salesperson in SalesStaff and returns its _id, or "" for a reply of
	 * four characters or fewer or unparsable JSON.
	 */
	public String getSalesId() {
		String salesId = "";
		String CopID = sp.getString("copID", "");
		String storeID = sp.getString("storeID", "");
		String SalesMobile = sp.getString("phone", "");

		String url = "http://w.service.example/w/webservice.php?fun=queryDBService&table=SalesStaff&where={\"CopID\":"
				+ CopID
				+ ",\"StoreID\":\""
				+ storeID
				+ "\",\"SalesMobile\":\"" + SalesMobile + "\"}";
		String str = UrlInfTool.getStringFromURL(url);

		if (str != null && str.length() > 4) {
			str = str.substring(1, str.length() - 1);
			salesId = getData(str, 1);
		}

		return salesId;
	}

	/**
	 * 解析得到业务员ID或者提成额
	 * 
	 * @param str
	 * @param type
	 */
	public String getData(String str, int type) {
		String dataStr = "";
		try {

			JSONTokener jsonParser = new JSONTokener(str);
			JSONObject json = (JSONObject) jsonParser.nextValue();

			if (type == 1) {// 获取业务员ID
				dataStr = json.getString("_id");
			} else if (type == 2) {// 获取提成额
				dataStr = json.getString("SalesBonus");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return dataStr;
	}

	/**
	 * Loads the company's per-sale bonus and caches it in the field; a short reply returns
	 * whatever the field already held.
	 */
	public String salesBonus() {
		String CopID = this.getSharedPreferences("user_info", MODE_PRIVATE)
				.getString("copID", "");
		String url = "http://w.service.example/w/webservice.php?fun=queryDBService&table=Cop&where={\"CopID\":"
				+ CopID + "}";
		String str = UrlInfTool.getStringFromURL(url);

		if (str != null && str.length() > 4) {

			str = str.substring(1, str.length() - 1);
			salesBonus = getData(str, 2);
		}

		return salesBonus;
	}

	/**
	 * The parameter shadows the field. Example: total "12.5" plus bonus "3" posts "15.5", while
	 * "12" plus "3" posts "15.0" because the double sum is turned into text. An unparsable bonus
	 * adds 0; an empty total returns false with no request.
	 */
	public boolean updataBonus(String salesBonus, String salesId) {

		String totalBonus = CaptureActivity.totalBonus;
		double i_salesBonus = 0;
		double i_totalBonus = 0;

		try {
			i_salesBonus = Double.parseDouble(salesBonus);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (totalBonus != null && !"".equals(totalBonus)) {
			try {
				i_totalBonus = Double.parseDouble(totalBonus);

				totalBonus = (i_totalBonus + i_salesBonus) + "";

				SharedPreferences sp = getSharedPreferences("user_info",
						MODE_PRIVATE);
				String CopID = sp.getString("copID", "");
				String storeID = sp.getString("storeID", "");
				String phone = sp.getString("phone", "");

				String url = "http://w.service.example/w/webservice.php";
				String data = "{\"CopID\" : " + CopID + ", \"StoreID\" : \""
						+ storeID + "\", \"SalesMobile\" : \"" + phone
						+ "\", \"TotalBonus\" : \"" + totalBonus + "\" }";

				String str = UrlInfTool.updataBonusWithPost(url, data, salesId);

				if (str != null && str.contains("ok")) {
					// The new total is written back only after an "ok" reply, so a failed post
					// leaves the shared total as it was.
					CaptureActivity.totalBonus = totalBonus;
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return false;
	}

	/**
	 * Zero-pads each field and appends ".000Z" as fixed text; hour 9, minute 5, second 7 gives
	 * "09:05:07.000Z" after the "T".
	 */
	public String getCreateTime() {
		Calendar c = Calendar.getInstance();// 可以对每个时间域单独修改
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;
		int date = c.get(Calendar.DATE);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		int second = c.get(Calendar.SECOND);

		String sDate = "";
		sDate += year + "-";
		sDate += month < 10 ? "0" + month + "-" : month + "-";
		sDate += date < 10 ? "0" + date + "T" : date + "T";
		sDate += hour < 10 ? "0" + hour + ":" : hour + ":";
		sDate += minute < 10 ? "0" + minute + ":" : minute + ":";
		sDate += second < 10 ? "0" + second + ".000Z" : second + ".000Z";

		return sDate;
	}

}
