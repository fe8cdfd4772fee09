/*
 * Shows a store's goods as a paged, pull-to-refresh list and lets the user edit, share, copy links
 * to and delete each item. loadProducts sends a "getgoods" request for 10 items from offset start.
 * MyAppResponse fills MyGoodsAdapter from the reply's "lists" table and keeps shownProducts in
 * step, one Product per row, so row listeners and activity results can reach a row's Product by
 * position. Refreshing resets start to 0 and replaces the rows, while scrolling to the end appends
 * the next page until displayFootbarOrNot clears canLoadMore. initFootbar must run before
 * initListView and before any load, because both use the footer views it builds.
 */
package com.welmelor.wstore;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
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
import com.welmelor.model.Product;
import com.welmelor.tool.UrlInfTool;
import com.welmelor.widget.CommentDialog;
import com.welmelor.widget.MyListView;
import com.welmelor.widget.OpenProgress;
import com.welmelor.widget.PicDialog;
import com.welmelor.wlbmobilepos.BasicActivity;
import com.welmelor.wlbmobilepos.R;
import com.welmelor.wlbmobilepos.wxapi.WXEntryActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vdcs.util.utilTable;
import vdcs.util.utilTree;

public class WSCheckProductActivity extends BasicActivity {

	/**
	 * The Volley queue and imageLoader are created in onCreate, and every NetworkImageView in the
	 * rows loads through this one imageLoader.
	 */
	private RequestQueue mQueue;
	BitmapCache mCache;
	ImageLoader imageLoader = null;

	/**
	 * REQ_ZHY, REQ_COMMEMT and REQ_PIC are the request codes passed to startActivityForResult and
	 * matched in onActivityResult to tell which sub-screen answered.
	 */
	public static final int REQ_ZHY = 123;
	public static final int REQ_COMMEMT = 121;
	public static final int REQ_PIC = 122;
	public static final int REQ_ADDPRODUCT = 125;
	public static final int REQ_UPDATAMYPRODUCR = 126;

	private ImageButton iv_refresh;

	/**
	 * Holds the table of the latest page only; its rows are numbered from 1, as the loop in
	 * MyAppResponse reads them.
	 */
	private utilTable table_goods;
	MyGoodsAdapter adapter;

	OpenProgress openProgress;

	private String token;
	private String brandname;
	PopupWindow popupWindow;
	PopupWindow addMorePopupWindow;

	private LinearLayout layoutbtn;
	private TextView text;

	private ProgressBar footBar;
	private LinearLayout footLinearLayout;
	/**
	 * Offset of the next page to request. It is reset to 0 before each refresh and advanced by the
	 * server's "count" after each successful load.
	 */
	public int start = 0;
	/**
	 * Commission percentage from the last reply, used by renderView: a price of 120 with percent 5
	 * shows 120 * 5 / 100 = 6.0.
	 */
	private double percent = 0;
	/**
	 * Set true by each loadProducts call and cleared by displayFootbarOrNot once the end is
	 * reached; it gates the scroll-triggered load.
	 */
	private boolean canLoadMore = true;

	LayoutInflater mInflater;

	private MyListView products_list;

	/**
	 * pro_List is filled by parseJsonToProduct. shownProducts backs the row controls and is
	 * indexed by list position, so it must hold at least as many entries as the adapter has rows.
	 */
	ArrayList<Product> pro_List = new ArrayList<Product>();
	ArrayList<Product> shownProducts = new ArrayList<Product>();

	Product product = null;

	/**
	 * Count of pro_List entries placed in shownProducts; MSG_LOADED resets it to one batch of
	 * EACH_ITEMS.
	 */
	public int index = EACH_ITEMS;
	public final static int EACH_ITEMS = 5;

	private Button bt_zhy;
	private Button bt_addproduct;
	private ImageButton iv_add;

	private RelativeLayout th_waiting_layout;

	private String user_id;
	private ImageView iv_nodata;

	/**
	 * Position just past the last visible row, stored by onScroll and compared with the adapter's
	 * count when scrolling stops.
	 */
	private int lastIndex;

	/**
	 * handler acts on MSG_LOADED, MSG_DELETE and MSG_DELETE_FAIL, which background work posts so
	 * the views are only touched on the thread that owns them.
	 */
	public final static int MSG_LOADED = 21;
	public final static int MSG_DELETE = 22;
	public final static int MSG_DELETE_FAIL = 23;
	public final static int MSG_EXIST = 24;
	public final static int MSG_NOTEXIST = 25;

