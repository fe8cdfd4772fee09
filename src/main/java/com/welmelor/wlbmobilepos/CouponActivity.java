/*
 * Shows the coupons whose CouponStatus is 0 for the phone number passed in the launching intent,
 * fetched from a web service and split into cash, group and product coupons. onResume and the
 * pull-to-refresh listener clear the shared static lists and call loadCouponInf. That method
 * queries and parses on a background thread and posts the three lists to handler as one MSG_LOADED
 * message. The handler rebuilds cashcouponList in the order cash, group, product, and MBaseAdapter
 * relies on that order to place section titles. Tapping a row, or having exactly one coupon, opens
 * the matching detail screen, and in manual_flag "2" mode a tap first requests an SMS token that
 * is stored in shared preferences.
 */
package com.welmelor.wlbmobilepos;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welmelor.tool.UrlInfTool;
import com.welmelor.widget.MyListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CouponActivity extends BasicActivity {

	/**
	 * Set in onCreate to the latest instance; being static, it reaches this activity from outside.
	 */
	public static CouponActivity obj;
	private MyListView coupon_list;
	// 显示卡券对象列表变量
	private String couponID, couponValue, couponExpiry, memMobile;
	/**
	 * These strings, with those above, are scratch slots: the loader thread overwrites them for
	 * each parsed record, and the UI code overwrites product and couponValue per row, so they hold
	 * only the last value written, never per-coupon state.
	 */
	private String couponExpiry2, couponMinSales;
	private String couponType;
	private String SourceID, product, amount;
	private String _id, copID;
	
	/**
	 * map is the row being handled by checkIFOnly, onItemClick or getView; hashmap is the record
	 * the loader thread is building.
	 */
	private HashMap<String, String> map;
	private HashMap<String, String> hashmap;
	/**
	 * Group coupons (SourceID "3") and, below, product coupons (SourceID "4"); static, so they
	 * outlive an instance and are cleared on every resume and refresh.
	 */
	private static ArrayList<HashMap<String, String>> couponList = new ArrayList<HashMap<String, String>>();
	private static ArrayList<HashMap<String, String>> productList = new ArrayList<HashMap<String, String>>();
	private MBaseAdapter adapter;
	private static final int MSG_LOADED = 21;

	private String flag = "";
	private boolean isFirstLoad = true;
	
	private String _flag = "";
	
	private String phone;
	private LayoutInflater inflater;
	/**
	 * String.matches needs the whole string to match, so this accepts 11 digits starting 12, 13,
	 * 14, 15 or 18, and the next pattern accepts exactly ten digits, e.g. "0912345678".
	 */
	private String phone_regex = "^(12|13|14|15|18)\\d{9}$";// 大陆手机号
	private String phone_regex2 = "\\d{10}$";// 海外号码
	/**
	 * The value "2" makes each row tap request an SMS token; it is forwarded unchanged to every
	 * detail screen.
	 */
	private String manual_flag;
	
	/**
	 * Combined list the adapter shows: cash coupons first, then group coupons, then product
	 * coupons.
	 */
	private static ArrayList<HashMap<String, String>> cashcouponList = new ArrayList<HashMap<String, String>>();
	
	/////下拉刷新////
	private RelativeLayout th_waiting_layout;
	/**
	 * True while a pull refresh is in flight, so getCount reports zero rows instead of the no-data
	 * placeholder.
	 */
	private boolean onRefreshing = false;

	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 50);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupon);
		obj = this;
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Views must be found before clickView and setView attach listeners to coupon_list, and
		// getPhone fills phone before onResume's load builds the query URL.
		findView();
		clickView();
		setView();
		getPhone();
		SparkActivity.activityList.add(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every return to the foreground discards the previous lists and reloads; on the first
		// resume adapter is still null, so the notify is skipped.
		if (couponList != null) {
			couponList.clear();
		}
		if (productList != null) {
			productList.clear();
		}
		if (cashcouponList != null) {
			cashcouponList.clear();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
		loadCouponInf();
		// Safe to create after the load starts, because the result arrives through handler on this
		// same main thread and cannot be processed until onResume returns.
		initAdapter();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/**
	 * Created on the main thread, so handleMessage runs there, which makes it the only place the
	 * loaded lists are written into the shared fields.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOADED:
				// Index 0 is cash, 1 group and 2 product, matching the array built in
				// loadCouponInf.
				ArrayList<HashMap<String, String>>[] lists = (ArrayList<HashMap<String, String>>[]) msg.obj;
				couponList.clear();
				couponList.addAll(lists[1]);
				productList.clear();
				productList.addAll(lists[2]);
				cashcouponList.clear();
				// With 2 cash, 1 group and 3 product coupons, the combined list has cash at 0–1,
				// group at 2 and product at 3–5.
				cashcouponList.addAll(lists[0]);
				cashcouponList.addAll(couponList);
				cashcouponList.addAll(productList);
				// When exactly one coupon exists its detail screen has already been opened, so
				// this list closes; the rest of the handler still runs.
				if (checkIFOnly()) {
					finish();
				}
				th_waiting_layout.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
				// Ends the pull-refresh header state and re-enables the no-data placeholder in
				// getCount.
				coupon_list.setUpdateTime(System.currentTimeMillis());
				coupon_list.onRefreshComplete();
				onRefreshing = false;
				break;
			}

		}
	};

	// 判断当前一类卡券是否只有一个
	public boolean checkIFOnly(){
		// Chooses the detail screen by which keys the entry holds: only cash maps have
		// couponValue, only group maps have product, and only product maps have the capitalized
		// SourceID, so exactly one branch fires. Returns true whenever the list has one entry.
		if(cashcouponList.size() == 1){
			map = cashcouponList.get(0);
			// 转赠单商品名 product
			product = map.get("product");
			// 兑换券 couponValue
			couponValue = map.get("couponValue");
			// Cash and group maps store the source as "sourceID", so this capitalized key exists
			// only on product-coupon maps.
			String _SourceID = map.get("SourceID");
			if (!("").equals(couponValue) && couponValue != null) {
				Intent intent = new Intent(CouponActivity.this, CashMessageActivity.class);
				intent.putExtra("couponValue", map.get("couponValue"));
				intent.putExtra("couponMinSales", map.get("couponMinSales"));
				intent.putExtra("couponExpiry", map.get("couponExpiry"));
				intent.putExtra("GetCouponTime", map.get("GetCouponTime"));
				intent.putExtra("couponExpiry2", map.get("couponExpiry2"));
				intent.putExtra("memMobile", map.get("memMobile"));
				intent.putExtra("sourceID", map.get("sourceID"));
				intent.putExtra("couponID", map.get("couponID"));
				intent.putExtra("copID", map.get("copID"));
				intent.putExtra("_id", map.get("_id"));
				intent.putExtra("CouponStatus", map.get("CouponStatus"));
				intent.putExtra("couponType", map.get("couponType"));
				intent.putExtra("manual_flag", manual_flag);
				intent.putExtra("phone", phone);
				// Marks this launch as the single-coupon case; the tap path in onItemClick sends
				// the same extras without it.
				intent.putExtra("onlyOneFlag", "onlyOne");
				startActivity(intent);
			}
			// 转赠单商品券 couponID
			if (!("").equals(product) && product != null) {
				Intent intent = new Intent(CouponActivity.this, MarketMessageActivity.class);
				intent.putExtra("sourceID", map.get("sourceID"));
				intent.putExtra("couponID", map.get("couponID"));
				intent.putExtra("memMobile", map.get("memMobile"));
				intent.putExtra("copID", map.get("copID"));
				intent.putExtra("_id", map.get("_id"));
				intent.putExtra("CouponStatus", map.get("CouponStatus"));
				intent.putExtra("product", map.get("product"));
				intent.putExtra("amount", map.get("amount"));
				intent.putExtra("manual_flag", manual_flag);
				intent.putExtra("phone", phone);
				intent.putExtra("onlyOneFlag", "onlyOne");
				startActivity(intent);
			}
			// 商品券 cashcouponList
			if ("4".equals(_SourceID)) {// 商品券
				// Product-coupon maps use the capitalized keys the loader wrote (CouponValue,
				// MemMobile, CopID, CouponID), so the extras keep those names.
				Intent intent = new Intent(CouponActivity.this,ProductMessageActicity.class);
				intent.putExtra("SourceID", map.get("SourceID"));
				intent.putExtra("CouponValue", map.get("CouponValue"));
				intent.putExtra("MemMobile", map.get("MemMobile"));
				intent.putExtra("CopID", map.get("CopID"));
				intent.putExtra("CouponID", map.get("CouponID"));
				intent.putExtra("_id", map.get("_id"));
				intent.putExtra("manual_flag", manual_flag);
				intent.putExtra("phone", phone);
				intent.putExtra("GetCouponTime", map.get("GetCouponTime"));
				intent.putExtra("ProdName", map.get("ProdName"));
				intent.putExtra("onlyOneFlag", "onlyOne");
				startActivity(intent);
			}
			return true;
		}
		return false;
	}
	// 初始化UI组件
	public void findView() {
		coupon_list = (MyListView) findViewById(R.id.coupon_list);
		th_waiting_layout = (RelativeLayout) findViewById(R.id.th_waiting_layout);
	}

	// 设置下拉刷新监听
	public void setView() {
		// Rows are cleared and the adapter notified before reloading so old coupons vanish at
		// once; onRefreshing makes the empty list show no placeholder meanwhile.
		coupon_list.setonRefreshListener(new MyListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				if (couponList != null) {
					couponList.clear();
				}
				if (productList != null) {
					productList.clear();
				}
				if (cashcouponList != null) {
					cashcouponList.clear();
					adapter.notifyDataSetChanged();
				}
				onRefreshing = true;
				loadCouponInf();
			}
		});
	}

	// 单击item跳转到卡券详情页
	public void clickView() {
		coupon_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String str = "";
				// The size check means a tap on the no-data placeholder row does nothing.
				if(isConnect() && cashcouponList.size() != 0){
					// 发送短信验证码
					if ("2".equals(manual_flag)) {
						// A mainland number uses sendToken and a ten-digit number uses
						// sendOutseaMsg; the response goes to getToken, which stores the token.
						if (phone != null && phone.matches(phone_regex)) {
							str = UrlInfTool.getStringFromURL("http://w.coupon-service.example/w/webservice.php?fun=sendToken" +
																				 "&mobile=" + phone);
						}
						else if (phone != null && phone.matches(phone_regex2)) {
							str = UrlInfTool.getStringFromURL("http://w.coupon-service.example/w/webservice.php?fun=sendOutseaMsg"
						            + "&mobile="+ phone + "&content=token&copName=DemoStore");
						}
						getToken(str);
					}
					
					// 列表含下拉刷新头部，位置需减一
					map = cashcouponList.get(position - 1);
					// 转赠单商品名 product
					product = map.get("product");
					// 兑换券 couponValue
					couponValue = map.get("couponValue");
					// The list header takes position 0, so tapping the first coupon gives position
					// 1 and index 0. The key tests below match checkIFOnly, so one detail screen
					// opens per tap.
					String _SourceID = map.get("SourceID");
					if (!("").equals(couponValue) && couponValue != null) {
						Intent intent = new Intent(CouponActivity.this, CashMessageActivity.class);
						intent.putExtra("couponValue", map.get("couponValue"));
						intent.putExtra("couponMinSales", map.get("couponMinSales"));
						intent.putExtra("couponExpiry", map.get("couponExpiry"));
						intent.putExtra("GetCouponTime", map.get("GetCouponTime"));
						intent.putExtra("couponExpiry2", map.get("couponExpiry2"));
						intent.putExtra("memMobile", map.get("memMobile"));
						intent.putExtra("sourceID", map.get("sourceID"));
						intent.putExtra("couponID", map.get("couponID"));
						intent.putExtra("copID", map.get("copID"));
						intent.putExtra("_id", map.get("_id"));
						intent.putExtra("CouponStatus", map.get("CouponStatus"));
						intent.putExtra("couponType", map.get("couponType"));
						intent.putExtra("manual_flag", manual_flag);
						intent.putExtra("phone", phone);
						startActivity(intent);
					}
					// 转赠单商品券 couponID
					if (!("").equals(product) && product != null) {
						Intent intent = new Intent(CouponActivity.this, MarketMessageActivity.class);
						intent.putExtra("sourceID", map.get("sourceID"));
						intent.putExtra("couponID", map.get("couponID"));
						intent.putExtra("memMobile", map.get("memMobile"));
						intent.putExtra("copID", map.get("copID"));
						intent.putExtra("_id", map.get("_id"));
						intent.putExtra("CouponStatus", map.get("CouponStatus"));
						intent.putExtra("product", map.get("product"));
						intent.putExtra("amount", map.get("amount"));
						intent.putExtra("manual_flag", manual_flag);
						intent.putExtra("phone", phone);
						startActivity(intent);
					}
					// 商品券 cashcouponList
					if ("4".equals(_SourceID)) {// 商品券
						Intent intent = new Intent(CouponActivity.this,ProductMessageActicity.class);
						intent.putExtra("SourceID", map.get("SourceID"));
						intent.putExtra("_id", map.get("_id"));
						intent.putExtra("CouponValue", map.get("CouponValue"));
						intent.putExtra("MemMobile", map.get("MemMobile"));
						intent.putExtra("CopID", map.get("CopID"));
						intent.putExtra("CouponID", map.get("CouponID"));
						intent.putExtra("manual_flag", manual_flag);
						intent.putExtra("phone", phone);
						intent.putExtra("GetCouponTime", map.get("GetCouponTime"));
						intent.putExtra("ProdName", map.get("ProdName"));
						startActivity(intent);
					}
				}	
			}
		});
	}

	/**
	 * Both values stay null when the intent lacks these extras; phone feeds the query URL and the
	 * regex checks.
	 */
	public void getPhone() {
		Intent intent = getIntent();
		if (intent != null) {
			phone = intent.getStringExtra("phone");
			manual_flag = intent.getStringExtra("manual_flag");
		}
	}

	/**
	 * A new adapter on each resume holds no state of its own; it reads the static lists directly.
	 */
	public void initAdapter() {
		adapter = new MBaseAdapter();
		coupon_list.setAdapter(adapter);
	}

	class MBaseAdapter extends BaseAdapter {

		// item总数
		@Override
		public int getCount() {

			// An empty list outside a refresh yields one row, used to show the no-data text;
			// during a refresh it yields none.
			return cashcouponList.size() == 0 && !onRefreshing ? 1 : cashcouponList.size();
		}

		// 获取指定下标对象
		@Override
		public Object getItem(int position) {

			return cashcouponList.get(position);
		}

		// 获取指定下标对象id
		@Override
		public long getItemId(int position) {

			return position;
		}

		// 获取对应下标item视图
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is ignored and a fresh row is inflated each time, so visibility changes
			// below never carry over from another row.
			View view = inflater.inflate(R.layout.coupon_item, null);
			// 声明组件对象
			TextView textView_title;
			TextView textView_noData;
			TextView textView_productName;
			TextView textView_amount;
			TextView textView_cashcoupon_face;
			TextView textView_mincost;
			TextView textView_CouponExpiry;

			LinearLayout linearLayout_productName;
			LinearLayout linearLayout_amount;
			LinearLayout linearLayout_cashcoupon_face;
			LinearLayout linearLayout_mincost;
			LinearLayout linearLayout_CouponExpiry;
			// 初始化组件
			textView_title = (TextView) view.findViewById(R.id.textView_title);
			textView_noData = (TextView) view.findViewById(R.id.textView_noData);
			textView_productName = (TextView) view.findViewById(R.id.textView_productName);
			textView_amount = (TextView) view.findViewById(R.id.textView_amount);
			textView_cashcoupon_face = (TextView) view.findViewById(R.id.textView_cashcoupon_face);
			textView_mincost = (TextView) view.findViewById(R.id.textView_mincost);
			textView_CouponExpiry = (TextView) view.findViewById(R.id.textView_CouponExpiry);

			linearLayout_productName = (LinearLayout) view.findViewById(R.id.linearLayout_productName);
			linearLayout_amount = (LinearLayout) view.findViewById(R.id.linearLayout_amount);
			linearLayout_cashcoupon_face = (LinearLayout) view.findViewById(R.id.linearLayout_cashcoupon_face);
			linearLayout_mincost = (LinearLayout) view.findViewById(R.id.linearLayout_mincost);
			linearLayout_CouponExpiry = (LinearLayout) view.findViewById(R.id.linearLayout_CouponExpiry);

			if (cashcouponList.size() == 0) {
				textView_noData.setVisibility(View.VISIBLE);
			} else {
				// This index equals the number of cash coupons, i.e. the first group row: with 2
				// cash, 1 group and 3 product coupons it is 6-1-3=2.
				if (position == cashcouponList.size() - couponList.size() - productList.size()) {
					textView_title.setVisibility(View.VISIBLE);
					textView_title.setText(getResources().getString(R.string.groupCoupon));
				} 
				if (cashcouponList.size() == 0) {
					if (position == cashcouponList.size() - productList.size()) {
						textView_title.setVisibility(View.VISIBLE);
						textView_title.setText(getResources().getString(R.string.productCoupon));
					}
				} else {
					// First product row: 6-3=3 in the same example. With no group coupons both
					// indexes coincide (2 cash, 3 product gives 2), and this later setText makes
					// the product title win.
					if (position == cashcouponList.size() - productList.size()) {
						textView_title.setVisibility(View.VISIBLE);
						textView_title.setText(getResources().getString(R.string.productCoupon));
					}
				}
				
				// Adapter positions exclude the header, so no minus one is needed here, unlike
				// onItemClick.
				map = cashcouponList.get(position);
				// 转赠单商品名 product
				product = map.get("product");
				// 兑换券 couponValue
				couponValue = map.get("couponValue");
				String _SourceID = map.get("SourceID");
				// 转赠单商品券 couponID
				if (!("").equals(product) && product != null) {
					textView_noData.setVisibility(View.GONE);
					linearLayout_productName.setVisibility(View.VISIBLE);
					linearLayout_amount.setVisibility(View.VISIBLE);
					textView_productName.setText(map.get("product"));
					textView_amount.setText(map.get("amount"));
				}
				// 商品券
				if ("4".equals(_SourceID)) {
					// 商品券面值
					linearLayout_cashcoupon_face.setVisibility(View.VISIBLE);
					// Sets the row height in pixels directly on the existing layout params.
					textView_cashcoupon_face.getLayoutParams().height = 100;
					textView_cashcoupon_face.setText(map.get("CouponValue"));
				}
				// 兑换券
				else {
					if ((!("").equals(couponValue)) && couponValue != null) {
						// Cash coupons come first in the combined list, so their title belongs
						// only on row 0.
						if (position == 0) {
							textView_title.setVisibility(View.VISIBLE);
							textView_title.setText(getResources().getString(R.string.cashCoupon));
						} 
						textView_noData.setVisibility(View.GONE);
						// 兑换券面值
						linearLayout_cashcoupon_face.setVisibility(View.VISIBLE);
						// 消费兑换券最低消费
						linearLayout_mincost.setVisibility(View.VISIBLE);
						// 兑换券过期时间
						linearLayout_CouponExpiry.setVisibility(View.VISIBLE);
						textView_cashcoupon_face.setText(map.get("couponValue"));
						textView_mincost.setText(map.get("couponMinSales"));
						textView_CouponExpiry.setText(map.get("couponExpiry"));
					}
				}
			
			}
			return view;
		}
	}

	// 获取卡券信息（后台有数据在执行）
	public void loadCouponInf() {
		// Runs the network query off the main thread. The message is posted even when offline or
		// when parsing fails, so the handler always runs, the refresh always ends and the lists
		// may be empty.
		new Thread(new Runnable() {

			@Override
			public void run() {
				String url = "";
				ArrayList<HashMap<String, String>> cashList = new ArrayList<HashMap<String, String>>();
				ArrayList<HashMap<String, String>> groupList = new ArrayList<HashMap<String, String>>(), prodList = new ArrayList<HashMap<String, String>>();
				SharedPreferences sp = CouponActivity.this.getSharedPreferences("user_info", MODE_PRIVATE);
				// CopID is inserted unquoted, as a JSON number, in the where clause; phone is
				// quoted.
				String _copID = sp.getString("copID", "").trim();
						if (isConnect()) {
							url = "http://w.coupon-service.example/w/webservice.php?fun=queryDBService&table=MemCoupon&where={\"MemMobile\":\""
									+ phone + "\",\"CopID\":" + _copID+ ",\"CouponStatus\":0}";
							if (isConnect()) {
								String str = UrlInfTool.getStringFromURL(url).trim();
								// Wraps the response so a top-level JSON array can be read through
								// JSONObject: "[{...}]" becomes {"a":[{...}]}.
								str = "{\"a\":" + str + "}";
								try {
									JSONObject jsonObject = new JSONObject(str);
									// 获取数组对象
									JSONArray array = jsonObject.getJSONArray("a");
									for (int i = 0; i < array.length(); i++) {
										JSONObject json = (JSONObject) array.get(i);
										// A null entry stops the loop, keeping the records already
										// parsed.
										if (json == null) {
											break;
										}
										SourceID = json.getString("SourceID").trim();
										// "4" is a product coupon, "3" a group coupon, and
										// anything else a cash coupon. A missing field throws
										// JSONException, caught outside the loop, so later records
										// are dropped but earlier ones are kept.
										if ("4".equals(SourceID)) {
											hashmap = new HashMap<String, String>();
											String CouponValue = json
													.getString("CouponValue").trim();
											memMobile = json.getString("MemMobile").trim();
											String CouponID = json.getString("CouponID").trim();
											copID = json.getString("CopID").trim();
											_id = json.getString("_id").trim();
											String GetCouponTime = json.getString("GetCouponTime");
											String ProdName = json.getString("ProdName");
											
											hashmap.put("SourceID", SourceID);
											hashmap.put("CouponValue", CouponValue);
											hashmap.put("MemMobile", memMobile);
											hashmap.put("CopID", copID);
											hashmap.put("CouponID", CouponID);
											hashmap.put("GetCouponTime", GetCouponTime);
											hashmap.put("_id", _id);
											hashmap.put("ProdName", ProdName);
											prodList.add(hashmap);
										} else if ("3".equals(SourceID)) {
											hashmap = new HashMap<String, String>();
											product = json.getString("product").trim();
											amount = json.getString("amount").trim();
											// Stored under the lowercase key "sourceID", which
											// keeps group maps out of the product branches that
											// test "SourceID".
											SourceID = json.getString("SourceID").trim();
											couponID = json.getString("CouponID").trim();
											memMobile = json.getString("MemMobile").trim();
											copID = json.getString("CopID").trim();
											_id = json.getString("_id").trim();
											hashmap.put("product", product);
											hashmap.put("amount", amount);
											hashmap.put("sourceID", SourceID);
											hashmap.put("couponID", couponID);
											hashmap.put("memMobile", memMobile);
											hashmap.put("copID", copID);
											hashmap.put("_id", _id);
											// Group and cash maps carry CouponStatus as the fixed
											// string "1", not a value read from the record.
											hashmap.put("CouponStatus", "1");
											groupList.add(hashmap);
										} else {
											hashmap = new HashMap<String, String>();
											couponValue = json.getString("CouponValue");
											couponMinSales = json.getString("CouponMinSales");
											couponExpiry = json.getString("CouponExpiry").trim();
											memMobile = json.getString("MemMobile").trim();
											SourceID = json.getString("SourceID").trim();
											couponID = json.getString("CouponID").trim();
											copID = json.getString("CopID").trim();
											couponType = json.getString("CouponType").trim();
											_id = json.getString("_id").trim();
											String GetCouponTime = json.getString("GetCouponTime");
											// Expired cash coupons are skipped. couponExpiry2
											// keeps the full timestamp, while couponExpiry is cut
											// to the part before "T" for display.
											boolean ifTimeOver = campareDate(couponExpiry.trim());
											if (!ifTimeOver) {
												hashmap.put("couponExpiry2",couponExpiry);
												// 有效期
												if (!("").equals(couponExpiry)&& couponExpiry != null) {
													couponExpiry=string2date(couponExpiry);
												}
												hashmap.put("couponValue", couponValue);
												hashmap.put("couponMinSales",couponMinSales);
												hashmap.put("couponExpiry", couponExpiry);
												hashmap.put("memMobile", memMobile);
												hashmap.put("sourceID",SourceID);
												hashmap.put("couponID",couponID);
												hashmap.put("copID",copID);
												hashmap.put("_id",_id);
												hashmap.put("CouponStatus","1");
												hashmap.put("couponType",couponType);
												hashmap.put("GetCouponTime", GetCouponTime);
												cashList.add(hashmap);
											}
										}
									}
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
							}
				}
				Message msg = new Message();
				msg.what = MSG_LOADED;
				// The order cash, group, product must match the indexes read in handleMessage.
				msg.obj = new ArrayList[] { cashList, groupList, prodList };
				handler.sendMessage(msg);
		}}).start();
	}

	// 判断卡券是否已过期（过期时间早于当前时间返回true）
	public boolean campareDate(String couponExpiry) {
		// Replaces "T" with a space and drops the last four characters so the rest fits
		// "yyyy-MM-dd HH:mm:ss", then returns true only when the expiry is earlier than now.
		boolean ifTimeOut = false;
		Date curDate = new Date();
		Date date = null;
		String s = couponExpiry.replace('T', ' ');
		String dateStr = s.substring(0, s.length() - 4);

		SimpleDateFormat formate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			date = formate.parse(dateStr);
		} catch (ParseException e) {

			e.printStackTrace();
		}
		long expiryTime = date.getTime();
		long curTime = curDate.getTime();
		if (expiryTime < curTime) {
			ifTimeOut = true;
		}
		return ifTimeOut;
	}

	public String string2date(String CouponExpiry) {
		// Returns the text before the first "T"; without a "T" the whole string comes back.
		String[] couponTiem = CouponExpiry.split("T");
		return couponTiem[0];

	}
	
	/**
	 * Parses the SMS service reply; on code 0 it takes "token" for a mainland number or "msg" for
	 * a ten-digit number. A number matching neither stores an empty string. commit writes
	 * "smsToken" synchronously for the detail screens to read.
	 */
	public void getToken(String str){
		try {
			String token = "";
			JSONTokener jsonParser = new JSONTokener(str);
			JSONObject json = (JSONObject) jsonParser.nextValue();
			int security_code = json.getInt("code");

			if (security_code == 0) {
				// 大陆号码取token，海外号码取msg
				if (phone != null && phone.matches(phone_regex)) {
					token = json.getString("token");
				}
				else if (phone != null && phone.matches(phone_regex2)) {
					token = json.getString("msg");
				}
				SharedPreferences sp = getSharedPreferences("user_info", MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("smsToken", token + "");
				editor.commit();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
