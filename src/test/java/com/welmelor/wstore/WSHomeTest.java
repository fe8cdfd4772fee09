/*
 * Sets up the micro-store home as a WeChat sign-in leaves it and tests its four tabs and the
 * personal info screen. home writes user_info prefs and builds WSHomeActivity with the login
 * extras. tab taps a radio button, takes the intent the current tab spec would start, and builds
 * that activity with the home as parent. WSGoodsTest reuses both helpers.
 */
package com.welmelor.wstore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.GridView;

import com.welmelor.AppRun;
import com.welmelor.Zxing.CaptureActivity;
import com.welmelor.wlbmobilepos.LoginActivity;
import com.welmelor.wlbmobilepos.R;

/** Job 17: the micro-store home and its tabs; job 21: personal info. */
@RunWith(RobolectricTestRunner.class)
public class WSHomeTest {

	/** The home as the WeChat sign-in leaves it: its prefs and the extras the tabs read. */
	static WSHomeActivity home() throws Exception {
		// Prefs are committed before the home is built, so the tabs read openid, token, twid and
		// protrait from them.
		AppRun.standIn();
		Context c = org.robolectric.RuntimeEnvironment.getApplication();
		c.getSharedPreferences("user_info", 0).edit().putString("openid", "oStandIn0001").putString("token", "brandA7")
				.putString("twid", "tw1001").putString("protrait", "http://g.shop.example/zwp/img/head7.png").commit();
		Intent i = new Intent(c, WSHomeActivity.class).putExtra("flag", "w").putExtra("user_id", "7")
				.putExtra("storeID", "store1001").putExtra("openid", "oStandIn0001").putExtra("token", "brandA7")
				.putExtra("cid", "1001").putExtra("brandname", "示例品牌甲");
		return Robolectric.buildActivity(WSHomeActivity.class, i).setup().get();
	}

	/** Taps the tab's radio button and starts the tab's screen inside the home (the host does not run tab screens). */
	static Activity tab(WSHomeActivity home, int radio) throws Exception {
		home.findViewById(radio).performClick();
		// The current tab spec's content intent names the screen to build and carries its extras.
		Intent i = shadowOf(shadowOf(home.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		ActivityController<? extends Activity> c = Robolectric.buildActivity(
				Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i);
		// The parent is set before setup() so the tab sees the home from its create step on.
		shadowOf(c.get()).setParent(home);
		return c.setup().get();
	}

	/**
	 * Grid items are maps, and the shown number sits under "count".
	 */
	static Object count(GridView grid, int i) {
		return ((Map<?, ?>) grid.getAdapter().getItem(i)).get("count");
	}

	@Test
	public void tabs() throws Exception {
		WSHomeActivity home = home();
		WSShopStatusActivity status = (WSShopStatusActivity) tab(home, R.id.rbtn_normal);
		GridView grid = (GridView) status.findViewById(R.id.gridview);
		// Waits for the fourth cell's count and for both the avatar and the background to be
		// bitmaps, then checks the first three counts together.
		AppRun.waitFor(() -> "2".equals(count(grid, 3))
				&& ReflectionHelpers.getField(status.findViewById(R.id.riv_small), "roundBackground") instanceof BitmapDrawable
				&& status.findViewById(R.id.linearLayout).getBackground() instanceof BitmapDrawable);
		assertEquals("1|￥:88.50|3", count(grid, 0) + "|" + count(grid, 1) + "|" + count(grid, 2));
		// The failure message is sent straight to the handler to reach the background-failure
		// toast.
		status.handler.sendEmptyMessage(WSShopStatusActivity.MSG_LOADIMG_FAIL);
		AppRun.waitFor(() -> "背景加载失败".equals(ShadowToast.getTextOfLatestToast()));
		status.findViewById(R.id.riv_small).performClick();
		assertEquals("7", WSGoodsTest.next(status, WSPersonalInfoActivity.class).getStringExtra("user_id"));

		WSCheckProductActivity goods = (WSCheckProductActivity) tab(home, R.id.rbtn_goods);
		AppRun.waitFor(() -> goods.adapter.getCount() == 1);
		assertEquals("101", goods.adapter.getItem(0).getItem("goods_id"));

		Activity order = tab(home, R.id.rbtn_order);
		WebView wv = (WebView) order.findViewById(R.id.wv);
		String url = "http://shop.example/index.php?g=Wap&m=Store&a=mytwitter&token=brandA7&wecha_id=oStandIn0001&cid=1001&twid=";
		// The loaded URL is built from token, openid and cid, and ends with twid= with nothing
		// after it.
		assertEquals(url, shadowOf(wv).getLastLoadedUrl());
		WebViewClient client = shadowOf(wv).getWebViewClient();
		client.onPageStarted(wv, url, null);
		client.onPageStarted(wv, url, null); // a redirect: one overlay, taken down when the page is done
		client.onPageFinished(wv, url);
		// No window may still hold a view with dialog_text, so the overlay was removed even though
		// the page started twice.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(order.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			assertNull(v.findViewById(R.id.dialog_text));
		}

		Activity more = tab(home, R.id.rbtn_more);
		more.findViewById(R.id.ll_info).performClick();
		assertEquals("7", WSGoodsTest.next(more, WSPersonalInfoActivity.class).getStringExtra("user_id"));
		more.findViewById(R.id.ll_zx).performClick();
		assertEquals("7", WSGoodsTest.next(more, PreviewStoreActivity.class).getStringExtra("wx_store_id"));
		more.findViewById(R.id.ll_scan).performClick();
		assertEquals("示例门店", WSGoodsTest.next(more, CaptureActivity.class).getStringExtra("storeName"));
		// Logout starts LoginActivity and finishes the home.
		more.findViewById(R.id.ll_logout).performClick();
		WSGoodsTest.next(more, LoginActivity.class);
		assertTrue(home.isFinishing());
	}

	@Test
	public void personalInfo() throws Exception {
		// The screen loads the email into ed_code and shows the name masked. Saving a new email
		// toasts success, and a second screen then loads it. An unknown user 999 gets a
		// user-missing toast with the waiting layout hidden.
		AppRun.standIn();
		Intent i = new Intent().putExtra("user_id", "7");
		WSPersonalInfoActivity info = Robolectric.buildActivity(WSPersonalInfoActivity.class, i).setup().get();
		EditText code = (EditText) info.findViewById(R.id.ed_code);
		AppRun.waitFor(() -> "lisi@example.com".equals(code.getText().toString()));
		assertEquals("李*", WSGoodsTest.text(info, R.id.ed_name));
		code.requestFocus(); // the field empties for typing
		code.setText("li4@example.com");
		info.click(info.findViewById(R.id.bt_ok));
		AppRun.waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		Activity again = Robolectric.buildActivity(WSPersonalInfoActivity.class, i).setup().get();
		AppRun.waitFor(() -> "li4@example.com".equals(WSGoodsTest.text(again, R.id.ed_code)));

		Activity unknown = Robolectric.buildActivity(WSPersonalInfoActivity.class, new Intent().putExtra("user_id", "999")).setup().get();
		AppRun.waitFor(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, unknown.findViewById(R.id.th_waiting_layout).getVisibility());
	}
}
