/*
 * Shows a paged list of cash coupons in a fragment by copying entries, ten at a time, from
 * ShowCouponActivity's cash coupon list into the list the adapter reads. onActivityCreated
 * registers a receiver for the "loaded" broadcast, adds a loading footer, wires the refresh,
 * scroll and click listeners, and then shows the first page. When scrolling stops near the end, a
 * handler message appends the next page. Pull-to-refresh clears the lists and broadcasts
 * "couponReload", and the next "loaded" broadcast re-attaches the adapter and fills the list
 * again. start, isload and myCashcouponList are shared by the listeners, the handler and the
 * receiver.
 */
package com.welmelor.wlbmobilepos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welmelor.widget.MyListView;

import java.util.ArrayList;
import java.util.HashMap;

public class CashCouponActivity extends Fragment {
	/**
	 * Shared instance handed out by getInstance, created on the first call.
	 */
	private static CashCouponActivity instance=null;
	/**
	 * Set to the hosting activity in onActivityCreated.
	 */
	public static FragmentActivity obj;
	private LayoutInflater mInflater;
	private MyListView listView;
	/**
	 * Index in cashcouponList of the next coupon add2List copies; it is reset to 0 on each new
	 * load or refresh.
	 */
	private int start = 0;
	/**
	 * Page size: add2List copies at most this many coupons per call.
	 */
	private int count = 10;
	/**
	 * True while more pages may remain; add2List clears it when a page comes up short, which stops
	 * the scroll listener from asking for more.
	 */
	private boolean isload = true;
	private final int MSG_CASHCOUPON = 21;
	private final int MSG_ADDCASHCOUPON = 22;
	private MBaseAdapter adapter;
	private HashMap<String, String> map;
	/**
	 * Full source list taken from ShowCouponActivity, while myCashcouponList holds only the pages
	 * copied so far and is what the adapter shows.
	 */
	private ArrayList<HashMap<String, String>> cashcouponList;
	private ArrayList<HashMap<String, String>> myCashcouponList;
	private LinearLayout layoutbtn;
	private LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
	
	private TextView textView_nodata;
		
	
	

	
	/**
	 * 单例模式
	 * */
	public static CashCouponActivity getInstance(){
		// Returns the same instance on every call after the first.
		if(instance!=null)
		{
			return instance;
		}
		else{
			instance = new CashCouponActivity();
			return instance;
		}		
	}

	
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;
		View view = inflater.inflate(R.layout.couponlist, null);
		
		listView = (MyListView)view.findViewById(R.id.coupon_list);
		textView_nodata = (TextView) view.findViewById(R.id.textView_nodata);

		return view;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		obj = this.getActivity();
		
		
		IntentFilter filter= new IntentFilter() ;// 创建IntentFilter对象   
        filter.addAction("loaded");
        // Registered here and released in onDestroyView, so each view has one registration.
        getActivity().registerReceiver(receiver, filter) ;// 注册Broadcast Receiver
        
        
        

