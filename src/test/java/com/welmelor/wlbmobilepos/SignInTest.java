/*
 * Runs the sign-in flows end to end under Robolectric and checks what the micro-store home's tab
 * screens end up holding afterwards. The flows are the launcher's update offer, phone login with
 * an SMS code for China and Canada numbers, and WeChat sign-in through the brand list. The shared
 * helpers chain the screens: launchWithUpdate and login call AppRun.standIn before building any
 * activity, sendCode returns the code the back end recorded, and tabsGet takes the home intent a
 * login produced. BackendStandIn's static fields (version, SMS, the private db) are shared state
 * that tests set or read to steer and observe the back end's replies.
 */
package com.welmelor.wlbmobilepos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welmelor.AppRun;
import com.welmelor.network.NetWorkService;
import com.welmelor.tool.UrlInfTool;
import com.welmelor.wlbmobilepos.wxapi.LoginWaiteActivity;
import com.welmelor.wlbmobilepos.wxapi.WXEntryActivity;
import com.welmelor.wstore.WSAddMyProduct;
import com.welmelor.wstore.WSCheckProductActivity;
import com.welmelor.wstore.WSHomeActivity;
import com.welmelor.wstore.WSMoreActivity;
import com.welmelor.wstore.WSOrderActivity3;
import com.welmelor.wstore.WSShopStatusActivity;

import stubs.backend.BackendStandIn;

