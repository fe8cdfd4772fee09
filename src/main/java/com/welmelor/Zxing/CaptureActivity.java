/*
 * Runs the scanning screen of a point-of-sale app. Once the preview surface exists it opens the
 * camera through CameraManager, and it receives each decoded code in handleDecode, which beeps,
 * vibrates and routes the text. Product codes go through three sequential network checks on a
 * worker thread. The checks fill the shared fields couponId, uid, ProdName, ProdInfo and
 * CouponValue, then post a message code to handler_, which opens the product or manual screen or
 * an error dialog on the UI thread. Codes with a "/00/" segment are checked as phone plus
 * six-digit code against the member and verification services. The screen also shows the company
 * and store in its title and loads the staff bonus total, reading ids from the "user_info"
 * preferences.
 */
package com.welmelor.Zxing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.welmelor.Zxing.camera.CameraManager;
import com.welmelor.Zxing.decoding.CaptureActivityHandler;
import com.welmelor.Zxing.decoding.InactivityTimer;
import com.welmelor.Zxing.view.ViewfinderView;
import com.welmelor.tool.UrlInfTool;
import com.welmelor.widget.OpenProgress;
import com.welmelor.wlbmobilepos.BasicActivity;
import com.welmelor.wlbmobilepos.BonusActivity;
import com.welmelor.wlbmobilepos.CouponActivity;
import com.welmelor.wlbmobilepos.LoginActivity;
import com.welmelor.wlbmobilepos.ManualActivity;
import com.welmelor.wlbmobilepos.ProductInfActicity;
import com.welmelor.wlbmobilepos.R;
import com.welmelor.wlbmobilepos.SparkActivity;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements the surface callback so the camera is opened only once surfaceCreated reports a
 * usable preview surface.
 */
