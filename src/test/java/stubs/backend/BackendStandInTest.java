package stubs.backend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import vdcs.util.utilTable;
import vdcs.util.xml.utilXCML;

/** The back-end stand-in reached as the app reaches it: HttpURLConnection through the JVM's proxy settings. */
public class BackendStandInTest {
	static final String WS = "http://w.service.example/w/webservice.php", API = "http://g.posvendor.example/zwp/api.php?api=";

	@BeforeClass
	public static void proxy() throws Exception {
		BackendStandIn.proxy(BackendStandIn.start(0));
	}

	@Before
	public void seed() throws Exception {
		BackendStandIn.reset();
	}

	@Test
	public void documentStoreQueriesFilterTheRawJsonOfTheUrl() throws Exception {
		String q = WS + "?fun=queryDBService&table=";
		assertEquals("[{\"_id\":\"staff1001\",\"SalesMobile\":\"13800000001\",\"StoreID\":\"store1001\",\"CopID\":1001,\"TotalBonus\":\"10\"}]",
				text(q + "SalesStaff&where={\"CopID\"%20:1001%20,%20\"StoreID\":\"store1001\",\"SalesMobile\":\"13800000001\"}"));
		assertEquals("[]", text(q + "SalesStaff&where={\"CopID\":1002}"));
		assertTrue(text(q + "Store/store1001").startsWith("{\"_id\":\"store1001\",\"StoreName\":\"示例门店\""));
		String week = BackendStandIn.time(System.currentTimeMillis() - 7 * 86400000L), now = BackendStandIn.time(System.currentTimeMillis());
		assertEquals(1, list(q + "SalesBonus&where={\"UsedTime\":{\"$gte\":\"" + week + "\",\"$lt\":\"" + now + "\"},\"SalesMobile\":\"13800000001\"}").size());
		assertEquals(0, list(q + "SalesBonus&where={\"UsedTime\":{\"$gte\":\"" + now + "\",\"$lt\":\"9\"}}").size());
		assertEquals("[]", text(q + "NoSuchTable&where={}"));
		assertEquals("", text(q + "Store/nothing"));
	}

	@Test
	public void formPostsChangeLaterQueriesAndCodesAreSent() throws Exception {
		String unused = WS + "?fun=queryDBService&table=MemCoupon&where={\"MemMobile\":\"13900000001\",\"CopID\":1001,\"CouponStatus\":0}";
		assertEquals(4, list(unused).size());
		assertEquals("{\"n\":1,\"ok\":1}", post(WS, "fun=updateDBService&table=MemCoupon&_id=mc1001&data=" + enc("{\"CouponStatus\":1,\"SalesAmount\":\"120\"}")
				+ "&consume=120&SalesMobile=13800000001"));
		assertEquals(3, list(unused).size());
		assertEquals("{\"n\":0,\"ok\":0}", post(WS, "fun=updateDBService&table=MemCoupon&_id=none&data={}"));

		assertEquals("{\"n\":1,\"ok\":1}", post(WS, "fun=memberRegister&table=Member&data=" + enc("{ \"MemName\" : \"王五\", \"MemMobile\" : \"13900000002\", \"CopID\" :1001}")));
		assertEquals("王五", list(WS + "?fun=queryDBService&table=Member&where={\"MemMobile\":\"13900000002\",\"CopID\":1001}").get(0).get("MemName"));

		String code = (String) json(text(WS + "?fun=sendToken&mobile=13900000002")).get("token");
		assertTrue(code.matches("\\d{6}"));
		assertEquals(code, list(WS + "?fun=queryDBService&table=VerCode&where={\"Mobile\":\"13900000002\"}").get(0).get("VerCode"));
		assertArrayEquals(new String[] { "13900000002", code }, BackendStandIn.SMS.get(0));
		assertEquals("{\"code\":1,\"msg\":\"bad mobile number\"}", text(WS + "?fun=sendToken&mobile=12345"));
	}

