/*
 * Drives manual entry from the scanner for three paths: giving a product coupon to a member,
 * signing up a new member, and redeeming a product coupon. Each result is checked on screen and in
 * the back end's tables, read through rows and field. The scanner, screen-opening and text helpers
 * are ScannerTest's. sms reads the texts BackendStandIn records. The last test checks that a
 * failing later step does not undo what was already written.
 */
package com.welmelor.wlbmobilepos;

import static com.welmelor.Zxing.ScannerTest.open;
import static com.welmelor.Zxing.ScannerTest.screen;
import static com.welmelor.Zxing.ScannerTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.welmelor.AppRun;
import com.welmelor.Zxing.CaptureActivity;
import com.welmelor.Zxing.ScannerTest;
import com.welmelor.tool.UrlInfTool;

import stubs.backend.BackendStandIn;

/** Manual entry to coupons, a new member or a product coupon (jobs 8, 9), redeeming a product coupon (13). */
@RunWith(RobolectricTestRunner.class)
public class ProductAndMemberTest {
	/**
	 * The exact SMS expected when a member is given the product coupon.
	 */
	static final String GIVEN = "【示例商户】欢迎您成为会员，送您30元产品券，请到店使用。";

	/**
	 * where is appended as raw JSON; an empty object {} returns every row of the table.
	 */
	static JSONArray rows(String table, String where) throws Exception {
		return new JSONArray(UrlInfTool.getStringFromURL("http://w.service.example/w/webservice.php?fun=queryDBService&table="
				+ table + "&where=" + where));
	}

	static String field(String table, String where, String name) throws Exception {
		// Reads the first matching row; getJSONObject throws if nothing matched.
		return rows(table, where).getJSONObject(0).getString(name);
	}

	static String sms(String mobile) {
		String text = null;
		// Later entries overwrite earlier ones, so this returns the newest text to that mobile, or
		// null if none.
		for (String[] s : BackendStandIn.SMS) if (s[0].equals(mobile)) text = s[1];
		return text;
	}

	/** Types into the field and presses the button, as the cashier does; returns the screen that opens. */
	static Intent type(Activity a, int field, String value, int button) throws Exception {
		((TextView) a.findViewById(field)).setText(value);
		// Returns the intent that the click starts.
		a.findViewById(button).performClick();
		return AppRun.next(a);
	}

	static ManualActivity manual(CaptureActivity scan) throws Exception {
		scan.findViewById(R.id.button_manual).performClick();
		return open(ManualActivity.class, AppRun.next(scan));
	}

	/** The member's coupon list, then its last row (the product coupon mc1004). */
	static ProductMessageActicity productCoupon(Intent coupons) throws Exception {
		CouponActivity list = open(CouponActivity.class, coupons);
		ListView rows = (ListView) list.findViewById(R.id.coupon_list);
		// Waits for header + 4 rows and returns 4, the last row's position.
		int last = AppRun.waitFor(() -> rows.getAdapter().getCount() == 5 ? 4 : null);
		rows.performItemClick(null, last, last);
		return open(ProductMessageActicity.class, AppRun.next(list));
	}

	@Test
	public void productCouponGiven() throws Exception {
		CaptureActivity scan = ScannerTest.scanner();
		// A product code is shown to the scanner, which is expected to open manual entry for the
		// member's mobile.
		ScannerTest.show("http://w.service.example/p?P100002");
		Intent done = type(open(ManualActivity.class, AppRun.next(scan)), R.id.textView_phone, "13900000001", R.id.button_ok);
		assertEquals("13900000001", field("MemCoupon", "{\"CouponID\":\"pc1002\"}", "MemMobile"));
		assertEquals(GIVEN, sms("13900000001"));
		// Giving the coupon earns the staff commission: 10 to 12.0.
		assertEquals("12.0", CaptureActivity.totalBonus);
		Activity shown = open(ProductAddSuccessActivity.class, done);
		// The product name is loaded after the screen opens, so the test waits for it.
		AppRun.waitFor(() -> text(shown, R.id.textView_name).endsWith("示例茶叶礼盒"));
		assertEquals("会员13900000001已领取优惠券", text(shown, R.id.textView_title));
		shown.findViewById(R.id.button_back).performClick();
		assertEquals("success", AppRun.next(shown).getStringExtra("addBonusSuccess"));
	}

