/*
 * Exercises the micro-store goods screens: my goods list and its row buttons, the brand catalogue,
 * and adding or editing a product. Tests start from WSHomeTest.home and tab. Screens chain through
 * next, which checks the class of the next started activity, and start, which builds that activity
 * from the same intent. answer feeds a finished dialog's result back to its opener with
 * receiveResult. pick fakes a gallery answer with a square bitmap, and reply builds an AppDataMap
 * so response handlers can be called directly with chosen replies.
 */
package com.welmelor.wstore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.welmelor.AppRun;
import com.welmelor.http_.AppDataMap;
import com.welmelor.tool.UrlInfTool;
import com.welmelor.widget.AddProductDialog;
import com.welmelor.widget.CommentDialog;
import com.welmelor.widget.PicDialog;
import com.welmelor.widget.PicDialog2;
import com.welmelor.wlbmobilepos.R;
import com.welmelor.wlbmobilepos.wxapi.WXEntryActivity;

/** Jobs 18-20: my goods list and its row controls, the brand catalogue, a new product; their rules. */
@RunWith(RobolectricTestRunner.class)
public class WSGoodsTest {

	/** My goods list as the dashboard's "在售商品" opens it, its first page loaded. */
	static WSCheckProductActivity goods(Activity status) throws Exception {
		((GridView) status.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
		// The first grid cell opens the goods list, and its intent must carry user_id "7".
		WSCheckProductActivity goods = start(status, WSCheckProductActivity.class);
		assertEquals("7", goods.getIntent().getStringExtra("user_id"));
		// Callers get the list only once its first page has arrived.
		AppRun.waitFor(() -> goods.adapter.getCount() > 0);
		return goods;
	}

	static Intent next(Activity from, Class<?> cls) throws Exception {
		Intent i = AppRun.next(from);
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	static <T extends Activity> T start(Activity from, Class<T> cls) throws Exception {
		return Robolectric.buildActivity(cls, next(from, cls)).setup().get();
	}

	/** The list's row at the position, as the list draws it. */
	static View row(Activity a, int position) {
		// The position counts data rows only; header views are added, so with one pull header data
		// row 0 is adapter position 1. getView with no convertView builds a fresh row, which is
		// why tests fetch the row again after a change.
		ListView l = (ListView) a.findViewById(R.id.products_list);
		return l.getAdapter().getView(position + l.getHeaderViewsCount(), null, l);
	}

	static String text(Object v, int id) {
		// Takes either an Activity or a View as the root to search.
		View view = v instanceof Activity ? ((Activity) v).findViewById(id) : ((View) v).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	/** Waits for the dialog screen to close and hands its result to the screen that opened it. */
	static void answer(Activity dialog, Activity to, Intent opened) throws Exception {
		// With a null opener it only waits for the finish; callers then read the result from the
		// dialog's shadow.
		AppRun.waitFor(() -> dialog.isFinishing());
		if (to != null) shadowOf(to).receiveResult(opened, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
	}

	/** Asks the gallery and gives its answer: the cropped picture, side x side. */
	static void pick(Activity pic, int side) throws Exception {
		// The gallery reply carries the cropped picture inline as the "data" extra; tests use side
		// 200 as acceptable and 250 as too big.
		pic.findViewById(R.id.bt_local).performClick();
		shadowOf(pic).receiveResult(AppRun.next(pic), Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)));
	}

	/** A finger pulls the list down from its top and lets go. */
	static void pull(ListView l) {
		// Down at y 0, move to y 900, up at y 900, all at time 0; this 900-pixel drag is what the
		// tests rely on to start a header refresh.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 0 }, { MotionEvent.ACTION_MOVE, 900 }, { MotionEvent.ACTION_UP, 900 } }) {
			l.onTouchEvent(MotionEvent.obtain(0, 0, e[0], 0, e[1], 0));
		}
	}

	/** A micro-store API reply with the given head and data. */
	static AppDataMap reply(String xml) {
		// Wraps the given elements in an XML declaration and an xcml root, so callers pass only
		// code, message and data.
		AppDataMap m = new AppDataMap();
		m.parser("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<xcml>\n" + xml + "\n</xcml>");
		return m;
	}

	/**
	 * Row 0 is goods 101. Copy puts its link with brandA7, the openid and twid on the clipboard,
	 * share hands the link to WXEntryActivity, bt_delete opens WSMakeSpreadCardActivity with id
	 * "101", and bt_change gives rl_bottom a non-zero ALIGN_PARENT_TOP rule.
	 */
	@Test
	public void rowControls() throws Exception {
		WSCheckProductActivity goods = goods(WSHomeTest.tab(WSHomeTest.home(), R.id.rbtn_normal));
		View row = row(goods, 0);
		assertEquals("示例绿茶 5.9元", text(row, R.id.tv_pName) + " " + text(row, R.id.tv_commission_present));

		row.findViewById(R.id.bt_copy).performClick();
		ClipboardManager clip = (ClipboardManager) goods.getSystemService(Context.CLIPBOARD_SERVICE);
		assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString().contains("token=brandA7&id=101&wecha_id=oStandIn0001&twid=tw1001"));
		row.findViewById(R.id.bt_share).performClick();
		start(goods, WXEntryActivity.class);
		assertTrue(((WXWebpageObject) WXAPIFactory.lastShareReq.message.mediaObject).webpageUrl.contains("token=brandA7&id=101"));
		row.findViewById(R.id.bt_delete).performClick();
		assertEquals("101", next(goods, WSMakeSpreadCardActivity.class).getStringExtra("id"));
		row.findViewById(R.id.bt_change).performClick();
		assertNotEquals(0, ((RelativeLayout.LayoutParams) row.findViewById(R.id.rl_bottom).getLayoutParams()).getRule(RelativeLayout.ALIGN_PARENT_TOP));

		row.findViewById(R.id.et_addComment).performClick();
		Intent opened = AppRun.next(goods);
		CommentDialog comment = Robolectric.buildActivity(CommentDialog.class, opened).setup().get();
		((EditText) comment.findViewById(R.id.et_comment)).setText("好茶");
		comment.click(comment.findViewById(R.id.bt_ok));
		answer(comment, goods, opened);
		// A freshly built row must show the comment returned by the dialog.
		assertEquals("好茶", text(row(goods, 0), R.id.et_addComment));

		row.findViewById(R.id.niv_personalpic).performClick();
		opened = AppRun.next(goods);
		PicDialog failing = Robolectric.buildActivity(PicDialog.class, opened).setup().get();
		pick(failing, 50);
		new File(failing.getExternalFilesDir(null), "wlbTemp/temp2.jpg").delete(); // nothing to send: the upload answers ""
		failing.click(failing.findViewById(R.id.bt_ok));
		AppRun.waitFor(() -> failing.findViewById(R.id.ll_pd).getVisibility() == View.GONE);
		assertEquals("上传失败,请重试", ShadowToast.getTextOfLatestToast());
		// The same opened intent is reused for a new dialog, so its result goes back as if from
		// the original tap.
		PicDialog pic = Robolectric.buildActivity(PicDialog.class, opened).setup().get();
		pick(pic, 50);
		pic.click(pic.findViewById(R.id.bt_ok));
		answer(pic, goods, opened);
		String url = ((NetworkImageView) row(goods, 0).findViewById(R.id.niv_personalpic)).getImageURL();
		assertTrue(url, url.startsWith("http://ec.store.example/upload/"));

		// The row is fetched again because the earlier row view predates the picture change.
		row(goods, 0).findViewById(R.id.niv_personalpic).performClick();
		opened = AppRun.next(goods);
		pic = Robolectric.buildActivity(PicDialog.class, opened).setup().get();
		pic.click(pic.findViewById(R.id.bt_delete));
		answer(pic, goods, opened);
		assertNull(((NetworkImageView) row(goods, 0).findViewById(R.id.niv_personalpic)).getImageURL());
	}