	@Test
	public void productsAndTheirQrCheck() throws Exception {
		assertEquals("示例茶叶礼盒", json(text("http://w.service.example/api.php?table=Product/prod1001")).get("ProdName"));
		assertTrue(text("http://w.service.example/api.php?table=Product/none").contains("Error"));
		String check = "http://203.0.113.10/kktv4/scripts/wyx/webservice?func=Distro.WYX.ProdVerify&code=";
		assertTrue(text(check + "P100001").endsWith("<string>0,prod1001,pc1001</string>"));
		assertTrue(text(check + "X1").endsWith("<string>1,,</string>"));
	}

	@Test
	public void memberCardsAreLookedUpAndBound() throws Exception {
		String cards = "http://w.pos-service.example/v4/wsv4.php?copNo=K1001&fun=";
		assertTrue(text(cards + "memReq&mobile=13900000001").contains("<total>1</total>\n  <cardNo>8800001</cardNo>"));
		assertTrue(text(cards + "memReq&cardNo=8800002").contains("<mobile></mobile>"));
		assertTrue(text(cards + "bindCard&mobile=13900000002&cardNo=8800002").contains("<code>0</code>"));
		assertTrue(text(cards + "memReq&cardNo=8800002").contains("<mobile>13900000002</mobile>"));
		assertTrue(text(cards + "bindCard&mobile=13900000003&cardNo=8800002").contains("<code>2</code>"));
		assertTrue(text(cards + "memReq&cardNo=9999").contains("<code>5</code>"));
	}

	@Test
	public void microStoreApiRepliesAreReadByTheLibrary() throws Exception {
		assertEquals("8", var(API + "login&id=13700000001&flag=1", "userid"));
		assertEquals("8", var(API + "login&id=13700000001&flag=1", "userid"));
		String page = API + "getgoods&token=brandA7&start=0&percount=1&id=7";
		assertEquals("2", var(page, "totalcount"));
		utilTable rows = new utilXCML().getNodeTable(new utilXCML().getNodeList(data(page), "lists"));
		rows.doBegin();
		assertEquals("示例绿茶", rows.getItemValue("name"));

		assertEquals("0", head(API + "managegoods&flag=add&goodsid=102&token=brandA7&userid=7", "code"));
		assertEquals("商品已在微铺中", head(API + "managegoods&flag=add&goodsid=102&token=brandA7&userid=7", "message"));
		assertEquals("2", var(API + "getgoods&token=brandA7&start=0&percount=10", "count"));
		assertEquals("1", head(API + "drawcash&userid=7&cash=1000", "code"));

		Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
		text("http://app.example/WLBEC/invitee.php?m1=" + b64.encodeToString("13800000001".getBytes()) + "&m2=" + b64.encodeToString("13500000001".getBytes()));
		assertEquals("1", var(API + "isinvite&phone=13500000001", "caninvite"));
	}

	@Test
	public void shopPagesReplyJsonAndKeepWhatIsAdded() throws Exception {
		String db = "http://store.example/dbFun.php?method=";
		assertEquals("[{\"theme_name\":\"清新\",\"theme_filename\":\"fresh\"},{\"theme_name\":\"经典\",\"theme_filename\":\"classic\"}]", text(db + "getThemeInfo"));
		assertTrue(text(db + "goodsSalesList").startsWith("[{\"default_image\":\"http://g.shop.example/zwp/img/g102.jpg\""));
		assertEquals("{\"code\":\"0\"}", text(db + "addGoodsToMyStore&tag=2&my_store_id=7&goods_name=" + enc("新茶") + "&description=d&price=9.9"
				+ "&image_url=upload/a.jpg&image_url2=upload/b.jpg&image_url3=null&image_url4=null&stock=3"));
		assertEquals("{\"code\":\"0\"}", text(db + "updateGoodsInfo&tags=1&goods_id=202&price=8.8&old_image2=upload/b.jpg&stock=3"));
		assertEquals("{\"goods_name\":\"新茶\",\"description\":\"d\",\"price\":\"8.8\",\"stock\":\"3\",\"default_image\":\"upload/a.jpg\",\"img_url\":[],\"tags\":\"1\"}",
				text(db + "getMyGoodsInfo&goods_id=202"));
		assertEquals("{\"code\":\"1\"}", text(db + "setTheme&store_id=7&theme_filename=none"));
	}

