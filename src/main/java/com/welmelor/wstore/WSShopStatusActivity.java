/*
 * Shows a shop dashboard: a four-tile grid whose counts are filled from a "shopstatus" request
 * each time the activity resumes, plus an avatar and a background image loaded on worker threads.
 * Session values (openid, token, cid, brand name, logo, user id) come from the parent activity's
 * intent in onCreate and are passed on to each screen opened from the tiles and buttons. Worker
 * threads store decoded bitmaps in shared fields and post message codes to the main-thread
 * handler, which applies them to the views; onDestroy recycles those bitmaps. Inner adapters and a
 * click listener render list rows and handle a share dialog's choices, including a
 * "getspreadgoods" request.
 */
package com.welmelor.wstore;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.welmelor.http_.AppAdapterList;
import com.welmelor.http_.AppDataMap;
import com.welmelor.http_.AppRequest;
import com.welmelor.http_.AppResponse;
import com.welmelor.tool.Util;
import com.welmelor.widget.OpenProgress;
import com.welmelor.widget.RoundImageView;
import com.welmelor.wlbmobilepos.BasicActivity;
import com.welmelor.wlbmobilepos.R;

import java.util.ArrayList;
import java.util.HashMap;

import vdcs.util.utilTable;
import vdcs.util.utilTree;

/**
 * @description:商铺状态,小店(在售/钱包/订单/团队)
 */