            // Takes the current source list and starts paging from its first entry with an empty
            // displayed list.
            cashcouponList = ShowCouponActivity.getCashcouponList();
			adapter = new MBaseAdapter();
			start = 0;
			if (myCashcouponList != null)
				myCashcouponList.clear();
			myCashcouponList = new ArrayList<HashMap<String, String>>();
			
		
			// The footer is built by initFootbar before it is added to the list.
			initFootbar();
			listView.addFooterView(layoutbtn);
			setView();
			// The no-data text appears only when the source is empty, and add2List hides it again
			// as soon as it copies a coupon.
			if (cashcouponList == null || cashcouponList.size() == 0) {
				textView_nodata.setVisibility(View.VISIBLE);
			}
			listView.setAdapter(adapter);
			add2List();

	}

	/**
	 * Unregisters the receiver registered in onActivityCreated before the view is torn down.
	 */
	public void onDestroyView() {
		getActivity().unregisterReceiver(receiver);
		super.onDestroyView();
	}

	/**
	 * 增加测试数据
	 */
	public void addTestData() {
		
		cashcouponList = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < 50; i++) {
			HashMap<String, String> cashcoupon = new HashMap<String, String>();
			cashcoupon.put("couponValue", "couponValue" + i);
			cashcoupon.put("couponMinSales", "couponMinSales" + i);
			cashcoupon.put("couponExpiry", "couponExpiry" + i);
			cashcouponList.add(cashcoupon);
		}
	}
	
	/**
	 * 初始化底部显示“加载”的栏
	 */
	public void initFootbar(){
		TextView text = new TextView(getActivity());
		text.setText(R.string.kkyh_loading);
		text.setTextSize(20);
		ProgressBar footBar = new ProgressBar(getActivity());
		layoutbtn = new LinearLayout(getActivity());
		layoutbtn.setOrientation(LinearLayout.HORIZONTAL);
		layoutbtn.addView(footBar, mLayoutParams);
		layoutbtn.addView(text, mLayoutParams);
		layoutbtn.setGravity(Gravity.CENTER);
		layoutbtn.setVisibility(View.VISIBLE);
	}
	/**
	 * 将后台数据放入集合数组
	 */
	public void add2List() {
		// Copies up to count coupons starting at start: with 23 coupons, the first call copies
		// indices 0 to 9 and leaves start at 10, and the second copies 10 to 19.
		int i = 0;
		while ((i < count) && (start < cashcouponList.size())) {
			myCashcouponList.add(cashcouponList.get(start));
			start++;
			textView_nodata.setVisibility(View.GONE);
			i++;
		}
		adapter.notifyDataSetChanged();
		// A short page means the source is used up. With 23 coupons, the third call copies 3, so
		// isload becomes false and the loading footer is removed; with exactly 20, the third call
		// copies none and does the same.
		if (i < count) {
			isload = false;
			listView.removeFooterView(layoutbtn);
		}
	}

	
	/**
	 * 显示UI组件
	 */
	public void setView() {
		//刷新
		listView.setonRefreshListener(new MyListView.OnRefreshListener() {
			
			public void onRefresh() {
				// Refresh empties the displayed list and the shared lists in ShowCouponActivity,
				// then has the handler ask for a reload; new rows appear when the "loaded"
				// broadcast arrives.
				start = 0;
				myCashcouponList.clear();
                ShowCouponActivity.getCashcouponList().clear();
				ShowCouponActivity.getCouponList().clear();
				textView_nodata.setVisibility(View.GONE);
				Message msg = new Message();
				msg.what = MSG_CASHCOUPON;
				handler.sendMessage(msg);
			}
		});
		
		//滚动显示
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			private int currentItem;
			private int totalCount;
			private  boolean isLastRow = false; 
			private int firstVisibleItem;

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Loads a page only once scrolling stops after onScroll has flagged the end, and
				// clears the flag so that one stop yields one page.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& isLastRow) {
					Message msg = new Message();
					msg.what = MSG_ADDCASHCOUPON;
					handler.sendMessage(msg);
					isLastRow = false;
				}

			}

			public void onScroll(AbsListView view, int firstItem,
					int visibleItemCount, int totalItemCount) {
				currentItem = firstItem + visibleItemCount;
				totalCount = totalItemCount;
				// Flags the end when the last visible row comes within two rows of the total. For
				// example, 12 rows with six visible from index 5 gives 11 > 10. isload keeps this
				// off once no pages remain.
				if (totalCount > 0 && totalCount - 2 < currentItem && isload) {
					isLastRow = true;
					firstVisibleItem = firstItem;
				}

			}
		});
		
		
		//点击
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Subtracts one from position to index myCashcouponList, so the row at list
				// position 1 opens the first coupon.
				HashMap<String, String> cashcoupon = myCashcouponList
						.get(position - 1);

				// Passes the coupon's fields, plus the phone and manual_flag extras of the hosting
				// activity's intent, to CashMessageActivity; a key absent from the map gives a
				// null extra.
				Intent i = new Intent(getActivity(), 
						CashMessageActivity.class);
				i.putExtra("couponValue", cashcoupon.get("couponValue"));
				i.putExtra("couponMinSales", cashcoupon.get("couponMinSales"));
				i.putExtra("couponExpiry", cashcoupon.get("couponExpiry"));
				i.putExtra("couponExpiry2", cashcoupon.get("couponExpiry2"));
				i.putExtra("memMobile", cashcoupon.get("memMobile"));
				i.putExtra("sourceID", cashcoupon.get("sourceID"));
				i.putExtra("couponID", cashcoupon.get("couponID"));
				i.putExtra("copID", cashcoupon.get("copID"));
				
				i.putExtra("_id", cashcoupon.get("_id"));
				i.putExtra("CouponStatus", cashcoupon.get("CouponStatus"));
				i.putExtra("couponType", cashcoupon.get("couponType"));
				
				i.putExtra("GetCouponTime", cashcoupon.get("GetCouponTime"));
				i.putExtra("phone", getActivity().getIntent().getStringExtra("phone"));
				i.putExtra("manual_flag", getActivity().getIntent().getStringExtra("manual_flag"));
				startActivity(i);
			}
		});
	}
	




	
	
	/**
	 * 数据适配器（内部类）
	 */
	class MBaseAdapter extends BaseAdapter {
		/**
		 * Holder of the row bound most recently; getView replaces it on every call.
		 */
		private  ViewHolder holder;

		public int getCount() {
			return myCashcouponList.size();
		}

		public Object getItem(int position) {
			return myCashcouponList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// New rows inflate the layout and cache their three text views, while recycled rows
			// reuse the holder stored in their tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.cashcoupon_item, null);
				holder.textView_cashcoupon_face = (TextView) convertView
						.findViewById(R.id.textView_cashcoupon_face);
				holder.textView_mincost = (TextView) convertView
						.findViewById(R.id.textView_mincost);
				holder.textView_CouponExpiry = (TextView) convertView.findViewById(R.id.textView_CouponExpiry);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			map = (HashMap<String, String>) getItem(position);

			holder.textView_cashcoupon_face.setText(map.get("couponValue"));
			holder.textView_mincost.setText(map.get("couponMinSales"));
			holder.textView_CouponExpiry.setText(map.get("couponExpiry"));

			return convertView;
		}

		/**
		 * 类似c++中的结构,即元素的集合
		 */
		class ViewHolder {
			TextView textView_mincost;
			TextView textView_cashcoupon_face;
			TextView textView_CouponExpiry;
		}
	}



	
	/**
	 * 消息处理
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			// MSG_CASHCOUPON comes from pull-to-refresh: it re-enables paging, broadcasts
			// couponReload and ends the refresh state. MSG_ADDCASHCOUPON comes from the scroll
			// listener and appends one page.
			switch (msg.what) {
			case MSG_CASHCOUPON:
				isload = true;
				Intent i = new Intent();
				i.setAction("couponReload");   
				getActivity().sendBroadcast(i);
				listView.setUpdateTime(System.currentTimeMillis());
				listView.onRefreshComplete();
				break;
			case MSG_ADDCASHCOUPON:
				add2List();				
				break;
		
			default:
				break;
			}

		}
	};
	
	/**
	 * On "loaded", re-enables paging and re-attaches the adapter, then add2List shows the next
	 * page from start, which is 0 after a refresh.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {   
		
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("loaded".equals(action)) {
				
				isload = true;
				if ((cashcouponList == null || cashcouponList.size() == 0)) {
					textView_nodata.setVisibility(View.VISIBLE);
				}
	            
			
				listView.setAdapter(adapter);
				add2List();
			}
		}   
		
	};   

}
