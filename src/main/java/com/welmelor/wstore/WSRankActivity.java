/*
 * Fetches a ranked product list on a background thread, turns the reply into CopProduct objects,
 * and passes control to the UI thread through handler messages. On MSG_LOADED, the handler copies
 * the first page into shownProducts and attaches the adapter. The scroll listener reveals
 * btn_addMore once the last loaded row is on screen, and each click of it appends the next page
 * from pro_List. Row clicks and add-button clicks open other screens for a result, and the "flag"
 * string they return is stored and sent back to the caller when Back is pressed.
 */
package com.welmelor.wstore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.welmelor.model.CopProduct;
import com.welmelor.tool.UrlInfTool;
import com.welmelor.widget.AddProductDialog;
import com.welmelor.widget.MyListView;
import com.welmelor.wlbmobilepos.BasicActivity;
import com.welmelor.wlbmobilepos.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a ranked product list. The full result set is loaded once into pro_List, and rows are
 * revealed EACH_ITEMS at a time through shownProducts, which backs the adapter.
 */
public class WSRankActivity extends BasicActivity {
	/**
	 * Assigned in onCreate before the loader thread starts, so it is ready by the time the adapter
	 * (created only after MSG_LOADED) inflates rows.
	 */
	LayoutInflater mInflater;

	private ImageLoader imageLoader;
	private RequestQueue mQueue;
	private RelativeLayout th_waiting_layout;
	private MBaseAdapter adapter;
	private MyListView products_list;
	private Button btn_addMore;
	private ImageView iv_add;
	private String store_id;
	String store_name;
	private String user_id;
	/**
	 * Points at the most recently created instance; assigned in onCreate.
	 */
	public static Activity objActivity;
	private String titleName;
	private TextView tv_title;

