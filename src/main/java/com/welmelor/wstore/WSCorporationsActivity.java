/*
 * Lists brands fetched from the server in a pull-to-refresh list, and lets the user either open a
 * brand's products or share a server-generated image for it. onCreate wires the views, builds the
 * adapter and sends the first getbrands request, whose MyAppResponse callback feeds the returned
 * table into MyBrandsAdapter. Each row's button gets a MyBtnOnClickListener; in share mode it
 * opens a dialog whose share button runs ShareOnClickListener. That listener requests the image,
 * DownLoadThread saves it on a background thread, and handler hands it to an ACTION_SEND intent on
 * the UI thread. The flag field carries a result string from child activities back to whoever
 * started this one.
 */
package com.welmelor.wstore;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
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
import com.welmelor.model.Corporation;
import com.welmelor.tool.Util;
import com.welmelor.widget.MyListView;
import com.welmelor.widget.MyListView.OnRefreshListener;
import com.welmelor.widget.OpenProgress;
import com.welmelor.wlbmobilepos.BasicActivity;
import com.welmelor.wlbmobilepos.R;

import java.io.File;
import java.util.ArrayList;

import vdcs.util.utilTable;
import vdcs.util.utilTree;

public class WSCorporationsActivity extends BasicActivity {
	private MyListView corporations_list;
	private RelativeLayout th_waiting_layout;
	private MyBrandsAdapter adapter;
	
	/**
	 * Table from the latest successful getbrands response. MyBtnOnClickListener reads rows from it
	 * at click time, so it must be set before any row button is pressed.
	 */
	private utilTable brand_table;
	
	ArrayList<Corporation> corporations = new ArrayList<Corporation>();
	Corporation corporation;
	
	private String user_id;
	/**
	 * "share" makes every row button start the share flow; any other value makes the buttons open
	 * the product page.
	 */
	private String type;
	/**
	 * Result string passed back to the caller on Back. It starts empty in onCreate and is replaced
	 * whenever a child started with REQ_ADDPRODUCT returns RESULT_OK.
	 */
	String flag;
	

	LayoutInflater mInflater;
	ImageLoader imageLoader;
	RequestQueue mQueue;
	
	private OpenProgress openProgress;
	/**
	 * Text typed in the share dialog. ShareOnClickListener saves it here and handler reads it
	 * later, because the image download finishes asynchronously.
	 */
	private String shareText;

	public static final int MSG_LOADED = 21;
	public static final int MSG_NODATA = 22;
	
	public static final int MSG_DOWNLOADSUCCESS = 21;
	public static final int MSG_DOWNLOADFAIL = 22;
	
