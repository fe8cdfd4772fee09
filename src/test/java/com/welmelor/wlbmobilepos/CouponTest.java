/*
 * Drives the coupon screens end to end against the back end reached through UrlInfTool, which both
 * sets up rows and reads them back. The staff prefs and starting commission total are written
 * before each test. Helpers build the screens, and AppRun.next and AppRun.waitFor step from one
 * screen to the next. Each test checks what the screens show and what the back end holds
 * afterwards: coupon status, amounts, the staff total and the SMS list BackendStandIn records.
 */
package com.welmelor.wlbmobilepos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welmelor.AppRun;
import com.welmelor.Zxing.CaptureActivity;
import com.welmelor.http.MyRequstQueue;
import com.welmelor.tool.UrlInfTool;

import stubs.backend.BackendStandIn;

/** The coupon list (job 10), redeeming cash and group coupons (11, 12), the coupon tabs (14), the commission list (15),
 *  their result screens (16), and the rules they rest on: minimum spend, expiry, partial use, the commission sum. */
@RunWith(RobolectricTestRunner.class)
public class CouponTest {
	/**
	 * WS is the coupon web service every helper queries or posts to. MEMBER already holds mc1001
	 * to mc1004. NEW holds nothing until a test gives it a coupon.
	 */
	static final String WS = "http://w.coupon-service.example/w/webservice.php", MEMBER = "13900000001", NEW = "13900000002";
	/**
	 * Tests read this same file back, to find the SMS code the screens store as smsToken.
	 */
	SharedPreferences prefs;

	/** The staff login's prefs and the balance the scanner read, as they are when the scanner opens the coupons. */
	@Before
	public void staff() throws Exception {
		AppRun.standIn();
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("user_info", 0);
		// copID matches the CopID that insert writes, so inserted coupons belong to the logged-in
		// company. This phone is the staff member whose SalesStaff total the redemptions raise.
		// commit writes at once, so the screens built next see the values.
		prefs.edit().putString("phone", "13800000001").putString("copID", "1001").putString("storeID", "store1001").commit();
		// Starting total for the commission checks: one redemption makes 12.0, a second 14.0.
		CaptureActivity.totalBonus = "10";
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // a touch screen
	}

	/** The stand-in's documents: "MemCoupon/mc1001" gives one, "SalesBonus&where={..}" an array. */
	static String get(String table) {
		// table is appended as is, so a where clause is passed already in JSON form.
		return UrlInfTool.getStringFromURL(WS + "?fun=queryDBService&table=" + table);
	}

	static String field(String doc, String key) throws Exception {
		// getString throws if the document lacks the key, which fails the test instead of yielding
		// null.
		return new JSONObject(get(doc)).getString(key);
	}

	static void insert(String table, String fields) {
		// Every row gets CopID 1001, the company the @Before login uses.
		UrlInfTool.addBonusDetailWithPost(WS, "{\"CopID\":1001," + fields + "}", table, "memberRegister");
	}

	static void cashCoupon(String phone, String expiry) {
		// The coupon is worth 20 with a minimum spend of 100 and status 0 (unused). The expiry is
		// the given date at midnight. GetCouponTime is a fixed value, so tests can check it is
		// passed through unchanged.
		insert("MemCoupon", "\"MemMobile\":\"" + phone + "\",\"CouponID\":\"cash9\",\"SourceID\":\"1\",\"CouponStatus\":0,\"CouponValue\":\"20\","
				+ "\"CouponMinSales\":\"100\",\"CouponExpiry\":\"" + expiry + "T00:00:00.000Z\",\"CouponType\":\"1\",\"GetCouponTime\":\"2024-01-02T10:00:00.000Z\"");
	}