	/**
	 * The MSG_ codes are handled in handler, and REQ_ADD and REQ_PRE are matched in
	 * onActivityResult; for MSG_ADDED, MSG_ADDFAIL and MSG_ALREADYADD the handler casts msg.obj to
	 * the row's Button.
	 */
	public static final int MSG_LOADED = 21, MSG_NODATA = 22, MSG_ADDED = 23,
			MSG_ADDFAIL = 24, MSG_ALREADYADD = 25, REQ_ADD = 121,
			REQ_PRE = 122;
	/**
	 * Starts empty, is replaced by the "flag" extra of any RESULT_OK reply to REQ_ADD or REQ_PRE,
	 * and is returned to the caller on Back.
	 */
	private String flag;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cop_product);
		objActivity = this;
		flag="";
		Intent intent = getIntent();
		if (intent != null) {
			// Both extras are read before findView, which puts titleName into the title view and
			// which loadProducts uses to pick the endpoint.
			user_id = intent.getStringExtra("user_id");
			titleName = intent.getStringExtra("titleName");
		}
		mQueue = Volley.newRequestQueue(this);
		imageLoader = new ImageLoader(mQueue, new BitmapCache(this));

		findView();
		clickView();

		mInflater = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);

		// The network call stays off the main thread; loadProducts and parseJsonToProduct touch no
		// views and report only through handler messages.
		new Thread(new Runnable() {

			@Override
			public void run() {
				loadProducts();
			}
		}).start();
		initFootView();
	}

	public void findView() {
		th_waiting_layout = (RelativeLayout) findViewById(R.id.th_waiting_layout);
		products_list = (MyListView) findViewById(R.id.products_list);
		tv_nodata = (TextView) findViewById(R.id.tv_nodata);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(titleName);

		btn_addMore = (Button) findViewById(R.id.btn_addMore);
		btn_addMore.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Remembers where the new page starts so the list can jump to its first new row
				// after the refresh.
				int currentIndex = index;
				// When one page or less remains, the rest is copied and index advances per item;
				// otherwise exactly EACH_ITEMS rows are copied. Example with 25 products: index 10
				// adds items 10..19 and becomes 20, then 20+10>=25 adds 20..24 and leaves index at
				// 25.
				if (index + EACH_ITEMS >= pro_List.size()) {
					for (int i = index; i < pro_List.size(); i++) {
						shownProducts.add(pro_List.get(i));
						index++;
					}
				} else {
					for (int i = index; i < index + EACH_ITEMS; i++) {
						shownProducts.add(pro_List.get(i));
					}
					index += EACH_ITEMS;
				}
				adapter.notifyDataSetChanged();
				products_list.setSelection(currentIndex);
				// Hidden after every page; the scroll listener decides whether to show it again.
				btn_addMore.setVisibility(View.GONE);
			}
		});
	}

	public void clickView() {
		products_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Click positions are one ahead of shownProducts, so position 1 maps to element 0. The
				// same offset is passed as "index".
				CopProduct p = shownProducts.get(position - 1);
				String goods_id = p.getGoods_id();
				Intent intent = new Intent(WSRankActivity.this,
						PreviewCop_ProductActivity.class);
				intent.putExtra("id", goods_id);
				intent.putExtra("imagePath", p.getImagePath());
				intent.putExtra("name", p.getName());
				intent.putExtra("cap", p.getCap());
				intent.putExtra("goods_id", p.getGoods_id());
				intent.putExtra("index", position - 1);
				intent.putExtra("user_id", user_id);
				startActivityForResult(intent, REQ_PRE);

			}
		});
	}

	/**
	 * Called from the MSG_LOADED case, after the first page is already in shownProducts.
	 */
	public void initListView() {

		adapter = new MBaseAdapter();
		products_list.setAdapter(adapter);
		products_list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// Because list positions run one ahead of shownProducts, the last product sits
					// at position shownProducts.size(), so this test means the end of the loaded
					// rows is visible.
					if (view.getLastVisiblePosition() == shownProducts.size()) {
						// The button appears only while pro_List still holds rows that have not
						// been shown.
						if (shownProducts.size() != pro_List.size()) {
							btn_addMore.setVisibility(View.VISIBLE);
						} else {
							btn_addMore.setVisibility(View.GONE);
						}
					} else {
						btn_addMore.setVisibility(View.GONE);
					}

				} else {
					btn_addMore.setVisibility(View.GONE);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
	}

	public void initFootView() {
	}

	/**
	 * Runs on the loader thread; a titleName equal to the fixed title literal requests
	 * goodsSalesList, and any other value, including null, requests goodsCommissionList.
	 */
	public void loadProducts() {
		String reply = "";
		if ("热销榜".equals(titleName)) {
			reply = UrlInfTool.getStringFromURL("http://ec.shop.example/dbFun.php?method=goodsSalesList");
		} else {
			reply = UrlInfTool.getStringFromURL("http://ec.shop.example/dbFun.php?method=goodsCommissionList");
		}
		// Escapes are decoded first, then a reply of six characters or fewer after trimming counts
		// as no data and posts MSG_NODATA.
		String json = revert(reply);
		// 去除空格
		json = json.trim();
		if (json.length() > 6) {
			// 去除 / 前的转义\符号
			json = json.replace("\\/", "/").trim();
			parseJsonToProduct(json);
		} else {
			Message msg = new Message();
			msg.what = MSG_NODATA;
			handler.sendMessage(msg);
		}
	}

	// Decodes \\uXXXX escape sequences into characters
	public String revert(String utfString) {
		// Null or blank input returns "".
		if (utfString == null || utfString.trim().length() <= 0)
			return "";
		utfString = utfString.trim();
		StringBuffer sb = new StringBuffer();
		int pos = -1;

		while ((pos = utfString.indexOf("\\u")) >= 0) {
			sb.append(utfString.substring(0, pos));
			sb.append((char) Integer.parseInt(
					utfString.substring(pos + 2, pos + 6), 16));
			utfString = utfString.substring(pos + 6);
		}

		sb.append(utfString);
		return sb.toString();
	}

	/**
	 * Created during field initialisation on the main thread, so handleMessage runs on the UI
	 * thread even though the loader thread sends the messages.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOADED:
				// Shows the whole list when it is shorter than a page, otherwise the first
				// EACH_ITEMS items, matching index's starting value.
				if (pro_List.size() < EACH_ITEMS) {
					for (CopProduct p : pro_List) {
						shownProducts.add(p);
					}
				} else {
					for (int i = 0; i < EACH_ITEMS; i++) {
						shownProducts.add(pro_List.get(i));
					}
				}
				initListView();
				th_waiting_layout.setVisibility(View.GONE);
				break;

			case MSG_NODATA:
				tv_nodata.setVisibility(View.VISIBLE);
				th_waiting_layout.setVisibility(View.GONE);
				break;
			case MSG_ADDED:
				Toast.makeText(WSRankActivity.this, "添加成功", Toast.LENGTH_LONG)
						.show();
				// A successful add or an item already added disables the row's button; a failed
				// add re-enables it so the user can retry.
				Button bt = (Button) msg.obj;
				bt.setEnabled(false);
				break;
			case MSG_ADDFAIL:
				Toast.makeText(WSRankActivity.this, "添加失败，请重试",
						Toast.LENGTH_LONG).show();
				Button btn = (Button) msg.obj;
				btn.setEnabled(true);
				break;
			case MSG_ALREADYADD:
				Toast.makeText(WSRankActivity.this, "商品已在你的微店中",
						Toast.LENGTH_LONG).show();
				Button button = (Button) msg.obj;
				button.setEnabled(false);
				break;
			}
		}

	};
	/**
	 * Every parsed product, filled by the loader thread before MSG_LOADED is sent and read on the
	 * UI thread afterwards.
	 */
	ArrayList<CopProduct> pro_List = new ArrayList<CopProduct>();
	/**
	 * The prefix of pro_List currently backing the adapter.
	 */
	ArrayList<CopProduct> shownProducts = new ArrayList<CopProduct>();
	CopProduct copProduct = null;
	public static final int EACH_ITEMS = 10;
	/**
	 * The pro_List position of the next row to reveal; it starts one page in because the first
	 * page is copied by the MSG_LOADED case.
	 */
	public int index = EACH_ITEMS;
	private TextView tv_nodata;

	/**
	 * Wrapping the bare array as the value of key "a" lets JSONObject parse it. Each element needs
	 * all eight keys, because getString throws on a missing key and the catch then ends the loop,
	 * keeping only the products added so far. MSG_LOADED is sent after the try either way.
	 */
	public void parseJsonToProduct(String json) {
		String wrapped = "{\"a\":" + json + "}";
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(wrapped);

			JSONArray jsonArray = jsonObject.getJSONArray("a");

			for (int i = 0; i < jsonArray.length(); i++) {
				// jsonObject is reused to hold the current array element.
				jsonObject = (JSONObject) jsonArray.get(i);
				copProduct = new CopProduct();
				copProduct.setImagePath(jsonObject.getString("default_image"));
				copProduct.setCommosion(jsonObject.getString("commission"));
				copProduct.setName(jsonObject.getString("goods_name"));
				copProduct.setGoods_id(jsonObject.getString("goods_id"));
				copProduct.setCommission_percent(jsonObject.getString("commission_percent"));
				copProduct.setPrice(jsonObject.getString("price"));
				copProduct.setCorporation(jsonObject.getString("store_name"));
				copProduct.setSold(jsonObject.getString("sales"));
				pro_List.add(copProduct);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Message msg = new Message();
		msg.what = MSG_LOADED;
		handler.sendMessage(msg);
	}

	/**
	 * Serves rows from shownProducts, using the position itself as the item id.
	 */
	class MBaseAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return shownProducts.size();
		}

		@Override
		public Object getItem(int position) {
			return shownProducts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Cached on each inflated row through setTag, so recycled rows skip the findViewById
		 * lookups.
		 */
		class ViewHolder {
			NetworkImageView niv_pic;
			TextView tv_name, tv_commission, tv_corporationName,
					tv_commission_precent, tv_complete, tv_price, tv_sold;
			Button bt_add;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.rank_item, null);
				holder.niv_pic = (NetworkImageView) convertView
						.findViewById(R.id.niv_pic);
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.tv_productName);
				holder.tv_commission = (TextView) convertView
						.findViewById(R.id.tv_commission);
				holder.tv_corporationName = (TextView) convertView
						.findViewById(R.id.tv_corporationName);
				holder.bt_add = (Button) convertView.findViewById(R.id.bt_add);
				holder.tv_commission_precent=(TextView)convertView.findViewById(R.id.tv_commission_precent);
				holder.tv_complete=(TextView)convertView.findViewById(R.id.tv_complete);
				holder.tv_price = (TextView) convertView
						.findViewById(R.id.tv_price);
				holder.tv_sold = (TextView) convertView
						.findViewById(R.id.tv_sold);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			CopProduct p = shownProducts.get(position);
			// NetworkImageView fetches the URL through imageLoader and shows the launcher icon
			// while loading or on error.
			String image_url = "http://ec.shop.example/" + p.getImagePath();
			if (image_url != null && !"".equals(image_url.trim())&&!"null".equals(image_url.trim())) {
				holder.niv_pic
						.setDefaultImageResId(R.drawable.ic_launcher);
				holder.niv_pic.setErrorImageResId(R.drawable.ic_launcher);
				holder.niv_pic.setImageUrl(image_url, imageLoader);
			} else {
				holder.niv_pic.setImageDrawable(getResources().getDrawable(R.drawable.ic_launcher));
			}
			
			holder.tv_corporationName.setText( p.getCorporation() );
			String s_name=p.getName();
			// Names longer than 30 characters keep their first 26 plus six dots; a 40-character
			// name shows 26 characters followed by "......".
			if(s_name!=null&&s_name.length()>30){
				holder.tv_name.setText(s_name.substring(0, 26) + "......");
			}else{
				holder.tv_name.setText(s_name);
			}
			String s_price=p.getPrice();
			String s_sold=p.getSold();
			// A price or sold count that is null, blank or the text "null" shows as empty;
			// otherwise the unit suffix or sold prefix is added.
			if(s_price==null||"".equals(s_price.trim())||"null".equals(s_price.trim())){
				holder.tv_price.setText("");
			}else{
				holder.tv_price.setText(s_price+"元");
			}
			if(s_sold==null||"".equals(s_sold.trim())||"null".equals(s_sold.trim())){
				holder.tv_sold.setText("");
			}else{
				holder.tv_sold.setText("已售:"+s_sold);
			}
			String commission = p.getCommosion();
			String commisson_persent=p.getCommission_percent();
			// count records how many commission fields are absent (null, empty, "null" or "0.00");
			// only when both are absent is the first label chosen, and otherwise the second.
			int count=0;
			if (commission == null||"".equals(commission)||"null".equals(commission)||"0.00".equals(commission.trim())) {
				count++;
				holder.tv_commission.setText("");
			} else {
				holder.tv_commission.setText( commission+"元");
			}
			if(commisson_persent==null||"".equals(commisson_persent)||"null".equals(commisson_persent)||"0.00".equals(commisson_persent.trim())){
				count++;
				holder.tv_commission_precent.setText("");
			}else{
				holder.tv_commission_precent.setText( commisson_persent+"%");
			}
			if(count==2){
				holder.tv_complete.setText("没有佣金");
			}else{
				holder.tv_complete.setText("佣金");
			}

			// A product already marked as added gets a disabled button and no new listener.
			if (p.isAddd()) {
				holder.bt_add.setEnabled(false);
			} else {
				holder.bt_add.setEnabled(true);
				// The listener keeps the adapter position, which indexes pro_List directly because
				// shownProducts is a prefix of it.
				holder.bt_add.setOnClickListener(new MOnClickListener(position));
			}
			return convertView;
		}
	}

	/**
	 * Remembers the adapter position of its row and opens AddProductDialog for REQ_ADD, passing
	 * that position back as "index".
	 */
	class MOnClickListener implements View.OnClickListener {
		int index;

		public MOnClickListener(int position) {
			index = position;
		}

		@Override
		public void onClick(View v) {
			// Acts only when the clicked view is the row's add button.
			switch (v.getId()) {
			case R.id.bt_add:
				CopProduct p = pro_List.get(index);
				String goods_id = p.getGoods_id();
				Intent intent = new Intent(WSRankActivity.this,
						AddProductDialog.class);
				intent.putExtra("imagePath", p.getImagePath());
				intent.putExtra("name", p.getName());
				intent.putExtra("cap", p.getCap());
				intent.putExtra("goods_id", p.getGoods_id());
				intent.putExtra("index", index);
				intent.putExtra("user_id", user_id);
				startActivityForResult(intent, REQ_ADD);
				break;
			}
		}
	}

	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both request codes are handled the same way: only a RESULT_OK reply replaces flag, and
		// it reads the reply's "flag" extra.
		switch (requestCode) {
		case REQ_ADD:
			if (resultCode == Activity.RESULT_OK) {
				flag=data.getStringExtra("flag");
			}
			break;
		case REQ_PRE:
			if (resultCode == Activity.RESULT_OK) {
				flag=data.getStringExtra("flag");
			}
			break;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns flag with RESULT_OK and finishes; every other key falls through to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent=new Intent();
			intent.putExtra("flag", flag);
			setResult(Activity.RESULT_OK, intent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
