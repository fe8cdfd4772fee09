/*
 * Drives the micro-store promotion screens under Robolectric, one test per feature: spread cards
 * and posters, brand lists and rank pages, wallet and shop preview, commission withdrawal, SMS and
 * WeChat invites, and the older merchant home. Before each test, signedIn calls standIn and stores
 * an openid, phone and portrait in the user_info preferences that the screens read. Screens are
 * built by start, tab or open, which differ in where the launching intent comes from. Tests then
 * click views by id and check the intent, toast, dialog or loaded URL that follows, polling with
 * waitFor where the result arrives later.
 */
package com.welmelor.wstore;

import static com.welmelor.AppRun.*;
import static com.welmelor.wlbmobilepos.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.welmelor.Zxing.CaptureActivity;
import com.welmelor.tool.UrlInfTool;
import com.welmelor.tool.Utils;
import com.welmelor.widget.AddProductDialog;
import com.welmelor.widget.MyDialog;
import com.welmelor.wlbmobilepos.LoginActivity;
import com.welmelor.wlbmobilepos.wxapi.WXEntryActivity;

import stubs.backend.BackendStandIn;

/** Micro-store jobs 22-30: promotion cards, brands, ranks, wallet, commission, invites, the old home, sharing. */
@RunWith(RobolectricTestRunner.class)
public class WSPromoteTest {

	/**
	 * Builds c from an intent made of the extras pairs, with the application as its context. setup
	 * then takes it through create, start and resume, so the returned activity is ready for
	 * clicks.
	 */
	static <T extends Activity> T start(Class<T> c, String... extras) {
		return Robolectric.buildActivity(c, intent(extras).setClass(RuntimeEnvironment.getApplication(), c)).setup().get();
	}

	static Intent intent(String... extras) {
		Intent i = new Intent();
		// Extras come in key and value pairs, so ("token", "brandA7", "cid", "1001") gives two
		// string extras. An odd count makes extras[k + 1] throw ArrayIndexOutOfBoundsException on
		// the last key.
		for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
		return i;
	}

	/** A tab of the micro-store home, which reads its extras from the home's intent. */
	static <T extends Activity> T tab(Class<T> c, String... extras) {
		ActivityController<T> tab = Robolectric.buildActivity(c);
		// The parent is attached before setup runs, so the tab's onCreate already finds the home's
		// intent with the extras, not its own empty one.
		shadowOf(tab.get()).setParent(Robolectric.buildActivity(WSHomeActivity.class, intent(extras)).get());
		return tab.setup().get();
	}

