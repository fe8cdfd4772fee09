/*
 * Lets the user replace or delete one picture of a record. A camera photo or a cropped gallery
 * image is re-encoded to temp2.jpg in the app's wlbTemp folder, uploaded by HttpAssist.formUpload,
 * and the new server path is returned to the caller. onActivityResult sets isavailable, which
 * gates the upload in click. The upload thread stores code and my_image through parseJson and
 * reports to the main-thread handler, which sets the result and finishes. The delete request runs
 * on its own worker and reports MSG_DELETE or MSG_DELETE_FAIL the same way.
 */
package com.welmelor.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.welmelor.http.NetImageView;
import com.welmelor.tool.HttpAssist;
import com.welmelor.tool.UrlInfTool;
import com.welmelor.wlbmobilepos.BasicActivity;
import com.welmelor.wlbmobilepos.R;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class PicDialog extends BasicActivity {
	static final int REQ_CAMERA = 101;
	static final int REQ_LOCAL = 102;
	Context context;
	String imagePath;
	private String id,image_no,my_image;
	private int index;
	public static final int MSG_SUCCESS = 21;
	public static final int MSG_FAIL = 22;
	public static final int MSG_DELETE_FAIL = 23;
	public static final int MSG_DELETE = 24;
	private NetImageView niv_pic;
	private Button bt_cancel;
	/**
	 * Stays false until a picture has been written to temp2.jpg and, for gallery picks, passed the
	 * size check, so bt_ok refuses to upload before a pick.
	 */
	private boolean isavailable = false;
	private ProgressBar pb;
	private String code;
	private LinearLayout ll_pd;
	
	/**
	 * Runs on the main thread, which is the only place the worker results touch views, call
	 * setResult or finish.
	 */
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MSG_SUCCESS:
				Toast.makeText(PicDialog.this, "上传成功", Toast.LENGTH_SHORT).show();
				// 200 is the maximum that MAsyncTask sets, so the bar shows full just before its
				// layout is hidden.
				pb.setProgress(200);
				ll_pd.setVisibility(View.GONE);
				
				Intent intent = new Intent();
				intent.putExtra("index", index);
				// my_image is the server path that parseJson read from this upload's reply.
				intent.putExtra("imagePath", my_image);
				intent.putExtra("image_no", image_no);
				PicDialog.this.setResult(RESULT_OK,intent);
				PicDialog.this.finish();
				break;
			case MSG_FAIL:
				Toast.makeText( PicDialog.this, "上传失败,请重试", Toast.LENGTH_SHORT).show();
				ll_pd.setVisibility(View.GONE);
				break;
			case MSG_DELETE:
				Toast.makeText( PicDialog.this, "操作成功", Toast.LENGTH_SHORT).show();
				
				Intent intent1 = new Intent();//结果码21表示图片已删除
				intent1.putExtra("index", index);
				intent1.putExtra("image_no", image_no);
				PicDialog.this.setResult(21,intent1);
				
				PicDialog.this.finish();
				break;
			case MSG_DELETE_FAIL:
				Toast.makeText( PicDialog.this, "操作失败，请重试", Toast.LENGTH_SHORT).show();
				break;

			}
		}

	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picdialog);
		WindowManager m = getWindowManager();   
        Display d = m.getDefaultDisplay(); 
        
        WindowManager.LayoutParams p = getWindow().getAttributes();
        
        p.height = (int) (d.getHeight() * 1.0);
        p.width  = (int) (d.getWidth() * 1.0);
        p.alpha  = 1.0f;
        p.dimAmount = 0.0f;
        
        getWindow().setAttributes(p);
        
        
		Intent intent = getIntent();
		if (intent != null) {
			imagePath = intent.getStringExtra("imagePath");
			id = intent.getStringExtra("id");
			// If the index extra is missing, it defaults to -1 here.
			index = intent.getIntExtra("index", -1);
			image_no = intent.getStringExtra("image_no");
		}
		
		findView();
		initNIV();
	}
	public void findView(){
		niv_pic = (NetImageView) findViewById(R.id.niv_pic);
		bt_cancel = (Button) findViewById(R.id.bt_cancel);
		pb = (ProgressBar) findViewById( R.id.pd);
		ll_pd = (LinearLayout) findViewById(R.id.ll_pd);
	}
	public void initNIV(){
		// Paths are relative to the store host; null, an empty string and the literal "null" leave
		// the view blank.
		if(imagePath!=null&&!"null".equals(imagePath)&&!"".equals(imagePath)){
			niv_pic.setImageUrl("http://ec.store.example/"+imagePath);
		}
	}
	public void click(View v) {
		switch (v.getId()) {
		case R.id.bt_ok:
			if(!isavailable){
				Toast.makeText(this, "图片不能大于200kb", Toast.LENGTH_SHORT).show();
			}else{
				if(isConnect()){
					ll_pd.setVisibility(View.VISIBLE);
					// The progress animation and the upload start together. The task only moves
					// the bar, and its timing is not tied to the real upload.
					new MAsyncTask().execute();
					
					new Thread(new Runnable() {

						@Override
						public void run() {
							final String getway = "personal";
							// The upload sends the re-encoded copy written in onActivityResult,
							// not the raw camera file.
							final String path = getExternalFilesDir(null)+"/wlbTemp/temp2.jpg";
							
							String res = HttpAssist.formUpload(id, path, getway,image_no);//res 为服务器返回的JSON
							if(res!=null&&!"".equals(res.trim())){
								PicDialog.this.parseJson(res);
								// code is the field parseJson has just set on this thread. A reply
								// that fails to parse leaves code as "1" and ends in MSG_FAIL.
								if("0".equals(code)){
									
									Message msg = new Message();
									msg.what = MSG_SUCCESS;
									PicDialog.this.handler.sendMessage(msg);
								}else{
									Message msg = new Message();
									msg.what = MSG_FAIL;
									PicDialog.this.handler.sendMessage(msg);
								}
							}else{
								Message msg = new Message();
								msg.what = MSG_FAIL;
								PicDialog.this.handler.sendMessage(msg);
							}
						}
					}).start();
				}
				
				
				
			}
			break;
		case R.id.bt_cancel:
			finish();
			break;
		case R.id.bt_camera:
			
			Intent intent2 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
			// The camera writes its output to temp.jpg, and onActivityResult reads it back from
			// the same path.
			intent2.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(getExternalFilesDir(null)+"/wlbTemp", "/temp.jpg"))); 
			startActivityForResult(intent2, REQ_CAMERA);
			
			break;
		case R.id.bt_local:
			intent2 = new Intent(Intent.ACTION_GET_CONTENT,null);   
			intent2.setType("image/*");   
			// Asks for a square 200 x 200 crop, returned inline as the data extra that the
			// REQ_LOCAL branch reads.
			intent2.putExtra("crop", "true");   
			intent2.putExtra("aspectX", 1);   
			intent2.putExtra("aspectY", 1);  
			intent2.putExtra("outputX", 200);   
			intent2.putExtra("outputY", 200);   
			intent2.putExtra("return-data", true);   
			startActivityForResult(intent2, REQ_LOCAL);

			break;
		case R.id.bt_delete:
			if(isConnect()){
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						// Deletion is a GET request with goods_id and image_no in the query
						// string.
						final String url = "http://ec.store.example/dbFun.php?method=deleteImage&goods_id="+id+"&image_no="+image_no;//删除该图片请求
						String str = UrlInfTool.getStringFromURL(url);
						try {
							JSONObject js = new JSONObject(str);
							String code = js.getString("code");
							if("0".equals(code)){
								Message msg = new Message();
								msg.what = MSG_DELETE;
								handler.sendMessage(msg);
							}else{
								Message msg = new Message();
								msg.what = MSG_DELETE_FAIL;
								handler.sendMessage(msg);
							}
						} catch (JSONException e) {
							// An unparsable reply is only logged; no message is sent, so no toast
							// appears and the dialog stays open.
							e.printStackTrace();
						}
					}
				}).start();
			}
			break;

		default:
			break;
		}
	}
	/**
	 * Sets code and my_image from the upload reply, and both keys must exist. If code reads "0"
	 * but my_image is missing, the exception overwrites code with "1", so the upload counts as
	 * failed.
	 */
	public void parseJson(String str){
		try {
			JSONObject js = new JSONObject(str);
			code = js.getString("code");
			my_image = js.getString("my_image");
		} catch (JSONException e) {
			e.printStackTrace();
			code = "1";
		}
		
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Bitmap bitmap = null;
		switch (requestCode) {
		case REQ_CAMERA:
			if(resultCode==RESULT_OK){
			
				// The photo is decoded with a sample size from estimateSampleSize, then saved as a
				// quality-100 JPEG. On this path isavailable depends only on the write succeeding;
				// there is no 200 KB check.
				bitmap =  compressImage(getExternalFilesDir(null)+"/wlbTemp/temp.jpg");
				niv_pic.setImageBitmap(bitmap);
				
				try {
					FileOutputStream out = new FileOutputStream( new File(getExternalFilesDir(null)+"/wlbTemp/temp2.jpg"));
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.close();
					isavailable = true;
				} catch (Exception e) {
					e.printStackTrace();
					isavailable = false;
				}
			}
			
			break;
		case REQ_LOCAL:
			if(resultCode==RESULT_OK&&data!=null){
				bitmap = (Bitmap) data.getParcelableExtra("data");  
				if(bitmap==null){
					break;
				}
				niv_pic.setImageBitmap(bitmap);
				// The size measured is the pixel bytes in memory, not the file size. A 200 x 200
				// ARGB_8888 crop is 800 * 200 = 160000 bytes, which is under the 204800 limit.
				int capacity = bitmap.getRowBytes()*bitmap.getHeight();
				if(capacity>200*1024){
					isavailable = false;
				}else{
					isavailable = true;
				}
				try {
					// The file is written even when the size check fails, but isavailable then
					// stays false, so that file is not uploaded.
					FileOutputStream out = new FileOutputStream( new File(getExternalFilesDir(null)+"/wlbTemp/temp2.jpg"));
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
					isavailable = false;
				}  
			}
			break;
		default:
			break;
		}
	}
	/**
	 * path：文件路径 size：采样大小，一般2的指数倍
	 * */
	private Bitmap compressImage(String path, int size) { 

		BitmapFactory.Options opts = new BitmapFactory.Options(); 
		opts.inSampleSize = size; 
		Bitmap bm = BitmapFactory.decodeFile(path, opts); 
		return bm; 
	} 
	private Bitmap compressImage(String path){
		
		
		BitmapFactory.Options opts = new BitmapFactory.Options();
		/**
		 * 最关键在此，把options.inJustDecodeBounds = true;
		 * 这里再decodeFile()，返回的bitmap为空
		 * ，但此时调用options.outHeight时，已经包含了图片的高了
		 */
		opts.inJustDecodeBounds = true;
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts); // 此时返回的bitmap为null
		/**
		 *options.outHeight为原始图片的高
		 */
		int width_ = opts.outWidth;
		int heigth_ = opts.outHeight;
		// A fresh Options object drops inJustDecodeBounds, so the second decode returns pixels.
		opts = new BitmapFactory.Options();
		opts.inSampleSize = estimateSampleSize(width_, heigth_);
		bitmap = BitmapFactory.decodeFile(path, opts);
		return bitmap;
	}
	
	 // 按ARGB_8888估算内存，超过200KB时计算采样倍数
	 public int estimateSampleSize(int width,int heigth){
		 // Assumes 4 bytes per pixel. For 1000 x 800 that is 3200000 bytes; 3200000/1024 = 3125,
		 // and integer division 3125/200 = 15. sqrt(15) is about 3.87, which rounds up to 4, so
		 // each side is decoded at about a quarter. For 200 x 200 the total is 160000, under
		 // 204800, so the result is 1.
		 int size = width*heigth*4;
		 int maxSize = 200 *1024;
		 if(size<maxSize){
			 return 1;
		 }else{
			 size = size/1024;
			 maxSize = 200;
			 size = (int) Math.ceil( Math.sqrt(size/maxSize));
			 return size;
		 }
	 }
	public void showProgressBar(){
		
	}
	
	class MAsyncTask extends AsyncTask<Void, Void, Void>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pb.setProgress(0);
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
			pb.setProgress(0);
		}
		@Override
		protected Void doInBackground(Void... params) {
			// 35 steps of 5, about 3.5 seconds in all, stop at 175 of 200; the success handler
			// moves the bar the rest of the way.
			pb.setMax(200);
			pb.setProgress(0);
			int p = 0;
			for(int i = 0;i<35;i++){
				p += 5;
				pb.setProgress(p);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		
	}
	
	
}
