/*
 * Lists the bonus records of the last seven days for the phone number kept in the "user_info"
 * preferences, with the total passed in as an extra. onCreate builds the views and starts a worker
 * thread. getBonusDetail queries a web service, masks phones and reformats times into totallist,
 * then posts MSG_LOADED to handler. On the main thread, add2List copies 30 rows at a time from
 * totallist into lists, which MBaseAdapter displays. The scroll listener posts MSG_ADDCASHCOUPON
 * near the end of the list to page in more, until a short page turns loading off.
 */
package com.welmelor.wlbmobilepos;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welmelor.Zxing.CaptureActivity;
import com.welmelor.tool.UrlInfTool;
import com.welmelor.widget.MyListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BonusActivity extends BasicActivity {
	private Button button_back;
	private MyListView bonus_list;
	private LayoutInflater mInflater;
	/**
	 * True while more cached rows may remain; add2List clears it when a page comes up short, which
	 * stops the scroll listener from requesting more.
	 */
	private boolean isload = true;
	/**
	 * Next index into totallist to copy; count below is the page size of 30.
	 */
	private int start = 0;
	private int count = 30;
	private MBaseAdapter adapter;
	private HashMap<String, String> map;
	/**
	 * totallist holds every fetched record; lists holds only the rows paged in so far, starting
	 * with a header row, and is what the adapter shows.
	 */
	private ArrayList<HashMap<String, String>> totallist;
	private ArrayList<HashMap<String, String>> lists;
	private LinearLayout layoutbtn;
	private ViewGroup.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);
	private RelativeLayout th_waiting_layout;
	private String totalBonus;
	private String salesMobile;
	private String usedTime;
	private String bonusValue;
	private static final int MSG_ADDCASHCOUPON = 21;
	private static final int MSG_LOADED = 22;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bonus);

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		totallist = new ArrayList<HashMap<String, String>>();
		lists = new ArrayList<HashMap<String, String>>();

		// The first list row is a header built from string resources under the same keys getView
		// reads, so data rows start at adapter position 1.
		map = new HashMap<String, String>();
		map.put("phone", getResources().getString(R.string.MemMobile));
		map.put("bonusValue", getResources().getString(R.string.bonus));
		map.put("usedTime", getResources().getString(R.string.tradeTime));
		lists.add(map);

		Intent intent = getIntent();
		if (intent != null) {
			totalBonus = intent.getStringExtra("totalBonus");
		}

		findView();

		setView();

		clickView();

		initListview();

		initFootbar();

		// The fetch runs off the main thread; the views and footer created above must already
		// exist because the result comes back through handler.
		new Thread(new Runnable() {

			@Override
			public void run() {
				getBonusDetail();
			}
		}).start();

	}

	@Override
	protected void onResume() {
		super.onResume();
		SparkActivity.activityList.add(BonusActivity.this);
	}

	// 列表变更和监听
	public void initListview() {
		adapter = new MBaseAdapter();
		bonus_list.setAdapter(adapter);
		bonus_list.setOnScrollListener(new AbsListView.OnScrollListener() {
			private int firstVisibleItem;
			private boolean isLastRow = false;
			private int currentItem;
			private int totalCount;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& isLastRow) {

					Message msg = new Message();
					msg.what = MSG_ADDCASHCOUPON;
					handler.sendMessage(msg);

					// Reset so one settle produces one page request until onScroll arms it again.
					isLastRow = false;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// A load is armed when fewer than two items lie past the last visible one. With 31
				// items and the first 30 visible, 29 < 30, so it arms. The request fires only once
				// scrolling goes idle.
				currentItem = firstVisibleItem + visibleItemCount;
				totalCount = totalItemCount;
				if ((totalCount > 0 && (totalCount - 2) < currentItem)
						&& isload) {
					isLastRow = true;
					this.firstVisibleItem = firstVisibleItem;
				}
			}
		});

	}

	/**
	 * Created on the main thread, so handleMessage runs there even when the message comes from the
	 * fetch thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ADDCASHCOUPON:
				add2List();
				break;
			case MSG_LOADED:
				// The loading footer is attached only if at least one full page exists; add2List
				// then copies the first page and removes the footer when fewer than 30 rows
				// remain.
				if (totallist.size() >= 30) {
					bonus_list.addFooterView(layoutbtn);
				}
				add2List();

				th_waiting_layout.setVisibility(View.GONE);
				break;

			default:
				break;
			}

		}

	};

	public void add2List() {
		int i;
		// Copies up to count rows from the start cursor. With 45 cached rows, the first call
		// copies 30 and the second copies 15; since 15 < 30, loading stops and the footer is
		// removed. With exactly 30 rows, the next call copies none and stops.
		for (i = 0; i < count; i++) {
			if (start < totallist.size()) {
				lists.add(totallist.get(start));
				start++;
			} else {
				break;
			}
		}
		adapter.notifyDataSetChanged();
		if (i < count) {
			isload = false;// 说明画面没有可以显示的数据了，此时，让它不响应滚动事件
			bonus_list.removeFooterView(layoutbtn);
		}

	}

	private void testData() {
		for (int i = 0; i < 100; i++) {
			map = new HashMap<String, String>();
			map.put("phone", "*******" + (i + 6775));
			map.put("bonus", (i) + "");
			map.put("out", "1");
			totallist.add(map);
		}

		if (totallist.size() >= 30) {
			bonus_list.addFooterView(layoutbtn);
		}

	}

	/**
	 * Reads lists directly; recycled rows keep a ViewHolder in their tag, so findViewById runs
	 * only for newly inflated rows.
	 */
	class MBaseAdapter extends BaseAdapter {

		private ViewHolder holder;

		class ViewHolder {
			private TextView textView_phone;
			private TextView textView_bonus;
			private TextView textView_time;
		}

		@Override
		public int getCount() {
			return lists.size();
		}

		@Override
		public Object getItem(int position) {
			return lists.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.bonus_item, null);
				holder.textView_phone = (TextView) convertView
						.findViewById(R.id.textView_phone);
				holder.textView_bonus = (TextView) convertView
						.findViewById(R.id.textView_bonus);
				holder.textView_time = (TextView) convertView
						.findViewById(R.id.textView_time);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			map = (HashMap<String, String>) getItem(position);
			holder.textView_phone.setText(map.get("phone"));
			holder.textView_bonus.setText(map.get("bonusValue"));
			holder.textView_time.setText(map.get("usedTime"));

			return convertView;
		}

	}

	/**
	 * 绑定View
	 */
	public void findView() {
		button_back = (Button) findViewById(R.id.button_back);

		bonus_list = (MyListView) findViewById(R.id.bonus_list);

		th_waiting_layout = (RelativeLayout) findViewById(R.id.th_waiting_layout);
	}

	/**
	 * 设置View
	 */
	public void setView() {
		TextView textView_bonus = (TextView) findViewById(R.id.textView_bonus);
		// A null or empty totalBonus shows a zero amount.
		if (totalBonus != null && !("".equals(totalBonus))) {
			textView_bonus.setText("￥:" + totalBonus);
		} else {
			textView_bonus.setText("￥0");
		}
	}

	/**
	 * 注册Listener
	 */
	public void clickView() {
		button_back.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The back button opens CaptureActivity instead of finishing this one; through
				// BasicActivity, the start animation plays.
				Intent intent = new Intent(BonusActivity.this,
						CaptureActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * 定义footbar
	 */
	public void initFootbar() {
		// Footer row with a spinner and loading text; it is built here but only attached by the
		// MSG_LOADED handler.
		TextView text = new TextView(this);
		text.setText(R.string.kkyh_loading);
		text.setTextSize(20);

		ProgressBar footBar = new ProgressBar(this);
		layoutbtn = new LinearLayout(this);
		layoutbtn.setOrientation(LinearLayout.HORIZONTAL);
		layoutbtn.addView(footBar, mLayoutParams);
		layoutbtn.addView(text, mLayoutParams);
		layoutbtn.setGravity(Gravity.CENTER);
		layoutbtn.setVisibility(View.VISIBLE);
	}

	public void getBonusDetail() {
		String url = "";

		SharedPreferences sp = getSharedPreferences("user_info",
				Context.MODE_PRIVATE);

		// Uses the phone saved in the shared "user_info" preferences, trimmed; it is empty if
		// never saved.
		String phone = sp.getString("phone", "");
		if (phone != null) {
			phone = phone.trim();
		}

		// The where clause selects records whose UsedTime is at or after getEndTime (seven days
		// ago) and before getStartTime (now), for this phone.
		url = "http://w.bonus-service.example/w/webservice.php?fun=queryDBService&table=SalesBonus&where={"
				+ "\"UsedTime\": {\"$gte\": \""
				+ getEndTime()
				+ "\", \"$lt\": \""
				+ getStartTime()
				+ "\"},\"SalesMobile\" : \""
				+ phone + "\"}";

		if (isConnect()) {
			String str = UrlInfTool.getStringFromURL(url);
			// Wrapping the response as the value of "a" lets a top-level JSON array be parsed with
			// JSONObject; a non-array response throws and is caught below, leaving totallist
			// empty.
			str = "{\"a\":" + str + "}";
			JSONObject json = null;
			try {
				JSONArray array = new JSONObject(str).getJSONArray("a");

				for (int i = 0; i < array.length(); i++) {
					json = (JSONObject) array.get(i);
					if (json != null) {
						bonusValue = json.getString("BonusValue");
						if (bonusValue != null) {
							bonusValue = bonusValue.trim();
						}

						// getString throws when a key is missing, which ends the loop through the
						// catch while keeping the rows added so far.
						salesMobile = json.getString("MemMobile").trim();
						if (salesMobile != null) {
							salesMobile = salesMobile.trim();
						}

						usedTime = json.getString("UsedTime");
						if (usedTime != null) {
							usedTime = usedTime.trim();
						}

						map = new HashMap<String, String>();
						map.put("phone", changePhoneFormat(salesMobile));
						map.put("bonusValue", bonusValue);
						map.put("usedTime", changeTimeFormat(usedTime));
						totallist.add(map);

					} else {
						break;
					}
				}
			} catch (Exception e) {

			}
		}
		// Sent whether or not the request ran or parsed, so the waiting layout is always hidden.
		Message msg = new Message();
		msg.what = MSG_LOADED;
		handler.sendMessage(msg);
	}

	/**
	 * 转换电话号码
	 */
	public String changePhoneFormat(String phone) {
		String _phone = phone;

		// Keeps only the last four characters, so a number ending in 5678 becomes "***5678"; four
		// characters or fewer are kept whole after the stars.
		if (phone != null && phone.length() > 4) {
			_phone = phone.substring(phone.length() - 4, phone.length());
		}
		return "***" + _phone;
	}

	/**
	 * 转换时间格式
	 */
	public String changeTimeFormat(String time) {
		String _time = "";
		// Input shaped YYYY-MM-DDThh:mm:ss.fffZ becomes YYYY/MM/DD hh:mm:ss. With no "T" the
		// result is empty; with no fractional dot, only the date and a trailing space remain.
		String[] parts = time.split("T");
		if (parts != null && parts.length > 1) {
			_time += parts[0] + " ";

			String[] timeParts = parts[1].split("\\.");

			if (timeParts != null && timeParts.length > 1) {
				_time += timeParts[0];
			}
		}
		return _time.replace("-", "/");
	}

	/**
	 * 规定末时间
	 * 
	 * @return
	 */
	public String getEndTime() {
		Calendar calendar = Calendar.getInstance();
		// Seven days before now. Fields come from the default time zone while ".000Z" is appended
		// literally; single-digit fields get a leading zero, e.g. month 3 becomes 03.
		calendar.add(Calendar.DATE, -7);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);

		String sEndDate = year + "-";
		if (month < 10) {
			sEndDate += "0" + month + "-";
		} else {
			sEndDate += month + "-";
		}
		if (day < 10) {
			sEndDate += "0" + day + "T";
		} else {
			sEndDate += day + "T";
		}
		if (hour < 10) {
			sEndDate += "0" + hour + ":";
		} else {
			sEndDate += hour + ":";
		}
		if (minute < 10) {
			sEndDate += "0" + minute + ":";
		} else {
			sEndDate += minute + ":";
		}
		if (second < 10) {
			sEndDate += "0" + second + ".000Z";
		} else {
			sEndDate += second + ".000Z";
		}
		return sEndDate;
	}

	/**
	 * 规定始时间
	 * 
	 * @return
	 */
	public String getStartTime() {
		Calendar calendar = Calendar.getInstance();

		// Same format as getEndTime but for the current moment; it is the exclusive upper bound of
		// the query.
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);

		String sStartDate = year + "-";
		if (month < 10) {
			sStartDate += "0" + month + "-";
		} else {
			sStartDate += month + "-";
		}
		if (day < 10) {
			sStartDate += "0" + day + "T";
		} else {
			sStartDate += day + "T";
		}
		if (hour < 10) {
			sStartDate += "0" + hour + ":";
		} else {
			sStartDate += hour + ":";
		}
		if (minute < 10) {
			sStartDate += "0" + minute + ":";
		} else {
			sStartDate += minute + ":";
		}
		if (second < 10) {
			sStartDate += "0" + second + ".000Z";
		} else {
			sStartDate += second + ".000Z";
		}
		return sStartDate;
	}

}
