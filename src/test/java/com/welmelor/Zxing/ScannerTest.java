/*
 * Robolectric tests of the scanner screen, CaptureActivity. scanner() prepares each case: the test
 * back end as the run's proxy, cleared dialogs, a media player whose shadow is kept in beep, the
 * staff login's prefs, and the started activity with its preview surface created. It then waits
 * until the bonus line shows an amount. show() paints a QR code into a camera frame and feeds it
 * to the preview callback. The tests then check which screen was started, through AppRun.next, or
 * which dialog message appeared, through dialog().
 */
package com.welmelor.Zxing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.welmelor.AppRun;
import com.welmelor.Zxing.camera.CameraManager;
import com.welmelor.wlbmobilepos.ProductInfActicity;
import com.welmelor.wlbmobilepos.R;

/** The scanner home (job 5) and what a scanned member QR (job 6) or product QR (job 7) opens. */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
	/**
	 * Shadow of the most recently created MediaPlayer, kept by the create listener so a test can
	 * check that the scan beep played.
	 */
	static ShadowMediaPlayer beep;

	/** The staff login's prefs, the scanner as the store's "scan" opens it, its preview surface ready. */
	public static CaptureActivity scanner() throws Exception {
		AppRun.standIn();
		ShadowAlertDialog.reset();
		// Every media source reports a 200 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> beep = shadow);
		// commit writes the prefs synchronously, so they are stored before the activity reads
		// them.
		RuntimeEnvironment.getApplication().getSharedPreferences("user_info", 0).edit().putString("storeName", "示例门店")
				.putString("phone", "13800000001").putString("copID", "1001").putString("storeID", "store1001").commit();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class).putExtra("storeName", "示例门店");
		CaptureActivity scan = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) scan.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
		// Each registered callback gets surfaceCreated directly, as if the preview surface had
		// just appeared.
		for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceCreated(holder);
		// The bonus text starts with ￥ only after the back end's reply has been shown, so each
		// test starts from a loaded screen.
		AppRun.waitFor(() -> text(scan, R.id.textView_bonus).startsWith("￥"));
		return scan;
	}

	/** A camera frame (NV21, the preview's size) showing the QR code of the text, handed to the preview callback. */
	public static void show(String text) throws Exception {
		Camera camera = ReflectionHelpers.getField(CameraManager.get(), "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// NV21 is a full-size luminance plane followed by a half-size chroma plane, so
		// width×height×3/2 bytes; a 640×480 preview gives 460800.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// Filling every byte with 255 makes the luminance plane white; the QR's dark modules are
		// then written as 0 into that plane only.
		Arrays.fill(frame, (byte) 255);
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
		// The 240×240 code is centred, so on a 640×480 preview it starts at x 200, y 120; the
		// preview must be at least 240 in both directions.
		int left = (size.width - 240) / 2, top = (size.height - 240) / 2;
		for (int y = 0; y < 240; y++)
			for (int x = 0; x < 240; x++)
				if (qr.get(x, y)) frame[(top + y) * size.width + left + x] = 0;
		shadowOf(camera).invokePreviewCallback(frame);
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The screen the intent names, started with it. */
	public static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// Fails the test if the intent names a different screen, before anything is started.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The simple class name of the screen the intent opens. */
	public static String screen(Intent intent) {
		// The greedy pattern keeps only the text after the last dot, so
		// com.welmelor.Zxing.CaptureActivity gives CaptureActivity.
		return intent.getComponent().getClassName().replaceAll(".*\\.", "");
	}

	static String opened(Activity from) throws Exception {
		return screen(AppRun.next(from));
	}

	static String dialog() throws Exception {
		// Polls until an alert dialog exists and returns its message; the reset in scanner() keeps
		// an earlier case's dialog from being read.
		return AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() == null ? null
				: String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
	}

	@Test
	public void home() throws Exception {
		CaptureActivity scan = scanner();
		assertEquals("示例商户/示例门店", text(scan, R.id.textView_title));
		assertEquals("￥10", text(scan, R.id.textView_bonus));
		scan.findViewById(R.id.button_manual).performClick();
		// AppRun.next takes the started intent off the queue, so each later check sees only the
		// screen started after it.
		assertEquals("ManualActivity", opened(scan));
		scan.findViewById(R.id.button_balance).performClick();
		assertEquals("10", AppRun.next(scan).getStringExtra("totalBonus"));
		scan.findViewById(R.id.button_loginout).performClick();
		assertEquals("LoginActivity", opened(scan));
		// Logging out stores an empty phone instead of removing the key, so the null default is
		// not returned.
		assertEquals("", scan.getSharedPreferences("user_info", 0).getString("phone", null));
		scan.findViewById(R.id.button_togows).performClick();
		// The last button closes the scanner itself and opens no other screen.
		assertTrue(scan.isFinishing());
	}

	/** Left for a sale 4 minutes after opening and back: open 6 minutes after the first start, closed 5 after coming back. */
	@Test
	public void closesFiveMinutesAfterItsLastStart() throws Exception {
		Intent intent = scanner().getIntent();
		// A second scanner is built from the same intent so its lifecycle can be driven step by
		// step.
		ActivityController<CaptureActivity> scan = Robolectric.buildActivity(CaptureActivity.class, intent).setup();
		// idleFor moves the main looper's clock forward and runs any delayed messages that fall
		// due in that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
		scan.pause().stop().restart().start().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertFalse(scan.get().isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
		assertTrue(scan.get().isFinishing());
	}

	@Test
	public void memberQr() throws Exception {
		CaptureActivity scan = scanner();
		// A member QR carries a phone and a code; with a matching code the coupon screen opens for
		// that phone and the beep plays.
		show("http://w.service.example/00/13900000001/246810");
		Intent coupons = AppRun.next(scan);
		assertEquals("CouponActivity", screen(coupons));
		assertEquals("13900000001", coupons.getStringExtra("phone"));
		assertEquals(ShadowMediaPlayer.State.STARTED, beep.getState());
		// Each scanner() call resets the prefs, dialogs and back-end data and opens a fresh
		// scanner, so each case starts from the same state.
		scanner();
		show("http://w.service.example/00/13900000001/135790");
		// A wrong code for a known member gives EWMGone; an unknown phone gives notMember.
		assertEquals(scan.getString(R.string.EWMGone), dialog());
		scanner();
		show("http://w.service.example/00/13900000009/246810");
		assertEquals(scan.getString(R.string.notMember), dialog());
		CaptureActivity offline = scanner();
		// With the proxy on port 1, verifySecurity, called directly, gets no reply and shows the
		// same EWMGone message; the finally block points the proxy back and reseeds the data.
		System.setProperty("http.proxyPort", "1"); // the code check gets no reply
		try {
			offline.verifySecurity("13900000001", "246810");
			assertEquals(scan.getString(R.string.EWMGone), dialog());
		} finally {
			AppRun.standIn();
		}
	}

	@Test
	public void productQr() throws Exception {
		CaptureActivity scan = scanner();
		show("http://w.service.example/p?P100001");
		// A known product code opens ProductInfActicity with the product's name and value, and its
		// back button returns to the scanner.
		Activity info = open(ProductInfActicity.class, AppRun.next(scan));
		assertEquals("示例茶叶礼盒", text(info, R.id.textView_name));
		assertEquals("30", text(info, R.id.textView_value));
		info.findViewById(R.id.button_back).performClick();
		assertEquals("CaptureActivity", opened(info));

		scan = scanner();
		show("http://w.service.example/p?P100002");
		// A code tied to a product coupon opens ManualActivity instead, carrying couponId and uid
		// extras.
		Intent give = AppRun.next(scan);
		assertEquals("ManualActivity", screen(give));
		assertEquals("pc1002", give.getStringExtra("couponId"));
		assertEquals("prod1001", give.getStringExtra("uid"));

		for (String code : new String[] { "P999999", "P100003" }) { // no such code; a code whose product is gone
			scan = scanner();
			show("http://w.service.example/p?" + code);
			// The code serves as the assertion message, so a failure shows which of the two cases
			// broke.
			assertEquals(code, scan.getString(R.string.EWMNotexist), dialog());
		}
	}
}