/** Jobs 1-4: launch with an update on offer, the login code, phone login, WeChat sign-in; and what the home tabs get. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SignInTest {
	/**
	 * Each entry is both an intent extra name and a field name looked up by reflection on every
	 * tab class; a tab lacking a field of that name is skipped, so matching is purely by name.
	 */
	static final String[] TAB_NAMES = { "user_id", "storeID", "openid", "token", "cid", "brandname" };
	/**
	 * Order matters: tabsGet keeps the first entry's instance, the shop status screen, to click
	 * its new-product button.
	 */
	static final List<Class<? extends Activity>> TABS = Arrays.asList(WSShopStatusActivity.class,
			WSCheckProductActivity.class, WSOrderActivity3.class, WSMoreActivity.class);

	/** The launcher with the service bound, a network location known and version 1.1 on offer: the upgrade dialog. */
	static SparkActivity launchWithUpdate() throws Exception {
		// The version must be set before the launcher starts, because the dialog title asserted
		// below has to end with "(V1.1)" from this value.
		AppRun.standIn();
		BackendStandIn.version = "1.1";
		Application app = RuntimeEnvironment.getApplication();
		// With the network provider on and a last-known fix at 31.23, 121.47, the launcher can
		// write lat "31.23" to prefs right away, which the download test asserts.
		ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(31.23, 121.47));
		// Without mapping NetWorkService's ComponentName to a binder, bindService under
		// Robolectric would connect to nothing; the binder comes from a service set up here and
		// bound with a null intent.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NetWorkService.class),
				Robolectric.setupService(NetWorkService.class).onBind(null));
		SparkActivity spark = Robolectric.buildActivity(SparkActivity.class).setup().get();
		// The dialog is awaited, not read straight after setup(); the title's suffix proves the
		// offered version is the one set above.
		AlertDialog d = AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(shadowOf(d).getTitle().toString().endsWith("(V1.1)"));
		return spark;
	}

	/**
	 * Only latitude and longitude are set on a network-provider Location, which is all the prefs
	 * checks read back.
	 */
	static Location at(double lat, double lon) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		return l;
	}

	/**
	 * After launch the prefs hold language "en" and the last-known latitude; a later simulated fix
	 * at 45.5, -73.6 must reach prefs as lon "-73.6", so the launcher keeps listening instead of
	 * reading once. Accepting the update then ends on LoginActivity with the downloadFail toast.
	 */
	@Test
	public void updateDownloadKeepsSignatureCheckThenLogin() throws Exception {
		SparkActivity spark = launchWithUpdate();
		SharedPreferences prefs = spark.getSharedPreferences("user_info", 0);
		assertEquals("en", prefs.getString("language", null));
		assertEquals("31.23", prefs.getString("lat", null));
		shadowOf((LocationManager) spark.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(at(45.5, -73.6));
		// Awaited because the location callback writes prefs after the simulated fix is delivered.
		AppRun.waitFor(() -> "-73.6".equals(prefs.getString("lon", null)));

		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent next = AppRun.next(spark); // the downloaded apk is not signed like the app: no install
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(spark.getString(R.string.downloadFail), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * The negative button skips the download entirely and goes straight on to LoginActivity.
	 */
	@Test
	public void updateCancelGoesOnToLogin() throws Exception {
		SparkActivity spark = launchWithUpdate();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(LoginActivity.class.getName(), AppRun.next(spark).getComponent().getClassName());
	}

	/**
	 * A fresh LoginActivity with China as the default area, which is why a 10-digit number is
	 * rejected in the staff test.
	 */
	static LoginActivity login() throws Exception {
		AppRun.standIn();
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * If the click shows no toast, the text returned is whatever toast came before, so callers
	 * compare against the exact resource string they expect.
	 */
	static String toastAfterClick(Activity a, int id) {
		a.findViewById(id).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	/** Asks for a code, waits for the countdown and gives the code the stand-in sent. */
	static String sendCode(LoginActivity login, String phone) throws Exception {
		type(login, R.id.editText_phone, phone);
		Button b = (Button) login.findViewById(R.id.button_security);
		b.performClick();
		AppRun.waitFor(() -> "59".equals(b.getText().toString()));
		assertFalse(b.isEnabled());
		// SMS entries are {phone, code} pairs and the last one is the send just made; the phone is
		// compared by digits only, so "604-123-4567" must be stored as "6041234567".
		String[] sms = BackendStandIn.SMS.get(BackendStandIn.SMS.size() - 1);
		assertEquals(phone.replaceAll("\\D", ""), sms[0]);
		return sms[1];
	}

	/**
	 * Checks are hit in order: empty phone gives phoneEmpty, 10 digits under China gives
	 * phoneFormatEmpty, an empty code gives securityEmpty, and a wrong code gives securityError.
	 */
	@Test
	public void staffPhoneLogsInWithItsStore() throws Exception {
		LoginActivity login = login();
		assertEquals(login.getString(R.string.phoneEmpty), toastAfterClick(login, R.id.button_security));
		type(login, R.id.editText_phone, "6041234567"); // 10 digits while China is chosen
		assertEquals(login.getString(R.string.phoneFormatEmpty), toastAfterClick(login, R.id.button_security));
		String code = sendCode(login, "13800000001");
		assertEquals(login.getString(R.string.securityEmpty), toastAfterClick(login, R.id.button_login));
		// The wrong code is picked to differ from the real one: "111111" when the sent code is
		// "000000", otherwise "000000".
		type(login, R.id.editText_securityNo, "000000".equals(code) ? "111111" : "000000");
		assertEquals(login.getString(R.string.securityError), toastAfterClick(login, R.id.button_login));

		// the staff's store is gone: told (and the progress closed)
		UrlInfTool.updataBonusWithPost("http://w.pos-service.example/w/webservice.php", "{\"StoreID\":\"store404\"}", "staff1001");
		// The post above points staff1001 at store404, so even the right code must end on
		// loginFail with no screen started.
		type(login, R.id.editText_securityNo, code);
		login.findViewById(R.id.button_login).performClick();
		String fail = login.getString(R.string.loginFail);
		AppRun.waitFor(() -> fail.equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(login).getNextStartedActivity());

		// Pointing staff1001 back at store1001 makes the same code succeed; the code field still
		// holds it, so it is not typed again.
		UrlInfTool.updataBonusWithPost("http://w.pos-service.example/w/webservice.php", "{\"StoreID\":\"store1001\"}", "staff1001");
		login.findViewById(R.id.button_login).performClick();
		// A staff phone login hands over flag "pw", user_id "7" and the staff's storeID, and saves
		// store name, copID "1001" and storeID to user_info.
		Intent home = AppRun.next(login);
		assertEquals(WSHomeActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("pw", home.getStringExtra("flag"));
		assertEquals("7", home.getStringExtra("user_id"));
		assertEquals("store1001", home.getStringExtra("storeID"));
		SharedPreferences prefs = login.getSharedPreferences("user_info", 0);
		assertEquals("示例门店", prefs.getString("storeName", null));
		assertEquals("1001", prefs.getString("copID", null));
		assertEquals("store1001", prefs.getString("storeID", null));
		tabsGet(home);
	}

	/**
	 * Choosing Canada in the area popup closes it and shows "+1"; from then on an 11-digit number
	 * fails the format check while a dashed 10-digit one is accepted.
	 */
	@Test
	public void canadaPhoneLogsInAsMicroStoreUser() throws Exception {
		LoginActivity login = login();
		login.findViewById(R.id.bt_area).performClick();
		assertTrue(login.popupWindow.isShowing());
		login.popupWindow.getContentView().findViewById(R.id.bt_canada).performClick();
		assertFalse(login.popupWindow.isShowing());
		assertEquals("+1", ((TextView) login.findViewById(R.id.tv_area)).getText().toString());
		type(login, R.id.editText_phone, "13900000001"); // 11 digits while Canada is chosen
		assertEquals(login.getString(R.string.phoneFormatEmpty), toastAfterClick(login, R.id.button_security));

		type(login, R.id.editText_securityNo, sendCode(login, "604-123-4567"));
		login.findViewById(R.id.button_login).performClick();
		Intent home = AppRun.next(login);
		// Flag "w" and the notOperator toast mark a phone that is not a store's staff; its user_id
		// "8" comes from the account made at first login.
		assertEquals("w", home.getStringExtra("flag"));
		assertEquals("8", home.getStringExtra("user_id")); // made on its first login
		assertEquals(login.getString(R.string.notOperator), ShadowToast.getTextOfLatestToast());
		tabsGet(home);
	}

	/**
	 * Tapping the WeChat button starts WXEntryActivity, which forwards to LoginWaiteActivity; the
	 * brand list there is three rows because the pull header takes position 0.
	 */
	@Test
	public void wechatSignInPicksABrand() throws Exception {
		LoginActivity login = login();
		login.findViewById(R.id.button_Wlogin).performClick();
		Intent entry = AppRun.next(login);
		Activity wx = Robolectric.buildActivity(WXEntryActivity.class, entry).setup().get();
		Intent wait = AppRun.next(wx);
		assertEquals(LoginWaiteActivity.class.getName(), wait.getComponent().getClassName());
		LoginWaiteActivity brands = Robolectric.buildActivity(LoginWaiteActivity.class, wait).setup().get();
		ListView list = (ListView) brands.findViewById(R.id.brands_list);
		AppRun.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3); // the pull header and two brands
		assertEquals(View.GONE, brands.findViewById(R.id.ll_wait).getVisibility());
		// Position 2 is the second brand: 0 is the header and 1 the first brand.
		list.performItemClick(null, 2, 2); // the second brand, below the header

		Intent home = AppRun.next(brands);
		// The picked brand decides token, cid and brandname, and its token is also saved to
		// user_info.
		assertEquals("brandB7", home.getStringExtra("token"));
		assertEquals("1002", home.getStringExtra("cid"));
		assertEquals("示例品牌乙", home.getStringExtra("brandname"));
		assertEquals("oStandIn0001", home.getStringExtra("openid"));
		assertEquals("7", home.getStringExtra("user_id"));
		assertEquals("brandB7", brands.getSharedPreferences("user_info", 0).getString("token", null));
		Activity tab = tabsGet(home); // Back twice leaves
		tab.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		tab.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(tab.isFinishing());
	}

	/**
	 * An empty code makes the waiting screen finish with an authorisation-failure toast.
	 */
	@Test
	@SuppressWarnings("unchecked")
	public void wechatWithoutCodeOrBrandIsTold() throws Exception {
		AppRun.standIn();
		LoginWaiteActivity refused = Robolectric.buildActivity(LoginWaiteActivity.class,
				new Intent().putExtra("code", "")).setup().get();
		AppRun.waitFor(() -> refused.isFinishing() && "授权失败请重试".equals(ShadowToast.getTextOfLatestToast()));

		// db is private static, a map from table name to row list; emptying the "Brand" list
		// leaves the next sign-in with no brands, so it gets a no-brand toast and hides ll_wait.
		Field db = BackendStandIn.class.getDeclaredField("db");
		db.setAccessible(true);
		((List<Object>) ((Map<String, Object>) db.get(null)).get("Brand")).clear();
		LoginWaiteActivity none = Robolectric.buildActivity(LoginWaiteActivity.class,
				new Intent().putExtra("code", "c0de")).setup().get();
		AppRun.waitFor(() -> "无品牌商".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, none.findViewById(R.id.ll_wait).getVisibility());
	}

	/** The home and its tabs (Robolectric starts no TabActivity children) from a login: each tab holds what it handed on. */
	static Activity tabsGet(Intent login) throws Exception {
		WSHomeActivity home = Robolectric.buildActivity(WSHomeActivity.class, login).setup().get();
		Activity status = null;
		for (Class<? extends Activity> c : TABS) {
			ActivityController<? extends Activity> tab = Robolectric.buildActivity(c);
			// The parent is set before setup() so the tab's create step already sees the home.
			shadowOf(tab.get()).setParent(home);
			Activity a = tab.setup().get();
			// Keeps the first tab only, the status screen.
			status = status == null ? a : status;
			for (String name : TAB_NAMES) {
				try {
					Field f = c.getDeclaredField(name);
					f.setAccessible(true);
					// The message names class and field, e.g. "WSMoreActivity.user_id", so a
					// failure shows which tab disagreed.
					assertEquals(c.getSimpleName() + "." + name, login.getStringExtra(name), f.get(a));
				} catch (NoSuchFieldException e) {
					// the tab does not read it
				}
			}
		}
		status.findViewById(R.id.btn_newproduct).performClick();
		Intent add = AppRun.next(status);
		assertEquals(WSAddMyProduct.class.getName(), add.getComponent().getClassName());
		assertEquals(login.getStringExtra("user_id"), add.getStringExtra("user_id"));
		return status;
	}
}
