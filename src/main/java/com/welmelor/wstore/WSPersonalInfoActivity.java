/*
 * Lets a user view and edit a name and an account value and shows a profile picture. onCreate
 * fetches the current values from the server with a get request. It also starts a background
 * thread that downloads the picture URL stored under protrait and posts the bitmap to a
 * main-thread Handler. The OK button handler, click, validates the two fields and sends an update
 * request. isExist, name and the s_name and s_account backups are shared between the loading
 * callback, the focus listeners and click, and decide which name gets sent.
 */
package com.welmelor.wstore;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welmelor.http_.AppDataMap;
import com.welmelor.http_.AppRequest;
import com.welmelor.http_.AppResponse;
import com.welmelor.tool.Util;
import com.welmelor.widget.OpenProgress;
import com.welmelor.widget.RoundImageView;
import com.welmelor.wlbmobilepos.BasicActivity;
import com.welmelor.wlbmobilepos.R;

public class WSPersonalInfoActivity extends BasicActivity {
	private EditText ed_name,ed_code;
	private TextView tv_code,tv_code2;
	private RoundImageView riv_pic;
	private RelativeLayout th_waiting_layout;
	private Button bt_ok;
	private OpenProgress oProgress;
	private PopupWindow popw;
	private String  user_id,name,account;
	/**
	 * Set true once the server returned a name; from then on the name field is disabled and shows
	 * a masked copy, and click sends the unmasked name instead of the field text.
	 */
	private boolean isExist = false;
	private boolean protrait_Changed = false;
	private String flag;//标识符
	private String s_name;
	private String s_account;
	private String img_path;
	public static final int MSG_LOADIMG = 21;
	public static final int MSG_LOADFAIL = 22;
	public static final int MSG_SAVE = 23;
	public static final int MSG_SAVEFAIL = 24;
	public static final int MSG_IMGFAIL = 25;
	static final int REQ_CAMERA = 101;
	static final int REQ_LOCAL = 102;


	
	/**
	 * Created on the main thread as a field, so loadProtrait's worker thread can hand over the
	 * bitmap while the view is touched only on the UI thread; only MSG_LOADIMG is acted on and
	 * other what values are ignored.
	 */
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			
			