	/**
	 * The catalogue lists two items and shows a 10.0% commission tip; a failed page leaves start
	 * at 2. Adding 101, already in the shop, cancels with a toast, while adding 102 succeeds, and
	 * Back hands the catalogue's result to the list, which reloads to two rows.
	 */
	@Test
	public void catalogueAddsToMyGoods() throws Exception {
		WSCheckProductActivity goods = goods(WSHomeTest.tab(WSHomeTest.home(), R.id.rbtn_normal));
		goods.saveInfo("token", "brandB7"); // the saved token is not the brand the list was opened for
		goods.findViewById(R.id.iv_add).performClick();
		Intent opened = AppRun.next(goods);
		WSCop_ProductActivity cop = Robolectric.buildActivity(WSCop_ProductActivity.class, opened).setup().get();
		ListView list = (ListView) cop.findViewById(R.id.products_list);
		AppRun.waitFor(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 2);
		assertEquals("佣金总数=我的微铺销售x10.0%", text(cop, R.id.tv_tip));
		cop.new MyAppResponse("L").onFailed(reply("<code>1</code><message>x</message>"));
		assertEquals(2, (int) ReflectionHelpers.getField(cop, "start")); // a failed page never advanced it

		row(cop, 0).findViewById(R.id.bt_add).performClick(); // 101 is in the shop already
		AddProductDialog add = start(cop, AddProductDialog.class);
		add.click(add.findViewById(R.id.bt_ok));
		answer(add, null, null);
		// The cancel code and the toast are joined into one string so a single assertion covers
		// both.
		assertEquals(Activity.RESULT_CANCELED + " 商品已在微铺中", shadowOf(add).getResultCode() + " " + ShadowToast.getTextOfLatestToast());

		row(cop, 1).findViewById(R.id.bt_add).performClick();
		Intent addIntent = AppRun.next(cop);
		add = Robolectric.buildActivity(AddProductDialog.class, addIntent).setup().get();
		add.click(add.findViewById(R.id.bt_ok));
		answer(add, cop, addIntent);
		// Back is what finishes the catalogue; answer then delivers its result to the goods list.
		cop.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		answer(cop, goods, opened);
		AppRun.waitFor(() -> goods.adapter.getCount() == 2);
		assertEquals("102", goods.adapter.getItem(1).getItem("goods_id"));
	}

