/*
 * Lets a logged-in user invite a friend by phone number, typed in or picked from contacts. On
 * confirm the number is cleaned and validated, and the server is asked through the isinvite API
 * whether the friend can be invited. On approval, sendSMS texts an invitation from the device. The
 * receiver registered in onCreate waits for the send result and, on success, calls sendSMS2 and
 * opens InvitedSuccessActivity. s_phone is shared by these steps and holds the cleaned number from
 * click to send result, while btn_ok stays unclickable in between.
 */
package com.welmelor.wstore;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welmelor.http_.AppDataMap;
import com.welmelor.http_.AppRequest;
import com.welmelor.http_.AppResponse;
import com.welmelor.tool.UrlInfTool;
import com.welmelor.tool.Utils;
import com.welmelor.tool.WLBLog;
import com.welmelor.wlbmobilepos.BasicActivity;
import com.welmelor.wlbmobilepos.R;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.SecureRandom;

/**
 * 
 * 邀请好友界面
 * 
 */
public class WSInviteFriendActivity extends BasicActivity {

	private EditText et_phone;
	private RelativeLayout ll_txl;
	private Button btn_ok;
	private String phone;
	private String s_phone;
	public String storeID;
	/**
	 * matches() needs the whole string to fit, so only 11 digits, 10 digits, +1 plus 10 digits, or
	 * +86 plus 11 digits pass; spaces are removed before the check.
	 */
	private String regex_phone = "(\\d{11})|(\\d{10})|(\\+1\\d{10})"
			+ "|(\\+86\\d{11})";
	public static Activity activity;
	/**
	 * Used after the country prefix is stripped, so 11 bare digits select the Chinese-language
	 * message (flag 1).
	 */
	private String regex_phone_ch = "(\\d{11})|(\\+86\\d{11})";// 中国
	/**
	 * 10 bare digits select the English message (flag 2).
	 */
	private String regex_phone_fy = "(\\d{10})|(\\+1\\d{10})";// 国外

	private static final int REQUEST_CONTACT = 21;

	private static final String SMS_SEND_ACTION = "SMS_SEND_ACTION";

	private static final String EXTRA_SEND_TOKEN = "send_token";

	/**
	 * 130 random bits printed in base 32, made once per activity instance; it is put into the
	 * sent-status broadcast so the receiver can tell its own broadcasts from others with the same
	 * action.
	 */
	private final String sendToken = new BigInteger(130, new SecureRandom())
			.toString(32);

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The stored sender number (empty if absent) goes into both invitation links as the
		// inviter.
		SharedPreferences infoSp = this.getSharedPreferences("user_info", MODE_PRIVATE);
		phone = infoSp.getString("phone", "");
		setContentView(R.layout.invitefriend);

		// 找视图
		findView();

		// 点击监听
		clickView();

		IntentFilter filter = new IntentFilter(SMS_SEND_ACTION);
		// Registered for the activity's lifetime and unregistered in onDestroy; it must be in
		// place before sendSMS can fire the sent PendingIntent.
		registerReceiver(receiver, filter);
		
