/*
 * Pages a coupon list that ShowCouponActivity supplies into a pull-to-refresh list, ten entries at
 * a time, and opens MarketMessageActivity for a tapped entry. add2List copies the next page from
 * cashcouponList into myCashcouponList, which the adapter shows. Reaching the bottom sets
 * isLastRow, and once scrolling stops the handler calls add2List again. Pull-to-refresh clears
 * both lists and broadcasts "couponReload". The "couponloaded" broadcast then shows the first page
 * again. start and isload carry the paging state between these callbacks.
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
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welmelor.widget.MyListView;

import java.util.ArrayList;
import java.util.HashMap;

public class MarketCouponActivity extends Fragment{
	
	private MyListView listView;   // 数据显示
	public static FragmentActivity obj;  //父类
	private LayoutInflater mInflater;
	
	private MBaseAdapter adapter;   
	private HashMap<String, String> map;
	private ArrayList<HashMap<String, String>> myCashcouponList,cashcouponList;
	/**
	 * Index in cashcouponList of the next entry to copy; reset to 0 on create and on refresh.
	 */
	private int start=0;
	private int count = 10;
	
	private TextView textView_nodata;  //  没有数据的时候显示  
	/**
	 * True while more pages may remain; the scroll listener only arms loading while it is true.
	 */
	private boolean isload = true;
	private LinearLayout layoutbtn;  //加载更多
	private final int MSG_CASHCOUPON = 21;
	private final int MSG_ADDCASHCOUPON = 22;
	private LayoutParams mLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	
	private static MarketCouponActivity instance = null;
	/**
	 * Lazily creates one shared fragment and returns that same object on every later call.
	 */
	public static MarketCouponActivity getInstance() {  
        if (instance != null) {  
            return instance;  
        } else {  
            instance = new MarketCouponActivity();  
            return instance;  
        }  
    }  
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
		mInflater = inflater;
		View view = inflater.inflate(R.layout.couponlist, null);
		listView = (MyListView)view.findViewById(R.id.coupon_list);
		textView_nodata = (TextView) view.findViewById(R.id.textView_nodata);
		
		return view;
    }
	
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		obj = getActivity();
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("couponloaded");
		// Unregistered in onDestroyView, so every registration here has a matching removal when
		// the view is torn down.
		getActivity().registerReceiver(receiver, intentFilter);
		
		cashcouponList = ShowCouponActivity.getCouponList();
		start = 0;
		if(myCashcouponList!=null)myCashcouponList.clear();
		myCashcouponList = new ArrayList<HashMap<String, String>>();
		
		// layoutbtn is only built in initFootbar, so this must run before addFooterView.
		initFootbar();
		listView.addFooterView(layoutbtn);
		setView();
		if(cashcouponList == null || cashcouponList.size() ==0){
			textView_nodata.setVisibility(View.VISIBLE);
		}
		
		// The adapter must exist before add2List, which calls notifyDataSetChanged on it.
		adapter = new MBaseAdapter();
		listView.setAdapter(adapter);
		add2List();
	}

	public void onDestroyView(){
		getActivity().unregisterReceiver(receiver);
		super.onDestroyView();
	}
	
	/**
	 * 接收广播
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context,Intent intent) { 
           String str = intent.getAction(); 
           if("couponloaded".equals(str))
           {
        	   // Re-arms paging after a reload; setting the adapter again makes the list rebind to
        	   // the refilled myCashcouponList.
        	   isload = true;
        	   if(cashcouponList==null||cashcouponList.size()==0)textView_nodata.setVisibility(View.VISIBLE);
        	   listView.setAdapter(adapter);
        	   add2List();
           }
        } 
    };
    
	public void addTestData() {
		// Fills cashcouponList with 50 generated entries keyed couponValue, couponMinSales and
		// couponExpiry.
		cashcouponList = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < 50; i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("couponValue", "couponValue" + i);
			map.put("couponMinSales", "couponMinSales" + i);
			map.put("couponExpiry", "couponExpiry" + i);
			cashcouponList.add(map);
		}
	}
	public void initFootbar(){

		TextView mTextview = new TextView(getActivity());
		mTextview.setText(R.string.kkyh_loading);
		mTextview.setTextSize(20);
		ProgressBar progressBar = new ProgressBar(getActivity());
		layoutbtn = new LinearLayout(getActivity());
		layoutbtn.setOrientation(LinearLayout.HORIZONTAL);
		layoutbtn.addView(progressBar, mLayoutParams);
		layoutbtn.addView(mTextview, mLayoutParams);
		layoutbtn.setGravity(Gravity.CENTER);
		layoutbtn.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Copies at most count (10) entries from position start and advances start; cashcouponList
	 * must be non-null. With 23 coupons, the first two calls copy 10 each. The third copies 3, so
	 * i is 3, below 10, and paging stops. With exactly 20, the third call copies nothing (i is 0),
	 * so the footer is only removed then.
	 */
	public void add2List(){
		int i = 0;
		for (i = 0; i < count && start < cashcouponList.size(); i++) {
			myCashcouponList.add(cashcouponList.get(start));
			start++;
			// Any copied entry means there is data, so the empty message is hidden.
			textView_nodata.setVisibility(View.GONE);
		}
		adapter.notifyDataSetChanged();
		// A short page means the source ran out: paging is disabled and the loading footer is
		// dropped.
		if (i < count) {
			isload = false;
			listView.removeFooterView(layoutbtn);
		}
	}
	public void setView() {
		/* 对listview 实现下拉刷新 */
		listView.setonRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				start = 0;
				// Clears the local page and the source lists, so the list stays empty until
				// "couponloaded" triggers add2List.
				myCashcouponList.clear();
				ShowCouponActivity.getCouponList().clear();
				ShowCouponActivity.getCashcouponList().clear();
				textView_nodata.setVisibility(View.GONE);
				Message msg = new Message();
				msg.what = MSG_CASHCOUPON;
				handler.sendMessage(msg);
			}
		});
		/* 对listview 实现自动到底加载数据 */
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			private boolean isLastRow = false;
			private int firstVisibleItem, currentItem, totalCount;

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Loads only after the fling ends, and clears isLastRow so one stop triggers one
				// page.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && isLastRow) {
					Message msg = new Message();
					msg.what = MSG_ADDCASHCOUPON;
					handler.sendMessage(msg);
					isLastRow = false;
				}
			}

			public void onScroll(AbsListView view, int firstItem, int visibleItemCount, int totalItemCount) {
				currentItem = firstItem + visibleItemCount;
				totalCount = totalItemCount;
				// Arms loading when the last visible position is within two rows of the end. For
				// example, with totalItemCount 12, firstItem 4 and 8 visible rows, currentItem is
				// 12, which exceeds 10.
				if ((totalCount > 0) && ((totalCount - 2) < currentItem && isload)) {
					isLastRow = true;
					firstVisibleItem = firstItem;
				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked position is one past its index in myCashcouponList, so position-1
				// maps back to the entry.
				HashMap<String, String> map = myCashcouponList.get(position-1);
				Intent intent = new Intent(getActivity(), MarketMessageActivity.class);
				intent.putExtra("sourceID", map.get("sourceID"));
				intent.putExtra("couponID", map.get("couponID"));
				intent.putExtra("memMobile", map.get("memMobile"));
				intent.putExtra("copID", map.get("copID"));
				intent.putExtra("_id", map.get("_id"));
				intent.putExtra("CouponStatus", map.get("CouponStatus"));
				intent.putExtra("product", map.get("product"));
				intent.putExtra("amount", map.get("amount"));
				// manual_flag and phone are forwarded from the hosting activity's own intent, not
				// from the entry.
				intent.putExtra("manual_flag", getActivity().getIntent().getStringExtra("manual_flag"));
				intent.putExtra("phone", getActivity().getIntent().getStringExtra("phone"));
				startActivity(intent);
			}
		});
	}
	
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ADDCASHCOUPON:
				add2List();
				break;
			case MSG_CASHCOUPON:
				// Re-enables paging, asks for a reload with flag "2", and ends the refresh
				// indicator without waiting for the data.
				isload = true;
				Intent intent = new Intent();
				intent.setAction("couponReload");
				intent.putExtra("flag", "2");
				getActivity().sendBroadcast(intent);
				
				listView.setUpdateTime(System.currentTimeMillis());
				listView.onRefreshComplete();
				break;
			}
		}
	};
	
	class MBaseAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return myCashcouponList.size();
		}

		@Override
		public Object getItem(int position) {
			return myCashcouponList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows reuse convertView, and the ViewHolder in its tag avoids repeated findViewById
			// lookups.
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.marketcoupon_item, null);
				holder.textView_productName = (TextView) convertView.findViewById(R.id.textView_productName);
				holder.textView_amount = (TextView) convertView.findViewById(R.id.textView_amount);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			map = (HashMap<String, String>) getItem(position); // 获取列表中一项的所有数据
			holder.textView_productName.setText(map.get("product")); 
			holder.textView_amount.setText(map.get("amount")); 
			return convertView;
		}

		class ViewHolder { // 包含该项的组件变量
			TextView textView_productName,textView_amount;
		}
	}
}
