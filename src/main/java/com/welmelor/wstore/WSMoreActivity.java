/*
 * Runs as a "more" page inside a host activity, reading its extras from `getParent()`, and
 * dispatches taps by view id. Invite fetches the user's brands, then either invites directly or
 * lets the user pick one in a dialog, and finally hands a text message to `WXEntryActivity`. Scan
 * queries a store web service, saves store details to the "user_info" preferences, and opens
 * `CaptureActivity`. Outcomes reach `handler`, which closes the progress dialog. Logout clears the
 * saved phone and openid and finishes both this activity and its host.
 */
package com.welmelor.wstore;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welmelor.Zxing.CaptureActivity;
import com.welmelor.http_.AppAdapterList;
import com.welmelor.http_.AppDataMap;
import com.welmelor.http_.AppRequest;
import com.welmelor.http_.AppResponse;
import com.welmelor.tool.UrlInfTool;
import com.welmelor.widget.OpenProgress;
import com.welmelor.wlbmobilepos.BasicActivity;
import com.welmelor.wlbmobilepos.LoginActivity;
import com.welmelor.wlbmobilepos.R;
import com.welmelor.wlbmobilepos.wxapi.WXEntryActivity;

import org.json.JSONObject;
import org.json.JSONTokener;

import vdcs.util.utilTable;
import vdcs.util.utilTree;

public class WSMoreActivity extends BasicActivity{
	
