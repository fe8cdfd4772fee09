/*
 * Shows one product's picture and name from the launching intent and, when confirmed, asks the
 * server to add that product to the user's goods. onCreate reads the extras and builds the Volley
 * image loader, then findView and initView fill the views. click sends the managegoods add request
 * through AppRequest. The screen then closes with RESULT_OK and flag "add" on success, or with
 * RESULT_CANCELED on failure.
 */
package com.welmelor.widget;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.welmelor.http_.AppDataMap;
import com.welmelor.http_.AppRequest;
import com.welmelor.http_.AppResponse;
import com.welmelor.wlbmobilepos.BasicActivity;
import com.welmelor.wlbmobilepos.R;
import com.welmelor.wstore.BitmapCache;

public class AddProductDialog extends BasicActivity{
	public static final int REQ_ADD = 121;
	public static final int MSG_LOADED = 21;//读取成功
	public static final int MSG_NODATA = 22;
	public static final int MSG_ADDED = 23;
	public static final int MSG_ADDFAIL = 24;
	public static final int MSG_ALREADYADD = 25;
	
	private TextView tv_name,tv_cap;
	private NetworkImageView niv_pic;
	
	private String imagePath,name,goods_id,user_id,token;

	private ImageLoader imgLoader;
	private String error;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addproduct);
		
		Intent intent = getIntent();
		if (intent != null) {
			imagePath = intent.getStringExtra("imagePath");//用于获取商品图片的网址
			name = intent.getStringExtra("name");
			goods_id = intent.getStringExtra("goods_id");
			user_id = intent.getStringExtra("user_id");
			token = intent.getStringExtra("token");

		}
		
		// 创建RequestQueue
		RequestQueue queue = Volley.newRequestQueue( getApplicationContext() );
		// The loader must exist before initView, which hands it to setImageUrl; the request queue
		// is reachable only through this loader.
		imgLoader = new ImageLoader(queue, new BitmapCache( getApplicationContext() ) ); // 声明图片加载工具类
		
		findView ();
		initView();
	}

	public void findView () {
		niv_pic = (NetworkImageView) findViewById(R.id.niv_pic);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_cap = (TextView) findViewById(R.id.tv_cap);
	}

	public void initView () {
		

			if(!imagePath.contains("http://")){
				imagePath = "http://g.store.example/img/default.jpg";
			}
			niv_pic.setDefaultImageResId(R.drawable.ic_launcher);// 设置默认图片
			niv_pic.setErrorImageResId(R.drawable.ic_launcher);// 设置错误图片
			// The default and error images are set first, so the launcher icon shows while the URL
			// loads and again if the load fails.
			niv_pic.setImageUrl( imagePath, imgLoader );
			
			tv_name.setText(name);
		
		
	}
	
	
	public void click (View v) {
		switch (v.getId()) {
		case R.id.bt_ok:
			// goods_id, token and user_id come straight from the intent extras, and each is null
			// if the caller did not supply it.
			AppRequest arqe = AppRequest.newInstance(this);
			arqe.pushVar("api", "managegoods");
			arqe.pushVar("flag", "add");
			arqe.pushVar("goodsid", goods_id);
			arqe.pushVar("token", token);
			arqe.pushVar("userid", user_id);
			arqe.request(new AppResponse.Listener<String>() {
						@Override
						public void onSucceed(AppDataMap dmap) {
							Toast.makeText(AddProductDialog.this, "添加成功", Toast.LENGTH_LONG)
							.show();

							// The caller sees the flag extra only on this success path; the
							// failure path returns an empty intent.
							Intent intent = new Intent();
							intent.putExtra("flag", "add");
							setResult(RESULT_OK,intent);
							finish();
						}

						@Override
						public void onFailed(AppDataMap dmap) {
							// The toast shows the server's message header. The screen closes
							// either way, so a retry needs a new launch.
							Toast.makeText(AddProductDialog.this, dmap.getHead("message"), Toast.LENGTH_SHORT).show();//显示错误信息
						
							Intent intent = new Intent();
							setResult(RESULT_CANCELED,intent);
							finish();
						}
					});
			
			
			break;
		// Cancel finishes without calling setResult, so the caller receives RESULT_CANCELED with
		// no data.
		case R.id.bt_cancel:
			finish();
			break;

		default:
			break;
		}
	}

	
}
