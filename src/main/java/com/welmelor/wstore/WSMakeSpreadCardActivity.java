/*
 * Shows a promotion-card preview and produces a shareable card image. Every path to a card ends
 * with the image at share.jpeg in the folder from `bcCache`: either a server `createqrcode` call
 * followed by a download in `DownLoadThread`, or a round trip through `WSPersonalSpreadActivity`
 * that returns under request 1002. Worker threads never touch views; they post `MSG_*` codes to
 * `handler`, which updates the image, closes `opProgress` and sets `getSpreadCardSuccess`. That
 * flag gates the share button, which sends share.jpeg through `ACTION_SEND` under request 1001.
 */
package com.welmelor.wstore;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welmelor.http_.AppDataMap;
import com.welmelor.http_.AppRequest;
import com.welmelor.http_.AppResponse;
import com.welmelor.tool.Util;
import com.welmelor.tool.Utils;
import com.welmelor.widget.OpenProgress;
import com.welmelor.wlbmobilepos.BasicActivity;
import com.welmelor.wlbmobilepos.R;

import java.io.File;

public class WSMakeSpreadCardActivity extends BasicActivity {
	private ImageView niv_spreadcard;
	private RadioGroup rg_isgallery;
	private RadioGroup rg_spreadtype;
	
	private EditText etxt_content;
	private CheckBox cb_portrait;
	
	private Button btn_ok;
	private Button btn_make;
	
	private RadioButton rbtn_gallery;
	private RadioButton rbtn_camera;
	
	private TextView tv_title;

	
	private int screenWidth;
	private int screenHeight;
	
	private RadioButton rbtn_standard;
	private RadioButton rbtn_personal;
	
	private String token;
	private String goodsid;
	private String imagepath_;
	private String type;
	private String cid;
	private String name;
	
	/**
	 * Set only when a `MSG_LOAD_GOODSIMAGE` message arrives, so choosing the standard option can
	 * put the downloaded preview back.
	 */
	private boolean bitmapLoadSuccess = false;
	/**
	 * Becomes true after a successful download or a 1002 result. It gates sharing, and once true,
	 * switching between the standard and personal options leaves the shown card in place.
	 */
	public boolean getSpreadCardSuccess = false;
	
	private OpenProgress opProgress;
	
	/**
	 * Uri returned by `WSPersonalSpreadActivity`; it is forwarded on the next goods make only
	 * while the personal option is checked.
	 */
	private Uri ps_uri;
	
	
	/**
	 * Codes posted from worker threads to `handler`.
	 */
	public static final int MSG_DOWNLOADFAIL = 21;
	public static final int MSG_DOWNLOADSUCCESS = 22;
	public static final int MSG_LOAD_GOODSIMAGE = 23;
	
	
	Bitmap bmp = null;// 从网络上下载下来的图片
	Bitmap shareBitmap = null;// 从本地分享文件读取的图片
	
	/**
	 * Written on a worker thread by `loadGoodsOrBrandImage` and shown again whenever the standard
	 * option is chosen.
	 */
	Bitmap previewBitmap = null;
	