	static void pull(ListView list) {
		// A press at y 0, a drag to y 900 and a release: a pull-down long enough to trigger the
		// list's refresh header. The arguments are downTime, eventTime, action, x, y and
		// metaState.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 0 }, { MotionEvent.ACTION_MOVE, 900 }, { MotionEvent.ACTION_UP, 900 } })
			list.onTouchEvent(MotionEvent.obtain(0, 0, e[0], 0, e[1], 0));
	}

	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// Asserting the target class first makes a wrong screen fail with both class names instead
		// of a cast error.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** The member's coupons as the scanner (flag 1) or manual entry (flag 2) opens them, loaded. */
	static CouponActivity coupons(String phone, String flag) throws Exception {
		// The extras are the ones the scanner or manual entry passes. Building with setup runs the
		// activity through create, start and resume.
		final CouponActivity c = Robolectric.buildActivity(CouponActivity.class,
				new Intent().putExtra("phone", phone).putExtra("manual_flag", flag)).setup().get();
		// The waiting layout is hidden once the coupon load has finished, so rows can be counted
		// after this.
		AppRun.waitFor(() -> c.findViewById(R.id.th_waiting_layout).getVisibility() == View.GONE);
		return c;
	}

	/** Taps a row (1 is the first; 0 is the pull header) and returns the screen it opens. */
	static Intent tap(Activity a, ListView list, int row) throws Exception {
		// Only the position matters to the list's listener here; a null view is passed.
		list.performItemClick(null, row, row);
		return AppRun.next(a);
	}

	/** Opens a row of the member's list, waits for the member's card from KKTV and types the amount. */
	static <T extends Activity> T redeem(Class<T> screen, String flag, int row, String amount) throws Exception {
		CouponActivity c = coupons(MEMBER, flag);
		final T m = open(screen, tap(c, (ListView) c.findViewById(R.id.coupon_list), row));
		// The card field is expected to become disabled once the member's card number has arrived.
		// Typing the amount before then could be overwritten.
		AppRun.waitFor(() -> !m.findViewById(R.id.edittext_cardno).isEnabled());
		type(m, R.id.editText_consume, amount);
		return m;
	}

	static Intent confirm(Activity m) throws Exception {
		m.findViewById(R.id.button_ok).performClick();
		// Pressing OK raises a confirmation dialog. Its positive button sends the redemption.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return AppRun.next(m);
	}

	@Test
	public void couponList() throws Exception {
		// A coupon already past its expiry is added first, so the count below shows it is filtered
		// out.
		cashCoupon(MEMBER, "2020-01-01");
		CouponActivity c = coupons(MEMBER, "1");
		ListView list = (ListView) c.findViewById(R.id.coupon_list);
		assertEquals(1 + 4, list.getCount()); // mc1001-1004; the expired one is left out
		Intent cash = tap(c, list, 1);
		assertEquals("mc1001", cash.getStringExtra("_id"));
		// Only the date part of the stored expiry is passed to the next screen.
		assertEquals("2099-12-31", cash.getStringExtra("couponExpiry"));
		// Rows 3 and 4 (mc1003 and mc1004) open the group and the product coupon screens instead
		// of the cash screen.
		assertEquals(MarketMessageActivity.class.getName(), tap(c, list, 3).getComponent().getClassName());
		assertEquals(ProductMessageActicity.class.getName(), tap(c, list, 4).getComponent().getClassName());
		// The new coupon shows only after a pull refresh: 1 header + 5 rows.
		cashCoupon(MEMBER, "2099-01-01");
		pull(list);
		AppRun.waitFor(() -> list.getCount() == 1 + 5);

		cashCoupon(NEW, "2099-01-01");
		// NEW holds exactly one coupon. The list is expected to skip itself: it opens that coupon
		// at once with onlyOneFlag and the coupon's fields, then finishes.
		CouponActivity one = coupons(NEW, "1");
		Intent only = AppRun.next(one);
		assertEquals("onlyOne", only.getStringExtra("onlyOneFlag"));
		assertEquals("2024-01-02T10:00:00.000Z", only.getStringExtra("GetCouponTime"));
		assertTrue(one.isFinishing());
	}

