/*
 * Full-screen picker activity that gets one image either from the camera or from a cropping
 * gallery picker, previews it in niv_pic, and saves it as a JPEG to wlbTemp/temp<picNum>.jpg in
 * the app's external files directory. click launches the chosen picker with
 * startActivityForResult. onActivityResult then decodes the result, writes the file and sets
 * isavailable. Pressing OK later reads that flag and, when it is set, returns the file path and
 * picNum to the caller with RESULT_OK. picNum comes from the launching intent and names the saved
 * file, so both steps use the same path.
 */
package com.welmelor.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.welmelor.http.NetImageView;
import com.welmelor.tool.WLBLog;
import com.welmelor.wlbmobilepos.BasicActivity;
import com.welmelor.wlbmobilepos.R;

import java.io.File;
import java.io.FileOutputStream;

public class PicDialog2 extends BasicActivity {
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
	 * a camera capture from a gallery pick.
	 */
	static final int REQ_CAMERA = 101;
	static final int REQ_LOCAL = 102;
	String imagePath;
	public static final int MSG_SUCCESS = 21;
	public static final int MSG_FAIL = 22;
	public static final int MSG_DELETE_FAIL = 23;
	public static final int MSG_DELETE = 24;
	private NetImageView niv_pic;
	private Button bt_cancel;
	private ProgressBar pb;
	/**
	 * Read from the launching intent; it becomes the suffix of the saved file name
	 * temp<picNum>.jpg and is echoed back in the result so the caller can tell uploads apart.
	 */
	private String picNum;// 上传图片类型码
	private int index;
	private String my_image;
	/**
	 * Gate for the OK button: set only by onActivityResult once an image was saved (and, for
	 * gallery picks, judged small enough); cleared whenever saving throws.
	 */
	private boolean isavailable = false;
	private String id;
	private String code;
	private LinearLayout ll_pd;
	Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picdialog2);
		// 获取传递过来的图片数字
		Intent intent = getIntent();
		if (intent != null) {
			picNum = intent.getStringExtra("picNum");
		}
		// 获取手机屏幕尺寸
		WindowManager m = getWindowManager();
		Display d = m.getDefaultDisplay();

		// 设置窗口大小
		WindowManager.LayoutParams p = getWindow().getAttributes();
		// Multiplying by 1.0 keeps the window at the full display size; dimAmount 0 below leaves
		// whatever is behind it undimmed.
		p.height = (int) (d.getHeight() * 1.0);
		p.width = (int) (d.getWidth() * 1.0);

		p.alpha = 1.0f;
		p.dimAmount = 0.0f; // 设置黑暗度

		getWindow().setAttributes(p);
		// findview等基本功能设置
		findView();
	}

	public void findView() {
		niv_pic = ((NetImageView) findViewById(R.id.niv_pic));
		bt_cancel = ((Button) findViewById(R.id.bt_cancel));
		pb = ((ProgressBar) findViewById(R.id.pd));
		ll_pd = ((LinearLayout) findViewById(R.id.ll_pd));

	}

	// 按钮点击事件监听
	public void click(View view) {
		// Dispatches on the clicked view's id; bt_camera and bt_local only launch external
		// pickers, and their outcome arrives later in onActivityResult.
		switch (view.getId()) {
		case R.id.bt_camera:
			Intent intent1 = new Intent("android.media.action.IMAGE_CAPTURE");
			// The camera app writes the full-size shot to wlbTemp/temp.jpg under the external
			// files directory; the REQ_CAMERA branch re-reads that fixed path.
			intent1.putExtra("output", Uri.fromFile(new File(
					getExternalFilesDir(null) + "/wlbTemp", "/temp.jpg")));
			startActivityForResult(intent1, REQ_CAMERA);
			break;

		case R.id.bt_local:
			Intent intent2 = new Intent(Intent.ACTION_GET_CONTENT, null);
			intent2.setType("image/*");
			// Asks the picker to crop to a 250x250 square and return it inline as the "data" extra
			// rather than as a file, which is what the REQ_LOCAL branch reads.
			intent2.putExtra("crop", "true");
			intent2.putExtra("aspectX", 1);
			intent2.putExtra("aspectY", 1);
			intent2.putExtra("outputX", 250);
			intent2.putExtra("outputY", 250);
			intent2.putExtra("return-data", true);// 获取的图片为Bitmap
			startActivityForResult(intent2, REQ_LOCAL);
			break;

		case R.id.bt_ok:
			WLBLog.i(this, "djskl");
			// Refuses to finish while no acceptable image has been saved, showing a toast about
			// the 200 KB limit instead.
			if (!isavailable) {
				Toast.makeText(this, "请选择不大于200kb的图片", Toast.LENGTH_SHORT).show();
				break;
			}
			Intent intent = new Intent();
			// This path must match the one written in onActivityResult, so picNum must not change
			// between the pick and this click.
			intent.putExtra(
					"imagePath",
					getExternalFilesDir(null) + "/wlbTemp/temp" + picNum
							+ ".jpg");
			intent.putExtra("picNum", picNum);
			setResult(Activity.RESULT_OK, intent);
			finish();
			break;

		case R.id.bt_cancel:
			finish();
			break;

		default:
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQ_CAMERA: // 本地拍摄
			if (resultCode == Activity.RESULT_OK) {
				// The photo is decoded down-sampled by compressImage and re-saved under the
				// picNum-specific name; if decoding yields null, compress throws inside the try
				// and isavailable ends false.
				Bitmap bitmap = compressImage(getExternalFilesDir(null)
						+ "/wlbTemp/temp.jpg");
				niv_pic.setImageBitmap(bitmap);
				try {
					FileOutputStream fos = new FileOutputStream(new File(
							getExternalFilesDir(null) + "/wlbTemp/temp"
									+ picNum + ".jpg"));
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					fos.close();
					// Camera shots are accepted whenever the re-save succeeds; no size check is
					// made on this branch.
					isavailable = true;
				} catch (Exception e) {
					e.printStackTrace();
					isavailable = false;
				}
			}
			break;

		case REQ_LOCAL: // 本地图库
			if (resultCode != Activity.RESULT_OK || data == null) {
				break;
			}
			Bitmap pic = data.getParcelableExtra("data"); // 调用Android系统自带的一个图片剪裁页面,
			if (pic == null) {
				break;
			}
			niv_pic.setImageBitmap(pic);
			// Measures the in-memory bitmap size, not the JPEG size: 1000 bytes per row times 250
			// rows gives 250000, above 200000, so OK stays blocked although the file is still
			// written below.
			if (pic.getRowBytes() * pic.getHeight() > 200000) {
				isavailable = false;
			} else {
				isavailable = true;
			}
			try {
				FileOutputStream fos = new FileOutputStream(new File(
						getExternalFilesDir(null) + "/wlbTemp/temp" + picNum
								+ ".jpg"));
				pic.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
				isavailable = false;
			}
			break;

		default:
			break;
		}

	}

	/*
	 * 指定缩放比例进行图片压缩
	 */
	private Bitmap compressImage(String picPath, int scale) {
		// Decodes keeping one pixel in every scale per side, e.g. scale 2 halves both width and
		// height.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = scale;
		Bitmap bm = BitmapFactory.decodeFile(picPath, opts);
		return bm;
	}

	/*
	 * 根据自动计算的，图片适当比例进行压缩
	 */
	private Bitmap compressImage(String picPath) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// First pass reads only the dimensions into outWidth and outHeight without allocating
		// pixels; a fresh Options object is then needed so the second decode is not bounds-only.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(picPath, opts);
		int width_ = opts.outWidth;
		int heigth_ = opts.outHeight;
		WLBLog.i("width:" + width_);
		WLBLog.i("height:" + heigth_);
		opts = new BitmapFactory.Options();
		WLBLog.i("size:" + estimateSampleSize(width_, heigth_));
		opts.inSampleSize = estimateSampleSize(width_, heigth_);
		return BitmapFactory.decodeFile(picPath, opts);
	}

	/*
	 * 根据图片的宽和高确定一个压缩比例（只考虑了宽高，可根据自己的图片大小适当变化）
	 */
	public int estimateSampleSize(int width, int height) {
		final int MAX_SIZE_KB = 200; // 200 KB
		final int MAX_ARGB_8888_SIZE = MAX_SIZE_KB * 1024;

		// Assumes 4 bytes per pixel. For 1000x1000: 4000000 bytes, /1024 = 3906, /200 = 19 by
		// integer division, sqrt 4.36, ceil 5. For 200x200: 160000 is under 204800, so 1.
		int byteCount = width * height * 4;
		if (byteCount < MAX_ARGB_8888_SIZE) {
		} else {
			return (int) (Math.ceil(Math.sqrt(byteCount / 1024
					/ MAX_SIZE_KB)));
		}

		return 1;

	}

}