		// Holds the most recently created instance in a static field.
		activity = this;

	}

	/**
	 * 找视图
	 */
	public void findView() {
		et_phone = (EditText) findViewById(R.id.et_phone);
		ll_txl = (RelativeLayout) findViewById(R.id.ll_txl);
		btn_ok = (Button) findViewById(R.id.bt_ok);

	}

	/**
	 * 点击监听
	 */
	public void clickView() {
		ll_txl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 通讯录
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_PICK);
				intent.setData(ContactsContract.Contacts.CONTENT_URI);
				// The picked contact comes back in onActivityResult under REQUEST_CONTACT.
				startActivityForResult(intent, REQUEST_CONTACT);

			}
		});

		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				s_phone = et_phone.getText().toString();
				if (null == s_phone || "".equals(s_phone.trim())) {
					Toast.makeText(WSInviteFriendActivity.this, "手机号不能为空",
							Toast.LENGTH_SHORT).show();
				} else {
					// Example: " +86 138 0000 0000 " becomes "+8613800000000", which matches the
					// +86 form; the next step strips it to "13800000000".
					s_phone = s_phone.trim().replaceAll("\\s", "");
					if (!s_phone.matches(regex_phone)) {
						Toast.makeText(WSInviteFriendActivity.this, "手机号格式不对",
								Toast.LENGTH_SHORT).show();
					} else {
						// The +86 check runs first, so a +86 number is never tested for the +1
						// prefix.
						if (s_phone.contains("+86")) {
							s_phone = s_phone.replaceAll("\\+86", "");
						} else if (s_phone.contains("+1")) {
							s_phone = s_phone.replaceAll("\\+1", "");
						}
						// Disabled until the server reply or the SMS send result comes back, so
						// one number is not sent twice.
						btn_ok.setClickable(false);
						AppRequest arqe = AppRequest.newInstance(WSInviteFriendActivity.this);
									arqe.pushVar("api", "isinvite");
									arqe.pushVar("phone",s_phone);
						arqe.request(new AppResponse.Listener<String>() {

							@Override
							public void onSucceed(AppDataMap dmap) {
								// caninvite：0:可以邀请 1：你的好友已被邀请过 2：你的好友已经是会员
								int caninvite =(int) dmap.getVarInt("caninvite");
								// 0 means the friend can be invited, 1 already invited, 2 already
								// a member; other values do nothing.
								switch (caninvite) {
		
								// 发送短信
								case 0:
									// After the prefix strip, a valid number is 11 or 10 bare
									// digits, so one of these branches picks the message language.
									if (null != s_phone
											&& s_phone
													.matches(regex_phone_ch)) {
										if (s_phone.contains("+86")) {
											s_phone.replaceAll("+86", "");
										}
										sendSMS(1);
									} else if (null != s_phone
											&& s_phone
													.matches(regex_phone_fy)) {
										if (s_phone.contains("+1")) {
											s_phone = s_phone.replaceAll("\\+1", "");
										}
										sendSMS(2);
									}
		
									break;
								case 1:
									Toast.makeText(
											WSInviteFriendActivity.this,
											"你的好友已被邀请过", Toast.LENGTH_SHORT)
											.show();
									btn_ok.setClickable(true);
									break;
								case 2:
									Toast.makeText(
											WSInviteFriendActivity.this,
											"你的好友已经是会员", Toast.LENGTH_SHORT)
											.show();
									btn_ok.setClickable(true);
									break;
								}
								
								
							}

							@Override
							public void onFailed(AppDataMap dmap) {
								Toast.makeText(WSInviteFriendActivity.this, dmap.getHead("message"),
										Toast.LENGTH_SHORT).show();
								btn_ok.setClickable(true);
							}
						});

					}
				}
			}
		});

	}

	/**
	 * getResultCode() carries the SmsManager outcome for the sent PendingIntent built in sendSMS.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The token check limits handling to broadcasts made by this instance.
			if (SMS_SEND_ACTION.equals(action)
					&& sendToken.equals(intent.getStringExtra(EXTRA_SEND_TOKEN))) {
				switch (getResultCode()) {
				case Activity.RESULT_OK:// 成功
					// On a successful send, the server webservice call also runs for the same
					// number.
					sendSMS2(s_phone);
					Toast.makeText(WSInviteFriendActivity.this, "短信发送成功",
							Toast.LENGTH_SHORT).show();

					Intent it = new Intent(WSInviteFriendActivity.this,
							InvitedSuccessActivity.class);
					it.putExtra("phone", s_phone);
					startActivity(it);
					btn_ok.setClickable(true);
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:// 失败
				case SmsManager.RESULT_ERROR_RADIO_OFF:
				case SmsManager.RESULT_ERROR_NO_SERVICE:
				case SmsManager.RESULT_ERROR_NULL_PDU:
					Toast.makeText(WSInviteFriendActivity.this, "短信发送失败",
							Toast.LENGTH_SHORT).show();
					btn_ok.setClickable(true);
					break;
				}
			}
		}
	};

	/**
	 * 发送邀请短信
	 */
	public void sendSMS(int flag) {
		try {

			// setPackage keeps the sent broadcast inside this app's package.
			Intent sIntent = new Intent(SMS_SEND_ACTION);
			sIntent.setPackage(getPackageName());
			sIntent.putExtra(EXTRA_SEND_TOKEN, sendToken);
			Intent dIntent = new Intent("DELIVERY_ACTION");
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
			// extras on each send.
			PendingIntent sentIntent = PendingIntent.getBroadcast(
					WSInviteFriendActivity.this, 0, sIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			PendingIntent deliveryIntent = PendingIntent.getBroadcast(
					WSInviteFriendActivity.this, 1, dIntent, 1);

			SmsManager smsManager = SmsManager.getDefault();
			String content = "";

			if (1 == flag) {
				// Both numbers pass through Utils.encryptPhone before going into the m1 (sender)
				// and m2 (friend) query values.
				content = "【微来宝】好友邀请 " + "http://app.example/WLBEC/" + "invitee.php?m1="
						+ Utils.encryptPhone(phone) + "&m2="
						+ Utils.encryptPhone(s_phone);
			} else if (2 == flag) {
				content = "Friends invite " + "http://app.example/WLBEC/" + "invitee.php?m1="
						+ Utils.encryptPhone(phone) + "&m2="
						+ Utils.encryptPhone(s_phone);
			}
			WLBLog.i(content);
			Toast.makeText(WSInviteFriendActivity.this, "短信编辑中", Toast.LENGTH_LONG)
					.show();
			// The result arrives asynchronously at the receiver; only a thrown exception is
			// handled here.
			smsManager.sendTextMessage(s_phone, null, content, sentIntent,
					deliveryIntent);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(WSInviteFriendActivity.this, "短信发送失败",
					Toast.LENGTH_SHORT).show();
			btn_ok.setClickable(true);
		}
	}

	/**
	 * 发送短信接口
	 * 
	 * @param s_phone
	 */
	public void sendSMS2(String s_phone) {

		StringBuilder sb = new StringBuilder();
		if (null != s_phone && s_phone.matches(regex_phone_ch)) {
			if (s_phone.contains("+86")) {
				s_phone.replaceAll("+86", "");
			}
			// For an 11-digit number, noteCommit is called with URL-encoded message text followed
			// by a link holding the sender and friend numbers.
			sb.append("http://app.example/w/").append("webservice.php?")
					.append("fun=noteCommit&mobile=").append(s_phone)
					.append("&content=")
					.append(URLEncoder.encode("您的朋友邀请您加入微铺"))
					.append("http://app.example/WLB/")
					.append("invitee.php?mob=").append(phone)
					.append("/").append(s_phone);
		} else if (null != s_phone && s_phone.matches(regex_phone_fy)) {// 外国
			if (s_phone.contains("+1")) {
				s_phone.replaceAll("+1", "");
			}
			// For a 10-digit number, sendOutseaMsg is called with the same URL layout but English
			// text.
			sb.append("http://app.example/w/").append("webservice.php?")
					.append("fun=sendOutseaMsg&mobile=").append(s_phone)
					.append("&content=")
					.append(URLEncoder.encode("Your friends invite you to join WSTORE"))
					.append("http://app.example/WLB/")
					.append("invitee.php?mob=").append(phone)
					.append("/").append(s_phone);
			Toast.makeText(WSInviteFriendActivity.this, "SMS sending", Toast.LENGTH_SHORT)
			.show();
		}

		// Sends the built URL through UrlInfTool; the return value is not used.
		UrlInfTool.getStringFromURL(sb.toString());

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String phoneNum = null;
		// Any result other than RESULT_OK leaves phoneNum null, so the field is left as it was.
		switch (resultCode) {
		case RESULT_OK:
			switch (requestCode) {
			case REQUEST_CONTACT:
				if (data == null) {
					return;
				}
				ContentResolver resolver = getContentResolver();
				Uri contactData = data.getData();
				if (contactData != null) {
					// managedQuery ties this cursor to the activity lifecycle, so it is not closed
					// here.
					Cursor cursor = managedQuery(contactData, null, null, null,
							null);
					if (cursor.moveToFirst()) {
						String phoneFlag = cursor.getString(cursor
								.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
						String contactID = cursor
								.getString(cursor
										.getColumnIndex(ContactsContract.Contacts._ID));

						// HAS_PHONE_NUMBER is read as text, so only "1" counts as having a number.
						if (phoneFlag.equalsIgnoreCase("1")) {
							phoneFlag = "true";
						} else {
							phoneFlag = "false";
						}

						if (Boolean.parseBoolean(phoneFlag)) {

							Cursor phones = resolver
									.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
											null,
											ContactsContract.CommonDataKinds.Phone.CONTACT_ID
													+ " = " + contactID, null,
											null);
							// Each number of the contact is shown as the title in turn, and
							// phoneNum keeps the last one, which is the one put into et_phone.
							while (phones.moveToNext()) {
								phoneNum = phones
										.getString(phones
												.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
								WSInviteFriendActivity.this.setTitle(phoneNum);
							}
							
							
							phones.close();
						}
					}
				} else {
					return;
				}
				break;
			}

		}
		if (phoneNum != null) {
			et_phone.setText(phoneNum);
		}
	}

	/**
	 * Pairs with registerReceiver in onCreate.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	};
}
