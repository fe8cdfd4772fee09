/*
 * Builds a promotional poster on screen and saves it as an image. onCreate reads the "flag" and
 * "type" extras and starts the work for that case: it fetches or generates a QR code, loads the
 * portrait, and gets a background from the camera, the gallery plus a crop step, a passed-in URI,
 * or a download. Network and file work runs on worker threads or request callbacks. These hand
 * bitmaps to `handler` using the MSG_* codes, and `handler` puts them into the views. The user
 * drags the portrait, QR code and text inside `ll_pics`, and sets text size and colour in a
 * seek-bar dialog. On OK, the layout is drawn into share.jpeg, the result is set and the activity
 * finishes.
 */
package com.welmelor.wstore;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.welmelor.http_.AppDataMap;
import com.welmelor.http_.AppRequest;
import com.welmelor.http_.AppResponse;
import com.welmelor.tool.Util;
import com.welmelor.tool.Utils;
import com.welmelor.widget.DragTextView;
import com.welmelor.widget.DragView;
import com.welmelor.widget.OpenProgress;
import com.welmelor.wlbmobilepos.BasicActivity;
import com.welmelor.wlbmobilepos.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public class WSPersonalSpreadActivity extends BasicActivity {

	private DragView iv_portrait;
	private LayoutInflater inflater;
	private DragView iv_QRcode;

	private CheckBox cb_portrait;
	private String token;
	/**
	 * The text size and RGB channels are shared by the adjust dialog and `tv_content`. They are
	 * kept as fields so that a reopened dialog starts from the last values chosen, not from 20 and
	 * black.
	 */
	public int red = 0;
	public int green = 0;
	public int blue = 0;
	public int size = 20;
	private String flag;
	BitmapCache bcCache = new BitmapCache(this);

	private LinearLayout ll_pics;
	Bitmap backgroundBitmap;
	Bitmap photoBitmap;
	Bitmap netPortrait;
	Bitmap localPortrait;
	private OpenProgress opProgress;
	private Bitmap psBitmap;

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personalspread);

		// Both URIs must exist before setView, which reads `portraitUri`. `photoUri` is the single
		// output file that the camera, the old-style gallery and the crop step all write to, and
		// that onActivityResult later reads.
		photoUri = Uri
				.parse("file://" + bcCache.toSureFolderExist() + "/aaa.jpeg");
		portraitUri = Uri.parse("file://" + bcCache.toSureFolderExist()
				+ "/portrait.jpeg");
		Intent intent = this.getIntent();
		if (intent != null) {
			token = intent.getStringExtra("token");
			flag = intent.getStringExtra("flag");
			isPortrait = intent.getBooleanExtra("isPortrait", false);
			goodsid = intent.getStringExtra("goodsid");
			imagepath = intent.getStringExtra("imagepath");
			type = intent.getStringExtra("type");
			content = intent.getStringExtra("content");
			ps_uri = intent.getParcelableExtra("ps_uri");
		}
		findView();
		setView();
		// The screen size is stored before the branches below, because getBitMapByUri uses it as
		// the target size when sampling.
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		screenWith = outMetrics.widthPixels;
		screenHeight = outMetrics.heightPixels;
		// 加载微信头像
		loadPortrait();

		// For "camera" and "gallery", the QR code comes from the server for a brand poster and is
		// generated locally for a goods poster. After that, the chosen picture becomes the
		// background once onActivityResult runs.
		if ("camera".equals(flag)) {// 如果照相
			// 获取二维码
			// type:标示海报（brand为店铺海报，goods为商品海报）
			if ("brand".equals(type)) {
				loadQRcode();
			} else if ("goods".equals(type)) {
				createQRcode(goodsid);
			}
			openCamera();

		} else if ("gallery".equals(flag)) { // 如果相册获取
			if ("brand".equals(type)) {
				// 获取二维码
				loadQRcode();
			} else if ("goods".equals(type)) {
				// 生成二维码
				createQRcode(goodsid);
			}
			openGallery();
		} else if ("goods".equals(flag)) {

			// `opProgress` is created only on this path. This is also the only path that calls
			// laodBackground, whose handler messages close this dialog.
			opProgress = new OpenProgress(WSPersonalSpreadActivity.this, "");
			opProgress.showDialog();
			// 生成二维码
			createQRcode(goodsid);
			if ("goods".equals(type) && ps_uri != null) {

				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // 大于4.4
						niv_bg.setImageBitmap(getBitMapByUri(ps_uri));
						opProgress.closeDialog();
					} else
					{
						niv_bg.setImageBitmap(getBitMapByUri(ps_uri));
						opProgress.closeDialog();
					}

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}

			} else {
				// With no picture URI, the background comes from `imagepath`, first from the SD
				// cache and then from the network.
				laodBackground(imagepath);
			}
		}

	}

	/**
	 * Must run before setView and any loader, since all of them use these view fields.
	 */
	public void findView() {
		ll_pics = (LinearLayout) findViewById(R.id.ll_pics);
		iv_portrait = (DragView) findViewById(R.id.iv_portrait);
		iv_QRcode = (DragView) findViewById(R.id.iv_QRcode);
		cb_portrait = (CheckBox) findViewById(R.id.cb_portrait);
		tv_content = (DragTextView) findViewById(R.id.tv_content);
		niv_bg = (ImageView) findViewById(R.id.niv_bg);
	}

	// 点击事件调用
	public void click(View v) {

		switch (v.getId()) {
		case R.id.btn_ok:
			// 这段代码可以保存View为图片
			String path = bcCache.toSureFolderExist();
			// The old composite is removed so that share.jpeg always holds the current layout.
			if (bcCache.picIsExistInSDCard("share.jpeg")) {// 判断SDcard里是否已存在合成图片（path为SDcard中路径）
				File file = new File(path, "share.jpeg");
				file.delete();
			}

			LinearLayout ll = (LinearLayout) findViewById(R.id.ll_pics);

			// The drawing cache holds what `ll_pics` shows right now: the background plus the
			// portrait, QR code and text at their dragged positions. That is what gets saved.
			ll.setDrawingCacheEnabled(true);
			Bitmap bitmap = Bitmap.createBitmap(ll.getDrawingCache()); // drawingCache
																		// 转化成位图
			ll.setDrawingCacheEnabled(false);

			FileOutputStream fos = null;
			try {
				try {
					// 将位图输出到sdcard
					fos = new FileOutputStream(new File(path + "/share.jpeg"));
					// A false return from compress is turned into an IOException, so a failed
					// encode takes the same error path as a failed open or close.
					if (fos != null && !bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
						throw new IOException("share.jpeg not written");
					}
				} finally {
					if (fos != null) {
						fos.close();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();

				// 错误提示
				Message msg = Message.obtain();
				msg.what = MSG_MAKECARDFAIL;
				handler.sendMessage(msg);
				break;
			}
			if (bitmap != null) {
				bitmap.recycle();
			}
			// 成功事件
			Message msg = Message.obtain();
			msg.what = MSG_MAKECARDSUCCESS;
			handler.sendMessage(msg);

			break;

		case R.id.btn_p_m:
			// Keeps the top-left corner fixed and moves the bottom-right corner by 5 px, so a
			// 100x100 portrait becomes 95x95. btn_p_a grows it to 105x105, and the btn_e_* cases
			// do the same for the QR code.
			iv_portrait.layout(iv_portrait.getLeft(), iv_portrait.getTop(),
					iv_portrait.getRight() - 5, iv_portrait.getBottom() - 5);
			break;
		case R.id.btn_p_a:
			iv_portrait.layout(iv_portrait.getLeft(), iv_portrait.getTop(),
					iv_portrait.getRight() + 5, iv_portrait.getBottom() + 5);
			break;
		case R.id.btn_e_m:
			iv_QRcode.layout(iv_QRcode.getLeft(), iv_QRcode.getTop(),
					iv_QRcode.getRight() - 5, iv_QRcode.getBottom() - 5);
			break;
		case R.id.btn_e_a:
			iv_QRcode.layout(iv_QRcode.getLeft(), iv_QRcode.getTop(),
					iv_QRcode.getRight() + 5, iv_QRcode.getBottom() + 5);
			break;
		case R.id.btn_content:
			inflater = LayoutInflater.from(this);

			final AlertDialog aDialog = new AlertDialog.Builder(this).create();
			Window window = aDialog.getWindow();
			// requestFeature has to be called before the dialog is shown and gets content, which
			// is why the content view is set only after show().
			window.requestFeature(Window.FEATURE_NO_TITLE);// 去除标题
			window.setGravity(Gravity.BOTTOM); // 底部坐落
			window.setWindowAnimations(R.style.shareWindow);
			aDialog.show(); // 显示
			aDialog.getWindow().setLayout(getWindowManager().getDefaultDisplay()
					.getWidth(), LayoutParams.WRAP_CONTENT); // 将aDialog的大小按照屏幕大小设置
			window.setContentView(R.layout.adjusttextdialog);
			final TextView tv_adjust = (TextView) aDialog
					.findViewById(R.id.tv_adjust);
			// The preview starts from the stored size and colour, matching what `tv_content`
			// currently shows.
			tv_adjust.setTextSize(size);
			tv_adjust.setTextColor(Color.rgb(red, green, blue));
			SeekBar sb_size = (SeekBar) aDialog.findViewById(R.id.sb_size);
			SeekBar sb_red = (SeekBar) aDialog.findViewById(R.id.sb_red);
			SeekBar sb_green = (SeekBar) aDialog.findViewById(R.id.sb_green);
			SeekBar sb_blue = (SeekBar) aDialog.findViewById(R.id.sb_blue);

			// The index passed to each listener picks the value it controls: 0 is text size, 1 is
			// red, 2 is green, 3 is blue.
			sb_size.setOnSeekBarChangeListener(new MySeekBarChangeListener(
					tv_adjust, 0));
			sb_red.setOnSeekBarChangeListener(new MySeekBarChangeListener(
					tv_adjust, 1));
			sb_green.setOnSeekBarChangeListener(new MySeekBarChangeListener(
					tv_adjust, 2));
			sb_blue.setOnSeekBarChangeListener(new MySeekBarChangeListener(
					tv_adjust, 3));
			break;
		}
	}

	// 设置拖动控件范围和头像显示
	public void setView() {
		// 限制头像二维码移动范围
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		// 限制Textview的范围
		iv_portrait.setRestrict(0, 50, outMetrics.widthPixels,
				outMetrics.heightPixels - 50);
		iv_QRcode.setRestrict(0, 50, outMetrics.widthPixels,
				outMetrics.heightPixels - 50);
		tv_content.setRestrict(0, 50, outMetrics.widthPixels,
				outMetrics.heightPixels - 50);
		tv_content.setText(content);

		try {

			// 应用运行时，保持从SD卡取得的头像在iv_portrait上显示
			localPortrait = BitmapFactory.decodeStream(getContentResolver()
					.openInputStream(portraitUri));
			if (localPortrait != null) {
				iv_portrait.setBackgroundDrawable(new BitmapDrawable(
						localPortrait));
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		cb_portrait
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// 获取边框位置
						Rect QR_rect = iv_QRcode.getRect();
						Rect P_rect = iv_portrait.getRect();
						if (isChecked) {
							iv_portrait.setVisibility(View.VISIBLE);
						} else {
							iv_portrait.setVisibility(View.INVISIBLE);
						}
						iv_portrait.layout(P_rect.left, P_rect.top,
								P_rect.right, P_rect.bottom);
						iv_QRcode.layout(QR_rect.left, QR_rect.top,
								QR_rect.right, QR_rect.bottom);
					}
				});
		// CompoundButton calls the listener only when the state actually changes. So
		// setChecked(false) on an unchecked box does nothing, and only `true` here runs the
		// listener.
		if (isPortrait) {

			cb_portrait.setChecked(true);
		} else {
			cb_portrait.setChecked(false);
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public Bitmap getBitMapByUri(Uri uri) throws FileNotFoundException {
		BitmapFactory.Options opts = new Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(
				getContentResolver().openInputStream(uri), null, opts);
		int sample = calculateInSampleSize(opts, screenWith,
				screenHeight);
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		psBitmap = BitmapFactory.decodeStream(
				getContentResolver().openInputStream(uri), null, opts);
		return psBitmap;
	}

	/**
	 * Returns the largest power of two that keeps both halved sides at or above the request.
	 * Example: a 4000x6000 image with a 1080x1920 target gives halves of 2000 and 3000. Size 1
	 * passes the test and doubles to 2. With 2, 3000/2 = 1500 is below 1920, so the result is 2,
	 * giving a 2000x3000 decode. An image already within the target returns 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and
			// keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) >= reqHeight
					&& (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	private String goodsid;

	// 商品二维码链接
	public void createQRcode(String goodsID) {
		String url = "http://shop.example/index.php?g=Wap&m=Store&a=product&token="
				+ token + "&id=" + goodsID + "&wecha_id="
				+ readInfo("openid") + "&" + "twid=" + readInfo("twid")
				+ "&from=singlemessage&isappinstalled=0";
		AppRequest arqe = new AppRequest(this);
		arqe.pushVar("api", "getQRcodeMD5");
		arqe.pushVar("url", url);
		arqe.request(new AppResponse.Listener<String>() {

			@Override
			public void onSucceed(AppDataMap dmap) {
				String url = "http://shop.example/zwp/api.php?api=redirect&md5="
						+ dmap.get("md5");
				try {
					QRCodeWriter qrCodeWriter = new QRCodeWriter();
					qrCodeWriter.encode(url, BarcodeFormat.QR_CODE, 200,
							200);
					Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
					hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
					// A margin of 1 module keeps the quiet zone narrow, so more of the 200x200
					// image is code.
					hints.put(EncodeHintType.MARGIN, 1);
					BitMatrix bitMatrix = new QRCodeWriter().encode(url,
							BarcodeFormat.QR_CODE, 200, 200, hints);

					// Row-major ARGB buffer: pixel (x, y) is at y*200+x, so (3, 2) is index 403.
					// Set modules are opaque black and the rest opaque white.
					int[] pixels = new int[200 * 200];
					for (int y = 0; y < 200; y++) {
						for (int x = 0; x < 200; x++) {
							if (bitMatrix.get(x, y)) {
								pixels[y * 200 + x] = 0xff000000;
							} else
								pixels[y * 200 + x] = 0xffffffff;
						}
					}
					Bitmap bitmap = Bitmap.createBitmap(200, 200,
							Bitmap.Config.ARGB_8888);
					bitmap.setPixels(pixels, 0, 200, 0, 0, 200, 200);
					iv_QRcode.setBackgroundDrawable(new BitmapDrawable(bitmap));

				} catch (WriterException e1) {
					e1.printStackTrace();
				}
			}

			@Override
			public void onFailed(AppDataMap dmap) {
				Toast.makeText(WSPersonalSpreadActivity.this,
						dmap.getHead("message"), Toast.LENGTH_SHORT).show();

			}
		});
	}

	/**
	 * 网络请求背景
	 */
	public void laodBackground(final String imagePath) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String fileName = "";
				BitmapCache bCache = new BitmapCache(
						WSPersonalSpreadActivity.this);
				Message msg = Message.obtain();
				if (imagePath != null) {
					String[] parts = imagePath.split("/");
					fileName = parts[parts.length - 1];
					if (bCache.picIsExistInSDCard(fileName)) {
						backgroundBitmap = bCache.getBitMapFromSDCard(fileName);
						if (backgroundBitmap != null) {
							msg.what = MSG_LOADBACKGROUNDSUCCESS;
							msg.obj = backgroundBitmap;
							handler.sendMessage(msg);
							return;
						}
					}

				}

				try {
					backgroundBitmap = Util.getBitmapFromNet(imagePath);
				} catch (Exception e) {
					// An exception leaves `backgroundBitmap` as it was, and the null check below
					// also sets the failure code.
					msg.what = MSG_LOADBACKGROUNDFAIL;
				}

				if (backgroundBitmap == null) {
					msg.what = MSG_LOADBACKGROUNDFAIL;
				} else {
					msg.what = MSG_LOADBACKGROUNDSUCCESS;
					msg.obj = backgroundBitmap;
				}
				handler.sendMessage(msg);
				if (backgroundBitmap != null) {
					bCache.putBitMapIntoSDCard(backgroundBitmap, fileName);
				}

			}
		}).start();
	}

	/**
	 * 网络请求微信头像
	 */
	public void loadPortrait() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				BitmapCache bCache = new BitmapCache(
						WSPersonalSpreadActivity.this);
				String fileName = readInfo("openid") + ".jpeg";// 在SD卡中找微信头像bitmap
				netPortrait = bcCache.getBitMapFromSDCard(fileName);
				Message msg = null;
				if (netPortrait != null) {
					Message portraitMsg = Message.obtain();
					portraitMsg.what = MSG_LOADIMG;
					portraitMsg.obj = netPortrait;
					handler.sendMessage(portraitMsg);
				}
				msg = Message.obtain();
				netPortrait = Util.getBitmapFromNet(readInfo("protrait"));// 再从网络上请求

				if (netPortrait == null) {
					msg.what = MSG_LOADIMG_FAIL;

				} else {

					msg.what = MSG_LOADIMG;
					msg.obj = netPortrait;
				}
				handler.sendMessage(msg);

			}
		}).start();
	}

	/**
	 * 网络请求二维码
	 */
	public void loadQRcode(final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = Util.getBitmapFromNet(url);
				Message msg = Message.obtain();
				if (bitmap == null) {
					msg.what = MSG_LOADQRCODE_FAIL;
				} else {
					msg.what = MSG_LOADQRCODE;
					msg.obj = bitmap;
				}
				handler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * 调用接口得到二维码
	 */
	public void loadQRcode() {
		AppRequest arqe = new AppRequest(this);
		arqe.pushVar("api", "createqrcode");
		arqe.pushVar("token", token);
		arqe.pushVar("unionid", readInfo("openid"));
		arqe.pushVar("flag", "qrcode");
		arqe.request(new AppResponse.Listener<String>() {

			@Override
			public void onSucceed(AppDataMap dmap) {
				String imagepath = dmap.getVar("imagepath");
				loadQRcode(imagepath);

			}

			@Override
			public void onFailed(AppDataMap dmap) {
				Toast.makeText(WSPersonalSpreadActivity.this,
						dmap.getHead("message"), Toast.LENGTH_SHORT).show();

			}
		});
	}

	private DragTextView tv_content;
	private String content;
	private ImageView niv_bg;
	private String imagepath;
	private String type;
	private Uri ps_uri;
	/**
	 * Screen size in pixels, set in onCreate and used as the sampling target by getBitMapByUri.
	 */
	private int screenWith;
	private int screenHeight;
	private boolean isPortrait;
	private Uri photoUri;
	private Uri portraitUri;

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void openGallery() {
		Intent intent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		} else {
			intent = new Intent("android.intent.action.GET_CONTENT", null);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			intent.putExtra("outputFormat",
					Bitmap.CompressFormat.JPEG.toString());
			intent.putExtra("return-data", false); // true:不返回uri，false：返回uri
		}
		intent.setType("image/*");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			startActivityForResult(intent, REQ_LOCAL2);
		} else {
			intent.putExtra("crop", "true");
			intent.putExtra("scale", true);
			intent.putExtra("scaleUpIfNeeded", true); // 去黑边
			startActivityForResult(intent, REQ_LOCAL);
		}

	}

	/**
	 * The camera writes the full photo to `photoUri`, and it is read back under REQ_LOCAL.
	 */
	public void openCamera() {
		Intent getImageByCamera = new Intent(
				"android.media.action.IMAGE_CAPTURE");
		getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		startActivityForResult(getImageByCamera, REQ_LOCAL);
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK && requestCode == REQ_LOCAL) {
			try {
				photoBitmap = getBitMapByUri(photoUri);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					niv_bg.setImageBitmap(photoBitmap);
				} else {
					niv_bg.setImageBitmap(photoBitmap);
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		} else if (resultCode == RESULT_OK && requestCode == REQ_LOCAL2) {
			final String path = Utils.getPath(this, data.getData());
			startPhoneZoom(Uri.fromFile(new File(path)));
		} else if (resultCode == RESULT_OK && requestCode == REQ_PHOTOZOOM) {
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // 大于4.4
					niv_bg.setImageBitmap(BitmapFactory
							.decodeStream(getContentResolver().openInputStream(
									photoUri)));
				} else {
					niv_bg.setImageBitmap(BitmapFactory
							.decodeStream(getContentResolver().openInputStream(
									photoUri)));
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

		} else if (resultCode == RESULT_CANCELED) {
			// 取消
			finish();

		}
	}

	/**
	 * The crop screen writes its JPEG to `photoUri` rather than returning data, and replies under
	 * REQ_PHOTOZOOM.
	 */
	public void startPhoneZoom(Uri sourceUri) {
		// 调用系统的裁剪功能
		Intent intent = new Intent("com.android.camera.action.CROP");
		/* 指定URI */
		intent.setDataAndType(sourceUri, "image/*");
		intent.putExtra("crop", "true"); // 发送裁剪信号
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("return-data", false); // true:不返回uri，false：返回uri
		// 去黑边
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);
		startActivityForResult(intent, REQ_PHOTOZOOM);

	}

	/**
	 * Request codes matched in onActivityResult. They must stay distinct from each other.
	 */
	public static final int REQ_LOCAL = 21;
	public static final int REQ_LOCAL2 = 30;
	public static final int REQ_PHOTOZOOM = 31;

	/**
	 * Message codes for `handler`. They must stay distinct, since a single switch sends each one
	 * to its view update or toast.
	 */
	public static final int MSG_LOADIMG = 22;// 成功
	public static final int MSG_LOADQRCODE = 23;// 请求二维码成功
	public static final int MSG_LOADIMG_FAIL = 24;// 失败
	public static final int MSG_LOADQRCODE_FAIL = 25;// 请求二维码失败
	public static final int MSG_MAKECARDFAIL = 26;
	public static final int MSG_MAKECARDSUCCESS = 27;
	public static final int MSG_LOADBACKGROUNDFAIL = 28;
	public static final int MSG_LOADBACKGROUNDSUCCESS = 29;

	/**
	 * Created during activity construction on the main thread, so handleMessage runs there. This
	 * lets the worker threads hand over bitmaps that are applied to views here.
	 */
	Handler handler = new Handler() {

		@TargetApi(Build.VERSION_CODES.KITKAT)
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_LOADIMG:
				iv_portrait.setBackgroundDrawable(new BitmapDrawable(
						(Bitmap) msg.obj));
				break;

			case MSG_LOADQRCODE:
				iv_QRcode.setBackgroundDrawable(new BitmapDrawable(
						(Bitmap) msg.obj));
				break;

			case MSG_LOADIMG_FAIL:
				Toast.makeText(WSPersonalSpreadActivity.this, "微信头像获取失败",
						Toast.LENGTH_SHORT).show();
				break;

			case MSG_LOADQRCODE_FAIL:
				Toast.makeText(WSPersonalSpreadActivity.this, "二维码获取失败",
						Toast.LENGTH_SHORT).show();
				break;

			case MSG_MAKECARDFAIL:
				Toast.makeText(WSPersonalSpreadActivity.this, "图片合成失败 请重试",
						Toast.LENGTH_SHORT).show();
				break;

			case MSG_MAKECARDSUCCESS:

				// The intent is returned to the caller as result data; it is not started here. A
				// goods poster made from the camera or the gallery also carries `photoUri`.
				Intent intent = new Intent(WSPersonalSpreadActivity.this,
						WSMakeSpreadCardActivity.class);
				if ("goods".equals(type)) {

					if ("gallery".equals(flag) || "camera".equals(flag)) {
						intent.putExtra("uri", photoUri);
					}

				}
				setResult(RESULT_OK, intent);
				finish();
				break;

			case MSG_LOADBACKGROUNDFAIL:
				Toast
						.makeText(WSPersonalSpreadActivity.this, "获取背景图失败",
								Toast.LENGTH_SHORT).show();
				// Safe to close only because laodBackground is reached solely from the "goods"
				// branch of onCreate, which creates `opProgress`.
				opProgress.closeDialog();
				break;
			case MSG_LOADBACKGROUNDSUCCESS:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // 大于4.4
					niv_bg.setImageBitmap((Bitmap) msg.obj);
				} else {
					niv_bg.setImageBitmap((Bitmap) msg.obj);
				}

				opProgress.closeDialog();
				break;

			default:
				break;
			}

		}
	};
	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
			LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

	// 动态调节内容seekbar
	class MySeekBarChangeListener implements OnSeekBarChangeListener {
		TextView tv_adjust;
		int flag = 0;

		public MySeekBarChangeListener(TextView tv_adjust, int flag) {
			this.tv_adjust = tv_adjust;
			this.flag = flag;

		}

		private Rect qR_rect = null;
		private Rect p_rect = null;

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			switch (flag) {
			case 0:
				// Stored so that the next dialog opens at this size.
				size = progress;
				tv_adjust.setTextSize(progress);
				tv_content.setTextSize(progress);
				break;
			case 1:

				// The colour is rebuilt from all three stored channels, so moving one bar keeps
				// the other two values.
				red = progress;
				tv_adjust.setTextColor(Color.rgb(red, green, blue));
				tv_content.setTextColor(Color.rgb(red, green, blue));
				break;
			case 2:
				green = progress;
				tv_adjust.setTextColor(Color.rgb(red, green, blue));
				tv_content.setTextColor(Color.rgb(red, green, blue));
				break;
			case 3:
				blue = progress;
				tv_adjust.setTextColor(Color.rgb(red, green, blue));
				tv_content.setTextColor(Color.rgb(red, green, blue));
				break;

			}

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (localPortrait != null) {
			localPortrait.recycle();
		}
		if (backgroundBitmap != null) {
			backgroundBitmap.recycle();
		}
		if (photoBitmap != null) {
			photoBitmap.recycle();
		}
		if (netPortrait != null) {
			netPortrait.recycle();
		}

		if (psBitmap != null) {
			psBitmap.recycle();
		}
	}
}