	@Test
	public void cashCouponRedeemed() throws Exception {
		// A spend of 150 clears the 100 minimum.
		Intent done = confirm(redeem(CashMessageActivity.class, "1", 1, "150"));
		assertEquals("1", field("MemCoupon/mc1001", "CouponStatus"));
		assertEquals("150", field("MemCoupon/mc1001", "SalesAmount"));
		assertEquals("2024-01-02T10:00:00.000Z", field("MemCoupon/mc1001", "GetCouponTime"));
		// The staff total goes from 10 to 12.0, so this redemption adds 2. It is stored as a
		// decimal string.
		assertEquals("12.0", field("SalesStaff/staff1001", "TotalBonus"));
		assertEquals(2, new JSONArray(get("SalesBonus&where={\"MemMobile\":\"" + MEMBER + "\"}")).length());
		// The newest SMS goes to the member.
		assertEquals(MEMBER, BackendStandIn.SMS.get(BackendStandIn.SMS.size() - 1)[0]);
		confirm(redeem(CashMessageActivity.class, "1", 1, "60")); // the next sale adds to the total just written
		assertEquals("14.0", field("SalesStaff/staff1001", "TotalBonus"));
		// The static total the scanner shows is updated as well as the stored one.
		assertEquals("14.0", CaptureActivity.totalBonus);

		CashSuccessActivity s = open(CashSuccessActivity.class, done);
		assertEquals(MEMBER, text(s, R.id.textView_phone));
		// Actual payment is spend minus coupon value: 150 - 20 = 130.0.
		assertEquals("130.0", text(s, R.id.textView_factMoney));
		s.findViewById(R.id.button_ok).performClick();
		// Leaving the success screen reports addBonusSuccess to the screen it returns to.
		assertEquals("success", AppRun.next(s).getStringExtra("addBonusSuccess"));
	}

	@Test
	public void typedInMemberCodeMistakesAndCard() throws Exception {
		cashCoupon(NEW, "2099-01-01");
		final AtomicInteger replies = new AtomicInteger();
		// Counts every finished request on the app's queue, so the test can wait until the
		// screen's background lookups are done.
		MyRequstQueue.getinstance(RuntimeEnvironment.getApplication()).addRequestFinishedListener(r -> replies.incrementAndGet());
		// NEW holds one coupon, so the list goes straight to the cash screen. Flag 2 is manual
		// entry, where an SMS code is required.
		final CashMessageActivity m = open(CashMessageActivity.class, AppRun.next(coupons(NEW, "2")));
		// waitFor is given a supplier that stays null until the screen has stored the code it
		// sent, and returns that code.
		String code = AppRun.waitFor(() -> prefs.getString("smsToken", "").isEmpty() ? null : prefs.getString("smsToken", ""));
		// Adds one and wraps within six digits, so the guess is always six digits and never the
		// real code; a code of 999999 gives 000000.
		String wrong = String.format("%06d", (Integer.parseInt(code) + 1) % 1000000);
		Intent fail = null;
		// Each row is code, amount, and the expected reason. The order covers the code checks
		// (empty, five digits, wrong) before the amount checks (empty, malformed, zero, and 99.99
		// under the 100 minimum).
		for (Object[] k : new Object[][] { { "", "150", R.string.securityEmpty }, { "12345", "150", R.string.securityFormatError },
				{ wrong, "150", R.string.securityError }, { code, "", R.string.consumeEmpty }, { code, "1.2.3", R.string.consumeError },
				{ code, "0", R.string.consumeError }, { code, "99.99", R.string.minConsumeError } }) {
			type(m, R.id.editText_securityNo, (String) k[0]);
			type(m, R.id.editText_consume, (String) k[1]);
			m.findViewById(R.id.button_ok).performClick();
			// Each failure opens the fail screen with the reason as an extra, instead of a dialog.
			fail = AppRun.next(m);
			assertEquals(m.getString((Integer) k[2]), fail.getStringExtra("reason"));
		}
		// Only the last failure's screen is opened; it shows the minimum-spend reason.
		CashFailActivity f = open(CashFailActivity.class, fail);
		assertEquals(m.getString(R.string.minConsumeError), text(f, R.id.textView_reason));
		f.findViewById(R.id.button_continue).performClick();
		assertEquals(CaptureActivity.class.getName(), AppRun.next(f).getComponent().getClassName());

		AppRun.waitFor(() -> replies.get() >= 2); // the store's KKTV number, then the member's cards (none)
		type(m, R.id.editText_consume, "150");
		type(m, R.id.edittext_cardno, "8800001"); // another member's card
		m.findViewById(R.id.button_ok).performClick();
		// This card number is already bound to another member, so the screen must stay and show
		// that toast.
		AppRun.waitFor(() -> "会员卡号已被绑定过，请更换卡号".equals(ShadowToast.getTextOfLatestToast()));
		type(m, R.id.edittext_cardno, "8800002");
		m.findViewById(R.id.button_ok).performClick();
		assertEquals(CashSuccessActivity.class.getName(), AppRun.next(m).getComponent().getClassName());
		// Querying the member service by the new card shows it is now bound to NEW's mobile.
		assertTrue(UrlInfTool.getStringFromURL("http://w.pos-service.example/v4/wsv4.php?fun=memReq&copNo=K1001&cardNo=8800002")
				.contains("<mobile>" + NEW + "</mobile>"));
		// A successful redemption clears the stored code to an empty string, so it cannot be
		// reused.
		assertEquals("", prefs.getString("smsToken", null));
	}

