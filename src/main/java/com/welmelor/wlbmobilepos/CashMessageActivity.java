/*
 * Runs the confirmation screen for redeeming one cash coupon: it shows the coupon's face value,
 * minimum spend and expiry, takes the amount spent and, when manual_flag is "2", a six-digit SMS
 * code checked against the one stored in the "user_info" preferences. On open, a Volley request
 * chain looks up the shop's code in the member-card service, then whether the member already has a
 * card there. That decides whether a card number must be checked and bound before trade posts the
 * sale. A successful trade reaches the Handler, which runs a background thread to update sales
 * bonus points and send a notice SMS, then opens CashSuccessActivity. Most failures open
 * CashFailActivity with a reason string or show a Toast.
 */
package com.welmelor.wlbmobilepos;

import android.app.AlertDialog;
import android.content.Context;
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

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welmelor.Zxing.CaptureActivity;
import com.welmelor.http.MyRequstQueue;
import com.welmelor.http.MyStringRequest;
import com.welmelor.tool.FormatJson;
import com.welmelor.tool.TimeTool;
import com.welmelor.tool.UrlInfTool;
import com.welmelor.tool.WLBLog;
import com.welmelor.tool.XmlParserUtil;
import com.welmelor.widget.OpenProgress;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CashMessageActivity extends BasicActivity{
	private String couponValue;//卡券面值
	private String couponMinSales;//最低消费金额
	private String couponExpiry;//过期时间
	private String couponExpiry2;//另一种格式的过期时间，提交数据用
	private String memMobile;//会员手机号
	private String sourceID;//卡券来源
	private String couponID;
	private String copID;//商家ID
	private String _id;//卡券数据ID
	private String couponStatus;//卡券使用标志
	private String couponType;//卡券类型
	private String manual_flag;//安全认证标志位，2为验证码认证，1为无需验证码
	private String getCouponTime;//卡券获取时间
	
	private String usedTime;//卡券使用时间，为消费时的时间
	private String salesMobile;//销售员电话
	
	private TextView textView_cashcoupon_face;//面值
	private TextView textView_mincost;//最小金额
	private TextView textView_CouponExpiry;//过期时间
	private ImageButton coupon_back_button;//返回按钮
	private EditText editText_consume;//消费金额
	
	private Button button_ok;
	private TextView textView_securityNo;
	private String phone ;//接收验证码的电话号码
	private EditText editText_securityNo;//安全认证号
	private Button button_security;//安全认证按钮

	private String consume;//消费金额

	/**
	 * Amount parsed by checkConsume; it keeps its last value after a failed check and is 0 before
	 * the first parse.
	 */
	double d_consume = 0;
	/**
	 * Handler message code for a trade the server accepted; the Handler also handles 31 (countdown
	 * tick) and 32 (background work finished).
	 */
	private static final int MSG_SUBMITED = 21;
	/**
	 * Raw server reply from the last trade post; trade writes it and the MSG_SUBMITED case reads
	 * it.
	 */
	private String result;

	public OpenProgress openProgress;//进度提示
	private SharedPreferences sp;//数据保存
	private String phone_regex = "^(12|13|14|15|18)\\d{9}$";//11位中国手机号
	private String phone_regex2 = "\\d{10}";//10位非中国手机号
	/**
	 * Becomes true only when a countdown tick carries "0", so the resend button ignores taps
	 * during the first countdown.
	 */
	private boolean clickable = false;//是否可以点击获取安全认证码
	private String onlyOneFlag = "";//卡券唯一标记，“onlyOne”为唯一
	private EditText edittext_cardno;//会员联名卡号，商家不在KKTV中则隐藏
	private TextView tv_cardno;//会员联名卡号控件，商家不在KKTV中则隐藏
	private String kktvCopNO; //商家在KKTV中的会员代码
	private String cardNo ;//会员在KKTV中的联名卡号
	/**
	 * Filled as a side effect of salesBonus() and later sent by addBonusDetail, which is why that
	 * method runs only after addBonus.
	 */
	private String salesBonus = "";
	/**
	 * Set by checkPhoneIsKKtvMember's response; a submit made before that response arrives treats
	 * the member as having no card.
	 */
	private boolean isMemberInKKtv = false;//会员是否已是KKTV会员
	/**
	 * Set only when getCopNoFromKKTV parses a CopNo; while false, submits go straight to trade
	 * with no card step.
	 */
	private boolean isCopInKKtv = false;//商家是否在KKTV中
	
	/**
	 * Created on the main thread during activity construction, so UI changes are made here while
	 * worker threads post messages 31 and 32.
	 */
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case MSG_SUBMITED: //数据提交
				// An empty or null reply changes nothing on screen.
				if ("".equals(result) || result == null)
				{
				}
				else if (result.contains("ok") && result.contains("1"))
				{									
					button_ok.setText(getResources().getString(R.string.operatSuccess));
					//手动验证码认证，验证完成后就要改变验证标志位
					if ("2".equals(manual_flag)) {
						SharedPreferences sp = getSharedPreferences("user_info", Context.MODE_PRIVATE);  
						SharedPreferences.Editor editor = sp.edit();
						editor.putString("smsToken", "");
						editor.commit();
					}
					
					openProgress = new OpenProgress(CashMessageActivity.this, getResources().getString(R.string.datacosubmitting));
					openProgress.create();
					openProgress.showDialog();
					
					// Bonus updates and the SMS are blocking network calls, so they run off the
					// main thread; the thread posts 32 whatever their results.
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							// addBonusDetail depends on the salesBonus field that addBonus fills
							// through salesBonus(), so it runs only when addBonus succeeds.
							if (addBonus()) {
								//向商家的积分流水中插入一条积分流水记录
								addBonusDetail();
							}
							//按手机号类型发送消费通知短信
							if (phone.matches(phone_regex)) {
								sendSMSIn();
							}else if(phone.matches(phone_regex2)){
								sendSMSOut();
							}
							Message msg = new Message();
							msg.what = 32;
							handler.sendMessage(msg);
						}
					}).start();
				}
				else
				{
					button_ok.setText(getResources().getString(R.string.ok));
					button_ok.setClickable(true);
					Toast.makeText(CashMessageActivity.this, getResources().getString(R.string.operateFail), Toast.LENGTH_LONG).show();
				}
				break;
			// msg.obj holds the seconds left as text; at "0" the resend button becomes usable,
			// otherwise the label shows the count before the resend text.
			case 31:
				if ("0".equals((String)msg.obj)) {
					button_security.setText(getResources().getString(R.string.getSecurityAgain));
					button_security.setClickable(true);
					clickable = true;
				}else{
					button_security.setText((String)msg.obj+getResources().getString(R.string.getSecurityAgain));
				}
				break;
			// Closes the progress dialog if the submit branch opened one, then passes phone,
			// amount and coupon value to the success screen.
			case 32:
				if (openProgress != null) {
					openProgress.closeDialog();
				}
				Intent intent = new Intent(CashMessageActivity.this,CashSuccessActivity.class);
				intent.putExtra("phone", phone);
				intent.putExtra("consume", consume);
				intent.putExtra("couponValue", couponValue);
				startActivity(intent);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cashmessage);

		Intent intent = getIntent();
		// Copies the coupon record passed by the caller; any missing extra stays null.
		if (intent != null) {
			//获取卡券数据
			couponValue = intent.getStringExtra("couponValue");
			couponMinSales = intent.getStringExtra("couponMinSales");
			couponExpiry = intent.getStringExtra("couponExpiry");
			couponExpiry2=intent.getStringExtra("couponExpiry2");
			memMobile = intent.getStringExtra("memMobile");
			sourceID = intent.getStringExtra("sourceID");
			couponID = intent.getStringExtra("couponID");
			copID = intent.getStringExtra("copID");
			_id = intent.getStringExtra("_id");	
			couponStatus = intent.getStringExtra("CouponStatus");
			couponType = intent.getStringExtra("couponType");
			manual_flag = intent.getStringExtra("manual_flag");
			phone = intent.getStringExtra("phone");
			onlyOneFlag = intent.getStringExtra("onlyOneFlag");
			getCouponTime=intent.getStringExtra("GetCouponTime");
			
		}
		//手动认证且卡券唯一时发送验证码
		if ("2".equals(manual_flag) && "onlyOne".equals(onlyOneFlag)  ) {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					sendSMS();
				}
			}).start();
		}
		// sp must be set before getCopNoFromKKTV and before the bonus helpers, which read it.
		sp = getSharedPreferences("user_info", Context.MODE_PRIVATE); 
			// findView must run first because setView and clickView use the widgets it looks up.
			findView();
			setView();
			clickView();
			//添加进SparkActivity
			SparkActivity.activityList.add(this);
			//先去获取商家在KKTV中的copno来判断是否能够使用KKTV的会员接口
			getCopNoFromKKTV();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		
		super.onBackPressed();
	}

	public void findView(){
		textView_cashcoupon_face = (TextView)findViewById(R.id.textView_cashcoupon_face);
		textView_mincost = (TextView)findViewById(R.id.textView_mincost);
		textView_CouponExpiry = (TextView)findViewById(R.id.textView_CouponExpiry);
		editText_consume = (EditText)findViewById(R.id.editText_consume);
		button_ok = (Button)findViewById(R.id.button_ok);
		textView_securityNo = (TextView)findViewById(R.id.textView_securityNo);
		editText_securityNo = (EditText)findViewById(R.id.editText_securityNo);
		button_security = (Button)findViewById(R.id.button_security);
		edittext_cardno = (EditText) findViewById(R.id.edittext_cardno);
		tv_cardno = (TextView) findViewById(R.id.tv_cardno);
	}

	/**
	 * Fills the coupon fields, then picks the code widgets by manual_flag: "2" shows them with
	 * resend locked, "1" hides them, and other values leave the layout defaults.
	 */
	public void setView(){
		textView_cashcoupon_face.setText(couponValue);
		textView_mincost.setText(couponMinSales);
		textView_CouponExpiry.setText(couponExpiry);
		if ("2".equals(manual_flag)) {
			editText_securityNo.setVisibility(View.VISIBLE);
			textView_securityNo.setVisibility(View.VISIBLE);
			textView_securityNo.setText(getResources().getString(R.string.str1)+phone+getResources().getString(R.string.str2));
			button_security.setVisibility(View.VISIBLE);
			button_security.setClickable(false);
			
			//60秒倒计时后才可重新获取验证码
			new Thread(new Runnable() {
				// Counts i from 0 to 60 with one tick per second, sending "60", "59" down to "0":
				// 61 ticks over about 61 seconds.
				int i = 0;
				@Override
				public void run() {
					while(true)
	                {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
	                   Message msg = new Message();  
	                   msg.what = 31;
	                   msg.obj = (60-i)+"";
	                   handler.sendMessage(msg);
	                   // The check comes after the send so that the final "0" tick, which unlocks
	                   // resending, is delivered.
	                   if (i == 60) {
						break;
					}
	                   i++;
	                }
				}
			}).start();
		}else if("1".equals(manual_flag)){
			editText_securityNo.setVisibility(View.GONE);
			textView_securityNo.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Both submit paths check the amount, build the JSON with getData and then either trade
	 * directly or first deal with the member card number.
	 */
	public void clickView(){
		button_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Nothing happens unless isConnect() reports a connection.
				if(isConnect()){
					//手动验证码认证
					if ("2".equals(manual_flag)) {
						String token = editText_securityNo.getText().toString().trim();
						if ("".equals(token) || token == null) {
							//验证码不能为空
							Intent intent = new Intent(CashMessageActivity.this,CashFailActivity.class);
							intent.putExtra("reason",getResources().getString(R.string.securityEmpty));
							startActivity(intent);
						}else {
							// Exactly six digits are accepted: "012345" passes, while "12345" or
							// "12a456" show the format error.
							if (token.matches("^\\d{6}$")) {
								// Compared with the code that getToken saved from the send-code
								// response.
								String s_token = getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("smsToken", "");
								if (!token.equals(s_token)) {
									Intent intent = new Intent(CashMessageActivity.this,CashFailActivity.class);
									intent.putExtra("reason",getResources().getString(R.string.securityError));
									startActivity(intent);
								}else {
									// checkConsume also stores the typed amount in consume, which
									// getData and trade both read.
									if (checkConsume()) {
										String url = "http://w.pos-service.example/w/webservice.php";
										SharedPreferences sp = getSharedPreferences("user_info", Context.MODE_PRIVATE);
										// salesMobile must be set before getData, which embeds it
										// in the JSON.
										salesMobile = sp.getString("phone", "");
										String data = getData();
										if (isConnect()) {
											//商家在KKTV中而会员还不是KKTV会员时，先处理会员联名卡号
											if (isCopInKKtv && !isMemberInKKtv) {
												String cardNo = edittext_cardno.getText().toString();
												if (cardNo == null || "".equals(cardNo.trim())) {
													showBindCardDailog("会员卡号未输入，是否要继续交易", data,url);	
												}else {
													checkCardNo(kktvCopNO,cardNo,data,url);
												}
											}else {
												trade(data, url);
											}
										}
									}
								}
								
							}else {
								Intent intent = new Intent(CashMessageActivity.this,CashFailActivity.class);
								intent.putExtra("reason",getResources().getString(R.string.securityFormatError));
								startActivity(intent);
							}
						}
					}else{
						// Any manual_flag other than "2" skips the code check and asks for a
						// confirmation instead.
						showDialog();

					}

				}
			}
		});

		//重新获取验证码点击事件
		button_security.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// clickable turns true only after the first countdown reaches "0"; the view's own
				// clickable state blocks taps during later countdowns.
				if (clickable && isConnect()) {
					sendSMS();
					
					button_security.setClickable(false);
					// Restarts the same 61-tick countdown that setView starts.
					new Thread(new Runnable() {
						int i = 0;
						@Override
						public void run() {
							while(true)
			                {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
			                   Message msg = new Message();  
			                   msg.what = 31;
			                   msg.obj = (60-i)+"";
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
		});
	}
	
	//解析发送验证码接口返回的数据
	public void getToken(String str){
		// Reads the send-code response; only code 0 stores a code, and a JSONException leaves the
		// stored one unchanged.
		try {
			String token = "";//验证码
			JSONTokener jsonParser = new JSONTokener(str);
			JSONObject json = (JSONObject) jsonParser.nextValue();
			int security_code = json.getInt("code");
			if (security_code == 0) {
				// The domestic send call returns the code under "token", the overseas one under
				// "msg"; a phone matching neither pattern stores an empty code.
				if (phone != null && phone.matches(phone_regex)) {
					token = json.getString("token");
				}else if (phone != null && phone.matches(phone_regex2)) {
					token = json.getString("msg");
				}
				
				SharedPreferences sp =   this.getSharedPreferences("user_info", Context.MODE_PRIVATE);  
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("smsToken", token+"");
				editor.commit();
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
		/**
		 * 交易
		 * @param data 交易的数据
		 * @param url 交易接口地址
		 */
	public void trade(final String data, final String url) {
		// Posts the sale with the record _id, amount and seller phone, and keeps the reply in
		// result for the Handler.
		result = UrlInfTool.getStringFromPost(url, data,_id,consume,salesMobile);
		// A null reply or one without "ok" changes nothing on screen, and the button stays usable.
		if (result == null || !result.contains("ok")) {
			// 返回数据为null或者是没有ok字符串表示失败
		} else {	
			// Locks the button so the same sale cannot be posted twice while the Handler finishes.
			button_ok.setText("提交中");
			button_ok.setClickable(false);
			Message msg = new Message();
			msg.what = MSG_SUBMITED;
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * 绑卡确认对话框
	 * @param msg
	 */
	public void showBindCardDailog(String msg,final String data,final String url){
		// "Continue" trades without binding a card and "Cancel" does nothing, so the user stays on
		// this screen.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.attention));
		builder.setMessage(msg);
		builder.setPositiveButton("继续", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				trade(data, url);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		builder.create().show();
	}

	public void showDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.attention));
		builder.setMessage(getResources().getString(R.string.sureUse));
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int whichButton) {		
				dialog.dismiss();

				// The same validate-and-submit steps as the code-checked path, without the SMS
				// code check.
				if (checkConsume()) {
					String url = "http://w.pos-service.example/w/webservice.php";
					SharedPreferences sp = getSharedPreferences("user_info", Context.MODE_PRIVATE);
					salesMobile = sp.getString("phone", "");
					String data = getData();
					if (isConnect()) {
						if (isCopInKKtv && !isMemberInKKtv) {
							String cardNo = edittext_cardno.getText().toString();
							if (cardNo == null || "".equals(cardNo.trim())) {
								showBindCardDailog("会员卡号未输入，是否要继续交易", data,url);	
							}else {
								checkCardNo(kktvCopNO,cardNo,data,url);
							}
						}else {
							trade(data, url);
						}
					}
				}
			}
		});


		builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		});
		builder.create().show();//显示Dialog
	}


	//交易提交数据
	public String getData(){
		// Needs consume and salesMobile set first; CopID and CouponStatus go in unquoted, so they
		// must already be numeric text, and the expiry comes from couponExpiry2.
		usedTime = getUsedTime();
		String str = "{\"MemMobile\":\""+memMobile+"\",\"SourceID\":\""+sourceID+"\",\"CouponID\":\""+couponID
				+"\",\"CopID\":"+copID+",\"CouponStatus\":"+couponStatus+",\"CouponType\":\""+couponType
				+"\",\"CouponValue\":\""+couponValue+"\",\"CouponMinSales\":\""+couponMinSales+"\",\"CouponExpiry\":\""
				+couponExpiry2+"\", \"SalesSource\" : \"1\",\"UsedTime\":\""+usedTime
				+"\",\"SalesAmount\":\""+consume+"\",\"SalesMobile\":\""+salesMobile+"\",\"GetCouponTime\":\""
				+getCouponTime+"\"}";
		return str;
	}

	/**
	 * Formats the device's local time with zero padding and a fixed ".000Z" suffix; MONTH gets 1
	 * added because Calendar months start at 0. For example, hour 9, minute 5 and second 7 give
	 * "T09:05:07.000Z".
	 */
	public String getUsedTime(){
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR); 
		int month = c.get(Calendar.MONTH) + 1; 
		int day = c.get(Calendar.DAY_OF_MONTH);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		int second = c.get(Calendar.SECOND);
		String sDate = year + "-";
		if (month < 10) {
			sDate += "0"+month+"-";
		}else {
			sDate += month+"-";
		}
		if (day < 10) {
			sDate += "0"+day+"T";
		}else {
			sDate += day+"T";
		}
		if (hour < 10) {
			sDate += "0"+hour+":";
		}else {
			sDate += hour+":";
		}
		if (minute < 10) {
			sDate += "0"+minute+":";
		}else {
			sDate += minute+":";
		}
		if (second < 10) {
			sDate += "0"+second+".000Z";
		}else {
			sDate += second+".000Z";
		}
		return sDate;
	}

	/**
	 * Returns true only for an amount of at least 0.01 with no more than two decimals that is not
	 * below couponMinSales; every failure opens CashFailActivity with a reason.
	 */
	public boolean checkConsume(){
		consume = editText_consume.getText().toString().trim();
		try {
			if ("".equals(consume) || consume == null) {
				Intent intent = new Intent(CashMessageActivity.this,CashFailActivity.class);
				intent.putExtra("reason",getResources().getString(R.string.consumeEmpty));
				startActivity(intent);
			}else {				
				d_consume = Double.parseDouble(consume);
				if (d_consume < 0.01) {
					Intent intent = new Intent(CashMessageActivity.this,CashFailActivity.class);
					intent.putExtra("reason",getResources().getString(R.string.consumeError));
					startActivity(intent);
					editText_consume.setText("");
				}else {
					// Checks decimals on the double's text form: "12.5" gives "12.5", split into
					// "12" and "5", which passes, while "12.345" leaves "345", which is too long
					// and clears the field.
					String[] s_consume = (d_consume+"").split("[.]");
					if (s_consume.length == 2 && s_consume[1].length() > 2) {
						Intent intent = new Intent(CashMessageActivity.this,CashFailActivity.class);
						intent.putExtra("reason",getResources().getString(R.string.consumeError));
						startActivity(intent);
						editText_consume.setText("");
					}else if(d_consume < Double.parseDouble(couponMinSales.trim())){
						Intent intent = new Intent(CashMessageActivity.this,CashFailActivity.class);
						intent.putExtra("reason",getResources().getString(R.string.minConsumeError));
						startActivity(intent);
					}else {
						return true;
					}
				}
			}
		} catch (Exception e) {
			Intent intent = new Intent(CashMessageActivity.this,CashFailActivity.class);
			intent.putExtra("reason",getResources().getString(R.string.consumeError));
			startActivity(intent);
			editText_consume.setText("");
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Picks the domestic or overseas send-code call by phone pattern, then hands the reply to
	 * getToken, which stores the code.
	 */
	public void sendSMS(){
		String str = "";
		getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("language", "zh");
		if (phone != null  && phone.matches(phone_regex)) {
			str = UrlInfTool.getStringFromURL("http://w.pos-service.example/w/webservice.php?fun=sendToken&mobile="+phone);
		}else if(phone != null && phone.matches(phone_regex2)){
			str = UrlInfTool.getStringFromURL("http://w.pos-service.example/w/webservice.php?fun=sendOutseaMsg&mobile="+phone+"&content=token&copName=示例会员微营销");
		}
		getToken(str);
	}
	
	/**
	 * 向商家的积分详情中插入一条数据
	 */
	public void addBonusDetail() {
		
		// Shop, store, seller and location come from sp; the bonus value is the salesBonus field
		// that salesBonus() filled earlier.
		String CopID = sp.getString("copID", "");
		String storeID = sp.getString("storeID", "");
		salesMobile = sp.getString("phone", "");
		String lat = sp.getString("lat", "");
		String lon = sp.getString("lon", "");
		
		String url = "http://w.pos-service.example/w/webservice.php";
		String data ="{\"CopID\" : "+CopID+", \"StoreID\" : \""+storeID+"\", \"SalesMobile\" : \""+salesMobile+"\", \"BonusValue\" : \""+salesBonus+"\", \"lat\" : \""+lat+"\", \"lon\" : \""+lon+"\", \"MemMobile\" : \""+phone+"\", \"UsedTime\" : \""+new TimeTool().getCurrentTime()+"\" }";
		//向积分流水表中插入一条记录
		UrlInfTool.addBonusDetailWithPost(url, data, "SalesBonus","memberRegister");
	}
	
	/**
	 * Runs three blocking steps in order (seller record id, the shop's bonus per sale, then the
	 * total update); any empty value or failed update returns false.
	 */
	public boolean addBonus(){
		String salesId = getSalesId();
		if (salesId == null || "".equals(salesId)) {
			return false;
		}else {
			String salesBonus = salesBonus();
			if (salesBonus == null || "".equals(salesBonus)) {
				return false;
			}else{
				if (updataBonus(salesBonus,salesId)) {
					return true;
				}else {
					return false;
				}
			}
		}
	}
	
	/**
	 * Looks up the SalesStaff row for this shop, store and seller phone, and returns its "_id" or
	 * an empty string.
	 */
	public String getSalesId(){
		String salesId = "";
		String CopID = sp.getString("copID", "");
		String storeID = sp.getString("storeID", "");
		String SalesMobile = sp.getString("phone", "");
		String url = "http://w.pos-service.example/w/webservice.php?fun=queryDBService&table=SalesStaff&where={\"CopID\":"+CopID
				+",\"StoreID\":\""+storeID+"\",\"SalesMobile\":\""+SalesMobile+"\"}";
		String str = UrlInfTool.getStringFromURL(url);		
		if (str != null && str.length() > 4) {
			// Drops the first and last characters so a single wrapped object, such as [{...}],
			// parses as a JSONObject; replies of four characters or fewer are treated as no match.
			str = str.substring(1, str.length() - 1);
			salesId = getData(str,1);
		}	
		return salesId;
	}
	
	/**
	 * Reads the shop's SalesBonus from the Cop table, stores it in the field and returns it; if
	 * the lookup returns too little, the field keeps its earlier value.
	 */
	public String salesBonus(){
		
		SharedPreferences sp = getSharedPreferences("user_info", Context.MODE_PRIVATE);
		String CopID = sp.getString("copID", "");
		
		String url = "http://w.pos-service.example/w/webservice.php?fun=queryDBService&table=Cop&where={\"CopID\":"+CopID+"}";
		String str = UrlInfTool.getStringFromURL(url);
		if (str != null && str.length() > 4) {
			str = str.substring(1, str.length() - 1);
			salesBonus = getData(str,2);
		}	
		return salesBonus;
	}
	
	/**
	 * Adds this sale's bonus to the shared CaptureActivity.totalBonus and posts the new total for
	 * the seller's record.
	 */
	public boolean updataBonus(String salesBonus,String salesId){
		String totalBonus = CaptureActivity.totalBonus;
		double i_salesBonus = 0;
		try {
			// A bonus that is not a number leaves i_salesBonus at 0, so the total is posted
			// unchanged.
			i_salesBonus = Double.parseDouble(salesBonus);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		if (totalBonus == null || "".equals(totalBonus)) {
			return false;
		}
		try {
			double i_totalBonus = Double.parseDouble(totalBonus);
			// For example, a total of "100" and a bonus of "5" give "105.0", the double's text
			// form.
			totalBonus = i_totalBonus+i_salesBonus+"";
			//更新商家积分
			SharedPreferences sp = getSharedPreferences("user_info", Context.MODE_PRIVATE);
			String CopID = sp.getString("copID", "");
			String storeID = sp.getString("storeID", "");
			String phone = sp.getString("phone", "");
			String url = "http://w.pos-service.example/w/webservice.php";
			String data ="{\"CopID\" : "+CopID+", \"StoreID\" : \""+storeID+"\", \"SalesMobile\" : \""+phone+"\", \"TotalBonus\" : \""+totalBonus+"\" }";
			String str = UrlInfTool.updataBonusWithPost(url,data,salesId);
			if(str == null || !str.contains("ok")){
				return false;
			}else {
				// The shared total changes only after the server replies "ok", so a failed post
				// leaves it as it was.
				CaptureActivity.totalBonus = totalBonus;
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * 按type解析返回数据，1为销售人员记录的id，2为积分值
	 * @param str 表示返回数据整理后的字符串数据
	 * @return
	 */
	public String getData(String str,int type){
		String result = "";
		try{
			JSONTokener jsonParser = new JSONTokener(str);  
		    JSONObject json = (JSONObject) jsonParser.nextValue();  
			if (type == 1) {
				result = json.getString("_id");
			}else if (type == 2) {
				result = json.getString("SalesBonus");
			}
			
		} catch (JSONException e) {  
		    e.printStackTrace();  
		}
		return result;
	}

	/**
	 * Sends the domestic redemption notice: the first message string, the coupon value and the
	 * second string, URL-encoded as the content parameter.
	 */
	public void sendSMSIn(){
		String smsCashStr1 = getResources().getString(R.string.smsCashStr1);

		sp.getString("CopShortName", "示例商家");
		
		String url = "http://w.pos-service.example/w/webservice.php?fun=noteCommit&mobile="+phone+"&content="+URLEncoder.encode(smsCashStr1+couponValue+getResources().getString(R.string.smsCashStr2));
		UrlInfTool.getStringFromURL(url);
	}
	
	/**
	 * Same notice as sendSMSIn, sent through the overseas message call for 10-digit numbers.
	 */
	public void sendSMSOut(){
		String smsCashStr1 = getResources().getString(R.string.smsCashStr1);

		sp.getString("CopShortName", "示例商家");
		
		String url = "http://w.pos-service.example/w/webservice.php?fun=sendOutseaMsg&mobile="+phone
				+"&content="+URLEncoder.encode(smsCashStr1+couponValue+getResources().getString(R.string.smsCashStr2));
		UrlInfTool.getStringFromURL(url);
	}
	
	/**
	 * 检查手机号是否是该商家的KKTV会员
	 * @param phone
	 */
	public void checkPhoneIsKKtvMember(String phone,String copNo){
		StringBuilder sb = new StringBuilder();
		sb.append("http://w.pos-service.example/v4/wsv4.php?")
		.append("fun=memReq&copNo=").append(copNo)
		.append("&mobile=").append(phone);
		MyStringRequest request = new MyStringRequest(sb.toString(), new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				if (response != null) {
					ArrayList<String> list = new ArrayList<String>();
					list.add("total");
					list.add("cardNo");
					HashMap<String, String> map = XmlParserUtil.getInstance().parser(response, list );
					if (map != null) {
						String code = map.get("code");
						if ("0".equals(code)) {
							String total = map.get("total");
							WLBLog.i("total:"+total);
							if (total != null && !"0".equals(total)) {
								isMemberInKKtv = true;
								cardNo = map.get("cardNo");
								// With no card number in the reply, the field shows the phone
								// number instead.
								if (cardNo == null || "".equals(cardNo) ) {
									edittext_cardno.setText(phone);
								}else {
									edittext_cardno.setText(cardNo);
								}
								edittext_cardno.setEnabled(false);
							}
						}
					}
						
				}
			}
		}, new Response.ErrorListener() {

			// Errors are ignored, so the member counts as having no card and the submit path asks
			// for one.
			@Override
			public void onErrorResponse(VolleyError error) {
				
			}
		});
		MyRequstQueue.getinstance(CashMessageActivity.this).add(request);
	}
	
	
	/**
	 * Looks up the typed card: a free card, one with no mobile, is bound to this phone before
	 * trading; a card already bound or unknown (code "5") shows a Toast and stops the sale.
	 */
	public void checkCardNo(String copNo,String CardNo,final String data,final String url){
		StringBuilder sb = new StringBuilder();
		sb.append("http://w.pos-service.example/v4/wsv4.php?")
		.append("fun=memReq&copNo=").append(copNo)
		.append("&cardNo=").append(CardNo);
		MyStringRequest request = new MyStringRequest(sb.toString(), new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				if (response != null) {
					ArrayList<String> list = new ArrayList<String>();
					list.add("total");
					list.add("mobile");
					HashMap<String, String> map = XmlParserUtil.getInstance().parser(response, list );
					if (map != null) {
						String code = map.get("code");
						if ("0".equals(code)) {
							String mobile = map.get("mobile");
							WLBLog.i("mobile:"+mobile);
							if (mobile != null && !"".equals(mobile)) {
								if (mobile != null && !"0".equals(mobile)) {
									Toast.makeText(CashMessageActivity.this, "会员卡号已被绑定过，请更换卡号",Toast.LENGTH_SHORT).show();
								}					
							}else {
								 // Passes the outer copNo and CardNo, not the kktvCopNO field, to
								 // the bind call.
								 bindCardNo(copNo,phone,CardNo,data,url);
							}
						}else if ("5".equals(code)) {
							Toast.makeText(CashMessageActivity.this, "会员卡号不存在", Toast.LENGTH_LONG).show();
						}
					}
						
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(CashMessageActivity.this, "网络异常",Toast.LENGTH_SHORT).show();
			}
		});
		MyRequstQueue.getinstance(CashMessageActivity.this).add(request);
	}
	
	
	/**
	 * Asks no extra keys of the parser and checks only "code"; "0" binds the card and then trades.
	 */
	public void bindCardNo(String copNo,String phone,String cardNo,final String data,final String url){
		StringBuilder sb = new StringBuilder();
		sb.append("http://w.pos-service.example/v4/wsv4.php?")
		.append("fun=bindCard&copNo=").append(copNo).append("&mobile=").append(phone)
		.append("&cardNo=").append(cardNo);
		MyStringRequest request = new MyStringRequest(sb.toString(), new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				if (response != null) {
					ArrayList<String> list = new ArrayList<String>();
					HashMap<String, String> map = XmlParserUtil.getInstance().parser(response, list );
					if (map != null) {
						String code = map.get("code");
						// Any code other than "0", including a missing one, counts as a failed
						// bind, and no trade is made.
						if (!"0".equals(code)) {
							Toast.makeText(CashMessageActivity.this, "绑卡失败", Toast.LENGTH_LONG).show();
						}else {
							Toast.makeText(CashMessageActivity.this, "绑卡成功", Toast.LENGTH_LONG).show();
							trade(data, url);
						}
					}
						
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(CashMessageActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
			}
		});
		MyRequstQueue.getinstance(CashMessageActivity.this).add(request);
	}
	
	/**
	 * First request of the chain, started from onCreate: a usable CopNo marks the shop as having a
	 * card service and goes on to the member lookup.
	 */
	public void getCopNoFromKKTV(){
		String copID = sp.getString("copID", "").trim();
		StringBuilder sb = new StringBuilder();
		sb.append("http://w.pos-service.example/w/webservice.php?").append("fun=queryDBService&table=CopTHCopNo&where={\"CopID\":")
		.append(copID).append("}");
		MyStringRequest request = new MyStringRequest(sb.toString(), new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				// Replies of three characters or fewer count as no CopNo; FormatJson.sub is used
				// to turn the reply into the object text.
				if (response != null && response.length()>3) {
					String s = FormatJson.sub(response);
					try {
						JSONObject json = new JSONObject(s);
						kktvCopNO = json.getString("CopNo");
						isCopInKKtv = true;
						WLBLog.i("kktvCopNO:"+kktvCopNO);
						checkPhoneIsKKtvMember(phone, kktvCopNO);
						// Returns early so the card widgets stay visible for a shop that has a
						// CopNo.
						return;
					} catch (JSONException e) {
						e.printStackTrace();
						kktvCopNO = "";
					}
				}
				// Reached on a short reply or a JSON error; the card widgets are hidden, and
				// isCopInKKtv stays false.
				tv_cardno.setVisibility(View.GONE);
				edittext_cardno.setVisibility(View.GONE);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// On a network error the card widgets stay visible, but isCopInKKtv stays false,
				// so submits skip the card step.
				kktvCopNO = "";
			}
		});
		MyRequstQueue.getinstance(CashMessageActivity.this).add(request);
	}
	
	
}