	/**
	 * Its folder holds share.jpeg, which every make path writes and the share button reads.
	 */
	BitmapCache bcCache = new BitmapCache(WSMakeSpreadCardActivity.this);
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.makespreadcard);
		
		Intent intent = getIntent();
		
		// Any missing extra stays null; only `type` equal to "goods" selects the goods behaviour
		// everywhere below.
		if(intent != null){
			token = intent.getStringExtra("token");
			goodsid = intent.getStringExtra("id");
			imagepath_ = intent.getStringExtra("imagepath");
			type = intent.getStringExtra("type");
			cid = intent.getStringExtra("cid");
			name = intent.getStringExtra("name");
			
		}
		DisplayMetrics outMetrics = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		screenWidth = outMetrics.widthPixels;
		screenHeight = outMetrics.heightPixels;	
		
		// `setView` reads `type`, `name` and the screen size, so it must run after the extras and
		// metrics above are set.
		findView();
		setView();

		// Created before any click can happen, because both `click` and `handler` show or close
		// it.
		opProgress = new OpenProgress(WSMakeSpreadCardActivity.this,"");
		
		// Goods need an API call to learn their image path before downloading, and they hide the
		// portrait option; other types download a card image built from `cid` directly.
		if("goods".equals(type)){
			loadGoodsFirstImage(goodsid);
			invisiblePortraitCheckBox();
		}else{
			loadGoodsOrBrandImage("http://g.shop.example/zwp/img/card"+cid+".jpg");
		}
			
	}
	
	
	public void findView(){
		niv_spreadcard = (ImageView) findViewById(R.id.niv_spreadcard);
		rg_isgallery = (RadioGroup) findViewById(R.id.rg_isgallery);
		rg_spreadtype = (RadioGroup) findViewById(R.id.rg_spreadtype);
		
		etxt_content = (EditText) findViewById(R.id.etxt_content);
		cb_portrait = (CheckBox) findViewById(R.id.cb_portrait);
		
		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_make = (Button) findViewById(R.id.btn_make);
		
		rbtn_gallery = (RadioButton) findViewById(R.id.rbtn_gallery);
		rbtn_camera = (RadioButton) findViewById(R.id.rbtn_camera);
		
		tv_title = (TextView) findViewById(R.id.tv_title);
		
		rbtn_standard = (RadioButton) findViewById(R.id.rbtn_standard);
		rbtn_personal = (RadioButton) findViewById(R.id.rbtn_personal);
	}
	
	/**
	 * 设置View
	 */
	@SuppressWarnings("deprecation")
	public void setView(){
		if("goods".equals(type)){
			btn_make.setText("去制图");
			rbtn_standard.setText("商品标准");
		}
		if (name != null) {
			tv_title.setText(name);
		}
		
		etxt_content.clearFocus();
		// Both source buttons open the same activity and differ only in `flag` ("gallery" or
		// "camera"); the result comes back to `onActivityResult` as request 1002.
		rbtn_gallery.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WSMakeSpreadCardActivity.this,WSPersonalSpreadActivity.class);
				intent.putExtra("token", token);
				if("goods".equals(type)){
					intent.putExtra("type", "goods");
					intent.putExtra("goodsid", goodsid);
				}else{
					intent.putExtra("type", "brand");
					intent.putExtra("goodsid", goodsid);
				}
				intent.putExtra("flag", "gallery");
				intent.putExtra("isPortrait", cb_portrait.isChecked());
				intent.putExtra("content", etxt_content.getText().toString());
				startActivityForResult(intent, 1002);
			}
		});
		rbtn_camera.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WSMakeSpreadCardActivity.this,WSPersonalSpreadActivity.class);
				intent.putExtra("token", token);
				if("goods".equals(type)){
					intent.putExtra("type", "goods");
					intent.putExtra("goodsid", goodsid);
				}else{
					intent.putExtra("type", "brand");
					intent.putExtra("goodsid", goodsid);
				}
				intent.putExtra("flag", "camera");
				intent.putExtra("isPortrait", cb_portrait.isChecked());
				intent.putExtra("content", etxt_content.getText().toString());
				startActivityForResult(intent,1002);
			}
		});
		
		rg_spreadtype.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Standard hides the gallery/camera choice; personal shows it with neither choice
				// selected.
				switch (checkedId) {
				case R.id.rbtn_standard:
					rg_isgallery.setVisibility(View.GONE);
					// An empty branch leaves a card that has already been made on screen.
					if (getSpreadCardSuccess) {
						
					} else {
						if (bitmapLoadSuccess) {
							niv_spreadcard.setImageBitmap(previewBitmap);
						}
					}
					
					break;
				case R.id.rbtn_personal:
					rbtn_gallery.setChecked(false);
					rbtn_camera.setChecked(false);
					rg_isgallery.clearCheck();
					rg_isgallery.setVisibility(View.VISIBLE);
					if (getSpreadCardSuccess) {
						
					} else {
						// Placeholder image shown until a personal card is made.
						niv_spreadcard.setImageBitmap(((BitmapDrawable)getResources().getDrawable(R.drawable.personaldefault)).getBitmap());
					}
					break;
				}
			}
		});
		
		// Each side is 2/5 of the screen, divided first in integer math: a width of 1080 gives
		// 1080/5 = 216, then 216*2 = 432 px.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth/5*2, screenHeight/5*2);   
		params.setMargins(0, 10, 0, 0);   
		params.gravity = Gravity.CENTER_HORIZONTAL;
		niv_spreadcard.setLayoutParams(params); 
	}
	
	@SuppressWarnings("deprecation")
	public void click(View v){
		switch (v.getId()) {
		case R.id.btn_ok:
			// Sharing requires a card; the intent points at share.jpeg, not at the bitmap on
			// screen.
			if(getSpreadCardSuccess == false){
				Toast.makeText(this, "先获取推广图片",
						Toast.LENGTH_SHORT).show();
			}else{
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("image/jpeg"); 
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(bcCache.toSureFolderExist(),"share.jpeg") )); 
				startActivityForResult(shareIntent,1001);
			}
			break;
		case R.id.btn_make:	
			
			// Goods cards are built by `WSPersonalSpreadActivity` from `imagepath_`, which comes
			// from the intent or from `loadGoodsFirstImage`.
			if("goods".equals(type)){
				Intent intent = new Intent(WSMakeSpreadCardActivity.this,WSPersonalSpreadActivity.class);
				intent.putExtra("token", token);
				intent.putExtra("flag", "goods");
				intent.putExtra("type", "goods");
				intent.putExtra("goodsid", goodsid);
				intent.putExtra("imagepath", imagepath_);
				intent.putExtra("isPortrait", cb_portrait.isChecked());
				intent.putExtra("content", etxt_content.getText().toString());
				if(rbtn_personal.isChecked()){
					intent.putExtra("ps_uri", ps_uri);
				}
			
				startActivityForResult(intent,1002);
			}else{
				
				// Other types ask the server to build the card. The dialog stays up until
				// `handler` or `onFailed` closes it.
				if(opProgress != null && !opProgress.isShowing()){
					opProgress.showDialog();
				}
				
				AppRequest arqe = new AppRequest(this);
				arqe.pushVar("api", "createqrcode");
				arqe.pushVar("token",token);
				arqe.pushVar("unionid", readInfo("openid"));
				arqe.pushVar("cid", cid);
				// The portrait value is read from saved info under the key "protrait" and is sent
				// only when the checkbox is ticked.
				if(cb_portrait.isChecked())
					arqe.pushVar("portrait", readInfo("protrait"));
				arqe.request(new AppResponse.Listener<String>() {
					

					@Override
					public void onSucceed(AppDataMap dmap) {
						
						// The returned relative path is downloaded off the main thread; the
						// outcome reaches `handler`.
						new Thread(new DownLoadThread(dmap.getVar("imagepath"))).start();
					}
					
					@Override
					public void onFailed(AppDataMap dmap) {
						Toast.makeText(WSMakeSpreadCardActivity.this, dmap.getHead("message"), Toast.LENGTH_SHORT).show();
						opProgress.closeDialog();
					}
				});
			}
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Cancelled or failed results are ignored, so the flag and the image stay as they were.
		if (resultCode == RESULT_OK) {
			if(requestCode == 1001){
				Toast.makeText(this, "分享成功", Toast.LENGTH_SHORT).show();
			}
			else if (requestCode == 1002 ){
				// Reads the file that `WSPersonalSpreadActivity` wrote into the shared folder.
				shareBitmap = BitmapFactory.decodeFile(bcCache.toSureFolderExist()+"/share.jpeg");  
				
				if (shareBitmap == null) {
					Toast.makeText(this, "获取图片失败", Toast.LENGTH_SHORT).show();
					
				}
				niv_spreadcard.setImageBitmap(shareBitmap);
				Toast.makeText(this, "快去分享吧", Toast.LENGTH_SHORT).show();
				// Kept so a later goods make with the personal option checked can pass it back.
				ps_uri = data.getParcelableExtra("uri");
				getSpreadCardSuccess = true;
			}
		}
	}
	
	/**
	 * Replaces share.jpeg with the server-built card and reports the result to `handler`.
	 */
	class DownLoadThread implements Runnable {
		
		String imagepath;
		
		public DownLoadThread(String imagepath) {
			this.imagepath = imagepath;
		}
		
		@Override
		public void run() {
			String path = bcCache.toSureFolderExist();
			
			// The old card is removed first, so a failed download cannot leave a previous card to
			// be shared.
			if (bcCache.picIsExistInSDCard("share.jpeg")) {
				File file = new File(path, "share.jpeg");
				file.delete();
			}
			
			try {
				bmp = Util.getBitmapFromNet("http://g.shop.example/zwp/"+imagepath);
				bcCache.putBitMapIntoSDCard(bmp, "share.jpeg");
				
			} catch (Exception e) {
				// Any exception reports a failure and returns, so exactly one message is sent per
				// run.
				Message msg = Message.obtain();
				msg.what = MSG_DOWNLOADFAIL;
				handler.sendMessage(msg);
				return;
			}
			
			Message msg = Message.obtain();
			
			// A null bitmap without an exception also counts as a failure.
			if (bmp == null) {
				msg.what = MSG_DOWNLOADFAIL;
				
			}
			else {
				msg.what = MSG_DOWNLOADSUCCESS;
				msg.obj = bmp;
			}
			
			handler.sendMessage(msg);
		}
	}
	
	
	/**
	 * Created during activity construction on the main thread, so `handleMessage` runs there and
	 * may touch views.
	 */
	Handler handler = new Handler() {

		@SuppressWarnings("deprecation")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DOWNLOADFAIL:
				Toast.makeText(WSMakeSpreadCardActivity.this, "图片获取失败 请重试", Toast.LENGTH_SHORT).show();
				// share.jpeg was deleted before the download, so there is no card to share
				getSpreadCardSuccess = false;
				opProgress.closeDialog();
				break;
				
			case MSG_DOWNLOADSUCCESS:
				Toast.makeText(WSMakeSpreadCardActivity.this, "图片获取成功", Toast.LENGTH_SHORT).show();
				niv_spreadcard.setImageBitmap((Bitmap)msg.obj);
				getSpreadCardSuccess = true;
				opProgress.closeDialog();
				break;
			case MSG_LOAD_GOODSIMAGE:
				// Only a non-null preview is ever posted, so a failed preview load stays silent.
				bitmapLoadSuccess = true;
				niv_spreadcard.setImageBitmap((Bitmap)msg.obj);
				break;
				
			default:
				break;
			}
		}
		
	};
	
	/**
	 * 获取商品的第一张图片链接
	 */
	public void loadGoodsFirstImage(String goodsID) {
		// First step of the goods preview: the server returns the image path, which is then
		// downloaded.
		AppRequest arqe = new AppRequest(WSMakeSpreadCardActivity.this);
		arqe.pushVar("api", "getgoodsfirstimage");
		arqe.pushVar("goodsid", goodsID);
		arqe.request(new AppResponse.Listener<String>() {
			

			@Override
			public void onSucceed(AppDataMap dmap) {
				// Stored so that `btn_make` forwards the path the server returned.
				imagepath_ = dmap.get("imagepath");
				loadGoodsOrBrandImage(dmap.get("imagepath"));
			}
			
			@Override
			public void onFailed(AppDataMap dmap) {
				Toast.makeText(WSMakeSpreadCardActivity.this, dmap.getHead("message"), Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * 加载商品或品牌图片
	 */
	public void loadGoodsOrBrandImage(final String url) {
    	new Thread(new Runnable() {
			
			@Override
			public void run() {
				// A network fetch on the worker thread; a null result posts nothing.
				previewBitmap = Util.getBitmapFromNet(url, WSMakeSpreadCardActivity.this);
				if(previewBitmap != null){
					Message msg = Message.obtain();
					msg.what = MSG_LOAD_GOODSIMAGE;
					msg.obj = previewBitmap;
					handler.sendMessage(msg);
				}
				
			}
		}).start();
    	
    }
	
	/**
	 * 隐藏头像选项并重新排列按钮
	 */
	public void invisiblePortraitCheckBox(){
		// `INVISIBLE` keeps the checkbox's space. The two buttons are then pinned to the left and
		// right edges at 115x50 dp each.
		cb_portrait.setVisibility(View.INVISIBLE);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Utils.dip2px(this, 115),   
				Utils.dip2px(this, 50));  
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.setMargins(Utils.dip2px(this, 10), 0, 0, 0);   
		btn_make.setLayoutParams(params);
		
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(Utils.dip2px(this, 115),
				Utils.dip2px(this, 50));  
		params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params2.addRule(RelativeLayout.CENTER_VERTICAL);
		params2.setMargins(0, 0, 0, Utils.dip2px(this, 15));  
		btn_ok.setLayoutParams(params2);
		
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the downloaded and decoded share bitmaps when the screen is destroyed.
		if (bmp != null)
			bmp.recycle();
		if (shareBitmap != null)
			shareBitmap.recycle();
	}
	
}