	/** A typed-in 14x number (manual entry takes it): the code and the receipt reach it. */
	@Test
	public void typedInMemberWithA14Number() throws Exception {
		String other = "14700000001";
		cashCoupon(other, "2099-01-01");
		final AtomicInteger replies = new AtomicInteger();
		MyRequstQueue.getinstance(RuntimeEnvironment.getApplication()).addRequestFinishedListener(r -> replies.incrementAndGet());
		final CashMessageActivity m = open(CashMessageActivity.class, AppRun.next(coupons(other, "2")));
		String code = AppRun.waitFor(() -> prefs.getString("smsToken", "").isEmpty() ? null : prefs.getString("smsToken", ""));
		// The code goes to a 14x mobile the same as to any other typed-in number.
		assertEquals(other, BackendStandIn.SMS.get(BackendStandIn.SMS.size() - 1)[0]);
		type(m, R.id.editText_securityNo, code);
		type(m, R.id.editText_consume, "150");
		AppRun.waitFor(() -> replies.get() >= 2); // the store's KKTV number, then the member's cards (none)
		m.findViewById(R.id.button_ok).performClick();
		// With no member card found, the screen asks before redeeming; the positive button goes on
		// without one.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // no member card
		assertEquals(CashSuccessActivity.class.getName(), AppRun.next(m).getComponent().getClassName());
		assertEquals(2, BackendStandIn.SMS.stream().filter(s -> s[0].equals(other)).count()); // the code and the receipt
		cashCoupon(other, "2099-01-01");
		// The first coupon is now used, so two unused ones remain and the list shows them instead
		// of skipping to a single coupon.
		cashCoupon(other, "2099-01-01"); // two coupons: the list sends the code when one is tapped
		CouponActivity c = coupons(other, "2");
		tap(c, (ListView) c.findViewById(R.id.coupon_list), 1);
		// Tapping a row in manual mode sends a new code: the third SMS to this number.
		assertEquals(3, BackendStandIn.SMS.stream().filter(s -> s[0].equals(other)).count());
	}