	static <T extends Activity> T open(Activity from, Class<T> c) throws Exception {
		// Uses the intent that next reports for from, so the screen receives exactly the extras
		// the previous screen put in.
		return Robolectric.buildActivity(c, next(from)).setup().get();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static String text(View in, int id) {
		return ((TextView) in.findViewById(id)).getText().toString();
	}

	static void toast(String text) throws Exception {
		// Goes through waitFor instead of reading the toast once, so a toast posted later from
		// other work still matches.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static String url(Activity a, int id) {
		// Gives the URL last passed to the WebView's loadUrl, as its shadow recorded it.
		return shadowOf((WebView) a.findViewById(id)).getLastLoadedUrl();
	}

	static void sharesImage(Intent send) {
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// File.length is 0 for a missing file, so this fails both when the streamed file is absent
		// and when it is empty.
		assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
	}

	@Before
	public void signedIn() throws Exception {
		standIn();
		// commit writes synchronously, unlike apply, so the values are stored before any activity
		// in the test reads them.
		RuntimeEnvironment.getApplication().getSharedPreferences("user_info", 0).edit().putString("openid", "oStandIn0001")
				.putString("phone", "13800000001").putString("protrait", "http://g.shop.example/zwp/img/head7.png").commit();
	}

	@Test
	public void spreadCardAndPoster() throws Exception {
		WSMakeSpreadCardActivity brand = start(WSMakeSpreadCardActivity.class, "token", "brandA7", "cid", "1001", "name", "示例品牌甲");
		click(brand, btn_make);
		// The card must be made before btn_ok has a picture to share.
		waitFor(() -> brand.getSpreadCardSuccess);
		click(brand, btn_ok);
		sharesImage(next(brand));
		brand.new DownLoadThread("upload/none.txt").run(); // making it again fails: nothing to share
		// Idling the main looper runs whatever the thread posted there before the next click.
		ShadowLooper.idleMainLooper();
		click(brand, btn_ok);
		assertEquals("先获取推广图片", ShadowToast.getTextOfLatestToast());

		WSMakeSpreadCardActivity goods = start(WSMakeSpreadCardActivity.class, "token", "brandA7", "id", "101", "imagepath",
				"http://g.shop.example/zwp/img/g101.jpg", "type", "goods");
		((EditText) goods.findViewById(etxt_content)).setText("好茶");
		click(goods, btn_make);
		// The same intent is reused as the request when the poster's result is handed back below.
		Intent edit = next(goods);
		WSPersonalSpreadActivity poster = Robolectric.buildActivity(WSPersonalSpreadActivity.class, edit).setup().get();
		View qr = poster.findViewById(iv_QRcode);
		// The lambda yields null until the code has been drawn into the QR view's background.
		Bitmap code = waitFor(() -> qr.getBackground() instanceof BitmapDrawable ? ((BitmapDrawable) qr.getBackground()).getBitmap() : null);
		int[] px = new int[200 * 200];
		// getPixels throws IllegalArgumentException if the bitmap is narrower or shorter than 200,
		// so the code must be drawn at least 200 square.
		code.getPixels(px, 0, 200, 0, 0, 200, 200);
		String link = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(200, 200, px)))).getText();
		assertTrue(link, link.startsWith("http://shop.example/zwp/api.php?api=redirect&md5="));
		TextView words = poster.findViewById(tv_content);
		assertEquals("好茶", words.getText().toString());
		View face = poster.findViewById(iv_portrait);
		int left = face.getLeft();
		face.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
		face.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 120, 290, 0));
		// The drag goes from x 100 to x 120, so the left edge must move by exactly that dx of 20.
		assertEquals(left + 20, face.getLeft());
		click(poster, btn_content);
		Dialog adjust = ShadowDialog.getLatestDialog();
		((SeekBar) adjust.findViewById(sb_size)).setProgress(30);
		((SeekBar) adjust.findViewById(sb_red)).setProgress(255);
		// Progress is taken as sp, so 30 times scaledDensity gives the text size in pixels, for
		// example 30 px at a density of 1.
		assertEquals(30 * poster.getResources().getDisplayMetrics().scaledDensity, words.getTextSize(), 0.1);
		assertEquals(Color.RED, words.getCurrentTextColor());
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS); // the layout pass the new size asks for
		// After the layout pass, the portrait must keep its dragged position and not snap back to
		// its layout spot.
		assertEquals(left + 20, face.getLeft());
		click(poster, btn_ok);
		waitFor(poster::isFinishing);
		// Separately built activities don't pass results to each other, so the poster's result
		// intent is handed back to goods by hand.
		shadowOf(goods).receiveResult(edit, Activity.RESULT_OK, shadowOf(poster).getResultIntent());
		click(goods, btn_ok);
		sharesImage(next(goods));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // a broken file decodes to nothing
	public void spreadFailuresAreReportedOnce() throws Exception {
		// Writes into the same cache folder the card reads from, under the name the card with cid
		// 1001 uses.
		File cached = new File(new BitmapCache(RuntimeEnvironment.getApplication()).toSureFolderExist(), "card1001.jpg");
		Files.write(cached.toPath(), new byte[] { 1, 2, 3 }); // a broken cached copy of the card's picture
		WSMakeSpreadCardActivity card = start(WSMakeSpreadCardActivity.class, "token", "nobrand", "cid", "1001");
		// The field is polled until it is set, and the width of 64 shows a real picture, not the
		// broken bytes.
		assertEquals(64, waitFor(() -> (Bitmap) ReflectionHelpers.getField(card, "previewBitmap")).getWidth()); // fetched again
		click(card, btn_make);
		toast("品牌不存在");
		// With the count taken after the brand toast, the next check proves the failed download
		// adds one toast, not two.
		int toasts = ShadowToast.shownToastCount();
		card.new DownLoadThread("upload/none.txt").run();
		ShadowLooper.idleMainLooper();
		assertEquals(toasts + 1, ShadowToast.shownToastCount());

		WSPersonalSpreadActivity poster = start(WSPersonalSpreadActivity.class, "token", "brandA7", "type", "brand");
		File made = new File(new BitmapCache(poster).toSureFolderExist(), "share.jpeg");
		made.delete();
		// The child keeps the directory from being removed by File.delete, which refuses
		// directories that aren't empty.
		new File(made, "x").mkdirs(); // cannot be written
		click(poster, btn_ok);
		toast("图片合成失败 请重试");
		// A failed composition must leave the poster open so the user can try again.
		assertFalse(poster.isFinishing());
		new File(made, "x").delete();
		made.delete();
		Files.createSymbolicLink(made.toPath(), new File("/dev/full").toPath()); // a full disk: the picture can't be written
		ReflectionHelpers.setField(poster, "bcCache", new BitmapCache(poster) {
			public boolean picIsExistInSDCard(String fileName) {
				return false; // the link stays: an earlier picture is deleted first
			}
		});
		// Clearing earlier toasts keeps toast from matching the first failure's message when the
		// second attempt shows nothing.
		ShadowToast.reset();
		click(poster, btn_ok);
		toast("图片合成失败 请重试");
		assertFalse(poster.isFinishing());
		// Removes the link so the cache folder doesn't keep pointing at the device.
		made.delete();
	}

	@Test
	public void brandsShareCardRanksAndPreviews() throws Exception {
		WSCorporationsActivity brands = start(WSCorporationsActivity.class, "user_id", "7", "type", "share");
		ListView list = brands.findViewById(corporations_list);
		// The share-mode list has three adapter rows, and row 2 holds the second sample brand.
		waitFor(() -> list.getAdapter().getCount() == 3);
		View row = list.getAdapter().getView(2, null, list);
		assertEquals("示例品牌乙", text(row, tv_name));
		row.findViewById(btn_products).performClick();
		row.findViewById(btn_products).performClick(); // one "working" overlay all the same
		Dialog card = ShadowDialog.getLatestDialog();
		((EditText) card.findViewById(ext_content)).setText("来尝尝");
		card.findViewById(btn_share).performClick();
		Intent share = next(brands);
		sharesImage(share);
		assertEquals("来尝尝", share.getStringExtra(Intent.EXTRA_TEXT));
		// No window may still hold a dialog_text view, so the working overlay opened by the two
		// clicks must be gone after sharing.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(brands.getWindowManager())).getViews()) assertNull(v.findViewById(dialog_text));

		for (int i = 0; i < 9; i++) { // 12 goods: ten a page; the last name has a quote
			// Nine additions bring the store to 12 goods, and i == 8 puts a quote in the last
			// name, which must survive into the list unchanged.
			UrlInfTool.getStringFromURL("http://ec.shop.example/dbFun.php?method=addGoodsToMyStore&my_store_id=7&goods_name=g"
					+ (i == 8 ? "\"" : "") + "&price=1&image_url=x.jpg");
		}
		click(brands, btn_commissionRank);
		WSRankActivity rich = open(brands, WSRankActivity.class);
		// The first page shows ten goods, and btn_addMore must fetch the remaining two.
		waitFor(() -> rich.shownProducts.size() == 10);
		assertEquals("示例绿茶", rich.shownProducts.get(0).getName());
		click(rich, btn_addMore);
		assertEquals(12, rich.shownProducts.size());
		assertEquals("g\"", rich.shownProducts.get(11).getName());
		((ListView) rich.findViewById(products_list)).performItemClick(null, 1, 1);
		PreviewCop_ProductActivity goods = open(rich, PreviewCop_ProductActivity.class);
		assertEquals("http://shop.example/index.php?app=goods&id=101", url(goods, wv));
		click(goods, bt_add);
		Intent add = next(goods);
		assertEquals(AddProductDialog.class.getName(), add.getComponent().getClassName());
		assertEquals("101", add.getStringExtra("goods_id"));
		click(brands, btn_hotRank);
		assertEquals("热销榜", next(brands).getStringExtra("titleName"));

		PreviewCorporationActivity brand = start(PreviewCorporationActivity.class, "store_id", "7", "store_name", "示例品牌甲", "user_id", "7");
		assertEquals("http://ec.shopsite.example/index.php?app=store&id=7&wx_store_id=7", url(brand, wv));
		// The token is saved before the click so the select intent can carry it.
		brand.saveInfo("token", "brandA7");
		click(brand, bt_select);
		Intent select = next(brand);
		assertEquals("7", select.getStringExtra("store_id"));
		assertEquals("brandA7", select.getStringExtra("token"));

		brands.saveInfo("openid", "nobody"); // no brands: one "no data" row
		ListView none = start(WSCorporationsActivity.class, "user_id", "7").findViewById(corporations_list);
		// With no brands, the adapter has two rows, and row 1 is the no-data row.
		waitFor(() -> none.getAdapter().getCount() == 2);
		assertEquals(View.VISIBLE, none.getAdapter().getView(1, null, none).findViewById(tv_nodata).getVisibility());
		System.setProperty("http.proxyPort", "1"); // no network: the list gets no reply
		try {
			WSCorporationsActivity offline = start(WSCorporationsActivity.class, "user_id", "7");
			toast("请求出错  请重试");
			assertEquals(View.GONE, offline.findViewById(th_waiting_layout).getVisibility());
		} finally {
			// Runs in finally so standIn is applied again even if the offline checks fail.
			standIn();
		}
		// Calls the failure path directly with a code 1 reply, whose message must be shown
		// unchanged as the toast.
		brands.new MyAppResponse("R").onFailed(WSGoodsTest.reply("<code>1</code><message>用户不存在</message>"));
		assertEquals("用户不存在", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void goodsToPromote() throws Exception {
		String api = "http://g.posvendor.example/zwp/api.php?api=";
		// Adds goods 102 to the brand first, so the picker lists it in the third adapter row.
		UrlInfTool.getStringFromURL(api + "managegoods&flag=add&goodsid=102&token=brandA7&userid=7");
		WSSelectGoodsActivity pick = start(WSSelectGoodsActivity.class, "userid", "oStandIn0001", "token", "brandA7", "brandname", "示例品牌甲");
		ListView list = pick.findViewById(goods_list);
		waitFor(() -> list.getAdapter().getCount() == 3);
		list.performItemClick(null, 2, 2); // below the list's pull header
		Intent card = next(pick);
		assertEquals(WSMakeSpreadCardActivity.class.getName(), card.getComponent().getClassName());
		assertEquals("102", card.getStringExtra("id"));

		WSSelectGoodsActivity unknown = start(WSSelectGoodsActivity.class, "userid", "nobody", "token", "brandA7");
		toast("用户不存在");
		// The waiting overlay must be hidden even when the user lookup fails.
		assertEquals(View.GONE, unknown.findViewById(th_waiting_layout).getVisibility());

		UrlInfTool.getStringFromURL(api + "login&id=13700000000&flag=1"); // a new user, no goods
		WSSelectGoodsActivity none = start(WSSelectGoodsActivity.class, "userid", "13700000000", "token", "brandA7");
		// A user with no goods is sent straight to the goods catalogue, and the picker closes
		// itself.
		assertEquals(WSCop_ProductActivity.class.getName(), next(none).getComponent().getClassName());
		assertTrue(none.isFinishing());
	}

	@Test
	public void walletAndShopPreviewWithTheme() throws Exception {
		WSWithDrawCashActivity wallet = start(WSWithDrawCashActivity.class, "token", "brandA7", "cid", "1001");
		// The openid from the preferences goes in as wecha_id, next to the token and cid extras.
		assertEquals("http://store.example/index.php?g=Wap&m=Store&a=mytwitter&token=brandA7&wecha_id=oStandIn0001&cid=1001&twid=", url(wallet, wv_cash));

		WSMoreActivity more = tab(WSMoreActivity.class, "flag", "w", "user_id", "7", "storeID", "store1001");
		click(more, ll_zx);
		PreviewStoreActivity shop = open(more, PreviewStoreActivity.class);
		WebView page = shop.findViewById(wv);
		assertEquals("http://ec.shopsite.example/index.php?app=store&id=7&wx_store_id=7", url(shop, wv));
		// The shadow WebView loads no page, so onPageFinished is called by hand to start what
		// follows the load.
		shadowOf(page).getWebViewClient().onPageFinished(page, "");
		waitFor(() -> shop.list_style.size() == 2);
		shop.list_style.clear(); // as before the themes came: the style button opens an empty list
		click(shop, bt_style);
		// laodThemes runs on its own thread and is joined, so the list is filled again before the
		// style button is clicked.
		Thread themes = new Thread(shop::laodThemes);
		themes.start();
		themes.join();
		waitFor(() -> shop.list_style.size() == 2);
		click(shop, bt_style);
		assertEquals(shop.dip2px(72), shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getHeight());
		((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(lv_styles))
				.performItemClick(null, 1, 1);
		// Picking the second theme shows the wait layout while the shop reloads, and stores the
		// theme name under "style".
		waitFor(() -> shop.findViewById(ll_wait).getVisibility() == View.VISIBLE); // reloaded
		assertEquals("经典", shop.readInfo("style"));

		// A store id the backend doesn't know makes changeStyle report failure.
		start(PreviewStoreActivity.class, "id", "99", "wx_store_id", "99").changeStyle("classic");
		toast("主题更换失败");
	}

	@Test
	public void commissionWithdrawal() throws Exception {
		WSApplyCommissionActivity cash = start(WSApplyCommissionActivity.class, "store_id", "7", "commission", "88.50");
		ListView history = cash.findViewById(lv_applyRecord);
		// The adapter is null until the history reply arrives, and then holds two records.
		waitFor(() -> history.getAdapter() != null && history.getAdapter().getCount() == 2);
		click(cash, btn_ok);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The amount comes straight from the commission extra, and the account number is shown
		// masked.
		assertEquals("确认提现88.50元到XXXX0001的账户？", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> history.getAdapter().getCount() == 3);
		View row = history.getAdapter().getView(2, null, history);
		// Row 2 is the new request, pending and showing 0.00.
		assertEquals("0.00", text(row, tv_cashCommission));
		assertEquals("提交中", text(row, tv_status));
		// Passing row as the convertView checks that a recycled view gets the finished status of
		// row 1, not the pending status it held.
		assertEquals("已完成", text(history.getAdapter().getView(1, row, history), tv_status));

		// A second request for the full amount goes over the remaining commission.
		click(start(WSApplyCommissionActivity.class, "store_id", "7", "commission", "88.50"), btn_ok);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		toast("提现金额超过可提现佣金");
	}

	@Test
	public void inviteBySmsAndToBrandTeam() throws Exception {
		WStoreActivity home = start(WStoreActivity.class, "flag", "w", "user_id", "7", "phone", "13800000001", "storeID", "store1001");
		click(home, bt_invite);
		WSInviteFriendActivity invite = open(home, WSInviteFriendActivity.class);
		EditText phone = invite.findViewById(et_phone);
		phone.setText("13600000002");
		click(invite, ll_txl);
		// A cancelled contact pick must leave the typed number alone.
		shadowOf(invite).receiveResult(next(invite), Activity.RESULT_CANCELED, null);
		assertEquals("13600000002", phone.getText().toString());
		click(invite, bt_ok);
		TextSmsParams sms = waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
		assertEquals("13600000002", sms.getDestinationAddress());
		// Both phone numbers go into the invite link only in their encrypted form.
		assertTrue(sms.getText().endsWith("invitee.php?m1=" + Utils.encryptPhone("13800000001") + "&m2=" + Utils.encryptPhone("13600000002")));
		// Replays the sent PendingIntent's broadcast with RESULT_OK as its initial result code, as
		// the radio would after sending.
		invite.sendOrderedBroadcast(shadowOf(sms.getSentIntent()).getSavedIntent(), null, null, null, Activity.RESULT_OK, null, null);
		assertEquals("13600000002", next(invite).getStringExtra("phone"));
		assertEquals("13600000002", BackendStandIn.SMS.get(BackendStandIn.SMS.size() - 1)[0]);
		// Inviting the same number again, or the inviter's own member number, gives a toast
		// instead of a second SMS.
		for (String[] answer : new String[][] { { "13600000002", "你的好友已被邀请过" }, { "13800000001", "你的好友已经是会员" } }) {
			phone.setText(answer[0]);
			click(invite, bt_ok);
			toast(answer[1]);
		}
		phone.setText("13600000003");
		click(invite, bt_ok);
		// Waits for this number specifically, because the earlier SMS stays the last one sent
		// until the new one goes out.
		TextSmsParams off = waitFor(() -> "13600000003".equals(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress())
				? shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() : null);
		invite.sendOrderedBroadcast(shadowOf(off.getSentIntent()).getSavedIntent(), null, null, null, SmsManager.RESULT_ERROR_RADIO_OFF, null, null);
		toast("短信发送失败");
		// After a failed send the button must be clickable again for a retry.
		assertTrue(invite.findViewById(bt_ok).isClickable());

		// by WeChat: several brands give a picker, one brand goes straight on
		WSMoreActivity more = tab(WSMoreActivity.class, "flag", "w", "openid", "oStandIn0001", "token", "brandA7");
		click(more, ll_invite);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof WSSpreadDialog2);
		((ListView) ShadowDialog.getLatestDialog().findViewById(lv_brands)).performItemClick(null, 1, 1);
		// Building WXEntryActivity from more's next intent is what sends the WeChat share request.
		Robolectric.buildActivity(WXEntryActivity.class, next(more)).setup();
		assertTrue(WXAPIFactory.lastShareReq.message.description.contains("示例品牌乙的营销团队"));
		Map<?, ?> db = ReflectionHelpers.getStaticField(BackendStandIn.class, "db");
		((List<?>) db.get("Brand")).remove(1);
		click(more, ll_invite);
		Robolectric.buildActivity(WXEntryActivity.class, next(more)).setup();
		assertTrue(WXAPIFactory.lastShareReq.message.description.contains("示例品牌甲的营销团队"));
	}

	@Test
	public void oldMerchantHomeOrdersAndSharing() throws Exception {
		WStoreActivity home = start(WStoreActivity.class, "flag", "w", "user_id", "7", "phone", "13800000001", "storeID", "store1001");
		int[] buttons = { bt_product, bt_personInfo, bt_order, bt_scan, bt_logout };
		Class<?>[] screens = { WSCheckProductActivity.class, WSPersonalInfoActivity.class, WSOrderActivity2.class, CaptureActivity.class, LoginActivity.class };
		Intent[] opened = new Intent[5];
		// The token must be saved before the clicks, so the product screen's intent can carry it.
		home.saveInfo("token", "brandA7");
		for (int i = 0; i < 5; i++) {
			click(home, buttons[i]);
			opened[i] = next(home);
			assertEquals(screens[i].getName(), opened[i].getComponent().getClassName());
		}
		assertEquals("7", opened[0].getStringExtra("user_id"));
		assertEquals("brandA7", opened[0].getStringExtra("token"));
		assertEquals("7", opened[2].getStringExtra("store_id"));
		assertEquals("示例门店", opened[3].getStringExtra("storeName"));
		// Logging out clears the saved phone, which reads back as an empty string.
		assertEquals("", home.readInfo("phone"));
		WSOrderActivity2 orders = Robolectric.buildActivity(WSOrderActivity2.class, opened[2]).setup().get();
		click(orders, tv_sended);
		// The sent-orders tab selects the fourth page, index 3.
		assertEquals(3, ((ViewPager) orders.findViewById(vp_order)).getCurrentItem());

		ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
		click(share, share_friend);
		// ShareActivity's friend button shares to a chat, and MyDialog's share button shares to
		// the timeline, each with its own page URL.
		assertEquals(SendMessageToWX.Req.WXSceneSession, WXAPIFactory.lastShareReq.scene);
		assertEquals("http://www.shopsite.example", ((WXWebpageObject) WXAPIFactory.lastShareReq.message.mediaObject).webpageUrl);
		MyDialog dialog = new MyDialog(home);
		dialog.show();
		dialog.findViewById(ll_sharetofriends).performClick();
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, WXAPIFactory.lastShareReq.scene);
		assertEquals("http://www.store-home.example", ((WXWebpageObject) WXAPIFactory.lastShareReq.message.mediaObject).webpageUrl);
	}
}