	/**
	 * Request code for every child activity started here (rank lists and product pages), so all
	 * their results go through the same branch in onActivityResult.
	 */
	public static final int REQ_ADDPRODUCT = 121;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.corporations);
		flag = "";
		Intent intent = getIntent();
		if (intent != null) {
			user_id = intent.getStringExtra("user_id");
			type = intent.getStringExtra("type");
		}

		// The queue, and the ImageLoader built on it, must exist before rows render, because
		// renderView passes imageLoader to each NetworkImageView.
		mQueue = Volley.newRequestQueue(this);
		imageLoader = new ImageLoader(mQueue,new BitmapCache(this));  
		mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Order matters: findView fills corporations_list, which click and initListView then use,
		// and the adapter must be set before the response calls adapter.setData.
		findView();
		click();
		initListView();
		loadCorporations("R");
		// Only the share flow uses the progress dialog, so it can be created after the initial
		// load has been sent.
		openProgress = new OpenProgress(this,"图片生成中");
	}

	public void findView() {
		corporations_list = (MyListView)findViewById(R.id.corporations_list);
		th_waiting_layout = (RelativeLayout)findViewById(R.id.th_waiting_layout);

	}

	public void click() {

		corporations_list.setOnItemClickListener(new OnItemClickListener() { 
			@Override 
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
			}
		});

		// Pull-to-refresh reruns the same request, and the response callbacks call
		// onRefreshComplete to end the refresh.
		corporations_list.setonRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadCorporations("R");
			}
		});

	}

	/**
	 * Both rank buttons open WSRankActivity with the same user_id and differ only in the title
	 * passed. Because they use REQ_ADDPRODUCT, their results also update flag.
	 */
	public void click(View v) {
		switch(v.getId()) {
		case R.id.btn_hotRank:
			Intent intent = new Intent(this, WSRankActivity.class);
			intent.putExtra("titleName", "热销榜");
			intent.putExtra("user_id", user_id);
			startActivityForResult(intent, REQ_ADDPRODUCT);
			break;
		case R.id.btn_commissionRank:
			intent = new Intent(this, WSRankActivity.class);
			intent.putExtra("titleName", "佣金榜");
			intent.putExtra("user_id", user_id);
			startActivityForResult(intent, REQ_ADDPRODUCT);
			break;
		}
	}
	
	// 初始化下拉列表栏
	public void initListView() {
		// Starts with an empty table so the list can show before the first response arrives.
		adapter = new MyBrandsAdapter(new utilTable(), this, R.layout.corporation_item);
		corporations_list.setAdapter(adapter);
	}

	/**
	 * Sends api=getbrands with the unionid read from the stored openid. The flag argument goes to
	 * the MyAppResponse instance and is not sent to the server.
	 */
	public void loadCorporations(String flag) {
		AppRequest arqe = AppRequest.newInstance(this);
		arqe.pushVar("api", "getbrands");
		arqe.pushVar("unionid", readInfo("openid"));

		arqe.request(new MyAppResponse(flag));
	}

	class MyAppResponse implements AppResponse.Listener<String> {

		String flag;
		
		public MyAppResponse(String flag) {
			this.flag = flag;
		}
		
		/**
		 * Both callbacks end the pull-to-refresh and hide the waiting overlay, so the list leaves
		 * the loading state whether the request succeeds or fails.
		 */
		@Override
		public void onSucceed(AppDataMap dmap) {
			corporations_list.setUpdateTime(System.currentTimeMillis());
			corporations_list.onRefreshComplete();
			th_waiting_layout.setVisibility(View.GONE);
			brand_table = dmap.queryTable("lists");
			// When the server returns no rows, one row whose token is the text "null" is appended,
			// so the adapter always receives at least one row.
			if(brand_table.getCount() < 1) {
				utilTree tree = new utilTree();
				tree.add("token", "null");
				brand_table.addItem(tree);
			}
			adapter.setData(brand_table);
		}

		@Override
		public void onFailed(AppDataMap dmap) {
			corporations_list.onRefreshComplete();
			th_waiting_layout.setVisibility(View.GONE);
			Toast.makeText(WSCorporationsActivity.this, dmap.getHead("message"), Toast.LENGTH_SHORT).show();
		}
		
	}
	
	class MOnClickListener implements OnClickListener {
		int index;
		public MOnClickListener(int position) {
			index = position;
			
		}
		@Override
		public void onClick(View v) {
			corporation = corporations.get(index);
			Intent intent = new Intent(WSCorporationsActivity.this, WSCop_ProductActivity.class);
			intent.putExtra("store_id", corporation.getStore_id());	
			intent.putExtra("store_name", corporation.getStore_name());
			intent.putExtra("user_id", user_id);
			startActivityForResult(intent, REQ_ADDPRODUCT);
		}
		
	}
	
	/**
	 * renderView looks up the row views again on each call and keeps them in fields, so those
	 * fields only refer to the row rendered most recently.
	 */
	class MyBrandsAdapter extends AppAdapterList {
		TextView tv_nodata ;
		RelativeLayout rl_havedata;
		NetworkImageView niv_pic;
		TextView tv_name;
		TextView tv_cap;
		Button btn_products;
		String logourl;

		public MyBrandsAdapter(utilTable ut, Context activity_, int viewID) {
			super(ut, activity_, viewID);
		}

		@Override
		public View renderView(int position, View v, utilTree tree) {
			
			tv_nodata = (TextView)v.findViewById(R.id.tv_nodata);
			rl_havedata = (RelativeLayout)v.findViewById(R.id.rl_havedata);
			niv_pic = (NetworkImageView)v.findViewById(R.id.niv_pic);
			tv_name = (TextView)v.findViewById(R.id.tv_name);
			tv_cap = (TextView)v.findViewById(R.id.tv_cap);
			btn_products = (Button)v.findViewById(R.id.btn_products);
			// A row with an empty token shows the no-data text in place of the brand layout; any
			// other token renders the name, the button and the logo.
			if("".equals(tree.getItem("token"))) {
				tv_nodata.setVisibility(View.VISIBLE);
				rl_havedata.setVisibility(View.GONE);
			} else {
				tv_nodata.setVisibility(View.GONE);
				rl_havedata.setVisibility(View.VISIBLE);
				tv_name.setText(tree.getItem("shortname"));
				if("share".equals(type)) {
					btn_products.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_blue_press));
					btn_products.setOnClickListener(new MyBtnOnClickListener(position, "share"));
				} else {
					btn_products.setOnClickListener(new MyBtnOnClickListener(position, "add"));
				}	
				
				// 拉取图片
				logourl = tree.getItem("logourl");
				if(!logourl.contains("http://")) {
					logourl = "http://media-host.example/zwp/img/default.jpg";
				}
				
				// The launcher icon shows while the logo loads and again if loading fails.
				niv_pic.setDefaultImageResId(R.drawable.ic_launcher);  
				niv_pic.setErrorImageResId(R.drawable.ic_launcher);  
				niv_pic.setImageUrl(logourl, imageLoader);  
			}
			
			return v;
		}
	}
	
	
	class MyBtnOnClickListener implements OnClickListener {
		int position;
		String type;
		public MyBtnOnClickListener(int position, String type) {
			this.position = position;
			this.type = type;
		}
		
		@Override
		public void onClick(View v) {
			// The row is looked up at position + 1 in brand_table when the button is clicked, not
			// when the row was rendered, so a refresh in between changes which row is used.
			utilTree tree = brand_table.getItemTree(position + 1);
			// A row with an empty token ignores the click.
			if(!tree.getItem("token").equals("")){
				if("share".equals(type)) {
					
					// The progress dialog opens before the share dialog and stays up until handler
					// or the failure callback closes it. The isShowing check keeps it from being
					// opened twice.
					if(openProgress != null && !openProgress.isShowing()){
						openProgress.showDialog();
					}
					
					WSSpreadDialog1 sprDialog = new WSSpreadDialog1(WSCorporationsActivity.this);
					sprDialog.show();
					
					CheckBox checkBox = (CheckBox)sprDialog.findViewById(R.id.checkbox);
					EditText ext_content = (EditText)sprDialog.findViewById(R.id.ext_content);
					Button btn_share = (Button)sprDialog.findViewById(R.id.btn_share);
					// The share button's listener captures this dialog's checkbox and text field
					// plus the row's token, so each dialog shares its own brand.
					btn_share.setOnClickListener(new ShareOnClickListener(sprDialog, tree.getItem("token"), checkBox, ext_content));
					
				} else {
					Intent intent = new Intent(WSCorporationsActivity.this, WSCop_ProductActivity.class);
					intent.putExtra("token", tree.getItem("token"));
					intent.putExtra("store_name", tree.getItem("shortname"));
					intent.putExtra("user_id", user_id);
					startActivityForResult(intent, REQ_ADDPRODUCT);
				}
			}
		}
		
	}
	
	class ShareOnClickListener implements OnClickListener {
		WSSpreadDialog1 spDialog;
		String token;
		CheckBox checkBox;
		EditText content;
		boolean b_portrait;
		
		public ShareOnClickListener(WSSpreadDialog1 sprDialog, String token, CheckBox checkBox,  EditText content) {
			spDialog = sprDialog;
			this.token = token;
			this.checkBox = checkBox;
			this.content = content;
		}
		
		@Override
		public void onClick(View v) {					
			spDialog.dismiss();
			// The text is stored in the activity field because handler needs it later, when it
			// shares the downloaded image.
			shareText = content.getText().toString();
			
			AppRequest arqe = new AppRequest(WSCorporationsActivity.this);					
			arqe.pushVar("api", "createqrcode");
			arqe.pushVar("token", token);
			arqe.pushVar("unionid", readInfo("openid"));
			
			// The portrait value, read from the stored info under "protrait", is added only when
			// the checkbox is ticked.
			if(checkBox.isChecked()) {
				arqe.pushVar("portrait", readInfo("protrait"));
			}
			
			arqe.request(new AppResponse.Listener<String>() {

				@Override
				public void onSucceed(AppDataMap dmap) {
					
					// The download runs on a new thread to keep the network fetch off the UI
					// thread; its outcome reaches the UI through handler.
					new Thread(new DownLoadThread(dmap.getVar("imagepath"))).start();
				}

				@Override
				public void onFailed(AppDataMap dmap) {
					Toast.makeText(WSCorporationsActivity.this, dmap.getHead("message"), Toast.LENGTH_SHORT).show();
					// On failure the progress dialog is closed here, because no download thread
					// will post a message.
					if(openProgress != null) {
						openProgress.closeDialog();
					}
					
				}
				
			});
		}
	}
	
	/**
	 * Saves the image under the fixed name share.jpeg in the BitmapCache folder, so each share
	 * replaces the file left by the previous one.
	 */
	class DownLoadThread implements Runnable {
		String imagepath;
		
		public DownLoadThread(String imagepath) {
			this.imagepath = imagepath;
		}
		
		public void run() {
			BitmapCache bcCache = new BitmapCache(WSCorporationsActivity.this);
			String path = bcCache.toSureFolderExist();
			if(bcCache.picIsExistInSDCard("share.jpeg")){
				File file = new File(path, "share.jpeg");
				file.delete();
			}
			try {
				// The server's imagepath is relative, so it is prefixed with the media host's base
				// URL.
				Bitmap bmp = Util.getBitmapFromNet("http://media-host.example/zwp/" + imagepath);
				bcCache.putBitMapIntoSDCard(bmp, "share.jpeg");
			} catch(Exception e) {
				Message msg = Message.obtain();
				msg.what = MSG_DOWNLOADFAIL;
				handler.sendMessage(msg);
				return;
			}
			
			Message msg = Message.obtain();
			msg.what = MSG_DOWNLOADSUCCESS;
			// The folder path goes in obj so handler can rebuild the file's location.
			msg.obj = path;
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * The Handler is created with the activity on the main thread, so handleMessage runs on the UI
	 * thread and can close dialogs and start activities.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch(msg.what) {
			case MSG_DOWNLOADSUCCESS:
				
				if(openProgress != null && openProgress.isShowing()){
					openProgress.closeDialog();
				}
				
				Intent share_intent = new Intent(Intent.ACTION_SEND); 
				share_intent.setType("image/jpeg"); 
				// The attached stream is a file URI to share.jpeg in the folder the thread sent,
				// and the dialog text goes along as EXTRA_TEXT.
				share_intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File((String)msg.obj, "share.jpeg")));
				share_intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(share_intent);
				break;
			case MSG_DOWNLOADFAIL:
				Toast.makeText(WSCorporationsActivity.this, "分享失败 请重试", Toast.LENGTH_SHORT).show();
				if(openProgress != null && openProgress.isShowing()) {
					openProgress.closeDialog();
				}
				
				break;
			}
		}
		
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
		case REQ_ADDPRODUCT:
			// Only a RESULT_OK result updates flag; any other result keeps the previous value.
			if(resultCode == RESULT_OK) {
				flag = data.getStringExtra("flag");
			}
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean result = true;
		// Back is consumed here: it returns flag to the caller with RESULT_OK and finishes. Other
		// keys get the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK) {

			Intent intent = new Intent();
			intent.putExtra("flag", flag);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}
	
}