	@Test
	public void groupCouponInPartThenInFull() throws Exception {
		// Row 3 is the group coupon mc1003.
		MarketMessageActivity m = redeem(MarketMessageActivity.class, "1", 3, "30");
		((Spinner) m.findViewById(R.id.spinner_useamount)).setSelection(1);
		MarketSuccessActivity s = open(MarketSuccessActivity.class, confirm(m));
		assertEquals("2", text(s, R.id.textView_useamount));
		assertEquals("3", text(s, R.id.textView_lastamount));
		assertEquals("示例咖啡", text(s, R.id.textView_name));
		// A partial use leaves the coupon unused with the remainder. A separate used row with the
		// same CouponID records the 2 taken.
		assertEquals("0", field("MemCoupon/mc1003", "CouponStatus"));
		assertEquals("3", field("MemCoupon/mc1003", "amount"));
		assertEquals("2", new JSONArray(get("MemCoupon&where={\"CouponID\":\"group1001\",\"CouponStatus\":1}")).getJSONObject(0).getString("amount"));
		assertEquals("12.0", field("SalesStaff/staff1001", "TotalBonus"));

		m = redeem(MarketMessageActivity.class, "1", 3, "30");
		((Spinner) m.findViewById(R.id.spinner_useamount)).setSelection(2);
		s = open(MarketSuccessActivity.class, confirm(m));
		assertEquals("0", text(s, R.id.textView_lastamount));
		assertEquals("1", field("MemCoupon/mc1003", "CouponStatus"));
		// Each use earns the staff commission, partial or full: 12.0, then 14.0.
		assertEquals("14.0", field("SalesStaff/staff1001", "TotalBonus"));
		s.findViewById(R.id.button_ok).performClick();
		assertEquals("success", AppRun.next(s).getStringExtra("addBonusSuccess"));
	}