	@Test
	public void uploadsImagesAndTheUpdateCheck() throws Exception {
		byte[] jpg = { (byte) 0xff, (byte) 0xd8, 1, 2, 3 };
		String path = (String) json(upload(jpg)).get("prod_img");
		assertArrayEquals(jpg, bytes("http://store.example/" + path, null, null));
		assertEquals("{\"code\":\"1\"}", upload(new byte[0]));
		assertNotNull(ImageIO.read(new ByteArrayInputStream(bytes("http://g.shop.example/zwp/img/any.jpg", null, null))));
		String update = "http://g.posvendor.example/zwp/update.xml";
		assertTrue(text(update).contains("<version>1.0</version>"));
		BackendStandIn.version = "1.1";
		assertTrue(text(update).contains("<version>1.1</version><describe>"));
		assertEquals('P', bytes("http://g.posvendor.example/zwp/wlbmobilepos.apk", null, null)[0]);
	}

	@Test
	public void weChatSignInOverHttpsThroughTheProxy() throws Exception {
		String sns = "https://api.weixin.qq.com/sns/";
		Map<String, Object> grant = json(text(sns + "oauth2/access_token?appid=A&secret=S&code=c1&grant_type=authorization_code"));
		Map<String, Object> again = json(text(sns + "oauth2/refresh_token?appid=A&grant_type=refresh_token&refresh_token=" + grant.get("refresh_token")));
		Map<String, Object> user = json(text(sns + "userinfo?access_token=" + again.get("access_token") + "&openid=" + grant.get("openid")));
		assertEquals("uStandIn0001", user.get("unionid"));
		assertEquals("oStandIn0001", user.get("openid"));
		assertEquals("{\"errcode\":40029,\"errmsg\":\"invalid code\"}", text(sns + "oauth2/access_token?appid=A&secret=S&code=&grant_type=authorization_code"));
		assertTrue(text(sns + "userinfo?access_token=" + again.get("access_token") + "&openid=OPENID").contains("errcode"));
	}

	static String upload(byte[] file) throws Exception {
		String b = "----b0";
		String head = "--" + b + "\r\nContent-Disposition: form-data; name=\"id\"\r\n\r\n7\r\n--" + b
				+ "\r\nContent-Disposition: form-data; name=\"getway\"\r\n\r\nproduct\r\n--" + b
				+ "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n";
		byte[] h = head.getBytes(StandardCharsets.UTF_8), t = ("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8);
		byte[] body = new byte[h.length + file.length + t.length];
		System.arraycopy(h, 0, body, 0, h.length);
		System.arraycopy(file, 0, body, h.length, file.length);
		System.arraycopy(t, 0, body, h.length + file.length, t.length);
		return new String(bytes("http://store.example/upload.php", "multipart/form-data; boundary=" + b, body), StandardCharsets.UTF_8);
	}

	static byte[] bytes(String url, String type, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", type);
			c.getOutputStream().write(body);
		}
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return BackendStandIn.read(in, -1);
	}

	static String text(String url) throws Exception {
		return new String(bytes(url, null, null), StandardCharsets.UTF_8);
	}

	static String post(String url, String form) throws Exception {
		return new String(bytes(url, "application/x-www-form-urlencoded", form.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
	}

	static String enc(String s) throws Exception {
		return java.net.URLEncoder.encode(s, "UTF-8");
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> json(String s) {
		return (Map<String, Object>) BackendStandIn.Json.parse(s);
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> list(String url) throws Exception {
		return (List<Map<String, Object>>) BackendStandIn.Json.parse(text(url));
	}

	static utilXCML xcml(String url) throws Exception {
		utilXCML x = new utilXCML();
		x.loadXML(text(url));
		return x;
	}

	static String head(String url, String key) throws Exception {
		utilXCML x = xcml(url);
		return x.getNodeTree(x.getNodeList("")).getItem(key);
	}

	static org.w3c.dom.Node data(String url) throws Exception {
		return xcml(url).getNodeItem("data", 1);
	}

	static String var(String url, String key) throws Exception {
		return new utilXCML().getNodeTree(data(url).getChildNodes()).getItem(key);
	}
}
