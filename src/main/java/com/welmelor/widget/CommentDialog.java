/*
 * Edits a short mood text for one record and submits it to the server in the background. onCreate
 * stretches the window to the display size, reads id, comment and index from the intent, and
 * pre-fills the editor. click checks the text, then starts a worker thread that posts it and
 * passes the outcome to the main-thread handler as MSG_SUCCESS or MSG_FAIL. Success returns index
 * and the new comment to the caller and closes the screen; failure only shows a toast, so the user
 * can try again.
 */
package com.welmelor.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.welmelor.tool.UrlInfTool;
import com.welmelor.wlbmobilepos.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentDialog extends Activity{
	
	static final int REQ_CAMERA = 101;
	static final int REQ_LOCAL = 102;
	Context context;
	private int index;
	private EditText et_comment ;
	public static final int MSG_SUCCESS = 21;
	public static final int MSG_FAIL = 22;
	private String comment,id;
	
	
	/**
	 * The handler is created along with the activity on the main thread, so messages from the
	 * worker thread are handled here, where toasts, setResult and finish can run.
	 */
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MSG_SUCCESS:
				Intent intent = new Intent();
				// index is echoed back unchanged so the caller can tell which row the comment
				// belongs to.
				intent.putExtra("index", index);
				intent.putExtra("comment", comment);
				
				CommentDialog.this.setResult(RESULT_OK,intent);
				
				Toast.makeText(CommentDialog.this, "心情添加成功", Toast.LENGTH_SHORT).show();
				
				CommentDialog.this.finish();
				break;
			case MSG_FAIL:
				Toast.makeText( CommentDialog.this, "心情添加失败，请重试", Toast.LENGTH_SHORT).show();
				break;

			}
		}

	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.commentdialog);
		WindowManager m = getWindowManager();   
        Display d = m.getDefaultDisplay(); 
        
        WindowManager.LayoutParams p = getWindow().getAttributes();
        
        // Multiplying by 1.0 keeps the full display size. With alpha 1 and dimAmount 0, nothing
        // behind the window is darkened.
        p.height = (int) (d.getHeight() * 1.0);
        p.width  = (int) (d.getWidth() * 1.0);
        p.alpha  = 1.0f;
        p.dimAmount = 0.0f;
        
        getWindow().setAttributes(p);
		
		Intent intent = getIntent();
		if (intent != null) {
			id = intent.getStringExtra("id");
			comment = intent.getStringExtra("comment");
			// If the index extra is absent, it defaults to 0.
			index = intent.getIntExtra("index", 0);
		}
		
		et_comment = (EditText) findViewById(R.id.et_comment);
		et_comment.setOnFocusChangeListener( new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// This runs both when focus is gained and when it is lost, so once the field has
				// been touched the hint stays empty.
				et_comment.setHint("");
			}
		});
		
		// A literal "null" string is treated like a missing comment and leaves the field empty so
		// its hint shows.
		if(comment!=null&&!"".equals(comment)&&!"null".equals(comment)){
			et_comment.setText(comment);
		}
		
	}

	
	public void click(View v) {
		switch (v.getId()) {
		case R.id.bt_ok:
			// trim() turns whitespace-only input into an empty string, which the next check
			// rejects.
			comment = et_comment.getText().toString().trim();
			if(comment==null||"".equals(comment)){
				Toast.makeText(this, "你还没有写心情呢", Toast.LENGTH_SHORT).show();
			}else{
				
				final String url = "http://ec.store.example/dbFun.php?method=updateComment";//提交修改心情
				// The text is copied into a final local for the Runnable, so the worker posts
				// exactly the text just checked.
				final String s_comment = comment;
				
				new Thread( new Runnable() {

					@Override
					public void run() {
						String str = UrlInfTool.addCommentWithPost(url,id,s_comment);
						// A null reply and a reply whose code is not "0" both post MSG_FAIL.
						if(str!=null){
							if(CommentDialog.this.isSuccess(str.trim())){
								Message msg = new Message();
								msg.what = MSG_SUCCESS;
								handler.sendMessage(msg);
							}else{
								Message msg = new Message();
								msg.what = MSG_FAIL;
								handler.sendMessage(msg);
							}
						}else{
							Message msg = new Message();
							msg.what = MSG_FAIL;
							handler.sendMessage(msg);
						}
					}
				}).start();
			}
			break;
		case R.id.bt_cancel:
			finish();
			break;

		default:
			break;
		}
	}
	/**
	 * Returns true only for JSON whose code field reads "0". Unparsable text or a missing code
	 * raises JSONException, which is logged, and the method returns false.
	 */
	public boolean isSuccess(String str){
		try {
			JSONObject js = new JSONObject(str);
			String code = js.getString("code");
			if("0".equals(code)){
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
}