	@Test
	public void groupCouponCodeResendAndEmptyReply() throws Exception {
		final MarketMessageActivity m = redeem(MarketMessageActivity.class, "2", 3, "30"); // the tap sent the code
		// A six-digit code that differs from the one sent, as in the cash test.
		String wrong = String.format("%06d", (Integer.parseInt(prefs.getString("smsToken", "")) + 1) % 1000000);
		for (Object[] k : new Object[][] { { "", R.string.securityEmpty }, { "12345", R.string.securityFormatError },
				{ wrong, R.string.securityError } }) {
			type(m, R.id.editText_securityNo, (String) k[0]);
			m.findViewById(R.id.button_ok).performClick();
			// On this screen the errors come up in a dialog, not on a fail screen.
			assertEquals(m.getString((Integer) k[1]), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		}
		m.handler.obtainMessage(31, "0").sendToTarget(); // the 60 s countdown is over
		AppRun.waitFor(() -> true);
		int sent = BackendStandIn.SMS.size();
		// Two quick taps must send one SMS: the first starts a new countdown that blocks the
		// second.
		m.findViewById(R.id.button_security).performClick();
		m.findViewById(R.id.button_security).performClick();
		assertEquals(sent + 1, BackendStandIn.SMS.size());

		type(m, R.id.editText_securityNo, prefs.getString("smsToken", ""));
		// The property must already be set, since System.setProperty throws on a null value when
		// it is restored below.
		String port = System.getProperty("http.proxyPort");
		// Port 0 picks a free port. The socket accepts each connection and closes it at once, so
		// requests get no reply.
		try (ServerSocket mute = new ServerSocket(0)) { // a back end that hangs up without a reply
			// accept throws once the socket closes at the end of the try block, which ends this
			// thread.
			new Thread(() -> { try { while (true) mute.accept().close(); } catch (Exception e) { } }).start();
			System.setProperty("http.proxyPort", String.valueOf(mute.getLocalPort()));
			m.findViewById(R.id.button_ok).performClick();
		} finally {
			// Restoring in finally keeps later requests going to the usual back end even if the
			// click throws.
			System.setProperty("http.proxyPort", port);
		}
		AppRun.waitFor(() -> m.getString(R.string.operateFail).equals(ShadowToast.getTextOfLatestToast()));
		// After the failure the OK button must be usable again, and the coupon must stay unused.
		assertTrue(m.findViewById(R.id.button_ok).isClickable());
		assertEquals("0", field("MemCoupon/mc1003", "CouponStatus"));
	}

	@Test
	public void couponTabs() throws Exception {
		// With these the member holds more cash coupons than one page.
		for (int i = 0; i < 11; i++) cashCoupon(MEMBER, "2099-01-01");
		ShowCouponActivity a = Robolectric.buildActivity(ShowCouponActivity.class,
				new Intent().putExtra("phone", MEMBER).putExtra("manual_flag", "1")).setup().get();
		// The tab's list lives in a fragment reached through its static getInstance, not in the
		// activity's own layout.
		final ListView cash = (ListView) CashCouponActivity.getInstance().getView().findViewById(R.id.coupon_list);
		// The first page shows 10 rows under the header.
		AppRun.waitFor(() -> cash.getCount() == 1 + 10);
		// AbsListView has no public getter for its scroll listener, so reflection reads the
		// private field the list uses.
		Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
		f.setAccessible(true);
		AbsListView.OnScrollListener scroll = (AbsListView.OnScrollListener) f.get(cash);
		// First visible 6 + 5 visible = 11 total: the last row is on screen. Going idle then loads
		// the next page, bringing the count to 13.
		scroll.onScroll(cash, 6, 5, 11); // scrolled to the end, then let go
		scroll.onScrollStateChanged(cash, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		AppRun.waitFor(() -> cash.getCount() == 1 + 13);
		Intent pay = tap(a, cash, 1);
		assertEquals(CashMessageActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals(MEMBER, pay.getStringExtra("phone"));
		assertEquals("1", pay.getStringExtra("manual_flag"));
		// The tab passes the phone, the entry flag and the coupon's GetCouponTime to the cash
		// screen.
		assertEquals("2024-01-02T10:00:00.000Z", pay.getStringExtra("GetCouponTime"));

		a.findViewById(R.id.button_coupon).performClick();
		AppRun.waitFor(() -> MarketCouponActivity.getInstance().isVisible());
		View group = MarketCouponActivity.getInstance().getView();
		final ListView groups = (ListView) group.findViewById(R.id.coupon_list);
		assertEquals(1 + 1, groups.getCount());
		// With a group coupon present, the no-data text stays hidden.
		assertEquals(View.GONE, group.findViewById(R.id.textView_nodata).getVisibility());
		insert("MemCoupon", "\"MemMobile\":\"" + MEMBER + "\",\"CouponID\":\"g9\",\"SourceID\":\"3\",\"CouponStatus\":0,\"product\":\"蛋糕\",\"amount\":2");
		pull(groups); // the tab asks the host for the coupons again
		AppRun.waitFor(() -> groups.getCount() == 1 + 2);
		Intent use = tap(a, groups, 1);
		assertEquals("示例咖啡", use.getStringExtra("product"));
		assertEquals(MEMBER, use.getStringExtra("phone"));
	}

	@Test
	public void commissionOfTheLastWeek() throws Exception {
		// The pattern writes '.000Z' as literal text after local time; it is only a timestamp
		// format the back end reads.
		SimpleDateFormat t = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.000Z'");
		long now = System.currentTimeMillis();
		// One row for this staff member dated 8 days back, outside the week. One row from now
		// belongs to another staff member. Neither should add a row to the list.
		for (String[] r : new String[][] { { "13800000001", t.format(new Date(now - 8 * 86400000L)) }, { "13800000009", t.format(new Date(now)) } })
			insert("SalesBonus", "\"SalesMobile\":\"" + r[0] + "\",\"BonusValue\":\"2\",\"MemMobile\":\"" + MEMBER + "\",\"UsedTime\":\"" + r[1] + "\"");
		final BonusActivity b = Robolectric.buildActivity(BonusActivity.class, new Intent().putExtra("totalBonus", "10")).setup().get();
		AppRun.waitFor(() -> b.findViewById(R.id.th_waiting_layout).getVisibility() == View.GONE);
		// The total comes from the intent extra, shown after the currency prefix.
		assertEquals("￥:10", text(b, R.id.textView_bonus));
		ListView list = (ListView) b.findViewById(R.id.bonus_list);
		assertEquals(1 + 2, list.getCount()); // the titles and the staff's one record of the last 7 days
		// The member's mobile is masked to its last four digits: 13900000001 shows as ***0001.
		assertEquals("***0001", ((Map<?, ?>) list.getItemAtPosition(2)).get("phone"));
		assertEquals("2", ((Map<?, ?>) list.getItemAtPosition(2)).get("bonusValue"));
		b.findViewById(R.id.button_back).performClick();
		assertEquals(CaptureActivity.class.getName(), AppRun.next(b).getComponent().getClassName());
	}

	/** A refresh while the list still loads, then the tabs opened again (their fragments are shared), then offline. */
	@Test
	public void reloadReopenAndOffline() throws Exception {
		final CouponActivity c;
		// Building the screen and starting the pull refresh happen while this thread holds the
		// BackendStandIn class monitor.
		synchronized (BackendStandIn.class) { // the back end answers once the refresh has started
			c = Robolectric.buildActivity(CouponActivity.class, new Intent().putExtra("phone", MEMBER).putExtra("manual_flag", "1")).setup().get();
			pull((ListView) c.findViewById(R.id.coupon_list));
		}
		final ListView list = (ListView) c.findViewById(R.id.coupon_list);
		AppRun.waitFor(() -> c.findViewById(R.id.th_waiting_layout).getVisibility() == View.GONE);
		// Leaves time for a late second reply, so the count below would catch a duplicate load.
		Thread.sleep(1000);
		AppRun.waitFor(() -> true);
		// The first load and the refresh together must still give 4 rows, not 8.
		assertEquals(1 + 4, list.getCount());

		// Eleven of each kind: more than one page in both tabs.
		for (int i = 0; i < 11; i++) {
			cashCoupon(MEMBER, "2099-01-01");
			insert("MemCoupon", "\"MemMobile\":\"" + MEMBER + "\",\"CouponID\":\"g9\",\"SourceID\":\"3\",\"CouponStatus\":0,\"product\":\"蛋糕\",\"amount\":2");
		}
		// The tabs are opened twice. Their fragments are shared between openings, so the second
		// must not append a second page.
		for (int k = 0; k < 2; k++) {
			ActivityController<ShowCouponActivity> tabs = Robolectric.buildActivity(ShowCouponActivity.class,
					new Intent().putExtra("phone", MEMBER).putExtra("manual_flag", "1")).setup();
			final ListView cash = (ListView) CashCouponActivity.getInstance().getView().findViewById(R.id.coupon_list);
			final ListView groups = (ListView) MarketCouponActivity.getInstance().getView().findViewById(R.id.coupon_list);
			AppRun.waitFor(() -> cash.getCount() > 1 && groups.getCount() > 1);
			assertEquals(1 + 10, cash.getCount()); // one page, not one per registration
			assertEquals(1 + 10, groups.getCount());
			// Running the activity to destroy before the next opening mirrors leaving the screen.
			tabs.pause().stop().destroy();
		}

		// Clearing the active network makes the app see no connection.
		shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		pull(list);
		// An offline refresh must still end, hiding the header's progress bar.
		AppRun.waitFor(() -> list.findViewById(R.id.head_progressBar).getVisibility() == View.GONE);
		final BonusActivity b = Robolectric.buildActivity(BonusActivity.class, new Intent().putExtra("totalBonus", "10")).setup().get();
		// The commission screen must also leave its waiting state offline.
		AppRun.waitFor(() -> b.findViewById(R.id.th_waiting_layout).getVisibility() == View.GONE);
	}
}