	/*给微店用的组件*/
	private String phone;
	/**
	 * Read from the host activity's intent; the scan query and the info and preview screens use
	 * these.
	 */
	private String storeID;
	private OpenProgress opProgress; // 进度条
	/**
	 * Message codes `gotoScan` sends to `handler`.
	 */
	private static final int MSG_NOTCORPORATOR = 21;
	private static final int MSG_LOADSCAN = 22;
	WSSpreadDialog2 sprDialog;
	private String user_id;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);
		
		phone = readInfo("phone");
		
		/*获取intent*/
		Intent intent = getParent().getIntent();
		// `getParent()` supplies the intent, so this activity has to be started as a child of
		// another one.
		if(intent != null){
			storeID = intent.getStringExtra("storeID");
			user_id = intent.getStringExtra("user_id");
		}
		opProgress = new OpenProgress(WSMoreActivity.this,"");
	}
	
	public void click(View view){
		Intent intent;
		switch (view.getId()) {
		
		/*扫一扫功能*/
		case R.id.ll_scan:
			// Shown before `gotoScan`; the `MSG_LOADSCAN` that `gotoScan` always sends closes it.
			if(opProgress != null && opProgress.isShowing() == false){
				opProgress.showDialog();
			}
			gotoScan(phone);
			break;
		case R.id.ll_info:
			intent = new Intent(this,WSPersonalInfoActivity.class);
			intent.putExtra("user_id", user_id);
			startActivity(intent);
			break;
		/*店铺预览*/
		case R.id.ll_zx:
			intent = new Intent(this,PreviewStoreActivity.class);
			// The same `user_id` is passed as both the store id and the shop id.
			intent.putExtra("id", user_id);
			intent.putExtra("wx_store_id", user_id);
			startActivity(intent);
			break;
		case R.id.ll_invite:
			if(opProgress != null && opProgress.isShowing() == false){
				opProgress.showDialog();
			}
			AppRequest arqe = AppRequest.newInstance(WSMoreActivity.this);
			arqe.pushVar("api", "getbrands");
			arqe.pushVar("unionid", readInfo("openid"));
			arqe.request(new AppResponse.Listener<String>() {

				@Override
				public void onSucceed(AppDataMap dmap) {
					opProgress.closeDialog();
					utilTable brand_table = dmap.queryTable("lists");
					// No brands gives a message, one brand is the one to invite to, and more than
					// one opens a picker.
					final int table_count = brand_table.getCount();
					if (table_count == 0) {
						Toast.makeText(WSMoreActivity.this, "无品牌商", Toast.LENGTH_SHORT).show();
					} else if(table_count == 1)
					{
						invite(brand_table.getItemTree(1));
					}
					else
					{
						sprDialog = new WSSpreadDialog2(WSMoreActivity.this);
			 			sprDialog.show();
				 		final ListView listview = (ListView)sprDialog.findViewById(R.id.lv_brands);
				 		final MyBrandsAdapter adapter = new MyBrandsAdapter(brand_table,WSMoreActivity.this,R.layout.text_item);
				 		listview.setAdapter(adapter);
				 		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								sprDialog.dismiss();
								invite(adapter.getItem(position));
							}
						});
					}
				}
					
				@Override
				public void onFailed(AppDataMap dmap){
					opProgress.closeDialog();
					Toast.makeText(WSMoreActivity.this, dmap.getHead("message"), Toast.LENGTH_SHORT).show();
				}
			});	
			break;
		case R.id.ll_logout:
			// Clears the saved login values, then finishes the host too, so Back cannot return to
			// the logged-in screens.
			saveInfo("phone","");
			saveInfo("openid","");
			intent = new Intent(this,LoginActivity.class);
			startActivity(intent);
			finish();
			getParent().finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Invites to the brand's team by WeChat; the invite text includes the brand's token and the
	 * user's own openid.
	 */
	void invite(utilTree tree){
		String msg = "邀请你加入"+tree.getItem("shortname")+"的营销团队!只要点击这个链接同意就可以了http://balabala?token="+tree.getItem("token")+"&id="+readInfo("openid");
		Intent intent = new Intent(WSMoreActivity.this,WXEntryActivity.class);
		intent.putExtra("flag", "friend");
		intent.putExtra("msg", msg);
		startActivity(intent);
	}
	
	/**
	 * 查询门店信息并打开扫一扫
	 * @param phone
	 */
	public void gotoScan(String phone){
		
		// The store record is fetched synchronously, so this method returns only after the
		// response arrives.
		String Store_url = "http://w.shop.example/w/webservice.php?fun=queryDBService&table=Store/" +storeID;
		String response = UrlInfTool.getStringFromURL(Store_url);
		if( response != null){
			// A response of 15 characters or fewer, or one that does not parse into the expected
			// keys, is treated as "not an operator".
			if(response.length() > 15){
				try{
						JSONTokener tokener = new JSONTokener(response);
						JSONObject json = (JSONObject) tokener.nextValue();
						String storeName = json.getString("StoreName");
										
						String copID = json.getString("CopID");
										// Saves the store details into the "user_info" preferences
										// before the scanner opens.
										SharedPreferences sp = getSharedPreferences("user_info", MODE_PRIVATE);
										SharedPreferences.Editor editor = sp.edit();
										editor.putString("storeName", storeName);
										editor.putString("phone", phone);
										editor.putString("copID", copID);
										editor.putString("storeID", storeID);
										editor.commit();
										Intent intent = new Intent(WSMoreActivity.this,CaptureActivity.class);
										intent.putExtra("storeName", storeName);
										startActivity(intent);
				} catch(Exception e){
										Message msg = Message.obtain();
										msg.what = MSG_NOTCORPORATOR;
										handler.sendMessage(msg);
									}
									
			}else{
					Message msg = Message.obtain();
					msg.what = MSG_NOTCORPORATOR;
					handler.sendMessage(msg);
				}
		}
		
		// Sent on every path, including after `MSG_NOTCORPORATOR`, so the dialog opened in `click`
		// is always closed.
		Message msg = new Message();
		msg.what = MSG_LOADSCAN;
		handler.sendMessage(msg);
	}
	
	/*处理消息队列*/
	Handler handler = new Handler(){
		
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOADSCAN:
				opProgress.closeDialog();
				break;
			case MSG_NOTCORPORATOR:
				Toast.makeText(WSMoreActivity.this,"你还不是操作员", Toast.LENGTH_SHORT).show();
				if(opProgress != null){
					opProgress.closeDialog();
				}
				
				break;
			}
		}
		
	};
	
	private long mExitTime = 0;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK){
			// Two Back presses within 2000 ms finish the activity. A press at t=0 shows the hint
			// and starts the window; a press at t=1500 finishes; a press at t=2500 would show the
			// hint again and reset the window.
			if((System.currentTimeMillis() - mExitTime) > 2000){
				Toast.makeText(this, getResources().getString(R.string.pressExit), Toast.LENGTH_LONG).show();
				mExitTime = System.currentTimeMillis();
				
			}else{
				finish();
			}
		}else{
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	/**
	 * 品牌列表的适配器
	 */
	class MyBrandsAdapter extends AppAdapterList{
		
		TextView tv_content;
		
		public MyBrandsAdapter(utilTable table, Context activity, int viewID) {
			super(table, activity, viewID);
		}
		
		@Override
		public View renderView(int position,android.view.View convertView, utilTree tree){
			// Fills the `convertView` handed in by `AppAdapterList` with the brand's short name.
			tv_content = (TextView) convertView.findViewById(R.id.tv_content);
			
			tv_content.setText(tree.getItem("shortname"));

			return convertView;
		}
	}

}