public class CaptureActivity extends BasicActivity implements
		SurfaceHolder.Callback {
	/**
	 * Scalar passed as both left and right channel volume to MediaPlayer.setVolume in
	 * initBeepSound.
	 */
	private static final float BEEP_VOLUME = 0.10f;
	/**
	 * Milliseconds handed to Vibrator.vibrate after each decode.
	 */
	private static final long VIBRATE_DURATION = 200L;
	/**
	 * Static, so the value is shared by every instance of this screen; written by
	 * getTotalBonusFromJson on a worker thread and read by the bonus click handlers.
	 */
	public static String totalBonus;
	/**
	 * Filled once in the static block with four metadata types; 5 is only the initial capacity of
	 * the set.
	 */
	private static final Set<ResultMetadataType> DISPLAYABLE_METADATA_TYPES = new HashSet<ResultMetadataType>(
			5);
	static {
		DISPLAYABLE_METADATA_TYPES.add(ResultMetadataType.ISSUE_NUMBER);
		DISPLAYABLE_METADATA_TYPES.add(ResultMetadataType.SUGGESTED_PRICE);
		DISPLAYABLE_METADATA_TYPES
				.add(ResultMetadataType.ERROR_CORRECTION_LEVEL);
		DISPLAYABLE_METADATA_TYPES.add(ResultMetadataType.POSSIBLE_COUNTRY);
	}
	/**
	 * Created by initCamera and discarded in onPause, so it is null whenever the camera driver is
	 * closed.
	 */
	private CaptureActivityHandler handler;
	private ViewfinderView viewfinderView;
	/**
	 * True between surfaceCreated and surfaceDestroyed; onResume uses it to open the camera at
	 * once or wait for the callback.
	 */
	private boolean hasSurface;
	/**
	 * Reset to null in onResume together with characterSet before both are handed to a new
	 * CaptureActivityHandler.
	 */
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	/**
	 * Created in onStart, notified on every decode and shut down in onDestroy.
	 */
	private InactivityTimer inactivityTimer;
	private MediaPlayer mediaPlayer;
	private boolean playBeep;
	private boolean vibrate;
	private Result lastResult;
	private TextView textView_title;
	private ImageButton backButton;
	/**
	 * Time in ms of the last back press; a second press within 2000 ms closes all tracked
	 * activities.
	 */
	private long mExitTime = 0;// 键退出计时器
	private Intent intent;
	private Button button_balance;
	private String type;
	private Button button_manual;
	/**
	 * Progress dialog shown during a product lookup; closed by handler cases 34 and 35 or by the
	 * error dialog's button.
	 */
	private OpenProgress openProgress;
	private int masterType;
	/**
	 * Single field reused for messages built on both the UI thread and worker threads.
	 */
	private Message msg_;
	private String copID;
	/**
	 * Must be set right before showDailog, which reads it when building the dialog.
	 */
	private String errorMessage;
	int flag;

	private final int MSG_MENDIAN = 5;// 门店
	private final int MSG_COPINFO = 6;

	String new_member_mobile_no_member_name;
	String new_member_physical_card_no_member_name;
	String coupon_redeem_coupon_no;
	String revocation_original_serial_no;
	String prepaid_payment_sale_amount;
	String add_points;
	String prepaid_recharge_charge_amount;
	String redeem_points;
	String string_service_add_service_name;
	String string_service_remove_service_name;
	String string_service_add_service_times;
	String string_service_remove_service_times;
	String _CTAdd_nopin;
	String _CTSub_nopin;
	String _CHECKBAL_nopin;
	String _PTAdd_nopin;
	String _SVAdd_nopin;// 统用服务

	/**
	 * couponId and uid are filled by checkProductEWM, the three product fields by getProductInf,
	 * all before a message tells handler_ to read them.
	 */
	private String couponId = "";
	private String ProdName = "";
	private String ProdInfo = "";
	private String CouponValue = "";
	private String uid = "";

	private String regex_mobile_no = "^(12[0-9]|13[0-9]|14[0-9]|15[0-9]|18[0-9])[0-9]{8}$";
	private TextView textView_bonus;
	private String regex_coupon_no = "^[0-9]{12}$";
	private String CopShortName;
	private String regex_card_no = "^[0-9]{16}$";
	private String storeName;
	/**
	 * The value "success" makes onStart flash the bonus; cleared when a bonus or coupon screen
	 * opens or when flashing ends.
	 */
	private String addBonusSuccess = "";
	private String gui5;
	private String gui3;

	/**
	 * Query part of a scanned product URL, sent as the code parameter by checkProductEWM.
	 */
	private String product_EWM = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan);
		intent = getIntent();
		SharedPreferences sp = getSharedPreferences("user_info", MODE_PRIVATE);
		// Stored store name is the default; a non-empty intent extra below replaces it.
		storeName = sp.getString("storeName", "");
		if (intent != null) {
			copID = intent.getStringExtra("copID");
			addBonusSuccess = intent.getStringExtra("addBonusSuccess");
			String storeName_in = intent.getStringExtra("storeName");
			if (storeName_in != null && !"".equals(storeName_in)) {
				storeName = storeName_in;
			}
		}
		// Fetches the company short name over the network synchronously before the title is set.
		initeTitleView();
		// Registers this screen in the shared list so the exit button and double back press can
		// finish it.
		SparkActivity.activityList.add(this);

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Must run before any CameraManager.get() call in initCamera or onPause.
		CameraManager.init(getApplication());
		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		button_manual = (Button) findViewById(R.id.button_manual);
		button_manual.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CaptureActivity.this,
						ManualActivity.class);
				startActivity(intent);
			}
		});
		Button button_loginout = (Button) findViewById(R.id.button_loginout);
		button_loginout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CaptureActivity.this,
						LoginActivity.class);
				startActivity(intent);

				// Clears the stored phone, which getTotalBonus puts in its query, so the next
				// bonus lookup is not tied to the old user.
				SharedPreferences sp = getSharedPreferences("user_info", MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("phone", "");
				editor.commit();

			}
		});

		Button button_togows = (Button) findViewById(R.id.button_togows);
		button_togows.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Finishes every non-null activity in the shared list, this one included.
				int siz = SparkActivity.activityList.size();
				for (int i = 0; i < siz; i++) {
					if (SparkActivity.activityList.get(i) != null) {
						SparkActivity.activityList.get(i).finish();

					}
				}

			}
		});
		button_balance = (Button) findViewById(R.id.button_balance);
		button_balance.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the flag stops the next onStart from flashing the bonus again after
				// returning from BonusActivity.
				addBonusSuccess = "";
				Intent intent = new Intent(CaptureActivity.this,
						BonusActivity.class);
				intent.putExtra("totalBonus", totalBonus);
				startActivity(intent);

			}
		});
		textView_bonus = (TextView) findViewById(R.id.textView_bonus);
		textView_bonus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addBonusSuccess = "";
				Intent intent = new Intent(CaptureActivity.this,
						BonusActivity.class);
				intent.putExtra("totalBonus", totalBonus);
				startActivity(intent);
			}
		});
		// Runs on every onStart, so the balance is reloaded each time the screen comes back to the
		// front.
		getTotalBonus();
		if ("success".equals(addBonusSuccess)) {
			flashingBonus();
		}

		// Reset here; surfaceCreated sets it once the new preview surface is ready.
		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		resetStatusView();

		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		// If the surface survived a pause the camera is reopened at once; otherwise opening waits
		// for surfaceCreated.
		if (hasSurface) {
			initCamera(surfaceHolder);
		} else {
			surfaceHolder.addCallback(this);
			// Push-buffer type is needed for camera preview on older Android releases and ignored
			// on newer ones.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		decodeFormats = null;
		characterSet = null;

		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Any ringer mode other than normal disables the beep, while vibration stays on.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		initBeepSound();
		vibrate = true;

	}

	/**
	 * Created on the UI thread during construction, so worker threads post here to touch views;
	 * codes 21, 22 and 36 end in dialogs, 32 and 33 update the bonus label, and 34 and 35 open
	 * screens.
	 */
	Handler handler_ = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// Posted by handleDecode when a "/00/" payload has the wrong number of parts or fails
			// the phone and code patterns.
			case 22:
				errorMessage = getResources().getString(R.string.EWMFormatError);
				showDailog();
				break;
			// Posted by verifySecurity on a code mismatch or an unreadable reply; OK starts a
			// fresh scan screen.
			case 21:
				AlertDialog.Builder builder = new AlertDialog.Builder(
						CaptureActivity.this);
				builder.setTitle(getResources()
						.getString(R.string.attention));
				builder.setMessage(getResources().getString(
						R.string.EWMGone));
				builder.setPositiveButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent(
										getApplicationContext(),
										CaptureActivity.class);
								startActivity(intent);
							}
						});
				builder.create().show();
				break;

			// The local variable shadows the static field, but it holds the same string that
			// getTotalBonusFromJson stored there.
			case 32:// 点
				String totalBonus = (String) msg.obj;
				textView_bonus.setText("￥" + totalBonus);
				button_balance.setText(getResources().getString(
						R.string.bonusBalance)
						+ totalBonus);
				break;
			// Posted 21 times by flashingBonus, alternating red and white.
			case 33:// 闪烁
				String color = (String) msg.obj;
				if ("red".equals(color)) {
					textView_bonus.setTextColor(getResources().getColor(
							R.color.red));
				} else {
					textView_bonus.setTextColor(getResources().getColor(
							R.color.white));
				}
				break;
			// The coupon already has a member record, so the product details are shown instead of
			// redeeming.
			case 34: {// 跳转到商品界面
				if (openProgress != null) {
					openProgress.closeDialog();
				}
				Intent intent = new Intent(CaptureActivity.this,
						ProductInfActicity.class);

				intent.putExtra("ProdName", ProdName);
				intent.putExtra("ProdInfo", ProdInfo);
				intent.putExtra("CouponValue", CouponValue);

				startActivity(intent);
			}
				break;

			// The coupon has no member record yet, so the manual screen gets the ids to redeem it.
			case 35: {// 兑换到手动页面

				if (openProgress != null) {
					openProgress.closeDialog();
				}
				Intent intent = new Intent(CaptureActivity.this,
						ManualActivity.class);
				intent.putExtra("productFlag", "product");
				intent.putExtra("couponId", couponId);
				intent.putExtra("CouponValue", CouponValue);
				intent.putExtra("uid", uid);

				startActivity(intent);
			}
				break;
			// Posted when checkProductEWM rejects the code or getProductInf cannot load a matching
			// product.
			case 36:
				errorMessage = getResources().getString(
						R.string.EWMNotexist);
				showDailog();
				break;
			default:
				break;
			}
		}
	};


	public void initeTitleView() {
		textView_title = (TextView) findViewById(R.id.textView_title);
		getCopShortName();
		// Both parts are joined with a slash, e.g. short name "A" and store "B" give "A/B".
		textView_title.setText(CopShortName + "/" + storeName);
	}

	/**
	 * A worker thread posts colours for i = 0..20, even values red, with 500 ms sleeps between
	 * them; that makes 21 messages over about 10 s, ending on red, and the flag is cleared at i =
	 * 20 without a final sleep.
	 */
	public void flashingBonus() {

		new Thread(new Runnable() {

			@Override
			public void run() {
				for (int i = 0; i <= 20; i++) {
					Message msg = new Message();
					msg.what = 33;
					if (i % 2 == 0) {
						msg.obj = "red";
					} else {
						msg.obj = "white";
					}
					handler_.sendMessage(msg);
					if(i==20){
						addBonusSuccess = "";
						return;
					}
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			}
		}).start();
	}

	public void getCopShortName() {
		if (isConnect()) {
			SharedPreferences sp = getSharedPreferences("user_info", MODE_PRIVATE);
			String s_copID = sp.getString("copID", "");
			// CopID is inserted as a bare number inside the JSON where clause, while string fields
			// elsewhere are quoted.
			String url = "http://w.service.example/w/webservice.php?fun=queryDBService&table=Cop&where={\"CopID\":"
					+ s_copID + "}";
			String result = UrlInfTool.getStringFromURL(url);
			// Drops the reply's first and last characters so the rest can be read as one JSON
			// object; replies shorter than two characters are ignored.
			if (result.length() >= 2) {
				result = result.substring(1, result.length() - 1);
				parseJoson(result);
			}
		}
	}

	public void parseJoson(String str) {
		try {
			// At least three non-blank characters are required; on a JSON error CopShortName keeps
			// its previous value.
			if (str.trim().length() >= 3) {
				JSONTokener jsonParser = new JSONTokener(str);
				JSONObject json = (JSONObject) jsonParser.nextValue();

				CopShortName = json.getString("CopShortName");
				SharedPreferences sp = getSharedPreferences("user_info", MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				// Caches the short name in preferences next to the copID it came from.
				editor.putString("CopShortName", CopShortName);
				editor.commit();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void resetStatusView() {
		viewfinderView.setVisibility(View.VISIBLE);
		// Forgets the previous decode so a new scan starts clean.
		lastResult = null;
	}


	public void setViewHeight() {
		RelativeLayout relativeLayout_title = (RelativeLayout) findViewById(R.id.relativeLayout_title);
		LinearLayout linearLayout_scan = (LinearLayout) findViewById(R.id.linearLayout_scan);
		// Scan area gets the display height minus the title bar, e.g. 1280 - 96 gives 1184 px.
		int height = getWindowManager().getDefaultDisplay().getHeight();
		int title_height = relativeLayout_title.getHeight();
		linearLayout_scan.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, height - title_height));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Decoding is stopped before the driver closes, and the handler is nulled so initCamera
		// builds a new one on resume.
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}
		CameraManager.get().closeDriver();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Example: a press at t shows the toast; a second press at t+1500 closes everything,
			// while one at t+2500 only shows the toast again and restarts the window.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(CaptureActivity.this,
						getResources().getString(R.string.pressExit),
						Toast.LENGTH_LONG).show();
				mExitTime = System.currentTimeMillis();
			} else {

				int siz = SparkActivity.activityList.size();
				for (int i = 0; i < siz; i++) {
					if (SparkActivity.activityList.get(i) != null) {
						SparkActivity.activityList.get(i).finish();

					}
				}
			}
			// Back is always consumed here, so the system default never runs for it.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}   

	/**
	 * Left empty so back cannot leave this screen except through onKeyDown's double press.
	 */
	@Override
	public void onBackPressed() {

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		RelativeLayout relativeLayout_title = (RelativeLayout) findViewById(R.id.relativeLayout_title);
		LinearLayout linearLayout_scan = (LinearLayout) findViewById(R.id.linearLayout_scan);
		int height = getWindowManager().getDefaultDisplay().getHeight();
		// Read here because the title bar height is only known after layout has run.
		int title_height = relativeLayout_title.getHeight();
		linearLayout_scan.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, height - title_height));

	}

	@Override
	protected void onDestroy() {
		inactivityTimer.shutdown();
		super.onDestroy();
	}

	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			// On any open failure the method returns without a handler, so no decoding starts
			// until the next resume or surface.
			CameraManager.get().openDriver(surfaceHolder);
		} catch (IOException ioe) {
			return;
		} catch (RuntimeException e) {
			return;
		}
		// Reuses an existing handler so repeated calls do not start a second decode loop.
		if (handler == null) {
			handler = new CaptureActivityHandler(this, decodeFormats,
					characterSet);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Guard keeps the camera from being opened twice for the same surface.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Camera shutdown happens in onPause; this only makes the next onResume wait for a new
		// surface.
		hasSurface = false;

	}

	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	/**
	 * Returns null while the screen is paused or the camera failed to open.
	 */
	public Handler getHandler() {
		return handler;
	}

	public void drawViewfinder() {
		viewfinderView.drawViewfinder();

	}

	public void handleDecode(Result result, Bitmap barcode) {
		inactivityTimer.onActivity();
		Matrix matrix = new Matrix();
		// Rotating by 90 degrees swaps the sides, so a 640x480 capture is drawn as 480x640.
		matrix.postRotate(90);
		System.out.println("=====width==" + barcode.getWidth() + "===height=="
				+ barcode.getHeight());

		barcode = Bitmap.createBitmap(barcode, 0, 0, barcode.getWidth(),
				barcode.getHeight(), matrix, true);
		viewfinderView.drawResultBitmap(barcode);
		playBeepSoundAndVibrate();
		String inf = result.getText().toString().trim();
		// Without a connection the code is still shown and beeped, but nothing else happens.
		if (isConnect()) {
			if (!"".equals(inf) && inf != null) {

				if (inf.contains("http://w.service.example/p?")) {
					// Keeps everything after the first '?', e.g. a prefix followed by "?abc"
					// yields "abc".
					inf = inf.substring(inf.indexOf("?") + 1, inf.length());
					product_EWM = inf;
					openProgress = new OpenProgress(CaptureActivity.this,
							getResources().getString(R.string.datacosubmitting));
					openProgress.create();
					openProgress.showDialog();
					// The three lookups block on the network, so they run off the UI thread and
					// report only through handler_.
					new Thread(new Runnable() {

						@Override
						public void run() {
							if (checkProductEWM()) {
								// 产品二维码有效
								if (getProductInf()) {

									if (checkProductUsed()) {
										// 商品信息

										Message msg = new Message();
										msg.what = 34;
										handler_.sendMessage(msg);

									} else {

										Message msg = new Message();
										msg.what = 35;
										handler_.sendMessage(msg);
									}

								}

							} else {
								Message msg = new Message();
								msg.what = 36;
								handler_.sendMessage(msg);

							}

						}
					}).start();

				} else if (inf.contains("/00/")) {// 会员信息
					// Text after "/00/" is split on slashes and must give exactly two parts, e.g.
					// "/00/13812345678/123456" gives the phone and the six-digit code.
					String[] arr = inf.substring(inf.indexOf("/00/") + 4,
							inf.length()).split("/");
					if (arr.length == 2) {
						// Accepts 11-digit numbers starting 13, 15 or 18 or any 10-digit number;
						// the second part must be exactly six digits.
						String phone_regex = "^(13|15|18)\\d{9}$";// 手机号
						String phone_regex2 = "^\\d{10}$";// 手机号
						String random_regex = "^[0-9]{6}$";
						if ((arr[0].matches(phone_regex) || arr[0]
								.matches(phone_regex2))
								&& arr[1].matches(random_regex)) {
							if (isConnect()) {
								// Member check runs synchronously on this thread; only the code
								// check in verifySecurity is asynchronous.
								if (!checkPhoneIsExist(arr[0])) {
									errorMessage = getResources().getString(
											R.string.notMember);
									showDailog();
								} else {
									verifySecurity(arr[0], arr[1]);// 验证码是否正确
								}
							}
						} else {
							msg_ = new Message();
							msg_.what = 22;
							handler_.sendMessage(msg_);

						}

					} else {
						msg_ = new Message();
						msg_.what = 22;
						handler_.sendMessage(msg_);
					}
				} else {
					// Text with neither the product prefix nor "/00/" is reported as carrying no
					// information.
					errorMessage = getResources().getString(
							R.string.noInfo);
					showDailog();
				}

			} else {
				errorMessage = getResources().getString(
						R.string.noInfo);
				showDailog();
			}
		}
	}

	public void showDailog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(CaptureActivity.this);
		builder.setTitle(getResources().getString(
				R.string.attention));
		builder.setMessage(errorMessage);
		builder.setPositiveButton(getResources().getString(R.string.back),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The button starts a new scan screen and closes any product progress
						// dialog still open.
						Intent intent = new Intent(getApplicationContext(),
								CaptureActivity.class);
						startActivity(intent);
						if (openProgress != null) {
							openProgress.closeDialog();
						}
					}
				});
		builder.create().show();
	}

	// 通过uid获取商品信息
	public boolean getProductInf() {
		boolean success = false;
		// uid comes from checkProductEWM, so that check must succeed first.
		String url = "http://w.service.example/api.php?table=Product/"
				+ uid;
		String str = UrlInfTool.getStringFromURL(url).trim();
		// Replies containing "Error" or of four characters or fewer count as failures.
		if (str != null && !str.contains("Error") && str.length() > 4) {
			try {
				JSONTokener jsonParser = new JSONTokener(str);
				JSONObject json = (JSONObject) jsonParser.nextValue();
				ProdName = json.getString("ProdName");
				ProdInfo = json.getString("ProdInfo");
				CouponValue = json.getString("CouponValue");
				String CopID = json.getString("CopID");
				SharedPreferences sp = getSharedPreferences("user_info", MODE_PRIVATE);
				String copID = sp.getString("copID", "");
				// Succeeds when no company is stored or the product's CopID equals the stored one;
				// a product of another company fails.
				if (copID == null || "".equals(copID) || copID.equals(CopID)) {
					success = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Posts 36 itself on failure, so callers must not post it again.
		if (!success) {
			Message msg = new Message();
			msg.what = 36;
			handler_.sendMessage(msg);
		}
		return success;
	}

	public void getTotalBonus() {
		SharedPreferences sp = getSharedPreferences("user_info", MODE_PRIVATE);
		String copID = sp.getString("copID", "");
		String storeID = sp.getString("storeID", "");
		String phone = sp.getString("phone", "");

		if (isConnect()) {
			// CopID is unquoted, while StoreID and SalesMobile are quoted strings in the where
			// clause.
			final String url = "http://w.service.example/w/webservice.php?fun=queryDBService&table=SalesStaff&where={\"CopID\" :"
					+ copID + " , \"StoreID\" : \"" + storeID
					+ "\", \"SalesMobile\" : \"" + phone + "\"}";

			new Thread(new Runnable() {

				@Override
				public void run() {
					String str = UrlInfTool.getStringFromURL(url).trim();
					// Replies of four characters or fewer are ignored; longer ones lose their
					// first and last characters before parsing.
					if (str != null && str.length() > 4) {
						str = str.substring(1, str.length() - 1);
						getTotalBonusFromJson(str);
					}
				}
			}).start();

		}
	}

	public void getTotalBonusFromJson(final String str) {
		try {
			JSONTokener jsonParser = new JSONTokener(str);
			JSONObject json = (JSONObject) jsonParser.nextValue();
			// Stored in the static field first, then sent to handler_ so the labels change on the
			// UI thread.
			totalBonus = json.getString("TotalBonus");

			if (totalBonus != null) {
				Message msg = new Message();
				msg.what = 32;
				msg.obj = totalBonus;
				handler_.sendMessage(msg);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void QRError() {
		// Opens a fresh scan screen on top of this one.
		Intent intent = new Intent(CaptureActivity.this, CaptureActivity.class);
		startActivity(intent);
	}

	public void verifySecurity(final String phone, final String random) {
		final String url = "http://w.service.example/w/webservice.php?fun=queryDBService&table=VerCode&where={"
				+ "\"Mobile\":\"" + phone + "\"" + "}";
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (isConnect()) {
					String str = UrlInfTool.getStringFromURL(url);
					// Outer characters are removed only when the reply has at least two
					// characters.
					if (str.length() >= 2) {
						str = str.substring(1, str.length() - 1);
					}
					JSONTokener jsonParser = new JSONTokener(str);
					JSONObject json;
					try {
						json = (JSONObject) jsonParser.nextValue();
						String verCode = json.getString("VerCode");
						// Exact string match between the scanned six digits and the service's
						// VerCode.
						if (random.equals(verCode)) {
							// 验证码成功
							addBonusSuccess = "";
							Intent intent = new Intent(CaptureActivity.this,
									CouponActivity.class);
							intent.putExtra("phone", phone);
							// Opens the coupon screen for this phone with manual_flag "1".
							intent.putExtra("manual_flag", "1");
							startActivity(intent);

						} else {
							// 验证码错误
							msg_ = new Message();
							msg_.what = 21;
							handler_.sendMessage(msg_);

						}

					} catch (JSONException e) {
						msg_ = new Message();
						msg_.what = 21;
						handler_.sendMessage(msg_);

						e.printStackTrace();
					}

				}

			}
		}).start();

	}

	public boolean checkPhoneIsExist(final String phone) {
		boolean exists = false;
		SharedPreferences sp = getSharedPreferences("user_info", MODE_PRIVATE);
		String s_copID = sp.getString("copID", "");
		String url = "http://w.service.example/w/webservice.php?fun=queryDBService&table=Member&where={\"MemMobile\":\""
				+ phone + "\",\"CopID\":" + s_copID + "}";

		String str = UrlInfTool.getStringFromURL(url);
		// True only when the stripped reply parses to an object whose _id is non-empty.
		if (!"".equals(str) && str != null) {
			str = str.substring(1, str.length() - 1);

			if (parseData(str)) {
				exists = true;
			}

		}
		return exists;
	}

	public boolean parseData(String str) {
		boolean valid = false;
		try {
			// Text under three characters after trimming, or missing _id, gives false.
			if (str.trim().length() >= 3) {
				JSONTokener jsonParser = new JSONTokener(str);
				JSONObject json = (JSONObject) jsonParser.nextValue();
				String _id = json.getString("_id");
				if (!"".equals(_id) && _id != null) {
					valid = true;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return valid;
	}

	public boolean checkProductEWM() {
		boolean valid = true;
		String url = "http://203.0.113.10/kktv4/scripts/wyx/webservice?func=Distro.WYX.ProdVerify&code="
				+ product_EWM;
		// The reply is split on commas and must give exactly three fields: status "0", uid and
		// couponId, e.g. "0,u1,c9" sets uid "u1" and couponId "c9".
		String[] arr = UrlInfTool.readXMLFromUrl(url).split(",");
		if (arr.length == 3) {
			// 产品二维码有效
			if ("0".equals(arr[0].trim()) && !"".equals(arr[1].trim()) && !"".equals(arr[2].trim())) {
				// Emptiness is tested on trimmed values, but the untrimmed fields are what get
				// stored.
				couponId = arr[2];
				uid = arr[1];
			} else {
				valid = false;
			}

		} else {
			valid = false;
		}

		return valid;
	}

	public boolean checkProductUsed() {
		boolean used = false;
		SharedPreferences sp = getSharedPreferences("user_info", MODE_PRIVATE);
		String s_copID = sp.getString("copID", "");
		String url = "http://w.service.example/w/webservice.php?fun=queryDBService&table=MemCoupon&where={\"CopID\":"
				+ s_copID + ",\"CouponID\":\"" + couponId + "\"}";
		String str = UrlInfTool.getStringFromURL(url);
		// Replies shorter than eight characters are treated as no record, so the coupon counts as
		// unused.
		if (str != null && !"".equals(str) && str.length() >= 8) {
			str = str.substring(1, str.length() - 1);
			try {
				JSONTokener jsonParser = new JSONTokener(str);
				JSONObject json = (JSONObject) jsonParser.nextValue();
				// Any MemCoupon row with a non-empty _id for this company and coupon means the
				// coupon has been used.
				String _id = json.getString("_id");
				if (_id != null && !"".equals(_id)) {
					used = true;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return used;
	}

	private void initBeepSound() {
		// Builds the player at most once; it stays null when beeps are off or loading fails.
		if (playBeep && mediaPlayer == null) {
			// Music stream lets the volume keys adjust the beep while this screen is shown.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				// The descriptor is closed once the player has its data source.
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				// A failed load leaves the player null, so playBeepSoundAndVibrate skips the
				// sound.
				mediaPlayer = null;
			}
		}
	}

	private void playBeepSoundAndVibrate() {
		// Sound depends on ringer mode and a loaded player; vibration is independent of both.
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}

	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mediaPlayer) {
			// Rewinds after each play so the next start() plays the beep from the beginning.
			mediaPlayer.seekTo(0);
		}
	};

}
