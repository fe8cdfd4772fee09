/*
 * Shows a paged, pull-to-refresh list of goods fetched with the "getgoods" API, using the token,
 * user id and store name passed in by the launching Intent. onCreate builds the views and the
 * loading footer, then issues a refresh load. Pulling the header starts an "R" load that replaces
 * the list, and scrolling to the end starts an "L" load that appends to it. Each response goes to
 * a MyAppResponse carrying that flag: it sets the shared commission mode and percentages, advances
 * the start offset, feeds the adapter and calls displayFootbarOrNot to decide whether more pages
 * remain. A row's add button opens AddProductDialog for a result, and the flag returned by child
 * screens is handed back to the caller on Back.
 */
package com.welmelor.wstore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.welmelor.http_.AppAdapterList;
import com.welmelor.http_.AppDataMap;
import com.welmelor.http_.AppRequest;
import com.welmelor.http_.AppResponse;
import com.welmelor.model.CopProduct;
import com.welmelor.widget.AddProductDialog;
import com.welmelor.widget.MyListView;
import com.welmelor.wlbmobilepos.BasicActivity;
import com.welmelor.wlbmobilepos.R;

import java.util.ArrayList;

import vdcs.util.utilTable;
import vdcs.util.utilTree;

public class WSCop_ProductActivity extends BasicActivity {
	ArrayList<CopProduct> pro_List = new ArrayList<CopProduct>();
	ArrayList<CopProduct> pro_List2 = new ArrayList<CopProduct>();
	CopProduct copProduct = null ;
	private String user_id;
	private String token;
	LayoutInflater mInflater;
	private MyListView products_list;
	private MyGoodsAdapter adapter;
	/***************** listview滑动自动在线加载相关变量 ***************/
	private int lastIndex; // 用于记录当前可见列表的最后数据下标，“上拉加载”中使用
	/**
	 * Server offset for the next page: reset to 0 before each refresh and advanced by the
	 * response's "count" only in onSucceed.
	 */
	private int start = 0; // 用于记录当前列表项的开始记录值，“上拉加载”中使用
	public int index = 10;
	/***************** listview滑动自动在线加载相关变量 ***************/
	/**************listview底部显示loading相关变量*********/
	private LinearLayout layoutbtn; // 表示加载时显示的layout
	private ProgressBar footBar; // 表示加载时的进度条
	private TextView text; // 表示在进度条后写文字
	/**
	 * Set true at the start of every load and cleared once displayFootbarOrNot sees no further
	 * rows; the scroll listener checks it before starting another "L" load.
	 */
	private boolean canLoadMore = true;
	/**************listview底部显示loading相关变量*********/
	private String flag; // 子页面返回的标记，返回时回传给上一页面
	public static Activity objActivity;
	public static final int EACH_ITEMS = 10;
	public static final int REQ_ADD = 121;
	public static final int REQ_PRE = 122;
	String store_name;
	private TextView tv_title,tv_tip;
	/**
	 * Commission percentage from the last successful response; percent1 and percent2 are its 70/30
	 * split, used when an inviter is present.
	 */
	private double percent;
	private double percent1,percent2;
	/**
	 * Chooses how rows show commission: "O" for a single rate, "A" for the split rates, anything
	 * else for blank text.
	 */
	public String percent_flag="N";
	private RelativeLayout th_waiting_layout;
	private ImageView iv_add;
    private ImageLoader imageLoader;
    private RequestQueue mQueue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cop_product);
		objActivity = this;
		flag = "";
		Intent intent = getIntent();
		if (intent != null) {
			token = intent.getStringExtra("token");
			store_name = intent.getStringExtra("store_name");
			user_id = intent.getStringExtra("user_id");
		}

		mQueue = Volley.newRequestQueue(this);
		imageLoader = new ImageLoader(mQueue, new BitmapCache(this));

		findView();
		clickView();
		initFootbar();
		initListView();
		// The first page is loaded as a refresh, so the adapter's data is replaced rather than
		// appended to.
		loadProducts("R");
	}

	public void findView() {
		th_waiting_layout = (RelativeLayout) findViewById(R.id.th_waiting_layout);
		products_list = (MyListView) findViewById(R.id.products_list);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_tip = (TextView) findViewById(R.id.tv_tip);
		tv_title.setText(store_name);

		products_list.setonRefreshListener(new MyListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// The offset must return to 0 before the request, because loadProducts sends the
				// current start value.
				start = 0;
				loadProducts("R");
			}
		});
		// 当前可见项的第一个，当前可见项最后一个，总的数据条数，加载更多的底部视图作为最后一条数据
		products_list.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The adapter count excludes header and footer views, whereas lastIndex comes from
				// the list's own positions.
				int listLastIndex = adapter.getCount();
				// Loads more only when scrolling stops at the end with at least one full page
				// shown. Example: 10 items, firstVisible 5 and visibleCount 6 give lastIndex 11 >
				// 9, so an "L" load starts.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& lastIndex > listLastIndex - 1 && listLastIndex >= 10
						&& canLoadMore) {
					layoutbtn.setVisibility(View.VISIBLE);
					loadProducts("L");
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lastIndex = firstVisibleItem + visibleItemCount; // 记录当前可见列表的最后数据下标
				// Pull-to-refresh is allowed only while the first position is visible, so a drag
				// mid-list does not trigger a reload.
				if (firstVisibleItem == 0) {
					products_list.setRefreshable(true); // 当前加载的列表头在第一个
				} else {
					products_list.setRefreshable(false);
				}
			}
		});
	}

	public void clickView() {

	}

	/**
	 * 初始化listview
	 */
	public void initListView() { // 初始化显示ListView
		adapter = new MyGoodsAdapter(new utilTable(), this, R.layout.copproduct_item);
		// The footer is added before setAdapter and is not selectable; displayFootbarOrNot later
		// removes or re-adds it.
		products_list.addFooterView(layoutbtn, null, false);
		products_list.setAdapter(adapter);
	}

	public void loadProducts(String flag) {
		canLoadMore = true;
		if (text != null) {

			text.setText(R.string.kkyh_loading);
		}
		if (footBar != null) {

			footBar.setVisibility(View.VISIBLE);
		}
		AppRequest arqe = AppRequest.newInstance(this);
		arqe.pushVar("api", "getgoods");
		arqe.pushVar("token", token);
		arqe.pushVar("id", user_id);
		arqe.pushVar("start", start);
		// Page size 10 must match the 10 used in the scroll check and the footer rule.
		arqe.pushVar("percount", 10);
		// The flag travels with the listener, so the response knows whether to replace or append.
		arqe.request(new MyAppResponse(flag));
	}

	public void initFootbar() {
		LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		text = new TextView(this);
		text.setText(R.string.kkyh_loading);
		text.setTextSize(20);
		footBar = new ProgressBar(this);
		footBar.setMax(25);
		footBar.setMinimumHeight(25);
		footBar.setMinimumWidth(25);
		layoutbtn = new LinearLayout(this);
		layoutbtn.setOrientation(LinearLayout.HORIZONTAL);
		layoutbtn.addView(footBar, mLayoutParams);
		layoutbtn.addView(text, mLayoutParams);
		layoutbtn.setGravity(Gravity.CENTER);
		layoutbtn.setVisibility(View.VISIBLE);
	}

	/**
	 * Runs after start has already been advanced by the response count, so start is compared with
	 * the server's totalcount.
	 */
	public void displayFootbarOrNot(utilTable table, AppAdapterList adapter,
			String flag, MyListView listview, long totalcount) {
		if ("R".equals(flag)) {
			// Example: totalcount 7 and a refresh returning 7 rows give start 7 >= 7, so the
			// footer reads "到底了" and further loads stop.
			if (start >= totalcount) { // 已加载全部数据
				text.setText("到底了");
				footBar.setVisibility(View.GONE);
				canLoadMore = false;
			}
			// With fewer than 10 items the footer is dropped entirely. A later refresh that fills
			// a page adds it back only if none is attached.
			if (adapter.getCount() < 10) {
				listview.removeFooterView(layoutbtn);
			} else {
				if (listview.getFooterViewsCount() == 0) {
					listview.addFooterView(layoutbtn, null, false);
				}
			}
		} else if ("L".equals(flag)) {
			// Example: start 10, 10 more rows, totalcount 25 gives start 20 < 25, so the footer is
			// hidden until the next scroll. A page of 5 then makes start 25, which ends loading.
			if (table.getRow() != 0 && start < totalcount) {
				layoutbtn.setVisibility(View.GONE);
			} else {
				text.setText("到底了");
				footBar.setVisibility(View.GONE);
				canLoadMore = false;
			}

		}
		// Both branches end the pull-to-refresh state, even when nothing changed.
		listview.setUpdateTime(System.currentTimeMillis());
		listview.onRefreshComplete();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both request codes only record the child's returned flag; onKeyDown later passes it on.
		switch (requestCode) {
		case REQ_ADD:
			if (resultCode == RESULT_OK) {
				flag = data.getStringExtra("flag");
			}
			break;
		case REQ_PRE:
			if (resultCode == RESULT_OK) {
				flag = data.getStringExtra("flag");
			}
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back always returns RESULT_OK with the stored flag, even when it is still the empty
		// value set in onCreate.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.putExtra("flag", flag);
			setResult(RESULT_OK, intent);
			finish();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	class MyGoodsAdapter extends AppAdapterList {
		RelativeLayout rl_havedata;
		String logourl;
		double price;
		TextView tv_nodata,tv_name, tv_price,  tv_commission,tv_commission_precent
				, tv_complete;
		NetworkImageView niv_pic;
		Button bt_add;

		public MyGoodsAdapter(utilTable table, Context context, int viewID) {
			super(table, context, viewID);
		}

		@Override
		public View renderView(int position, View convertView, utilTree tree) {
			// The view fields are reassigned on every call, so they refer only to the row being
			// rendered.
			tv_nodata = (TextView) convertView.findViewById(R.id.tv_nodata);
			rl_havedata = (RelativeLayout) convertView.findViewById(R.id.rl_havedata);
			niv_pic = (NetworkImageView) convertView.findViewById(R.id.niv_pic);
			tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			tv_price = (TextView) convertView.findViewById(R.id.tv_price);
			tv_commission_precent = (TextView) convertView.findViewById(R.id.tv_commission_precent);
			bt_add = (Button) convertView.findViewById(R.id.bt_add);

			// An item with an empty name, such as the placeholder added on an empty refresh, shows
			// the no-data view instead of product details.
			if ("".equals(tree.getItem("name"))) {
				tv_nodata.setVisibility(View.VISIBLE);
				rl_havedata.setVisibility(View.GONE);
			}else{
				tv_nodata.setVisibility(View.GONE);
				rl_havedata.setVisibility(View.VISIBLE);
				tv_name.setText(tree.getItem("name"));
				price = tree.getItemNum("price");
				tv_price.setText(price+" 元");
				// Example: price 50 with percent 10 in mode "O" shows 5.0元; in mode "A", percent1
				// 7 and percent2 3 show 3.5元+1.5元.
				if("O".equals(percent_flag)){
					tv_commission_precent.setText(percent*price/100+"元");//只分享一层返这个分享的收益
				}else if("A".equals(percent_flag)){
					tv_commission_precent.setText(percent1*price/100+"元"+"+"+(percent2*price/100)+"元");//往上分享多层，各个看收益
				}else{
					tv_commission_precent.setText("");
				}
				
				logourl = tree.getItem("logourl");
				niv_pic.setDefaultImageResId(R.drawable.ic_launcher);
				niv_pic.setErrorImageResId(R.drawable.ic_launcher);
				if (!logourl.contains("http://")) {
					logourl = "http://images.example/default.jpg";
				}
				niv_pic.setImageUrl(logourl, imageLoader);
				// Each row gets its own listener bound to that row's tree, so the dialog receives
				// the right goods_id.
				bt_add.setOnClickListener(new MOnClickListener(tree));
			}
			return convertView;
		}
	}

	class MOnClickListener implements View.OnClickListener {
		utilTree tree;

		public MOnClickListener(utilTree tree) {
			this.tree = tree;
		}

		@Override
		public void onClick(View v) {
			// Only the add button is handled; clicks on any other view id are ignored.
			switch (v.getId()) {
			case R.id.bt_add:
				Intent intent = new Intent(WSCop_ProductActivity.this,
						AddProductDialog.class);
				intent.putExtra("imagePath", tree.getItem("logourl"));
				intent.putExtra("name", tree.getItem("name"));
				intent.putExtra("goods_id", tree.getItem("goods_id"));
				intent.putExtra("token", token);
				intent.putExtra("user_id", user_id);
				// Started with REQ_ADD so the returned flag is stored in onActivityResult.
				startActivityForResult(intent, REQ_ADD);
				break;
			default:
				break;
			}
		}
	}

	class MyAppResponse implements AppResponse.Listener<String> {
		String flag;

		public MyAppResponse(String flag) {
			this.flag = flag;
		}

		@Override
		public void onSucceed(AppDataMap dmap) {
			// The commission settings are updated before the adapter is refreshed below, so rows
			// render with the mode from this response.
			percent = dmap.getVarNum("percent");
			
			// Mode depends on whether "inviter" and "percent" are empty: both present gives the
			// split mode, percent alone gives the single rate, otherwise the tip is hidden.
			if(!"".equals(dmap.get("inviter"))&&!"".equals(dmap.get("percent"))){
				percent1 = percent/10*7;
				percent2 = percent/10*3;
				tv_tip.setText("佣金总数=我的微铺销售x"+percent1+"%+所以我推荐朋友微铺销售总额x"+percent2+"%");
				percent_flag="A";
			}else if("".equals(dmap.get("inviter"))&&!"".equals(dmap.get("percent"))){
				tv_tip.setText("佣金总数=我的微铺销售x"+percent+"%");
				percent_flag="O";
			}else{
				tv_tip.setVisibility(View.GONE);
				percent_flag="N";
			}

			// Advanced before displayFootbarOrNot runs, because that method compares the new
			// offset with totalcount.
			start += dmap.getVarInt("count");
			utilTable table_goods = dmap.queryTable("lists");

			if ("R".equals(flag)) {
				adapter.setData(table_goods);
				// An empty refresh gets one placeholder row, so the list shows the no-data message
				// instead of nothing.
				if (adapter.getCount() < 1) {
					// 空列表时放一条空名称的占位项，显示“无数据”视图
					utilTree placeholder = new utilTree();
					placeholder.add("name", "");
					adapter.addItem(placeholder);
				}
			} // 刷新列表
			else if ("L".equals(flag)) {
				// Appending keeps the earlier pages; the offset already points past the new rows.
				adapter.appendData(table_goods);
			} // 追加列表

			displayFootbarOrNot(table_goods, adapter, flag, products_list,
					dmap.getVarInt("totalcount"));
			adapter.notifyDataSetChanged();
			// Hides the waiting overlay once the first response, or any later one, arrives.
			th_waiting_layout.setVisibility(View.GONE);
		}

		@Override
		public void onFailed(AppDataMap dmap) {
			// start only advances on success, so a failed page leaves it as it was.
			layoutbtn.setVisibility(View.GONE);
			th_waiting_layout.setVisibility(View.GONE);
			products_list.onRefreshComplete();
			// The toast text is the "message" header of the failed response.
			Toast.makeText(WSCop_ProductActivity.this, dmap.getHead("message"), Toast.LENGTH_SHORT).show();
		}
	}
	public static final int MSG_ADDED = 23;
	public static final int MSG_ADDFAIL = 24;
	public static final int MSG_ALREADYADD = 25;
	/**
	 * Each case casts msg.obj to a Button, so a sender must attach the pressed button. Success and
	 * already-added disable it, while failure re-enables it for a retry.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ADDED:
				Toast.makeText(WSCop_ProductActivity.this, "添加成功", Toast.LENGTH_LONG).show();
				Button bt1 = (Button)msg.obj;
				bt1.setEnabled(false);
				break;
			case MSG_ADDFAIL:
				Toast.makeText(WSCop_ProductActivity.this, "添加失败，请重试", Toast.LENGTH_LONG).show();
				Button bt2 = (Button)msg.obj;
				bt2.setEnabled(true);
				break;

			case MSG_ALREADYADD:
				Toast.makeText(WSCop_ProductActivity.this, "商品已在你的微店中", Toast.LENGTH_LONG).show();
				Button bt3 = (Button)msg.obj;
				bt3.setEnabled(false);
				break;
			default:
				break;
			}
		}
	};
}
