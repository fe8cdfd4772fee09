/*
 * Shows one member's coupons on two pages, taken from CashCouponActivity.getInstance() and
 * MarketCouponActivity.getInstance(), with one page visible at a time under two buttons. The data
 * lives in two static lists that the pages read through the getters. loadCoupon queries the web
 * service on a background thread. On the main thread, the handler rebuilds both lists through
 * parse and then broadcasts "loaded" and/or "couponloaded" so the pages refresh. A "couponReload"
 * broadcast from either page starts a new load for that page only.
 */
package com.welmelor.wlbmobilepos;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.welmelor.tool.TimeTool;
import com.welmelor.tool.UrlInfTool;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @ClassName: ShowCouponActivity
 * @Description: 会员卡券分页显示:兑换券(CashCouponActivity)和团购券(MarketCouponActivity)
 * 
 */
public class ShowCouponActivity extends FragmentActivity implements View.OnClickListener {
	/**
	 * Message code for a finished load; the handler ignores any other what value.
	 */
	private static final int MSG_LOADED = 21;
	// 两个分页共用的卡券列表
	private static ArrayList<HashMap<String, String>> cashcouponList = new ArrayList<HashMap<String, String>>();
	private static ArrayList<HashMap<String, String>> couponList = new ArrayList<HashMap<String, String>>();
	/**
	 * Member phone from the launching intent, placed into the query's where clause.
	 */
	private String phone;

	public static ArrayList<HashMap<String, String>> getCashcouponList() {
		return cashcouponList;
	}

	public static ArrayList<HashMap<String, String>> getCouponList() {
		return couponList;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupontab);
		phone = getIntent().getStringExtra("phone");
		// Cleared before the pages are attached so they never show an earlier member's coupons
		// while the first load runs.
		cashcouponList.clear();
		couponList.clear();
		// Both pages are added at once and the group-buy page is hidden, so switching tabs only
		// toggles visibility and each page keeps its state.
		getSupportFragmentManager().beginTransaction()
				.add(android.R.id.tabcontent, CashCouponActivity.getInstance())
				.add(android.R.id.tabcontent, MarketCouponActivity.getInstance())
				.hide(MarketCouponActivity.getInstance()).commit();
		findViewById(R.id.button_cashcoupon).setOnClickListener(this);
		findViewById(R.id.button_coupon).setOnClickListener(this);
		registerReceiver(receiver, new IntentFilter("couponReload"));
		// Joins the shared list of cashier screens that are closed together.
		SparkActivity.activityList.add(this);
		// A null flag makes the handler send both page broadcasts.
		loadCoupon(null);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	// 切换分页
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_cashcoupon:
			getSupportFragmentManager().beginTransaction()
					.show(CashCouponActivity.getInstance())
					.hide(MarketCouponActivity.getInstance()).commit();
			break;
		case R.id.button_coupon:
			getSupportFragmentManager().beginTransaction()
					.show(MarketCouponActivity.getInstance())
					.hide(CashCouponActivity.getInstance()).commit();
			break;
		}
	}

	// 分页下拉刷新时重新取卡券,flag为"2"是团购券页
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any flag other than "2", including a missing one, reloads for the exchange-coupon
			// page.
			loadCoupon("2".equals(intent.getStringExtra("flag")) ? "2" : "1");
		}
	};

	// 取会员未使用的卡券(后台线程),flag为null时两页都通知
	public void loadCoupon(final String flag) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				SharedPreferences sp = getSharedPreferences("user_info", MODE_PRIVATE);
				// copID goes into the where clause unquoted, so it must be numeric text for that
				// clause to be valid JSON.
				String copID = sp.getString("copID", "").trim();
				String url = "http://w.coupon-service.example/w/webservice.php?fun=queryDBService&table=MemCoupon&where={\"MemMobile\":\""
						+ phone + "\",\"CopID\":" + copID + ",\"CouponStatus\":0}";
				// The body and the flag travel in one String array: index 0 holds the trimmed
				// response, index 1 the flag, which may be null.
				Message msg = handler.obtainMessage(MSG_LOADED, new String[] {
						UrlInfTool.getStringFromURL(url).trim(), flag });
				handler.sendMessage(msg);
			}
		}).start();
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_LOADED) {
				String[] result = (String[]) msg.obj;
				// Both lists are rebuilt even when only one page asked, because one query returns
				// both kinds of coupon.
				cashcouponList.clear();
				couponList.clear();
				parse(result[0]);
				// Trace: flag null sends both broadcasts, "1" sends only "loaded", and "2" sends
				// only "couponloaded".
				if (!"2".equals(result[1])) {
					sendBroadcast(new Intent("loaded"));
				}
				if (!"1".equals(result[1])) {
					sendBroadcast(new Intent("couponloaded"));
				}
			}
		}
	};

	// 兑换券(未过期)放入cashcouponList,团购券(SourceID为3)放入couponList
	public void parse(String str) {
		// Expiry is checked by comparing strings, which orders by time only when this text and
		// CouponExpiry share one fixed-width layout.
		String now = new TimeTool().getCurrentTime();
		try {
			JSONArray array = new JSONArray(str);
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				// getString throws on a missing key, which ends the loop through the catch:
				// entries added before that stay in the lists and the rest are dropped.
				String sourceID = json.getString("SourceID").trim();
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("sourceID", sourceID);
				map.put("couponID", json.getString("CouponID").trim());
				map.put("memMobile", json.getString("MemMobile").trim());
				map.put("copID", json.getString("CopID").trim());
				map.put("_id", json.getString("_id").trim());
				// Each kept entry is tagged CouponStatus "1", whatever the server sent; the query
				// itself asks only for status 0.
				map.put("CouponStatus", "1");
				// SourceID 3 goes to the group-buy list, 4 is skipped, and any other value is
				// treated as an exchange coupon.
				if ("3".equals(sourceID)) {
					map.put("product", json.getString("product").trim());
					map.put("amount", json.getString("amount").trim());
					couponList.add(map);
				} else if (!"4".equals(sourceID)) {
					String couponExpiry = json.getString("CouponExpiry").trim();
					// Expired coupons are skipped; an expiry equal to now is kept.
					if (couponExpiry.compareTo(now) < 0) {
						continue;
					}
					map.put("couponValue", json.getString("CouponValue"));
					map.put("couponMinSales", json.getString("CouponMinSales"));
					// couponExpiry keeps only the text before "T", while couponExpiry2 keeps the
					// full value.
					map.put("couponExpiry", couponExpiry.split("T")[0]);
					map.put("couponExpiry2", couponExpiry);
					map.put("couponType", json.getString("CouponType").trim());
					map.put("GetCouponTime", json.getString("GetCouponTime"));
					cashcouponList.add(map);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