	@Test
	public void newOverseasMember() throws Exception {
		CaptureActivity scan = ScannerTest.scanner();
		// A mobile with no member record leads to the sign-up screen; a ten-digit number is
		// accepted.
		NewMemberActivity n = open(NewMemberActivity.class, type(manual(scan), R.id.textView_phone, "6045550123", R.id.button_ok));
		Activity shown = open(NewMemberSuccessActivity.class, type(n, R.id.editText_name, "Ann Lee", R.id.button_ok));
		assertEquals("6045550123", text(shown, R.id.textView_phone));
		assertEquals("Ann Lee", text(shown, R.id.textView_name));
		assertEquals("Ann Lee", field("Member", "{\"MemMobile\":\"6045550123\"}", "MemName"));
		// Signing up gives the company's sign-up coupon cc1001.
		assertEquals("cc1001", field("MemCoupon", "{\"MemMobile\":\"6045550123\"}", "CouponID"));
		assertTrue(sms("6045550123").startsWith("【示例商户】欢迎您成为会员，送您10"));
		shown.findViewById(R.id.button_back).performClick();
		assertEquals("CaptureActivity", screen(AppRun.next(shown)));
		// A 14x mobile typed in also goes through sign-up.
		NewMemberActivity d = open(NewMemberActivity.class, type(manual(scan), R.id.textView_phone, "14700000002", R.id.button_ok));
		open(NewMemberSuccessActivity.class, type(d, R.id.editText_name, "Bo Li", R.id.button_ok));
		assertTrue(sms("14700000002").startsWith("【示例商户】欢迎您成为会员")); // a 14x number typed in

		// then given a product coupon: the SMS goes abroad
		ScannerTest.show("http://w.service.example/p?P100002");
		type(open(ManualActivity.class, AppRun.next(scan)), R.id.textView_phone, "6045550123", R.id.button_ok);
		// The gift SMS reaches the same ten-digit mobile.
		assertEquals(GIVEN, sms("6045550123"));
	}

	@Test
	public void productCouponRedeemed() throws Exception {
		CaptureActivity scan = ScannerTest.scanner();
		// A token is written first, so the last assertion can show redemption leaves it as it was.
		scan.getSharedPreferences("user_info", 0).edit().putString("token", "brandA7").commit();
		ProductMessageActicity p = productCoupon(type(manual(scan), R.id.textView_phone, "13900000001", R.id.button_ok));
		// The newest SMS to the member is the code sent when the coupon was opened.
		String code = sms("13900000001");
		((TextView) p.findViewById(R.id.editText_consume)).setText("50");
		((TextView) p.findViewById(R.id.editText_securityNo)).setText(code.equals("111111") ? "222222" : "111111");
		p.findViewById(R.id.button_ok).performClick();
		// A wrong code shows a dialog and redeems nothing.
		assertEquals(p.getString(R.string.securityError), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		Intent done = type(p, R.id.editText_securityNo, code, R.id.button_ok);
		assertEquals("CashSuccessActivity", screen(done));
		// The coupon's value of 30 is passed to the success screen.
		assertEquals("30", done.getStringExtra("couponValue"));
		assertEquals("1", field("MemCoupon", "{\"CouponID\":\"pc1001\"}", "CouponStatus"));
		assertEquals("12.0", field("SalesStaff", "{}", "TotalBonus"));
		assertEquals("12.0", CaptureActivity.totalBonus);
		// This sale adds one commission row, making two.
		assertEquals(2, rows("SalesBonus", "{}").length());
		assertEquals("brandA7", p.getSharedPreferences("user_info", 0).getString("token", null));
	}

	/** The member or the coupon is written even when a later step fails: the screen goes on to its result. */
	@Test
	public void laterStepFails() throws Exception {
		AppRun.standIn();
		// a company without a sign-up coupon, a staff member without a SalesStaff row
		RuntimeEnvironment.getApplication().getSharedPreferences("user_info", 0).edit().putString("copID", "1002")
				.putString("storeID", "store1001").putString("phone", "13800000009").commit();
		Intent join = new Intent(RuntimeEnvironment.getApplication(), NewMemberActivity.class).putExtra("phone", "13900000003")
				.putExtra("s_copID", "1002");
		open(NewMemberSuccessActivity.class, type(open(NewMemberActivity.class, join), R.id.editText_name, "王五", R.id.button_ok));
		assertEquals(1, rows("Member", "{\"MemMobile\":\"13900000003\"}").length());
		// The member is written but no coupon is given, and the screen still reaches success.
		assertEquals(0, rows("MemCoupon", "{\"MemMobile\":\"13900000003\"}").length());

		// Back to company 1001 so mc1004 is found, still with the staff member who has no
		// SalesStaff row.
		RuntimeEnvironment.getApplication().getSharedPreferences("user_info", 0).edit().putString("copID", "1001").commit();
		// Flag 1 is the scanner path, so no SMS code is typed before confirming.
		ProductMessageActicity p = productCoupon(new Intent(RuntimeEnvironment.getApplication(), CouponActivity.class)
				.putExtra("phone", "13900000001").putExtra("manual_flag", "1"));
		((TextView) p.findViewById(R.id.editText_consume)).setText("80");
		p.findViewById(R.id.button_ok).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("CashSuccessActivity", screen(AppRun.next(p)));
		assertEquals("1", field("MemCoupon", "{\"CouponID\":\"pc1001\"}", "CouponStatus"));
		// The coupon is marked used and one commission row is written, though the staff total has
		// no row to update.
		assertEquals(1, rows("SalesBonus", "{}").length());
	}
}