public class WSShopStatusActivity extends BasicActivity{
	 // 退出时间
    private long mExitTime = 0;
	private ImageButton btn_newproduct,ibtn_share;
	/**
	 * Session values copied from the parent's intent in onCreate; commission is overwritten by
	 * each successful status response, and phone comes from stored info.
	 */
	private String openid,brandname,token,cid,phone,logourl,commission,user_id;
	private GridView gridview;
	/**
	 * Backing rows for the grid; row index is the tile position, so the order built in
	 * initGridView must match the switch cases in the item click listener and in getStoreStatus.
	 */
	private ArrayList<HashMap<String, String>> list;
	/**
	 * Scratch reference reused both when building rows and when updating them, so after either
	 * pass it points at the last row touched.
	 */
	private HashMap<String, String> map;
	private SimpleAdapter adapter;
	private AlertDialog alertDialog_;
	private TextView tv_title;
	private RoundImageView riv_big,riv_small;
	/**
	 * Message codes for the handler below: MSG_LOADIMG carries the avatar bitmap in msg.obj, while
	 * MSG_LOADIMGSUCCESS makes the handler read the backgroundBitmap field instead.
	 */
	public static final int MSG_LOADIMG = 21;//头像加载
	public static final int MSG_LOADIMGSUCCESS = 22;//背景加载完成
	public static final int MSG_LOADIMG_FAIL = 23;//背景加载失败
	/**
	 * Last avatar bitmap produced by the worker thread in getStoreStatus; recycled in onDestroy.
	 */
	Bitmap bitmap;
	/**
	 * Written by the loadBackground thread and read by the handler when MSG_LOADIMGSUCCESS
	 * arrives; recycled in onDestroy.
	 */
	private Bitmap backgroundBitmap;
	private OpenProgress opProgress;
	private LinearLayout linearLayout;
	private WSSpreadDialog2 sprDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.normal);
		// Extras are read from the containing parent activity's intent, not this activity's own,
		// so this screen expects to be hosted inside another activity.
		Intent intent = getParent().getIntent();
		if(intent!=null){
			openid = intent.getStringExtra("openid");
			brandname = intent.getStringExtra("brandname");
			token = intent.getStringExtra("token");
			cid = intent.getStringExtra("cid");
			logourl = intent.getStringExtra("logourl");
			user_id = intent.getStringExtra("user_id");
		}
		phone = readInfo("phone");
		
		// Order matters: views must be found before setView attaches listeners and initGridView
		// sets the adapter, and loadBackground needs the token read above.
		findView();
		setView();
		initGridView();
		loadBackground(token);
		opProgress = new OpenProgress(this, "");
		
	
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Counts are refreshed on every resume, so returning from a child screen shows current
		// figures.
		getStoreStatus(openid,token);
		
	}

	public void findView() {
		riv_big = (RoundImageView) this.findViewById(R.id.riv_big);
		riv_small = (RoundImageView) this.findViewById(R.id.riv_small);
		gridview = (GridView) this.findViewById(R.id.gridview);
		btn_newproduct = (ImageButton) this.findViewById(R.id.btn_newproduct);
		ibtn_share = (ImageButton) this.findViewById(R.id.ibtn_share);
		tv_title = (TextView) this.findViewById(R.id.tv_title);
		linearLayout = (LinearLayout) this.findViewById(R.id.linearLayout);
	}

	public void setView() {
		tv_title.setText(readInfo("nickname"));
		// Placeholder avatar shown until the handler receives MSG_LOADIMG.
		riv_big.setBackgroundDrawable(getResources().getDrawable(R.drawable.personal_default));
		riv_small.setBackgroundDrawable(getResources().getDrawable(R.drawable.personal_default));
		btn_newproduct.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(),WSAddMyProduct.class);
					intent.putExtra("user_id", user_id);
					startActivity(intent);
				
			}
		});
		riv_big.setClickable(true);
		riv_small.setClickable(true);
		
		riv_small.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WSShopStatusActivity.this,WSPersonalInfoActivity.class);
				intent.putExtra("user_id", user_id);
				startActivity(intent);
				
			}
		});
		ibtn_share.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WSShopStatusActivity.this,WSMakeSpreadCardActivity.class);
				intent.putExtra("token", token);
				intent.putExtra("cid", cid);
				intent.putExtra("name", brandname);
				startActivity(intent);
			}
		});
		// Positions 0 to 2 open the goods, wallet and order screens; position 3 (team) has no
		// case, so tapping it does nothing.
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switch (position) {
				case 0:
					Intent intent = new Intent(WSShopStatusActivity.this,WSCheckProductActivity.class);
					intent.putExtra("user_id", user_id);
					intent.putExtra("brandname", brandname);
					intent.putExtra("token", token);
					
					startActivity(intent);
					break;
				case 1:
					Intent intent_ = new Intent(WSShopStatusActivity.this,WSWithDrawCashActivity.class);
					intent_.putExtra("token", token);
					intent_.putExtra("cid", cid);
					startActivity(intent_);
					
					break;
				case 2:
					Intent intent_1 = new Intent(WSShopStatusActivity.this,WSOrderActivity2.class);
					intent_1.putExtra("openid", openid);
					intent_1.putExtra("token", token);
					startActivity(intent_1);
					
					break;
				}
				
			}
		});
	}
	/**
	 * Builds four rows in the order goods on sale, wallet, orders, team, each starting with a
	 * placeholder count until getStoreStatus fills it.
	 */
	public void initGridView() {
		list = new ArrayList<HashMap<String,String>>();
		map = new HashMap<String, String>();
		map.put("count", "---");
		map.put("name", "在售商品");
		list.add(map);
		map = new HashMap<String, String>();
		map.put("count", "---");
		map.put("name", "我的钱包");
		list.add(map);
		map = new HashMap<String, String>();
		map.put("count", "---");
		map.put("name", "我的订单");
		list.add(map);
		map = new HashMap<String, String>();
		map.put("count", "---");
		map.put("name", "团队成员");
		list.add(map);
		// Keys map to view ids by array position in the homeitem layout: "count" goes to tv_top
		// and "name" to tv_bottom.
		adapter = new SimpleAdapter(this, list,
				R.layout.homeitem, new String[] { "count", "name"}, new int[] {
						R.id.tv_top, R.id.tv_bottom });
		gridview.setAdapter(adapter);

	}
	/**
	 * 获取仪表盘信息
	 * @param openid
	 * @param token
	 */
	public void getStoreStatus(String openid,String token){
		AppRequest arqe = AppRequest.newInstance(this);
		arqe.pushVar("api", "shopstatus");
		arqe.pushVar("openid", openid);
		arqe.pushVar("token", token);
		arqe.request(new AppResponse.Listener<String>() {

			@Override
			public void onSucceed(AppDataMap dmap) {
				// Each row takes one response field: 0 count, 1 commission, 2 orders, 3 member.
				// Example: commission "12.5" shows "￥:12.5" while an empty commission shows "0";
				// an empty member also shows "0"; count and orders are shown as returned.
				for(int i=0; i<list.size(); i++){
					map = list.get(i);
					switch (i) {
					case 0:
						map.put("count", dmap.get("count"));
						break;
					case 1:
						commission = dmap.get("commission");
						if("".equals(commission)){
							map.put("count", "0");
						}else{
							map.put("count", "￥:"+commission);
						}
						
						break;
					case 2:
						map.put("count", dmap.get("orders"));
						break;
					case 3:
						String member = dmap.get("member");
						if("".equals(member)){
							map.put("count", "0");
						}else{
							map.put("count", member);
						}
						
						break;
					}
				}
				// Rows were changed in place, so the adapter must be told to redraw.
				adapter.notifyDataSetChanged();
				//加载头像
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						// The cached file, named after the stored openid plus ".jpeg", is posted
						// first if present; the image is then fetched from the network regardless,
						// and a non-null download is posted again, replacing the cached one, and
						// written back to the cache. If the download returns null, only the cached
						// image stays shown.
						BitmapCache bCache=new BitmapCache(WSShopStatusActivity.this);
						String fileName = readInfo("openid")+".jpeg";
						if(bCache.picIsExistInSDCard(fileName)){
							bitmap = bCache.getBitMapFromSDCard(fileName);
							if(bitmap != null){
								Message msg = Message.obtain();
								msg.what = WSShopStatusActivity.MSG_LOADIMG;
								msg.obj=bitmap;
								handler.sendMessage(msg);
							}
							
						}
						 bitmap = Util.getBitmapFromNet(readInfo("protrait"));
						if(bitmap != null){
							Message msg = Message.obtain();
							msg.what = WSShopStatusActivity.MSG_LOADIMG;
							msg.obj=bitmap;
							handler.sendMessage(msg);
							bCache.putBitMapIntoSDCard(bitmap, fileName);
						}
					}
				}).start();
			}

			@Override
			public void onFailed(AppDataMap dmap) {
				// Shows the "message" header of the failed response; the grid keeps its previous
				// counts.
				Toast.makeText(WSShopStatusActivity.this, dmap.getHead("message"),
						Toast.LENGTH_SHORT).show();
			}
		});
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//返回键退出
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Double-press exit. A press more than 2000 ms after the last hint shows the hint and
			// restarts the window, and a press within 2000 ms finishes. Example: a hint at t=10000
			// and a press at t=11500 gives 1500, which is not over 2000, so the screen finishes.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(WSShopStatusActivity.this, getResources().getString(R.string.pressExit), Toast.LENGTH_LONG).show();
				mExitTime = System.currentTimeMillis();
			} else {  
				finish();
			}
			// Back is always consumed here, so the default back handling never runs.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 加载并设置背景图片
	 */
	public void loadBackground(final String token){
		// With a null token nothing is loaded and the layout keeps its default background.
		if(token != null){
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					BitmapCache bCache=new BitmapCache(WSShopStatusActivity.this);
					// The cache file name is token plus ".jpeg", and the same name is appended to
					// the remote image path.
					String fileName = token+".jpeg";
					String url = "http://store.example/zwp/img/brandcard/"+fileName;
					// A cache hit posts success and returns without touching the network; a failed
					// cache read falls through to the download.
					if(bCache.picIsExistInSDCard(fileName)){
						backgroundBitmap = bCache.getBitMapFromSDCard(fileName);
						if(backgroundBitmap != null){
							Message msg_ = Message.obtain();
							msg_.what = WSShopStatusActivity.MSG_LOADIMGSUCCESS;
							msg_.obj=backgroundBitmap;
							handler.sendMessage(msg_);
							return;
						}
						
					}
					 Message msg = Message.obtain();
					 backgroundBitmap = Util.getBitmapFromNet(url);
					// A null download posts the failure code with no bitmap; a successful one is
					// also saved to the cache for the next launch.
					if(backgroundBitmap == null){
						msg.what = WSShopStatusActivity.MSG_LOADIMG_FAIL;
					}else{
						msg.what = WSShopStatusActivity.MSG_LOADIMGSUCCESS;
						msg.obj=backgroundBitmap;
						bCache.putBitMapIntoSDCard(backgroundBitmap, fileName);
					}
					handler.sendMessage(msg);
				}
			}).start();
		}
		
	}
	/**
	 * Created during field initialisation on the main thread, so messages from worker threads are
	 * handled on the UI thread where views may be touched.
	 */
	Handler handler = new Handler(){
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOADIMG://加载头像
				Bitmap bitmap = (Bitmap) msg.obj;
				riv_big.setBackgroundDrawable(new BitmapDrawable(bitmap));
				riv_small.setBackgroundDrawable(new BitmapDrawable(bitmap));
				break;
			case MSG_LOADIMGSUCCESS://背景加载完成
				// Reads the field rather than msg.obj, because the cache path and the download
				// path both set backgroundBitmap before posting.
				linearLayout.setBackgroundDrawable(new BitmapDrawable(backgroundBitmap));
				break;
			case MSG_LOADIMG_FAIL://背景加载失败
				Toast.makeText(WSShopStatusActivity.this, "背景加载失败", Toast.LENGTH_SHORT).show();
				break;
			
			}
		};
	};
	@Override  
    protected void onDestroy() {  
        super.onDestroy();  
       if(bitmap != null){
    	   bitmap.recycle();
    	   
       }
       if(backgroundBitmap != null){
    	   backgroundBitmap.recycle();
    	   
       }
    }  
	/**
	 * 品牌名片 list数据适配器
	 *
	 */
	class MyBrandsAdapter extends AppAdapterList{
		TextView tv_content;
		
		public MyBrandsAdapter(utilTable table, Context context, int viewID) {
			super(table, context, viewID);
		}
		@Override
		public View renderView(int position, View convertView, utilTree tree) {
			// Row text comes from each tree's "shortname" item; the found view is kept in a field
			// and replaced on every render.
			tv_content = (TextView)convertView.findViewById(R.id.tv_content);
			tv_content.setText(tree.getItem("shortname"));
			return convertView;
		}
		
	}
	/**
	 * 分享商品 list数据适配器
	 *
	 */
	class MyBrandsAdapter_ extends AppAdapterList{
		TextView tv_content,tv_price;
		String name;
		public MyBrandsAdapter_(utilTable table, Context context, int viewID) {
			super(table, context, viewID);
		}
		@Override
		public View renderView(int position, View convertView, utilTree tree) {
			tv_content = (TextView)convertView.findViewById(R.id.tv_content);
			tv_price = (TextView)convertView.findViewById(R.id.tv_price);
			name = tree.getItem("name");
			if(name != null){
				// Names longer than 15 characters are cut to their first 15 plus "...", so a
				// 20-character name shows 15 characters and the ellipsis; a null name is set as
				// is.
				if(name.length()>15){
					name = name.substring(0, 15)+"...";
				}
			}
			tv_content.setText(name);
			// Price is shown with a "￥:" prefix exactly as returned.
			tv_price.setText("￥:"+tree.getItem("price"));
			return convertView;
		}
		
	}
	class _MyBrandsAdapter extends AppAdapterList{
		TextView tv_content,tv_price;
		String name;
		public _MyBrandsAdapter(utilTable table, Context context, int viewID) {
			super(table, context, viewID);
		}
		@Override
		public View renderView(int position, View convertView, utilTree tree) {
			tv_content = (TextView)convertView.findViewById(R.id.tv_content);
			tv_price = (TextView)convertView.findViewById(R.id.tv_price);
			// Same 15-character truncation as above, but from "shortname", with "bonus" shown in
			// the price field.
			name = tree.getItem("shortname");
			if(name != null){
				if(name.length()>15){
					name = name.substring(0, 15)+"...";
				}
			}
			tv_content.setText(name);
			tv_price.setText("￥:"+tree.getItem("bonus"));
			return convertView;
		}
		
	}
	class MyOnClickListener implements View.OnClickListener{
		AlertDialog alertDialog; 
		/**
		 * Keeps the dialog so each choice can dismiss it before acting.
		 */
		public MyOnClickListener(AlertDialog alertDialog){
			this.alertDialog = alertDialog;
		}
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ll_brand://传播品牌文化
				alertDialog.dismiss();
				Intent intent = new Intent(WSShopStatusActivity.this,WSMakeSpreadCardActivity.class);
				intent.putExtra("token", token);
				intent.putExtra("cid", cid);
				startActivity(intent);
				break;
			case R.id.ll_goods://分享商品
				alertDialog.dismiss();
				// The progress dialog is shown only if it is not already showing, so repeated taps
				// do not stack it; both callbacks close it.
				if(opProgress != null){
					if(!opProgress.isShowing()){
						opProgress.showDialog();
					}
				}
				
				AppRequest arqe = AppRequest.newInstance(WSShopStatusActivity.this);
				arqe.pushVar("api", "getspreadgoods");
				// The user id sent to the server is the openid.
				arqe.pushVar("userid", openid);
				arqe.pushVar("token", token);
				arqe.request(new AppResponse.Listener<String>() {

					@Override
					public void onSucceed(AppDataMap dmap) {
						opProgress.closeDialog();
						utilTable table = dmap.queryTable("lists");
						// An empty goods list shows a hint and opens the product-adding screen;
						// otherwise the goods selection screen opens.
						if(table.getCount()<1){
							Toast.makeText(WSShopStatusActivity.this, "请先添加商品", Toast.LENGTH_SHORT).show();
							Intent intent = new Intent(WSShopStatusActivity.this,WSCop_ProductActivity.class);
							intent.putExtra("token", token);
							intent.putExtra("store_name", brandname);
							intent.putExtra("user_id", openid);
							startActivity(intent);
						}else{
							Intent intent_ = new Intent(WSShopStatusActivity.this,WSSelectGoodsActivity.class);
							intent_.putExtra("userid", openid);
							intent_.putExtra("token", token);
							intent_.putExtra("brandname", brandname);
							startActivity(intent_);
						}
					}

					@Override
					public void onFailed(AppDataMap dmap) {
						opProgress.closeDialog();
						Toast.makeText(WSShopStatusActivity.this, dmap.getHead("message"),
								Toast.LENGTH_SHORT).show();
					}
				});
				
				break;
			case R.id.btn_cancel:
				alertDialog.dismiss();
				break;
			}
			
		}
		
	}
	
}