	/**
	 * Built with no Looper argument, so it binds to the thread that creates the activity, and
	 * handleMessage runs there.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// The visible list shownProducts is rebuilt from the first 5 entries of pro_List, or all
			// of them when there are fewer, and index is reset to that batch size.
			case MSG_LOADED:
				index = EACH_ITEMS;
				shownProducts.clear();
				if (pro_List.size() < EACH_ITEMS) {
					for (Product p : pro_List) {
						shownProducts.add(p);
					}
				} else {
					for (int i = 0; i < EACH_ITEMS; i++) {
						shownProducts.add(pro_List.get(i));
					}
				}
				initListView();
				// Hides the waiting overlay and ends the list's pull-to-refresh state, with the
				// update time stamped just before.
				th_waiting_layout.setVisibility(View.GONE);
				products_list.setUpdateTime(System.currentTimeMillis());
				products_list.onRefreshComplete();
				break;

			case MSG_DELETE:
				// Unboxing to an int local makes the next line call remove(int), so it drops the
				// row at that position rather than searching for an equal object.
				int index = (Integer) msg.obj;
				shownProducts.remove(index);
				break;
			case MSG_DELETE_FAIL:
				Toast.makeText(WSCheckProductActivity.this, "删除失败，请重试", Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.products3);
		// When this activity runs inside a parent activity, the extras are taken from the parent's
		// intent. Any extra that is missing leaves its field null.
		if (this.getParent() != null) {
			Intent intent = this.getParent().getIntent();
			if (intent != null) {
				user_id = intent.getStringExtra("user_id");
				brandname = intent.getStringExtra("brandname");
				token = intent.getStringExtra("token");
			}
		} else {
			Intent intent = this.getIntent();
			if (intent != null) {
				user_id = intent.getStringExtra("user_id");
				brandname = intent.getStringExtra("brandname");
				token = intent.getStringExtra("token");
			}
		}

		// imageLoader caches bitmaps through BitmapCache, so rows that scroll back into view can
		// reuse images already loaded.
		mQueue = Volley.newRequestQueue(this);
		imageLoader = new ImageLoader(mQueue, new BitmapCache(
				WSCheckProductActivity.this));

		// findView binds the views that clickView then wires up. The footer from initFootbar must
		// exist before initListView adds it to the list.
		findView();
		clickView();

		initFootbar();
		initListView();
		loadProducts("R");
		// openProgress is created only after the first request is sent, which is why the callbacks
		// check it for null.
		openProgress = new OpenProgress(this, "");
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 初始化findViewById
	 */
	public void findView() {

		iv_add = (ImageButton) findViewById(R.id.iv_add);
		th_waiting_layout = (RelativeLayout) findViewById(R.id.th_waiting_layout);
		products_list = (MyListView) findViewById(R.id.products_list);
		iv_nodata = (ImageView) findViewById(R.id.iv_nodata);
		iv_refresh = (ImageButton) findViewById(R.id.iv_refresh);
		iv_refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Offset 0 makes the "R" load fetch the first page again and replace the rows.
				start = 0;
				loadProducts("R");
			}
		});
	}

	/**
	 * 将 pro_List 中的商品追加到 shownProducts 并刷新列表
	 */
	public void addProductToOtherList() {

		int eachTotal = index;
		if (pro_List.size() > 10) {
			if (eachTotal + 10 >= pro_List.size()) {
				eachTotal = pro_List.size();
			} else {
				eachTotal = index + 10;
			}
			while (index < pro_List.size()) {

				Product p = pro_List.get(index);
				shownProducts.add(p);
				index++;
				index++;
			}
		} else {
			// When pro_List holds 10 or fewer entries, all of them are appended, whatever index
			// is.
			for (Product p : pro_List) {
				shownProducts.add(p);
			}
		}
		initListView();
	}

	public void clickView() {
		// Opens WSCop_ProductActivity with the user's token, store name and id. A RESULT_OK reply
		// whose flag is "add" reloads the list from the start.
		iv_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WSCheckProductActivity.this,
						WSCop_ProductActivity.class);
				intent.putExtra("token", token);
				intent.putExtra("store_name", brandname);
				intent.putExtra("user_id", user_id);
				startActivityForResult(intent, REQ_ZHY);
			}
		});

		products_list
				.setonRefreshListener(new MyListView.OnRefreshListener() {

					@Override
					public void onRefresh() {
						start = 0;
						loadProducts("R");
					}
				});

		products_list.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Loads the next page only when scrolling has stopped, the last visible position
				// is past the adapter's last item, at least 10 rows (one full page) are loaded,
				// and the end has not been reached. With 10 rows, lastIndex 11 passes because 11 >
				// 9.
				int listLastIndex = adapter.getCount();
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
				lastIndex = firstVisibleItem + visibleItemCount;
				// Pull-to-refresh is enabled only while the first row is on screen, so a pull in
				// mid-list does not reload.
				if (firstVisibleItem == 0) {
					products_list.setRefreshable(true);
				} else {
					products_list.setRefreshable(false);
				}
			}
		});
	}

	/**
	 * 加载数据
	 * 
	 * @param flag
	 *            "R" 为刷新，"L" 为上拉加载更多
	 */
	public void loadProducts(String flag) {

		canLoadMore = true;
		// text and footBar are null-checked because they exist only after initFootbar.
		if (text != null)
			text.setText(R.string.kkyh_loading);
		if (footBar != null)
			footBar.setVisibility(View.VISIBLE);
		AppRequest arqe = new AppRequest(this);
		arqe.pushVar("api", "getgoods");
		arqe.pushVar("token", token);
		// The server returns up to "percount" items starting at offset start. The flag is passed
		// through to the response to choose between replacing and appending rows.
		arqe.pushVar("start", start);
		arqe.pushVar("percount", 10);
		arqe.request(new MyAppResponse(flag));
	}

	/**
	 * One instance per request. flag is "R" to replace the rows or "L" to append them; any other
	 * value changes no rows.
	 */
	class MyAppResponse implements AppResponse.Listener<String> {

		String flag;

		public MyAppResponse(String flag) {
			this.flag = flag;
		}

		@Override
		public void onSucceed(AppDataMap dmap) {
			// Closes the progress dialog that the delete flow in showAlert opens.
			if (openProgress != null && openProgress.isShowing()) {
				openProgress.closeDialog();
			}
			// For example, start 10 with a count of 10 becomes 20, the offset of the next page.
			start += dmap.getVarInt("count");
			if (dmap.getVarInt("totalcount") > 0) {
				iv_nodata.setVisibility(View.GONE);
			} else
				iv_nodata.setVisibility(View.VISIBLE);
			// Read before the adapter is notified, because renderView uses it to compute each
			// row's commission.
			percent = dmap.getVarNum("percent");
			table_goods = dmap.queryTable("lists");

			if ("R".equals(flag)) {
				adapter.setData(table_goods);
				// An empty refresh adds a single placeholder row whose id is the string "null", so
				// the adapter is never left empty.
				if (adapter.getCount() < 1) {
					utilTree placeholder = new utilTree();
					placeholder.add("id", "null");
					adapter.addItem(placeholder);
				}
			} else if ("L".equals(flag)) {
				adapter.appendData(table_goods);
			}
			// The row controls read shownProducts: one Product per row, in step with the adapter.
			if ("R".equals(flag)) {
				shownProducts.clear();
			}
			// Each Product gets only its id from goods_id. Its comment and pictures stay unset
			// until a CommentDialog or PicDialog result fills them in.
			for (int i = 1; i <= table_goods.getRow(); i++) {
				product = new Product();
				product.setId(table_goods.getItemTree(i).getItem("goods_id"));
				shownProducts.add(product);
			}
			// Receives start after it has been advanced, so the end-of-list test compares the full
			// loaded count with totalcount.
			displayFootbarOrNot(table_goods, adapter, flag, products_list,
					dmap.getVarInt("totalcount"));

			// Called only after both the adapter table and shownProducts are updated, because
			// renderView reads both by position.
			adapter.notifyDataSetChanged();
			th_waiting_layout.setVisibility(View.GONE);
		}

		@Override
		public void onFailed(AppDataMap dmap) {
			// start only advances on success, so a failed page leaves it as it was.
			if (openProgress != null && openProgress.isShowing()) {
				openProgress.closeDialog();
			}
			// Hides the footer and ends the refresh spinner so the list is not left in a loading
			// state. The toast shows the "message" header of the reply.
			layoutbtn.setVisibility(View.GONE);
			th_waiting_layout.setVisibility(View.GONE);
			products_list.onRefreshComplete();
			Toast.makeText(WSCheckProductActivity.this, dmap.getHead("message"),
					Toast.LENGTH_SHORT).show();
		}
	}

	public String revert(String str) {
		if (str != null && str.trim().length() > 0) {
			String un = str.trim();
			StringBuffer sb = new StringBuffer();
			int idx = un.indexOf("\\u");
			while (idx >= 0) {
				if (idx > 0)
					sb.append(un.substring(0, idx));

				sb.append((char) Integer.parseInt(
						un.substring(idx + 2, idx + 2 + 4), 16));
				un = un.substring(idx + 2 + 4);
				idx = un.indexOf("\\u");
			}
			sb.append(un);
			return sb.toString();
		}
		return "";
	}

	public void parseJsonToProduct(String json) {

		// Wraps the array text as the value of key "a" so JSONObject can parse it, then reads the
		// array back out.
		String wrapped = "{\"a\":" + json + "}";

		// Replaced with a new list rather than cleared, so rows added before this call keep the
		// Product objects they got.
		pro_List = new ArrayList<Product>();
		try {
			JSONObject jb = new JSONObject(wrapped);
			JSONArray array = jb.getJSONArray("a");
			JSONObject tempObj = null;
			for (int i = 0; i < array.length(); i++) {
				tempObj = (JSONObject) array.get(i);
				product = new Product();

				// getString throws JSONException when a key is missing. Parsing then stops, the
				// items read so far stay in pro_List, and MSG_LOADED is still sent.
				product.setImagePath(tempObj.getString("default_image"));
				product.setPrice(tempObj.getString("price"));
				product.setName(tempObj.getString("goods_name"));
				product.setStock(tempObj.getString("stock"));
				product.setCommission(tempObj.getString("commission"));
				product.setPersonal_pic(tempObj.getString("my_image"));
				product.setPersonal_pic2(tempObj.getString("my_image2"));
				product.setPersonal_pic3(tempObj.getString("my_image3"));
				product.setPersonal_pic4(tempObj.getString("my_image4"));
				product.setComment(tempObj.getString("my_comment"));
				product.setId(tempObj.getString("goods_id"));
				product.setGoods_id(tempObj.getString("goods_id"));
				product.setCommission_percent(tempObj
						.getString("commission_percent"));
				product.setFrom_brand(tempObj.getString("from_brand"));
				pro_List.add(product);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Posted through handler so the list is rebuilt on the handler's thread even when this
		// runs on a worker thread.
		Message msg = new Message();
		msg.what = MSG_LOADED;
		handler.sendMessage(msg);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQ_ZHY:
			if (resultCode == RESULT_OK) {
				// With RESULT_OK, data is read without a null check, so the add screen must return
				// an intent.
				String flag = data.getStringExtra("flag");
				if ("add".equals(flag)) {
					start = 0;
					loadProducts("R");
				}
			}
			break;
		case REQ_COMMEMT:
			if (resultCode == RESULT_OK) {
				// The "index" extra, default 0, selects the row in shownProducts. The new comment
				// is stored there, and notifying redraws it in et_addComment.
				shownProducts.get(data.getIntExtra("index", 0)).setComment(
						data.getStringExtra("comment"));
				adapter.notifyDataSetChanged();
			}
			break;
		case REQ_PIC:
			// PicDialog answers RESULT_OK with the uploaded picture, or 21 when it deleted it.
			if (resultCode == RESULT_OK || resultCode == 21) {
				Product p = shownProducts.get(data.getIntExtra("index", 0));
				String path = data.getStringExtra("imagePath");
				String no = data.getStringExtra("image_no");
				// image_no "1" to "4" picks which of the four personal pictures gets the new path.
				// Any other value changes nothing, though the list is still redrawn.
				if ("1".equals(no)) {
					p.setPersonal_pic(path);
				} else if ("2".equals(no)) {
					p.setPersonal_pic2(path);
				} else if ("3".equals(no)) {
					p.setPersonal_pic3(path);
				} else if ("4".equals(no)) {
					p.setPersonal_pic4(path);
				}
				adapter.notifyDataSetChanged();
			}
			break;
		}
	}

	/**
	 * 点击事件
	 */
	public void click(View v) {
		// Dispatches on the clicked view's id. bt_preview opens PreviewStoreActivity with user_id
		// as both "id" and "wx_store_id".
		switch (v.getId()) {
		case R.id.bt_preview:
			Intent intent = new Intent(this, PreviewStoreActivity.class);
			intent.putExtra("id", user_id);
			intent.putExtra("wx_store_id", user_id);
			startActivity(intent);
			break;
		}
	}

	/**
	 * 删除商品代码
	 * 
	 * @param msg
	 * @param tree
	 * @param index
	 */
	public void showAlert(String msg, final utilTree tree, final int index) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage(msg);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				if (isConnect()) {
					AppRequest arqe = AppRequest.newInstance(WSCheckProductActivity.this);
					arqe.pushVar("api", "managegoods");
					arqe.pushVar("flag", "delete");
					arqe.pushVar("goodsid", tree.getItem("id"));
					arqe.pushVar("userid", user_id);
					arqe.request(new AppResponse.Listener<String>() {

						@Override
						public void onSucceed(AppDataMap dmap) {
							start = 0;
							loadProducts("R");
							if (openProgress != null
									&& !openProgress.isShowing()) {
								openProgress.showDialog();
							}
						}

						@Override
						public void onFailed(AppDataMap dmap) {
							Toast.makeText(WSCheckProductActivity.this, dmap.getHead("message"),
									Toast.LENGTH_SHORT).show();
						}

					});
					new Thread(new Runnable() {
						public void run() {
							Product p = shownProducts.get(index);
							String reply = UrlInfTool
									.getStringFromURL("http://api.shop.example/dbFun.php?method=deleteBrandStoreGoodsFromMyStore&goods_id="
											+ p.getId());
							try {
								JSONObject jb = new JSONObject(reply);
								String code = jb.getString("code");
								if ("0".equals(code)) {
									Message message = new Message();
									message.what = MSG_DELETE;
									message.obj = index;
									handler.sendMessage(message);
								} else {
									Message message = new Message();
									message.what = MSG_DELETE_FAIL;
									handler.sendMessage(message);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}).start();
				}
			}
		});
		// Does nothing; the dialog closes itself when a button is pressed.
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();
	}

	/**
	 * Multiplies by screen density and adds 0.5 before truncating, so the result is rounded to the
	 * nearest pixel. 3 dp at density 1.5 gives 4.5 + 0.5 = 5.
	 */
	public static int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * The view fields below are overwritten on every renderView call and point to the controls of
	 * the row being bound.
	 */
	class MyGoodsAdapter extends AppAdapterList {

		public MyGoodsAdapter(utilTable utilTable, Context activity_,
				int viewID) {
			super(utilTable, activity_, viewID);
		}

		EditText et_addComment;

		TextView tv_stock;
		TextView tv_price;
		TextView tv_pName;
		NetworkImageView niv_pic;
		TextView tv_commission;
		Button bt_change;
		Button bt_delete;
		Button bt_share;
		TextView tv_compelete;
		TextView tv_commission_present;
		Button bt_copy;
		private String s_name;
		private String logourl;
		private double price = 0;

		@Override
		public View renderView(final int position, View convertView,
				utilTree tree) {
			// Rows whose goods_id is empty are returned without binding any control.
			if (!tree.getItem("goods_id").equals("")) {
				niv_pic = (NetworkImageView) convertView
						.findViewById(R.id.niv_pic);
				tv_pName = (TextView) convertView.findViewById(R.id.tv_pName);
				tv_price = (TextView) convertView.findViewById(R.id.tv_price);
				tv_stock = (TextView) convertView.findViewById(R.id.tv_stock);
				tv_commission = (TextView) convertView
						.findViewById(R.id.tv_commission);
				bt_change = (Button) convertView.findViewById(R.id.bt_change);
				et_addComment = (EditText) convertView
						.findViewById(R.id.et_addComment);
				bt_share = (Button) convertView.findViewById(R.id.bt_share);
				bt_delete = (Button) convertView.findViewById(R.id.bt_delete);
				tv_commission_present = (TextView) convertView
						.findViewById(R.id.tv_commission_present);
				tv_compelete = (TextView) convertView
						.findViewById(R.id.tv_compelete);
				bt_copy = (Button) convertView.findViewById(R.id.bt_copy);

				logourl = tree.getItem("logourl");
				if (!logourl.contains("http://")) {
					logourl = "http://m.shop.example/zwp/img/default.jpg";
				}
				niv_pic.setDefaultImageResId(R.drawable.ic_launcher);
				niv_pic.setErrorImageResId(R.drawable.ic_launcher);
				niv_pic.setImageUrl(logourl, imageLoader);

				s_name = tree.getItem("name");
				// Names longer than 30 characters are cut to their first 27 plus six dots, so a
				// 40-character name is shown as 33 characters.
				if (s_name != null && s_name.length() > 30) {
					s_name = s_name.substring(0, 27) + "......";
					tv_pName.setText(s_name);
				} else {
					tv_pName.setText(s_name);
				}
				price = tree.getItemNum("price");
				// A price of exactly 0 shows "免费" with no commission. Otherwise the commission is
				// price * percent / 100.
				if (price == 0.0) {
					tv_price.setText("免费");
					tv_commission_present.setText("");
				} else {
					tv_price.setText(price + "元");
					tv_commission_present.setText(price * percent / 100.0 + "元");
				}
				tv_stock.setText(tree.getItem("num"));
				// Listeners are rebuilt on every bind so they carry this row's position and tree,
				// since convertView may be reused for another row.
				bt_change.setOnClickListener(new MOnClickListener(position,
						convertView));
				bt_delete.setOnClickListener(new MOnClickListener_(tree,
						position + 1));
				bt_copy.setOnClickListener(new MOnClickListener_(tree));
				bt_share.setOnClickListener(new MOnClickListener_(tree));
				et_addComment.setOnClickListener(new MOnClickListener(position));
				// Relies on shownProducts holding the same rows as the adapter, in the same order,
				// as MyAppResponse keeps them.
				Product p = shownProducts.get(position);
				et_addComment.setText(p.getComment());
				String[] pics = { p.getPersonal_pic(), p.getPersonal_pic2(),
						p.getPersonal_pic3(), p.getPersonal_pic4() };
				int[] picIds = { R.id.niv_personalpic, R.id.niv_personalpic2,
						R.id.niv_personalpic3, R.id.niv_personalpic4 };
				// Slots with a null path show the addpic image. The others load from the picture
				// host. Each slot's listener carries image_no "1" to "4", which onActivityResult
				// maps back to the matching setter.
				for (int i = 0; i < picIds.length; i++) {
					NetworkImageView niv = (NetworkImageView) convertView
							.findViewById(picIds[i]);
					niv.setDefaultImageResId(R.drawable.addpic);
					niv.setImageUrl(pics[i] == null ? null
							: "http://ec.store.example/" + pics[i], imageLoader);
					niv.setOnClickListener(new MOnClickListener(position, String
							.valueOf(i + 1)));
				}
			}
			return convertView;
		}

	}

	/**
	 * Works from a row's utilTree and dispatches on the clicked view's id. bt_delete opens
	 * WSMakeSpreadCardActivity, bt_share opens WXEntryActivity, and bt_copy puts the product link
	 * on the clipboard.
	 */
	class MOnClickListener_ implements android.view.View.OnClickListener {

		utilTree tree;
		int index;

		public MOnClickListener_(utilTree tree) {
			this.tree = tree;
		}

		public MOnClickListener_(utilTree tree, int index) {
			this.tree = tree;
			this.index = index;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bt_delete:
				Intent intent = new Intent(WSCheckProductActivity.this,
						WSMakeSpreadCardActivity.class);
				// Takes the token from readInfo rather than from the token field.
				intent.putExtra("token",
						WSCheckProductActivity.this.readInfo("token"));
				intent.putExtra("id", tree.getItem("goods_id"));
				intent.putExtra("name", tree.getItem("name"));
				intent.putExtra("type", "goods");
				startActivity(intent);
				break;
			case R.id.bt_share:
				intent = new Intent(WSCheckProductActivity.this,
						WXEntryActivity.class);
				intent.putExtra("name", tree.getItem("name"));
				intent.putExtra("token", tree.getItem("token"));
				intent.putExtra("goodsID", tree.getItem("id"));
				if (tree.getItem("logourl").contains("http://")) {
					intent.putExtra("imagePath", tree.getItem("logourl"));
				} else {
					intent.putExtra("imagePath",
							"http://m.shop.example/zwp/img/default.jpg");
				}
				startActivity(intent);
				break;
			case R.id.bt_copy:
				// The link combines the activity's token, the row's goods_id, and the openid and
				// twid saved through readInfo.
				String url = "http://m.shop.example/index.php?g=Wap&m=Store&a=product&token="
						+ token
						+ "&id="
						+ tree.getItem("goods_id")
						+ "&wecha_id="
						+ readInfo("openid")
						+ "&twid=" + readInfo("twid") + "&from=singlemessage&isappinstalled=0";
				ClipboardManager clipManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				android.content.ClipData clipData = android.content.ClipData
						.newPlainText("", url);
				clipManager.setPrimaryClip(clipData);
				Toast.makeText(WSCheckProductActivity.this, "链接复制好了,快分享给好友吧",
						Toast.LENGTH_LONG).show();
				break;
			}
		}

	}

	/**
	 * Works from a row's Product, looked up in shownProducts by index. Only the constructors that
	 * take a View set parentView, which the bt_change and bt_share cases need. Only the (int,
	 * String) constructor sets image_no, which the picture cases pass on.
	 */
	class MOnClickListener implements View.OnClickListener {

		int index;
		boolean hasCommission;
		RelativeLayout parentView;
		String image_no;

		public MOnClickListener(int index, View parentView,
				boolean hasCommission) {
			this.index = index;
			if (parentView != null) {
				this.parentView = (RelativeLayout) parentView
						.findViewById(R.id.rl_parent);
			}
			this.hasCommission = hasCommission;
		}

		public MOnClickListener(int index, View parentView) {
			this.index = index;
			if (parentView != null) {
				this.parentView = (RelativeLayout) parentView
						.findViewById(R.id.rl_parent);
			}
		}

		public MOnClickListener(int position) {
			index = position;
		}

		public MOnClickListener(int index, String image_no) {
			this.image_no = image_no;
			this.index = index;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bt_change:

				// Swaps the stacking order inside rl_parent. The unchanged view gets rl_bottom,
				// then bt_change, rl_top and ll_share. The changed view gets rl_top, bt_change,
				// rl_bottom and ll_share. New LayoutParams copy the old heights and left margin,
				// so only the order differs.
				RelativeLayout top = (RelativeLayout) parentView
						.findViewById(R.id.rl_top);
				RelativeLayout bottom = (RelativeLayout) parentView
						.findViewById(R.id.rl_bottom);
				Button bt_change = (Button) parentView
						.findViewById(R.id.bt_change);
				LinearLayout ll_share = (LinearLayout) parentView
						.findViewById(R.id.ll_share);

				RelativeLayout.LayoutParams share_params2 = (RelativeLayout.LayoutParams) ll_share
						.getLayoutParams();
				RelativeLayout.LayoutParams bt_params2 = (RelativeLayout.LayoutParams) bt_change
						.getLayoutParams();
				int share_height = share_params2.height;
				int left_margin = share_params2.leftMargin;
				int change_height = bt_params2.height;

				RelativeLayout.LayoutParams top_params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				RelativeLayout.LayoutParams bt_params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT, change_height);
				RelativeLayout.LayoutParams bottom_params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				RelativeLayout.LayoutParams share_params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT, share_height);
				share_params.setMargins(left_margin, 0, left_margin, 0);
				bt_params.setMargins(left_margin, 0, left_margin, 0);
				// The toggle is kept on the Product so the bt_share case can read which mode the
				// row is in.
				boolean changed = shownProducts.get(index).isChange();
				if (!changed) {
					bottom_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					bottom.setLayoutParams(bottom_params);
					bt_params.addRule(RelativeLayout.BELOW, R.id.rl_bottom);
					bt_change.setLayoutParams(bt_params);
					top_params.addRule(RelativeLayout.BELOW, R.id.bt_change);
					top.setLayoutParams(top_params);
					share_params.addRule(RelativeLayout.BELOW, R.id.rl_top);
					ll_share.setLayoutParams(share_params);
				} else {
					top_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					top.setLayoutParams(top_params);
					bt_params.addRule(RelativeLayout.BELOW, R.id.rl_top);
					bt_change.setLayoutParams(bt_params);
					bottom_params.addRule(RelativeLayout.BELOW, R.id.bt_change);
					bottom.setLayoutParams(bottom_params);
					share_params.addRule(RelativeLayout.BELOW, R.id.rl_bottom);
					ll_share.setLayoutParams(share_params);
				}
				shownProducts.get(index).setChange(!changed);
				break;
			// Each picture slot opens PicDialog with that slot's path, the product id, the row
			// index and image_no. The reply comes back as REQ_PIC.
			case R.id.niv_personalpic:
				Product p = shownProducts.get(index);
				Intent intent = new Intent(WSCheckProductActivity.this,
						PicDialog.class);
				intent.putExtra("imagePath", p.getPersonal_pic());
				intent.putExtra("id", p.getId());
				intent.putExtra("index", index);
				intent.putExtra("image_no", image_no);
				startActivityForResult(intent, REQ_PIC);
				break;
			// Opens CommentDialog with the current comment. The reply comes back as REQ_COMMEMT
			// with the row index.
			case R.id.et_addComment:
				p = shownProducts.get(index);
				intent = new Intent(WSCheckProductActivity.this,
						CommentDialog.class);
				intent.putExtra("id", p.getId());
				intent.putExtra("comment", p.getComment());
				intent.putExtra("index", index);
				startActivityForResult(intent, REQ_COMMEMT);
				break;
			case R.id.niv_personalpic2:
				p = shownProducts.get(index);
				intent = new Intent(WSCheckProductActivity.this,
						PicDialog.class);
				intent.putExtra("imagePath", p.getPersonal_pic2());
				intent.putExtra("id", p.getId());
				intent.putExtra("index", index);
				intent.putExtra("image_no", image_no);
				startActivityForResult(intent, REQ_PIC);
				break;
			case R.id.niv_personalpic3:
				p = shownProducts.get(index);
				intent = new Intent(WSCheckProductActivity.this,
						PicDialog.class);
				intent.putExtra("imagePath", p.getPersonal_pic3());
				intent.putExtra("id", p.getId());
				intent.putExtra("index", index);
				intent.putExtra("image_no", image_no);
				startActivityForResult(intent, REQ_PIC);
				break;
			case R.id.niv_personalpic4:
				p = shownProducts.get(index);
				intent = new Intent(WSCheckProductActivity.this,
						PicDialog.class);
				intent.putExtra("imagePath", p.getPersonal_pic4());
				intent.putExtra("id", p.getId());
				intent.putExtra("index", index);
				intent.putExtra("image_no", image_no);
				startActivityForResult(intent, REQ_PIC);
				break;
			case R.id.bt_share:
				p = shownProducts.get(index);
				ImageView iView = (ImageView) parentView
						.findViewById(R.id.niv_pic);
				iView.setDrawingCacheEnabled(true);
				iView.getDrawingCache();
				iView.setDrawingCacheEnabled(false);
				intent = new Intent(WSCheckProductActivity.this,
						WXEntryActivity.class);
				intent.putExtra("id", p.getGoods_id());
				intent.putExtra("store_id", user_id);
				// In personal mode, sharing needs the first personal picture and a comment that
				// are each non-null, non-empty and not the text "null". Otherwise a toast is shown
				// and the case ends before startActivity.
				if (p.isChange()) {
					if (p.getPersonal_pic() == null
							|| "".equals(p.getPersonal_pic())
							|| "null".equals(p.getPersonal_pic())) {
						Toast.makeText(WSCheckProductActivity.this, "个性化图片未上传",
								Toast.LENGTH_SHORT).show();
						break;
					} else if (p.getComment() == null
							|| "".equals(p.getComment())
							|| "null".equals(p.getComment())) {
						Toast.makeText(WSCheckProductActivity.this, "心情未添加",
								Toast.LENGTH_SHORT).show();
						break;
					}
					intent.putExtra("desc", p.getComment());
					intent.putExtra("imagePath", p.getPersonal_pic());
					intent.putExtra("flag", "personal");
				} else {
					intent.putExtra("desc", p.getName());
					intent.putExtra("imagePath", p.getImagePath());
					intent.putExtra("cap", p.getDescription());
					intent.putExtra("flag", "product");
				}

				startActivity(intent);
				break;

			case R.id.bt_copy:
				// Builds the same link as the copy button of the utilTree listener, but takes the
				// goods id from the Product.
				p = shownProducts.get(index);
				String url = "http://m.shop.example/index.php?g=Wap&m=Store&a=product&token="
						+ token
						+ "&id="
						+ p.getGoods_id()
						+ "&wecha_id="
						+ readInfo("openid")
						+ "&twid=" + readInfo("twid") + "&from=singlemessage&isappinstalled=0";
				ClipboardManager clipManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clipData = android.content.ClipData.newPlainText("", url);
				clipManager.setPrimaryClip(clipData);
				Toast.makeText(WSCheckProductActivity.this, "链接复制好了,快分享给好友吧",
						Toast.LENGTH_LONG).show();
				break;
			}

		}
	}

	/**
	 * Returns true for every event, so a view it is set on consumes all touches, including those
	 * that would become clicks.
	 */
	class MOnTouchListener implements View.OnTouchListener {

		int index;

		public MOnTouchListener(int position) {
			index = position;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return true;
		}
	}

	/**
	 * Time of the last back press that showed the exit toast; 0 means none yet.
	 */
	private long mExitTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Outside a parent activity, back works as usual. Inside one, a second press within 2000
		// ms finishes the activity: presses at T and T+1500 finish it, while T+2500 shows the
		// toast again and restarts the timer.
		if (getParent() == null)
			return super.onKeyDown(keyCode, event);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(WSCheckProductActivity.this,
						getResources().getString(R.string.pressExit),
						Toast.LENGTH_LONG).show();
				mExitTime = System.currentTimeMillis();
			} else {
				finish();
			}

		} else {
			return super.onKeyDown(keyCode, event);
		}
		// Consumes the back key so the parent does not also react to it.
		return true;
	}

	/**
	 * 根据加载结果决定footbar的显示状态
	 * 
	 * @param table
	 *            数据源
	 * @param adapter
	 *            adapter
	 * @param flag
	 *            刷新 or 还是上拉加载
	 * @param listview
	 *            要显示footbar的listview
	 */
	public void displayFootbarOrNot(utilTable table, AppAdapterList adapter,
			String flag, MyListView listview, long totalcount) {
		// After a refresh, start >= totalcount marks the end: with totalcount 7 and 7 items
		// loaded, the footer shows "到底了" and further loads stop. The footer is removed when fewer
		// than 10 rows exist, and added back only if none is attached.
		if ("R".equals(flag)) {
			if ((long) start >= totalcount) {
				text.setText("到底了");
				footBar.setVisibility(View.GONE);
				canLoadMore = false;
			}
			if (adapter.getCount() < 10) {
				listview.removeFooterView(layoutbtn);
			} else {
				if (listview.getFooterViewsCount() == 0) {
					listview.addFooterView(layoutbtn, null, false);
				}
			}
		} else if ("L".equals(flag)) {
			// After a load-more, an empty page or start reaching totalcount ends loading.
			// Otherwise the footer is hidden until the next scroll shows it.
			if (table.getRow() == 0 || (long) start >= totalcount) {
				text.setText("到底了");
				footBar.setVisibility(View.GONE);
				canLoadMore = false;
			} else {
				layoutbtn.setVisibility(View.GONE);
			}
		}
		// Runs for both flags, so the refresh state always ends here.
		listview.setUpdateTime(System.currentTimeMillis());
		listview.onRefreshComplete();
	}

	/**
	 * Builds the footer once: a progress spinner and a status text, side by side and centered.
	 * loadProducts and displayFootbarOrNot later change its text, spinner and visibility.
	 */
	public void initFootbar() {
		LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		text = new TextView(this);
		text.setText(R.string.kkyh_loading);
		text.setTextSize(20.0f);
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
	 * Each call installs a fresh adapter with an empty table, dropping the rows shown before. The
	 * footer is added before setAdapter, which older Android versions require.
	 */
	public void initListView() {

		adapter = new MyGoodsAdapter(new utilTable(), this,
				R.layout.product_item);// products_list初始化
		products_list.addFooterView(layoutbtn, null, false);
		products_list.setAdapter(adapter);

	}

}
