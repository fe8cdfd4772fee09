/*
 * Lists the user's goods, loaded from the getspreadgoods API into a pull-to-refresh list. onCreate
 * reads the user id, token and brand name, attaches an adapter over an empty table, and starts a
 * request whose MyAppResponse listener hands the returned "lists" table to the adapter. An empty
 * result opens WSCop_ProductActivity and finishes this screen. Tapping a row opens
 * WSMakeSpreadCardActivity with that row's token, id and image.
 */
package com.welmelor.wstore;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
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
import com.welmelor.widget.MyListView;
import com.welmelor.wlbmobilepos.BasicActivity;
import com.welmelor.wlbmobilepos.R;

import vdcs.util.utilTable;
import vdcs.util.utilTree;

public class WSSelectGoodsActivity extends BasicActivity {

	private MyListView goods_list;
	private String user_id;
	private String token;
	private String brandname;
	private RelativeLayout th_waiting_layout;
	private utilTable goods_table;
	private GoodsAdapterList adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selectgoods);
		Intent intent = getIntent();
		if (intent != null) {
			// The user id arrives under "userid" but is forwarded under "user_id" when the product
			// screen is opened.
			user_id = intent.getStringExtra("userid");
			token = intent.getStringExtra("token");
			brandname= intent.getStringExtra("brandname");
		}
		findView();
		initListView();
		RequestQueue queue = Volley.newRequestQueue(this);
		// iLoader is set after the adapter is attached; this works because the adapter starts with
		// an empty table and rows render only after setData.
		iLoader = new ImageLoader(queue, new BitmapCache(this));
		setView();
		// First load; pull-to-refresh repeats the same request.
		loadGoods("R");
	}

	public void findView() {
		goods_list = (MyListView) findViewById(R.id.goods_list);
		th_waiting_layout = (RelativeLayout) findViewById(R.id.th_waiting_layout);
	}

	public void setView() {
		goods_list.setonRefreshListener(new MyListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				loadGoods("R");
			}
		});
		goods_list.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Pull-to-refresh is enabled only while the first row is at the top of the list.
				if (firstVisibleItem == 0) {
					goods_list.setRefreshable(true);
				} else {
					goods_list.setRefreshable(false);
				}
			}
		});
		goods_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				// The click position is used directly as the row index into goods_table, which is
				// set in onSucceed.
				utilTree tree=goods_table.getItemTree(position);
				Intent intent = new Intent(WSSelectGoodsActivity.this, WSMakeSpreadCardActivity.class);
				intent.putExtra("token", tree.getItem("token"));
				intent.putExtra("id", tree.getItem("id"));
				intent.putExtra("imagepath", tree.getItem("image"));
				intent.putExtra("type", "goods");
				startActivity(intent);
			}
		});
	}

	public void initListView() {
		adapter = new GoodsAdapterList(new utilTable(), this,
				R.layout.select_goods_item);
		goods_list.setAdapter(adapter);
	}

	/**
	 * Sends the api name, user id and token, and gives the result to a MyAppResponse carrying this
	 * flag.
	 */
	public void loadGoods(String flag) {
		AppRequest arqe = AppRequest.newInstance(this);
		arqe.pushVar("api", "getspreadgoods");
		arqe.pushVar("userid", user_id);
		arqe.pushVar("token", token);
		arqe.request(new MyAppResponse(flag));
	}

	class GoodsAdapterList extends AppAdapterList {
		/**
		 * Reassigned for every row in renderView, so they only ever hold the views of the row
		 * rendered last.
		 */
		private NetworkImageView niv_goods;
		private TextView tv_name, tv_price;

		public GoodsAdapterList(utilTable table, Context context, int layoutID) {
			super(table, context, layoutID);
		}

		@Override
		public View renderView(int position, View convertView, utilTree tree) {
			niv_goods = (NetworkImageView) convertView
					.findViewById(R.id.niv_goods);
			tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			tv_price = (TextView) convertView.findViewById(R.id.tv_price);
			niv_goods.setDefaultImageResId(R.drawable.ic_launcher);
			niv_goods.setErrorImageResId(R.drawable.ic_launcher);
			// The row image comes from "logourl", while the click handler passes the row's "image"
			// value.
			niv_goods.setImageUrl(tree.getItem("logourl"), iLoader);
			tv_name.setText(tree.getItem("name"));
			tv_price.setText("￥:" + tree.getItem("price"));
			return convertView;
		}
	}

	private ImageLoader iLoader;

	class MyAppResponse implements AppResponse.Listener<String> {
		String flag;

		public MyAppResponse(String flag) {
			this.flag = flag;
		}

		@Override
		public void onSucceed(AppDataMap dmap) {
			// The refresh indicator and waiting layout are cleared before the data is examined, so
			// they are reset whether or not the list is empty.
			goods_list.setUpdateTime(System.currentTimeMillis());
			goods_list.onRefreshComplete();
			th_waiting_layout.setVisibility(View.GONE);
			goods_table = dmap.queryTable("lists");
			// With no rows, a toast is shown and the product screen is opened with the token, the
			// brand as "store_name" and the user id, then this activity finishes; setData still
			// runs afterwards.
			if (goods_table.getCount() < 1) {
				Toast.makeText(WSSelectGoodsActivity.this, "请先添加商品", Toast.LENGTH_SHORT)
						.show();
				 Intent intent = new Intent(WSSelectGoodsActivity.this,
				 WSCop_ProductActivity.class);
				 intent.putExtra("token", token);
				 intent.putExtra("store_name", brandname);
				 intent.putExtra("user_id",user_id);
				 startActivity(intent);
				 finish();
			}
			adapter.setData(goods_table);
		}

		@Override
		public void onFailed(AppDataMap dmap) {
			// Shows the response's "message" header and stops the refresh indicator and waiting
			// layout, leaving the current table in place.
			Toast.makeText(WSSelectGoodsActivity.this, dmap.getHead("message"),
					Toast.LENGTH_SHORT).show();
			goods_list.onRefreshComplete();
			th_waiting_layout.setVisibility(View.GONE);
		}

	}
}