	/**
	 * Returns the latest toast, which is an older one if the ok button showed none.
	 */
	static String submit(WSAddMyProduct add, String price, String stock) {
		((EditText) add.findViewById(R.id.et_price)).setText(price);
		((EditText) add.findViewById(R.id.et_store)).setText(stock);
		add.click(add.findViewById(R.id.bt_ok));
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * The missing picture is caught before price and stock. PicDialog2 refuses ok with no picture
	 * or a 250-pixel one and accepts 200. Then "12.505" fails the price check and "3件" the stock
	 * check.
	 */
	@Test
	public void newProductIsListed() throws Exception {
		Activity status = WSHomeTest.tab(WSHomeTest.home(), R.id.rbtn_normal);
		status.findViewById(R.id.btn_newproduct).performClick();
		WSAddMyProduct add = start(status, WSAddMyProduct.class);
		((EditText) add.findViewById(R.id.et_name)).setText("新茶");
		((EditText) add.findViewById(R.id.et_cap)).setText("今年的新茶");
		assertEquals("您还没有添加商品图片呢", submit(add, "12.50", "30"));

		add.findViewById(R.id.iv_addpic).performClick();
		Intent opened = AppRun.next(add);
		PicDialog2 pic = Robolectric.buildActivity(PicDialog2.class, opened).setup().get();
		pic.click(pic.findViewById(R.id.bt_ok)); // no picture yet
		pick(pic, 250); // too big
		pic.click(pic.findViewById(R.id.bt_ok));
		assertFalse(pic.isFinishing());
		pick(pic, 200);
		pic.click(pic.findViewById(R.id.bt_ok));
		answer(pic, add, opened);

		assertEquals("商品价格格式有误", submit(add, "12.505", "30"));
		assertEquals("库存量格式有误", submit(add, "12.50", "3件"));
		add.findViewById(R.id.bt_addMore).performClick(); // an extra picture whose first upload fails
		opened = AppRun.next(add);
		pic = Robolectric.buildActivity(PicDialog2.class, opened).setup().get();
		pick(pic, 200);
		pic.click(pic.findViewById(R.id.bt_ok));
		answer(pic, add, opened);
		// The extra picture sits as temp3.jpg under the dialog's external files folder; it is
		// removed so the first submit fails and written back so the retry succeeds.
		File extra = new File(pic.getExternalFilesDir(null), "wlbTemp/temp3.jpg");
		byte[] bytes = Files.readAllBytes(extra.toPath());
		extra.delete();
		submit(add, "12.50", "30");
		AppRun.waitFor(() -> "商品添加失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
		Files.write(extra.toPath(), bytes); // the retry has it
		submit(add, "12.50", "30");
		answer(add, null, null);
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		WSCheckProductActivity goods = goods(status);
		AppRun.waitFor(() -> goods.adapter.getCount() == 2);
		// The new product lists second with its price exactly as typed, "12.50".
		assertEquals("新茶 12.50", goods.adapter.getItem(1).getItem("name") + " " + goods.adapter.getItem(1).getItem("price"));

		// Edit mode is chosen by upadta_flag "update"; goods_id 102 loads its fields and
		// free-shipping choice, while 999 ends on a load-failure toast.
		Intent edit = new Intent(status, WSAddMyProduct.class).putExtra("user_id", "7").putExtra("upadta_flag", "update");
		WSAddMyProduct red = Robolectric.buildActivity(WSAddMyProduct.class, new Intent(edit).putExtra("goods_id", "102")).setup().get();
		AppRun.waitFor(() -> red.findViewById(R.id.th_waiting_layout).getVisibility() == View.GONE);
		assertEquals("示例红茶", text(red, R.id.et_name));
		assertTrue(((RadioButton) red.findViewById(R.id.rb_nofreight)).isChecked());
		WSAddMyProduct none = Robolectric.buildActivity(WSAddMyProduct.class, new Intent(edit).putExtra("goods_id", "999")).setup().get();
		AppRun.waitFor(() -> none.findViewById(R.id.th_waiting_layout).getVisibility() == View.GONE);
		assertEquals("商品信息加载失败", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Eleven goods added to store 7 make twelve with 101. A pull refresh loads a first page of 10,
	 * scrolling to the foot loads the rest, and start ends at 12.
	 */
	@Test
	public void pagingRefreshAndFailures() throws Exception {
		WSCheckProductActivity goods = goods(WSHomeTest.tab(WSHomeTest.home(), R.id.rbtn_normal));
		for (int i = 0; i < 11; i++) {
			UrlInfTool.getStringFromURL("http://store.example/dbFun.php?method=addGoodsToMyStore&my_store_id=7&goods_name=g" + i
					+ "&price=1&stock=1&tag=2&image_url=g.jpg");
		}
		ListView list = (ListView) goods.findViewById(R.id.products_list);
		pull(list);
		AppRun.waitFor(() -> goods.adapter.getCount() == 10);
		// AbsListView keeps the listener in a private field with no getter, so it is read by
		// reflection.
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
		// First visible 0, 12 visible of 12 total: the last item is on screen, and the idle state
		// then asks for the next page.
		scroll.onScroll(list, 0, 12, 12); // to the foot of the list
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		AppRun.waitFor(() -> goods.adapter.getCount() == 12);
		assertEquals(12, goods.start);
		goods.new MyAppResponse("L").onFailed(reply("<code>1</code><message>x</message>"));
		assertEquals(12, goods.start); // a failed page never advanced it

		// A refresh reply with percent 7.5 and price 10 must show the commission 10 × 7.5 / 100 =
		// 0.75.
		goods.new MyAppResponse("R").onSucceed(reply("<code>0</code><data><count>1</count><totalcount>1</totalcount>"
				+ "<percent>7.5</percent><lists><goods_id>9</goods_id><name>g</name><price>10</price></lists></data>"));
		assertEquals("0.75元", text(row(goods, 0), R.id.tv_commission_present));

		// An unknown token gives a brand-missing toast and hides both the waiting layout and the
		// loading footer.
		Intent bad = new Intent(goods, WSCheckProductActivity.class).putExtra("user_id", "7").putExtra("token", "nosuch");
		WSCheckProductActivity none = Robolectric.buildActivity(WSCheckProductActivity.class, bad).setup().get();
		AppRun.waitFor(() -> "品牌不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, none.findViewById(R.id.th_waiting_layout).getVisibility());
		assertEquals(View.GONE, ((View) ReflectionHelpers.getField(none, "layoutbtn")).getVisibility()); // no "loading" footer
		// The toast is cleared so the wait below only ends on a toast from the pull.
		ShadowToast.reset();
		ListView noneList = (ListView) none.findViewById(R.id.products_list);
		// During the pull the header reads refreshing, and it returns to down_refresh once the
		// refused reply arrives.
		pull(noneList);
		assertEquals(none.getString(R.string.refreshing), text(noneList, R.id.head_tipsTextView));
		AppRun.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(none.getString(R.string.down_refresh), text(noneList, R.id.head_tipsTextView));

		// The catalogue opened from the refused list gets the same toast and no footer.
		none.findViewById(R.id.iv_add).performClick(); // the catalogue of a brand the back end refuses
		WSCop_ProductActivity cop = start(none, WSCop_ProductActivity.class);
		AppRun.waitFor(() -> cop.findViewById(R.id.th_waiting_layout).getVisibility() == View.GONE);
		assertEquals("品牌不存在", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, ((View) ReflectionHelpers.getField(cop, "layoutbtn")).getVisibility());
	}

	/** A camera shot that could not be kept (no picture folder) is not offered; a gallery answer without an inline picture keeps the dialog. */
	@Test
	public void picturesNotKeptAreNotOffered() throws Exception {
		// The folder's files are deleted first because a non-empty folder cannot be deleted; with
		// no folder the camera shot has nowhere to be saved.
		PicDialog2 shot = Robolectric.buildActivity(PicDialog2.class, new Intent().putExtra("picNum", "2")).setup().get();
		File dir = new File(shot.getExternalFilesDir(null), "wlbTemp");
		for (File f : dir.exists() ? dir.listFiles() : new File[0]) f.delete();
		dir.delete();
		shot.findViewById(R.id.bt_camera).performClick();
		shadowOf(shot).receiveResult(AppRun.next(shot), Activity.RESULT_OK, null);
		shot.click(shot.findViewById(R.id.bt_ok));
		assertFalse(shot.isFinishing());

		PicDialog pic = Robolectric.buildActivity(PicDialog.class, new Intent()).setup().get();
		pic.findViewById(R.id.bt_local).performClick();
		// The gallery answer carries only a content Uri, no inline picture, and ok ends on the
		// size-limit toast.
		shadowOf(pic).receiveResult(AppRun.next(pic), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		pic.click(pic.findViewById(R.id.bt_ok));
		assertEquals("图片不能大于200kb", ShadowToast.getTextOfLatestToast());
	}
}