			switch (msg.what) {
			case MSG_LOADIMG:
				Bitmap bitmap = (Bitmap) msg.obj;
				riv_pic.setBackgroundDrawable(new BitmapDrawable(bitmap));
				break;
			}
			
		}
		 
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personalinfo2);
		Intent intent = getIntent();
		if(intent!=null){
			user_id = intent.getStringExtra("user_id");
			// flag is read in updateInfo, where the value checkProduct makes the activity finish
			// with RESULT_OK after a successful save.
			flag = intent.getStringExtra("flag");
		}
		findView();
		loadInfo();
		loadProtrait();
		oProgress = new OpenProgress(WSPersonalInfoActivity.this, "");
	}

	/**
	 * 找到控件
	 */
	public void findView(){
		
		ed_name = (EditText) findViewById(R.id.ed_name);
		ed_code=(EditText)findViewById(R.id.ed_code);
		tv_code = (TextView) findViewById(R.id.tv_code);
		riv_pic = (RoundImageView) findViewById(R.id.riv_pic);
		th_waiting_layout = (RelativeLayout) findViewById(R.id.th_waiting_layout);
		bt_ok = (Button) findViewById(R.id.bt_ok);
		// On focus the current text is saved in s_name and the field is cleared for typing; on
		// losing focus an empty field gets s_name back, so leaving it blank keeps the old value.
		ed_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					s_name = ed_name.getText().toString().trim();
					ed_name.setHint("");
					ed_name.setText("");
				}else{
					ed_name.setHint("真实姓名");
					if("".equals(ed_name.getText().toString().trim())){
						ed_name.setText(s_name);
					}
				}
			}
		});
		ed_code.setOnFocusChangeListener(new View.OnFocusChangeListener() {			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					s_account = ed_code.getText().toString().trim();
					ed_code.setHint("");
					ed_code.setText("");
				}else{
					ed_code.setHint("邮箱或电话");
					if("".equals(ed_code.getText().toString().trim())){
						ed_code.setText(s_account);
					}
				}
			}
		});
	}
	
	
	
	
	/**
	 * 加载头像
	 */
	public void loadProtrait(){
		
		new Thread(new Runnable(){
			public void run() {
				String protrait_url = readInfo("protrait");
				// Nothing is loaded when the stored picture URL is empty, and a failed download
				// (null bitmap) posts no message, leaving the default image.
				if(!"".equals(protrait_url)){
					Bitmap bitmap = Util.getBitmapFromNet(protrait_url);
					if(bitmap!=null){
					Message msg = Message.obtain();
					msg.what=MSG_LOADIMG;
					msg.obj=bitmap;
					handler.sendMessage(msg);
					}
				}
			}
		}).start();
		
		
		
	}
	
	/**
	 * 加载基本信息(用户名和账户)
	 */
	public void loadInfo(){
		AppRequest arqe = AppRequest.newInstance(this);
		arqe.pushVar("api", "personalinfo");
		arqe.pushVar("userid", user_id);
		arqe.pushVar("flag", "get");
		arqe.request(new AppResponse.Listener<String>(){
			@Override
			public void onSucceed(AppDataMap dmap) {
				th_waiting_layout.setVisibility(View.GONE);
				name = dmap.get("name");
				ed_code.setText(dmap.get("alipay"));
				// The server may report a missing name as an empty string or the text null; either
				// way the field stays editable so the user can type one.
				if("".equals(name)||"null".equals(name)){
					isExist = false;
				}else{
					ed_name.setEnabled(false);
					// Masking keeps the first character and adds one * for each later character,
					// e.g. abcd becomes a***; a one-character name is shown as is.
					int length = name.length();
					if(length>1){
						String maskedName = name.substring(0, 1);
						for(int i=0;i<length-1;i++){
							maskedName+="*";
						}
						ed_name.setText(maskedName);
					}else{
						ed_name.setText(name);
					}
					
					isExist=true;
				}
			}
			
			@Override
			public void onFailed(AppDataMap dmap) {
				// The loading overlay is hidden on failure too, and the error text comes from the
				// message field of the response head.
				th_waiting_layout.setVisibility(View.GONE);
				Toast.makeText(WSPersonalInfoActivity.this, dmap.getHead("message"), Toast.LENGTH_SHORT).show();
			}
			
		});
		
	}
	
	
	public void click(View v){
		switch (v.getId()) {
		case R.id.bt_ok:
			// Clearing focus first runs the focus listeners, which put the saved text back into a
			// field left empty, so the value read below is the restored one; e.g. focusing the
			// account field and pressing OK without typing sends the previous account.
			ed_code.clearFocus();
			ed_name.clearFocus();
			if(!isExist){
				name = ed_name.getText().toString().trim();
			}
			account = ed_code.getText().toString().trim();
			
			// Empty checks go name first, then account; the progress dialog is shown and the
			// update sent only when both are filled.
			if("".equals(name)){
				Toast.makeText(WSPersonalInfoActivity.this, "姓名不能为空", Toast.LENGTH_LONG).show();
			}else if("".equals(account)){
				Toast.makeText(WSPersonalInfoActivity.this, "账户不能为空", Toast.LENGTH_LONG).show();
			}else{
				oProgress.showDialog();
				updateInfo(name, account);
			}
			
			break;

		default:
			break;
		}
		
	}
	
	
	/**
	 * 修改信息
	 * @param name 姓名
	 * @param alipay 账户
	 */
	public void updateInfo(String name,String alipay){
		AppRequest arqe = AppRequest.newInstance(this);
		arqe.pushVar("api", "personalinfo");
		arqe.pushVar("userid", user_id);
		arqe.pushVar("flag", "update");
		arqe.pushVar("name", name);
		arqe.pushVar("alipay", alipay);
		arqe.request(new AppResponse.Listener<String>(){
			@Override
			public void onSucceed(AppDataMap dmap) {
				Toast.makeText(WSPersonalInfoActivity.this, "修改成功", Toast.LENGTH_LONG).show();
				oProgress.closeDialog();
				// When opened with flag checkProduct, a successful save returns RESULT_OK to the
				// caller and closes the screen; otherwise the screen stays open.
				if (flag != null && "checkProduct".equals(flag)) {
					Intent intent = new Intent();
					setResult(RESULT_OK,intent);
					finish();
				}
			}
			@Override
			public void onFailed(AppDataMap dmap) {
				Toast.makeText(WSPersonalInfoActivity.this, dmap.getHead("message"), Toast.LENGTH_SHORT).show();
				oProgress.closeDialog();
			}
		});
	}

	
}
