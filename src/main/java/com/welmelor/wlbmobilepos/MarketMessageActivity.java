/*
 * Redeems coupons at the point of sale. The screen shows the product and the available count from
 * the launching intent. It takes the amount spent and the number to use, and, when manual_flag is
 * "2", a six-digit SMS code checked against smsToken in the "user_info" preferences. A submit runs
 * checkConsume and checkUseAmount, may check or bind a member card through Volley requests, and
 * then trade posts the update and passes control to the Handler. The Handler finishes a full use
 * or inserts a record for a partial use. A worker thread then adds the sales bonus, sends an SMS
 * and opens MarketSuccessActivity. Fields such as result, i_amount, i_useAmount, salesBonus and
 * the card flags carry state between these steps, so they must be filled in the order the submit
 * path calls them.
 */
package com.welmelor.wlbmobilepos;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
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
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MarketMessageActivity extends BasicActivity {
	private static String url = "http://api.couponpos.example/w/webservice.php?fun=updateDBService";
	/**
	 * Handler message codes for a submitted trade and for the partial-use insert. The countdown
	 * tick, full-use finish and partial-use finish use the literals 31, 32 and 33 in
	 * handleMessage.
	 */
	private static final int MSG_SUBMITED = 21 ;
	private static final int MSG_INSERT = 22 ;
	private String product;
	private String amount;
	private String consume;
	private String sourceID;
	private String couponID;
	private String couponStatus;
	private String memMobile;
	private String copID;
	private String salesMobile;
	/**
	 * Record id taken from the intent. trade and the MSG_INSERT branch pass it to UrlInfTool along
	 * with the posted JSON.
	 */
	private String _id;
	private TextView textView_product;
	private TextView textView_amount;
	private EditText editText_consume;
	private Button button_ok;
	private ImageButton coupon_back_button;
	private SharedPreferences sp;
	private ArrayList<String> lists;
	private Spinner mSpinner;
	private ArrayAdapter<String> adapter;
	private boolean b_useAll = false;
	/**
	 * Available and chosen coupon counts. Both stay 0 until checkUseAmount parses them, and
	 * getData and the Handler compare them to tell a full use (difference 0) from a partial one.
	 */
	private int i_amount = 0;
	private int i_useAmount = 0;
	/**
	 * Reply of the last trade post. trade fills it synchronously before posting MSG_SUBMITED, and
	 * that message reads it.
	 */
	private String result;
	private LinearLayout linearLayout_useamount;
	private EditText editText_securityNo;
	private TextView textView_securityNo;
	private Button button_security;
	private String phone;
	private String errorMessage = "";
	/**
	 * Gate for the resend button. It stays false until a countdown reaches 0, so the first resend
	 * is possible only after the 60-second countdown started in setView.
	 */
	private boolean clickable = false;
	/**
	 * String.matches tests the whole input. phone_regex accepts 11 digits starting 12, 13, 14, 15
	 * or 18 and picks the domestic SMS paths and the 'token' field. phone_regex2 accepts exactly
	 * 10 digits and picks the overseas paths.
	 */
	private String phone_regex = "^(12|13|14|15|18)\\d{9}$";
	private String phone_regex2 = "\\d{10}$";
	/**
	 * '2' means an SMS code is required and '1' hides the code fields. With onlyOneFlag equal to
	 * 'onlyOne', a code is also requested as soon as the screen opens.
	 */
	private String manual_flag;
	private String onlyOneFlag = "";
	private EditText edittext_cardno;
	private TextView tv_cardno;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.marketmessage);
		Intent intent = this.getIntent();
		if (intent != null) {
			product = intent.getStringExtra("product");
			amount = intent.getStringExtra("amount").trim();
			sourceID = intent.getStringExtra("sourceID");
			couponID = intent.getStringExtra("couponID");
			memMobile = intent.getStringExtra("memMobile");
			copID = intent.getStringExtra("copID");
			_id = intent.getStringExtra("_id");
			couponStatus = intent.getStringExtra("CouponStatus");
			manual_flag = intent.getStringExtra("manual_flag");
			phone = intent.getStringExtra("phone");
			onlyOneFlag = intent.getStringExtra("onlyOneFlag");
		}
		// The request runs off the main thread because sendSMS waits for the string returned by
		// UrlInfTool.getStringFromURL before storing the token.
		if("2".equals(manual_flag) && "onlyOne".equals(onlyOneFlag)){
			new Thread(new Runnable() {

				@Override
				public void run() {
					sendSMS();
				}
			}).start();
		}
		// sp must be set before any worker thread calls addBonusDetail or the SMS senders, which
		// read it directly.
		sp = getSharedPreferences("user_info", Context.MODE_PRIVATE);
		// findView must run before setView, clickView and initeAdapter, which use the views it
		// looks up. initeList must fill lists before initeAdapter binds it.
		findView();
		initeList();
		setView();
		clickView();
		initeAdapter();
		SparkActivity.activityList.add(this);
		// Starts the asynchronous card lookup. Until its reply arrives isCopInKKtv stays false, so
		// a submit made earlier skips the card step.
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

	public void initeList() {
		// Builds the spinner items '1' up to the available count, e.g. amount '3' gives 1, 2, 3.
		// An unparsable amount leaves the list empty. The count here is a local; the field
		// i_amount is set later by checkUseAmount.
		lists = new ArrayList<String>();
		try {
			int i_amount = Integer.parseInt(amount);
			for (int i = 1; i <= i_amount; i++) {
				lists.add(i + "");
			}
		} catch (Exception e) {
			return;
		}
	}

	public void initeAdapter() {
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, lists);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner.setAdapter(adapter);
		mSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 stands for using one coupon. checkUseAmount reads
				// getSelectedItemPosition, not this tag.
				mSpinner.setTag(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				mSpinner.setTag(1);
			}
		});
	}

	public void findView() {
		textView_product = (TextView) findViewById(R.id.textView_product);
		textView_amount = (TextView) findViewById(R.id.textView_amount);
		editText_consume = (EditText) findViewById(R.id.editText_consume);
		button_ok = (Button) findViewById(R.id.button_ok);
		mSpinner = (Spinner) findViewById(R.id.spinner_useamount);
		linearLayout_useamount = (LinearLayout) findViewById(R.id.linearLayout_useamount);
		editText_securityNo = (EditText) findViewById(R.id.editText_securityNo);
		textView_securityNo = (TextView) findViewById(R.id.textView_securityNo);
		button_security = (Button) findViewById(R.id.button_security);
		edittext_cardno = (EditText) findViewById(R.id.edittext_cardno);
		tv_cardno = (TextView) findViewById(R.id.tv_cardno);
	}

	public void setView() {
		textView_product.setText(product);
		textView_amount.setText(amount);
		// Defaults to 1, so an unparsable amount hides the use-count row, as does an amount of
		// exactly 1.
		int amount_count = 1;
		try {
			amount_count = Integer.parseInt(amount);
		} catch (Exception e) {
		}

		if (amount_count == 1) {
			linearLayout_useamount.setVisibility(View.GONE);
		}

		if ("2".equals(manual_flag)) {
			editText_securityNo.setVisibility(View.VISIBLE);
			textView_securityNo.setVisibility(View.VISIBLE);
			textView_securityNo.setText(getResources().getString(R.string.str1) + phone + getResources().getString(R.string.str2));
			button_security.setVisibility(View.VISIBLE);
			button_security.setClickable(false);
			// Counts down from 60. Each second it posts message 31 with '60' down to '0' (61
			// messages, the last after i reaches 60), and the Handler re-enables the resend button
			// on '0'.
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
						msg.what = 31;
						msg.obj = 60 - i + "";
						handler.sendMessage(msg);
						if (i == 60)
							break;
						i++;
					}
				}
			}).start();
		} else if ("1".equals(manual_flag)) {
			editText_securityNo.setVisibility(View.GONE);
			textView_securityNo.setVisibility(View.GONE);
		}
	}

	public void clickView() {
		button_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isConnect()){
					//需要验证码
					if("2".equals(manual_flag)){
						String token = editText_securityNo.getText().toString().trim();
						if(!"".equals(token) && token != null){
							Pattern p = Pattern.compile("^\\d{6}$");
							Matcher m = p.matcher(token);
							if(m.matches()){
								//验证验证码
								String s_token = getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("smsToken", "");
								// The typed code must equal the smsToken saved by getToken from
								// the last SMS reply. A successful trade clears it in the Handler
								// so it cannot be reused.
								if(token.equals(s_token)){
									// Both checks set fields used afterwards: consume for trade,
									// and i_amount and i_useAmount for getData. They must
									// therefore run before getData.
									if(checkConsume() && checkUseAmount()){
										String url = "http://api.couponpos.example/w/webservice.php";
										SharedPreferences sp = getSharedPreferences("user_info", Context.MODE_PRIVATE);
										// salesMobile must be read before getData, which embeds it
										// in the JSON.
										salesMobile = sp.getString("phone", "");
										final String data = getData();
										if(isConnect()){
											// Card handling applies only when the company has a
											// CopNo mapping but the phone was not found as a
											// member. A typed card number is then checked and
											// bound before trading; an empty one brings a dialog
											// asking whether to trade without it.
											if(isCopInKKtv && !isMemberInKKtv){
												String cardNo = edittext_cardno.getText().toString();
												if(cardNo != null && !"".equals(cardNo.trim())){
													checkCardNo(kktvCopNO, cardNo, data, url);
												}else{
													//弹框 是否绑卡
													showBindCardDailog("会员卡号未输入，是否要继续交易", data, url);
												}
											}else{
												trade(data, url);
											}
										}
									}
								}else{
									errorMessage = getResources().getString(R.string.securityError);
									showDailog();
								}
							}else{
								errorMessage = getResources().getString(R.string.securityFormatError);
								showDailog();
							}
						}else{
							errorMessage = getResources().getString(R.string.securityEmpty);
							showDailog();
						}
					}else{
						//不需要验证码
						showDialog2();
					}
				}
			}
		});

		button_security.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// clickable and the button's own clickable state are both cleared before the
				// countdown thread starts. Repeated taps during the 60 seconds do nothing until
				// message 31 brings '0'.
				if(isConnect() && clickable){
					sendSMS();
					clickable = false;
					button_security.setClickable(false);
					//倒计时
					new Thread(new Runnable() {
						int i = 0;
						@Override
						public void run() {
							while(true){
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								Message msg = new Message();
								msg.what = 31;
								msg.obj = 60 - i + "";
								handler.sendMessage(msg);
								if(i == 60)
									break;
								i++;
							}
						}
					}).start();
				}
			}
		});
	}

	public void trade(String data, String url){
		// Posts synchronously and stores the reply in result. The button is then disabled and
		// MSG_SUBMITED is queued, so handleMessage decides success from result.
		result = UrlInfTool.getStringFromPost(url, data, _id, consume,salesMobile);
		button_ok.setText("提交中");
		button_ok.setClickable(false);
		Message msg = Message.obtain();
		msg.what = MSG_SUBMITED;
		handler.sendMessage(msg);
	}

	/**
	 * Shows whatever errorMessage holds, so callers set errorMessage first. The button only closes
	 * the dialog.
	 */
	public void showDailog() {
		Builder builder = new Builder(this);
		builder.setTitle(getResources().getString(R.string.attention));
		builder.setMessage(errorMessage);
		builder.setPositiveButton(getResources().getString(R.string.back),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		builder.create().show();
	}
	/**
	 * The positive button calls trade with the prepared data and url. Cancel leaves the screen as
	 * it is.
	 */
	public void showBindCardDailog(String msg, final String data, final String url){
		Builder builder = new Builder(this);
		builder.setTitle(getResources().getString(R.string.attention));
		builder.setMessage(msg);
		builder.setPositiveButton("继续",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						trade(data, url);
					}
				});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		builder.create().show();
	}

	/**
	 * Worker threads post here (31 for countdown ticks, 32 and 33 for finishes), so view changes
	 * happen on the thread that owns the views. openProgress is a field so the finish messages can
	 * close the dialog opened by an earlier message.
	 */
	Handler handler = new Handler() {
		private OpenProgress openProgress;
		Intent intent = null;
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SUBMITED:
					// Success needs a reply containing both 'ok' and '1' anywhere in the text.
					// Otherwise the button is restored so the user can retry.
					if (result != null && result.contains("ok") && result.contains("1")) {
						button_ok.setText(getResources().getString(R.string.operatSuccess));
						if("2".equals(manual_flag)){
							SharedPreferences sp = getSharedPreferences("user_info", Context.MODE_PRIVATE);
							Editor editor = sp.edit();
							editor.putString("smsToken", "");
							editor.commit();
						}
						// Difference 0 means every available coupon was used, e.g. amount 3 and
						// use 3. The update sent by trade already carried the original status, so
						// no record is inserted and the worker goes straight to bonus and SMS.
						if (i_amount - i_useAmount == 0) {
							openProgress = new OpenProgress(MarketMessageActivity.this, getResources().getString(R.string.datacosubmitting));
							openProgress.create();
							openProgress.showDialog();
							new Thread(new Runnable() {

								@Override
								public void run() {
									//增加销售员积分
									boolean isOk = addBonus();
									// addBonusDetail runs only when addBonus succeeded, and it
									// relies on the salesBonus field that addBonus filled through
									// salesBonus().
									if(isOk){
										//增加积分使用详情
										addBonusDetail();
									}
									
									//短信功能 分国内 国外
									if(phone.matches(phone_regex)){
										sendSMSIn();
									}else if(phone.matches(phone_regex2)){
										sendSMSOut();
									}
									Message msg = new Message();
									msg.what = 32 ;
									handler.sendMessage(msg);
								}
							}).start();
						}else{
							// A partial use goes through MSG_INSERT, which records the used count
							// before the same bonus and SMS work.
							Message msg1 = new Message();
							msg1.what = MSG_INSERT;
							handler.sendMessage(msg1);
						}
					} else {
						button_ok.setText(getResources().getString(R.string.ok));
						button_ok.setClickable(true);
						Toast.makeText(MarketMessageActivity.this, getResources().getString(R.string.operateFail), Toast.LENGTH_LONG).show();
					}
				break;
			case MSG_INSERT:
				// For a partial use, getData2 carries the used count with the original status, and
				// insertWithPost also gets i_useAmount. E.g. amount 5 and use 2: trade has updated
				// the coupon to amount 3 with status 0, and an inserted record holds 2.
				String url = "http://api.couponpos.example/w/webservice.php";
				SharedPreferences sp = getSharedPreferences("user_info",Context.MODE_PRIVATE);
				salesMobile = sp.getString("phone", "");
				String data = getData2();
				UrlInfTool.insertWithPost(url, data, _id, i_useAmount + "", salesMobile);//插入操作
				openProgress = new OpenProgress(MarketMessageActivity.this,getResources().getString(R.string.datacosubmitting));
				openProgress.create();
				openProgress.showDialog();
				new Thread(new Runnable() {

					@Override
					public void run() {
						//增加销售员积分
						boolean isOk = addBonus();
						if(isOk){
							//增加积分使用详情
							addBonusDetail();
						}

						//短信功能 分国内 国外
						if(phone.matches(phone_regex)){
							sendSMSIn();
						}else if(phone.matches(phone_regex2)){
							sendSMSOut();
						}
						Message msg = new Message() ;
						msg.what = 33 ;
						handler.sendMessage(msg);
					}
				}).start();
				break;
			case 31:
				//更改button_security text
				String countdown = (String) msg.obj;
				// '0' is the last tick, and only then are the resend button and the clickable flag
				// enabled again. Other ticks show the seconds left in front of the label.
				if("0".equals(countdown)){
					button_security.setText(getResources().getString(R.string.getSecurityAgain));
					button_security.setClickable(true);
					clickable = true;
				}else{
					button_security.setText(countdown + getResources().getString(R.string.getSecurityAgain));
				}
				break;
			case 32:
				if (openProgress != null) {
					openProgress.closeDialog();
				}
				// Cases 32 and 33 end the same way. The success screen gets phone, the used count
				// and the remaining count, e.g. 5 available and 2 used give useamount '2' and
				// lastamount '3'.
				intent = new Intent(MarketMessageActivity.this,MarketSuccessActivity.class);
				intent.putExtra("phone", phone);
				intent.putExtra("useamount", i_useAmount + "");
				intent.putExtra("lastamount", i_amount - i_useAmount + "");
				intent.putExtra("name",product);
				startActivity(intent);
				break ;
			case 33:
				if (openProgress != null) {
					openProgress.closeDialog();
				}
				intent = new Intent(MarketMessageActivity.this,MarketSuccessActivity.class);
				intent.putExtra("phone", phone);
				intent.putExtra("useamount", i_useAmount + "");
				intent.putExtra("lastamount", i_amount - i_useAmount + "");
				intent.putExtra("name",product);
				startActivity(intent);
				break ;
			default:
				break;
			}
		}
	};

	public String getData() {
		String result = null;
		// A full use sends the original CouponStatus and amount plus SalesSource '1'. A partial
		// use sends CouponStatus 0, the remaining count and no SalesSource. Values are
		// concatenated into the JSON text as they are, with CouponStatus and CopID unquoted.
		if (i_amount - i_useAmount == 0) {
			result = "{\"SourceID\":\"" + sourceID + "\",\"CouponID\":\""
					+ couponID + "\",\"CouponStatus\":" + couponStatus
					+ ",\"MemMobile\":\"" + memMobile + "\",\"CopID\":" + copID
					+ ",\"product\":\"" + product + "\", \"SalesSource\" : \"1\",\"amount\":"
					+ amount + ",\"SalesMobile\":\"" + salesMobile + "\"}";
			} else {
				result = "{\"SourceID\":\"" + sourceID + "\",\"CouponID\":\""
					+ couponID + "\",\"CouponStatus\":0"
					+ ",\"MemMobile\":\"" + memMobile + "\",\"CopID\":" + copID
					+ ",\"product\":\"" + product + "\",\"amount\":"
					+ (i_amount - i_useAmount) + ",\"SalesMobile\":\""
					+ salesMobile + "\"}";
		}
		return result;
	}

	public String getData2() {
		String result = null;
		// Same fields as the full-use form of getData, but amount is the number used now.
		result = "{\"SourceID\":\"" + sourceID + "\",\"CouponID\":\""
				+ couponID + "\",\"CouponStatus\":" + couponStatus
				+ ",\"MemMobile\":\"" + memMobile + "\",\"CopID\":" + copID
				+ ",\"product\":\"" + product + "\", \"SalesSource\" : \"1\",\"amount\":"
				+ i_useAmount + ",\"SalesMobile\":\"" + salesMobile + "\"}";
		return result;
	}

	/**
	 * Spent amount parsed by checkConsume. The trimmed text kept in consume is what trade sends.
	 */
	double d_consume = 0.00;

	public boolean checkConsume() {
		boolean b_flag = false;
		// Rejects values below 0.01 or with more than two decimals, clearing the field and showing
		// a toast. E.g. '12.34' passes, '12.345' fails because its fraction '345' is too long, and
		// '0.005' fails the minimum. Text that is not a number is caught below.
		consume = editText_consume.getText().toString().trim();
		try {
			d_consume = Double.parseDouble(consume);
			if (d_consume < 0.01) {
				Toast.makeText(MarketMessageActivity.this,getResources().getString(R.string.dataForamtError),
						Toast.LENGTH_LONG).show();
				editText_consume.setText("");
			} else {
				// The split runs on Double's text form. A value printed in exponent form, such as
				// 1.0E7, has the fraction part '0E7' of length 3 and is rejected too.
				String[] s_consume = (d_consume + "").split("[.]");
				if (s_consume.length == 2 && s_consume[1].length() > 2) {
					Toast.makeText(MarketMessageActivity.this, getResources().getString(R.string.dataForamtError), Toast.LENGTH_LONG)
							.show();
					editText_consume.setText("");
				} else {
					b_flag = true;
				}
			}
		} catch (Exception e) {
			Toast.makeText(MarketMessageActivity.this,getResources().getString(R.string.dataForamtError),
					Toast.LENGTH_LONG).show();
			editText_consume.setText("");
			e.printStackTrace();
		}

		return b_flag;
	}

	public void getToken(String str) {
		try {
			String token = "";
			// A code is stored only when the reply's code is 0: the domestic reply holds it under
			// 'token', the overseas one under 'msg'. An empty or non-JSON reply throws
			// JSONException, which is caught, and smsToken keeps its old value.
			JSONTokener jsonParser = new JSONTokener(str);
			JSONObject json = (JSONObject) jsonParser.nextValue();
			int security_code = json.getInt("code");
			if(security_code == 0){
				if(phone != null && phone.matches(phone_regex)){
					token = json.getString("token");
				}else if(phone != null && phone.matches(phone_regex2)){
					token = json.getString("msg");
				}
				SharedPreferences sp = getSharedPreferences("user_info", Context.MODE_PRIVATE);
				Editor editor = sp.edit();
				editor.putString("smsToken",token + "");
				editor.commit();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void showDialog2(){
		// Confirmation used when no SMS code is needed. On OK it runs the same checks, card
		// handling and trade as the code path of button_ok.
		AlertDialog.Builder builder = new AlertDialog.Builder(MarketMessageActivity.this);
		builder.setTitle(getResources().getString(R.string.attention));
		builder.setMessage(getResources().getString(R.string.sureUse));
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.dismiss();
				if(checkConsume() && checkUseAmount()){
					String url = "http://api.couponpos.example/w/webservice.php";
					SharedPreferences sp = getSharedPreferences("user_info", Context.MODE_PRIVATE);
					salesMobile = sp.getString("phone", "");
					final String data = getData();
					if(isConnect()){
						if(isCopInKKtv && !isMemberInKKtv){
							//check 卡号是否已在其它人身上
							String cardNo = edittext_cardno.getText().toString();
							if(cardNo != null && !"".equals(cardNo.trim())){
								checkCardNo(kktvCopNO, cardNo, data, url);
							}else{
								//弹框 是否绑卡
								showBindCardDailog("会员卡号未输入，是否要继续交易", data, url);
							}
						}else{
							trade(data, url);
						}
					}
				}
			}
		});
		builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{

			}
		});
		builder.create().show();
	}
	public boolean checkUseAmount(){
		boolean b_flag = true;
		try {
			i_amount = Integer.parseInt(amount);
			// Position 0 maps to 1 coupon, so the chosen count follows the spinner item shown. An
			// amount that does not parse fails at the first line and shows useQuanlityFormatError.
			String s_useAmount = (mSpinner.getSelectedItemPosition() + 1) + "" ;
			i_useAmount = Integer.parseInt(s_useAmount);
			if(i_amount < i_useAmount){
				errorMessage = getResources().getString(R.string.useQuanlityError);
				showDailog();
				b_flag = false;
			}
		} catch (Exception e) {
			errorMessage = getResources().getString(R.string.useQuanlityFormatError);
			showDailog();
			b_flag = false;
		}
		return b_flag;
	}

	/**
	 * 短信验证
	 */

	public void sendSMS() {
		// Chooses the domestic token request or the overseas message request by phone_regex and
		// phone_regex2, then waits for the returned string. A phone matching neither passes '' to
		// getToken, which stores nothing.
		String result = "";
		if(phone != null && phone.matches(phone_regex)){
			String url = "http://api.couponpos.example/w/webservice.php?fun=sendToken&mobile=" + phone;
			result = 	UrlInfTool.getStringFromURL(url);
		}else if(phone != null && phone.matches(phone_regex2)){
			String url = "http://api.couponpos.example/w/webservice.php?fun=sendOutseaMsg" + "&mobile=" + phone + "&content=token&copName=示例会员微营销";
			result = 	UrlInfTool.getStringFromURL(url);
		}

		getToken(result);
	}
	//积分详细表
	public void addBonusDetail(){
		// Reads salesBonus, the value addBonus stored, so BonusValue reflects the bonus only after
		// addBonus ran. It posts one row to the SalesBonus table through addBonusDetailWithPost.
		String CopID = sp.getString("copID", "");
		String storeID = sp.getString("storeID", "");
		salesMobile = sp.getString("phone", "");
		String lat = sp.getString("lat", "");
		String lon = sp.getString("lon", "");
		String url = "http://api.couponpos.example/w/webservice.php";
		String data = "{\"CopID\" : " + CopID + ", \"StoreID\" : \"" + storeID + "\", \"SalesMobile\" : \"" + salesMobile + "\", \"BonusValue\" : \"" + salesBonus + "\", \"lat\" : \"" + lat + "\", \"lon\" : \"" + lon + "\", \"MemMobile\" : \"" + phone + "\", \"UsedTime\" : \"" + new TimeTool().getCurrentTime() + "\" }";
		String table = "SalesBonus";
		String fun = "memberRegister";
		UrlInfTool.addBonusDetailWithPost(url, data, table, fun);
	}


	//销售员积分
	private String salesBonus = "";
	/**
	 * Three steps in order: find the salesperson's record id, read the company's bonus value, then
	 * add it to the running total. Any empty result stops the chain and returns false.
	 */
	public boolean addBonus () {
		String salesId = getSalesId();
		if(salesId != null && !"".equals(salesId)){
			String bonus = salesBonus();
			if(bonus != null && !"".equals(bonus)){
				boolean isOk = updataBonus(bonus, salesId);
				if(isOk){
					return true;
				}
			}
		}

		return false;
	}

	public String getSalesId(){
		String result = "";
		SharedPreferences sp = getSharedPreferences("user_info", Context.MODE_PRIVATE);
		String CopID = sp.getString("copID", "");
		String storeID = sp.getString("storeID", "");
		String phone = sp.getString("phone", "");
		// Looks up the SalesStaff row by company id, store id and the phone saved in preferences.
		// Replies of four characters or fewer count as no match and leave the id empty.
		String url = "http://api.couponpos.example/w/webservice.php?fun=queryDBService&table=SalesStaff&where={\"CopID\":"+ CopID + ",\"StoreID\":\"" + storeID + "\",\"SalesMobile\":\"" + phone + "\"}";

		String str = UrlInfTool.getStringFromURL(url);
		if(str != null && str.length() > 4){
			str = str.substring(1, str.length() - 1);//去掉首尾字符后再解析
			result = getData(str,1);
		};
		return result;
	}

	//积分
	public String salesBonus(){
		SharedPreferences sp = getSharedPreferences("user_info", Context.MODE_PRIVATE);
		String CopID = sp.getString("copID", "");
		// The value also goes into the salesBonus field for addBonusDetail. On a short reply the
		// field keeps its previous value.
		String url = "http://api.couponpos.example/w/webservice.php?fun=queryDBService&table=Cop&where={\"CopID\":" + CopID + "}";
		String str = UrlInfTool.getStringFromURL(url);
		if(str != null && str.length() > 4){
			str = str.substring(1, str.length() - 1);//去掉首尾字符后再解析
			salesBonus = getData(str,2);
		}
		return salesBonus;
	}

	public boolean updataBonus(String bonus, String id){
		// Starts from the static total held by CaptureActivity; if that total is empty, no request
		// is made and false is returned. An unparsable bonus counts as 0. E.g. total '10.0' plus
		// bonus '2' posts '12.0'.
		String totalBonus = CaptureActivity.totalBonus;
		double i_bonus = 0;
		try {
			i_bonus = Double.parseDouble(bonus);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		if(totalBonus != null && !"".equals(totalBonus)){
			try {
				double i_totalBonus = Double.parseDouble(totalBonus);
				totalBonus = (i_totalBonus + i_bonus) + "";
				SharedPreferences sp = getSharedPreferences("user_info", Context.MODE_PRIVATE);
				String CopID = sp.getString("copID", "");
				String storeID = sp.getString("storeID", "");
				String phone = sp.getString("phone", "");
				String url = "http://api.couponpos.example/w/webservice.php";
				String data = "{\"CopID\" : " + CopID + ", \"StoreID\" : \"" + storeID + "\", \"SalesMobile\" : \"" + phone + "\", \"TotalBonus\" : \"" + totalBonus + "\" }";
				String result = UrlInfTool.updataBonusWithPost(url, data, id);
				// The shared total is advanced only after a reply containing 'ok', so a failed
				// update leaves it unchanged for the next attempt.
				if(result != null && result.contains("ok")){
					CaptureActivity.totalBonus = totalBonus;
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public String getData(String str,int type) {
		String result = "";
		try {
			JSONTokener jsonParser = new JSONTokener(str);
			JSONObject json = (JSONObject) jsonParser.nextValue();
			// type 1 returns the record's _id and type 2 its SalesBonus. Any other type, a missing
			// key or bad JSON returns ''.
			if(type == 1){
				result = json.getString("_id");
			}else if(type == 2){
				result = json.getString("SalesBonus");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	//国内 短信功能
	public  void sendSMSIn(){
		String CopShortName = sp.getString("CopShortName", "示例商家");
		// The message text is the used count and the product name placed between three string
		// resources. The one-argument URLEncoder.encode encodes it with the platform default
		// charset.
		String url = "http://api.couponpos.example/w/webservice.php?fun=noteCommit&mobile=" + phone + "&content=" + URLEncoder.encode(getResources().getString(R.string.smsGroupStr1) + i_useAmount + getResources().getString(R.string.smsGroupStr2) + product + getResources().getString(R.string.smsGroupStr3));
		UrlInfTool.getStringFromURL(url);
	}
	//国外 短信功能
	public  void sendSMSOut(){
		String CopShortName = sp.getString("CopShortName", "示例商家");
		String url = "http://api.couponpos.example/w/webservice.php?fun=sendOutseaMsg" + "&mobile=" + phone + "&content=" + URLEncoder.encode(getResources().getString(R.string.smsGroupStr1) + i_useAmount + getResources().getString(R.string.smsGroupStr2) + product + getResources().getString(R.string.smsGroupStr3));
		UrlInfTool.getStringFromURL(url);
	}

	/**
	 * Set by the asynchronous lookups in getCopNoFromKKTV and checkPhoneIsKKtvMember. The submit
	 * path uses them to decide whether a card number must be checked and bound before trading.
	 */
	private boolean isMemberInKKtv = false;
	private boolean isCopInKKtv = false;
	
	public void checkPhoneIsKKtvMember(String phone,String copNo){
		StringBuilder sb = new StringBuilder();
		// Looks up membership by phone under the company's copNo. Errors are ignored, so
		// isMemberInKKtv stays false and the card step stays on.
		sb.append("http://api.couponpos.example/mv4/wsv4.php?")
		.append("fun=memReq&")
		.append("copNo=").append(copNo).append("&")
		.append("mobile=").append(phone);

		MyStringRequest request = new MyStringRequest(sb.toString(), new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (response != null) {
					ArrayList<String> list = new ArrayList<String>();
					list.add("total");
					list.add("cardNo");
					HashMap<String, String> map = XmlParserUtil.getInstance().parser(response, list);
					if(map != null){
						String code = map.get("code") ;
						if ("0".equals(code)) {
							String total = map.get("total");
							WLBLog.i("total:" + total);
							// A total other than '0' marks the phone as a member. The field gets
							// the returned card number, or the phone when none comes back, and is
							// locked; submit then skips card checks.
							if(total != null && !"0".equals(total)){
								isMemberInKKtv = true;
								//获取到卡号
								cardNo = map.get("cardNo");
								if(cardNo != null && !"".equals(cardNo)){
									//填充卡号
									edittext_cardno.setText(cardNo);
								}else{
									edittext_cardno.setText(phone);
								}
								edittext_cardno.setEnabled(false);
							}
						}
					}
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
		MyRequstQueue.getinstance(this).add(request);
	}
	//check卡号是否被绑定
	public void checkCardNo(String copNo, String CardNo, final String data, final String url){
		// Looks the card up under copNo. With code 0, a non-empty mobile other than '0' means the
		// card is already bound and stops with a toast, while an empty mobile leads to bindCardNo,
		// which trades after binding. Code 5 means the card does not exist; other codes end
		// silently.
		StringBuilder sb = new StringBuilder();
		sb.append("http://api.couponpos.example/mv4/wsv4.php?")
		.append("fun=memReq&")
		.append("copNo=").append(copNo).append("&")
		.append("cardNo=").append(CardNo);

		MyStringRequest request = new MyStringRequest(sb.toString(), new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (response != null) {
					ArrayList<String> list = new ArrayList<String>();
					list.add("total");
					list.add("mobile");
					HashMap<String, String> map = XmlParserUtil.getInstance().parser(response, list);
					if(map != null){
						String code = map.get("code") ;
						if ("0".equals(code)) {
							String mobile = map.get("mobile");
							WLBLog.i("mobile:" + mobile);
							if(mobile != null && !"".equals(mobile)){
								if(mobile != null && !"0".equals(mobile)){
									Toast.makeText(MarketMessageActivity.this, "会员卡号已被绑定过，请更换卡号", Toast.LENGTH_SHORT).show();
								}
							}else{
								//绑定卡号，完成后继续交易
								bindCardNo(copNo, phone, CardNo, data, url);
							}
						} else if("5".equals(code)){
							//卡号不存在
							Toast.makeText(MarketMessageActivity.this, "会员卡号不存在", Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(MarketMessageActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
			}
		});
		MyRequstQueue.getinstance(this).add(request);
	}
	
	public void bindCardNo(String copNo,String phone,String cardNo, final String data, final String url){
		// Binds cardNo to phone under copNo. Only code is read from the parsed map, and only code
		// 0 goes on to trade.
		StringBuilder sb = new StringBuilder();
		sb.append("http://api.couponpos.example/mv4/wsv4.php?")
		.append("fun=bindCard&")
		.append("copNo=").append(copNo).append("&")
		.append("mobile=").append(phone).append("&")
		.append("cardNo=").append(cardNo);
		MyStringRequest request = new MyStringRequest(sb.toString(), new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (response != null) {
					ArrayList<String> list = new ArrayList<String>();
					HashMap<String, String> map = XmlParserUtil.getInstance().parser(response, list);
					if(map != null){
						String code = map.get("code") ;
						if(!"0".equals(code)){
							Toast.makeText(MarketMessageActivity.this, "绑卡失败", Toast.LENGTH_LONG).show();
						}else{
							Toast.makeText(MarketMessageActivity.this, "绑卡成功", Toast.LENGTH_LONG).show();
							// 跳转交易
							trade(data, url);
						}
					}
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(MarketMessageActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
			}
		});
		MyRequstQueue.getinstance(this).add(request);
	}
	/**
	 * kktvCopNO is the CopNo found by getCopNoFromKKTV and passed to the member, card and bind
	 * requests. cardNo holds the card number found for a member.
	 */
	private String kktvCopNO;
	private String cardNo;
	public void getCopNoFromKKTV(){
		//先判断KKTV 中有无此商家

		SharedPreferences sp = getSharedPreferences("user_info", Context.MODE_PRIVATE);
		// The company id comes from "user_info" and selects the CopTHCopNo row whose CopNo the
		// later card requests use.
		String copID = sp.getString("copID", "").trim();


		//先获取从KKTV云商家的copNo
		StringBuilder sb = new StringBuilder() ;
		sb.append("http://api.couponpos.example/w/webservice.php?")
		.append("fun=queryDBService&table=CopTHCopNo&where={\"CopID\":")
		.append(copID).append("}") ;

		MyStringRequest request = new MyStringRequest(sb.toString(), new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				// A reply that parses with a CopNo sets isCopInKKtv, starts the member check and
				// returns early, so the card fields stay visible. A short or unparsable reply
				// falls through and hides them.
				if (response != null && response.length() > 3) {
					String s = FormatJson.sub(response) ;
					try {
						JSONObject json = new JSONObject(s) ;
						kktvCopNO = json.getString("CopNo");
						isCopInKKtv = true;
						WLBLog.i("kktvCopNO:" + kktvCopNO);
						//checkMemeber info
						checkPhoneIsKKtvMember(phone, kktvCopNO);
						return ;
					} catch (JSONException e) {
						e.printStackTrace();
						kktvCopNO = "";
					}
				}
				tv_cardno.setVisibility(View.GONE);
				edittext_cardno.setVisibility(View.GONE);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// A network error only clears kktvCopNO. The card fields stay visible, but
				// isCopInKKtv stays false, so submit never uses them.
				kktvCopNO = "" ;
			}
		});
		MyRequstQueue.getinstance(this).add(request);
	}


}
