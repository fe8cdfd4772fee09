/*
 * Stand-in for the app's servers, which cannot be had here. One small HTTP server on 127.0.0.1 that runs and tests
 * reach as their HTTP and HTTPS proxy: it answers by path and query whatever host the app names, and does the real
 * work on its own data, loaded from seed.json beside this file (one demo company): the document store
 * (webservice.php), products and their QR check, member cards (wsv4.php), the micro-store API (api.php, XML), shop
 * pages (dbFun.php), uploads and images, the update check, and a plain stand-in of the WeChat sign-in (HTTPS through
 * CONNECT, with a TLS key made at run time by the JDK's keytool into target/).
 * In a test: BackendStandIn.proxy(BackendStandIn.start(0)); by hand: see README.md.
 */
package stubs.backend;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class BackendStandIn {
	static final List<String> TABLES = Arrays.asList("SalesStaff", "Store", "Cop", "Member", "MemCoupon", "CopCoupon",
			"CopTHCopNo", "VerCode", "SalesBonus");
	static final String XML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
	static final String PASS = "standin";
	static final File KEY = new File("target/standin-key.p12"), TRUST = new File("target/standin-trust.p12");
	static final SecureRandom RANDOM = new SecureRandom();

	/** Every SMS the back end was asked to send, as {mobile, text}; a login code's text is the code. */
	public static final List<String[]> SMS = Collections.synchronizedList(new ArrayList<String[]>());
	/** The version update.xml offers; the seed gives the app's own "1.0", so the app goes on. */
	public static volatile String version;

	static Map<String, Object> db;
	static final Map<String, byte[]> files = new HashMap<String, byte[]>();
	static final Map<String, String> md5s = new HashMap<String, String>(), tokens = new HashMap<String, String>();
	static ServerSocket server;
	static SSLSocketFactory tls;

	/** Starts the server once (port 0: a free one) and returns its port; later calls return the same port. */
	public static synchronized int start(int port) throws Exception {
		if (server == null) {
			reset();
			tls = tls();
			server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
			Thread t = new Thread(() -> {
				while (true) {
					try {
						Socket s = server.accept();
						Thread c = new Thread(() -> serve(s));
						c.setDaemon(true);
						c.start();
					} catch (Exception e) {
						return;
					}
				}
			});
			t.setDaemon(true);
			t.start();
		}
		return server.getLocalPort();
	}

	/** Points this JVM's HTTP and HTTPS traffic at the stand-in on the port, and trusts its TLS key. */
	public static void proxy(int port) {
		for (String p : new String[] { "http", "https" }) {
			System.setProperty(p + ".proxyHost", "127.0.0.1");
			System.setProperty(p + ".proxyPort", String.valueOf(port));
		}
		System.setProperty("javax.net.ssl.trustStore", TRUST.getAbsolutePath());
		System.setProperty("javax.net.ssl.trustStorePassword", PASS);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
	}

	/** Puts the seed data back and forgets SMS, uploads and tokens. */
	@SuppressWarnings("unchecked")
	public static synchronized void reset() throws Exception {
		InputStream in = BackendStandIn.class.getResourceAsStream("seed.json");
		byte[] seed = in != null ? read(in, -1) : Files.readAllBytes(new File("stubs/backend/stubs/backend/seed.json").toPath());
		db = (Map<String, Object>) Json.parse(new String(seed, StandardCharsets.UTF_8));
		for (Object d : rows("SalesBonus")) { // "now-Nd": N days before now, as the app writes times
			Object t = ((Map<String, Object>) d).get("UsedTime");
			if (t instanceof String && ((String) t).matches("now-\\d+d")) {
				int n = Integer.parseInt(((String) t).replaceAll("\\D", ""));
				((Map<String, Object>) d).put("UsedTime", time(System.currentTimeMillis() - n * 86400000L));
			}
		}
		version = (String) ((Map<String, Object>) db.get("update")).get("version");
		SMS.clear();
		files.clear();
		md5s.clear();
		tokens.clear();
	}

	public static void main(String[] args) throws Exception {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("standin.port", 0));
		System.out.println("Back-end stand-in on 127.0.0.1:" + port + "; run the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="
				+ port + " -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + port + " -Djavax.net.ssl.trustStore="
				+ TRUST.getAbsolutePath() + " -Djavax.net.ssl.trustStorePassword=" + PASS + " -Djavax.net.ssl.trustStoreType=PKCS12");
		Thread.currentThread().join();
	}

	static SSLSocketFactory tls() throws Exception {
		if (!KEY.exists()) {
			KEY.getAbsoluteFile().getParentFile().mkdirs();
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", KEY.getPath(),
					"-storetype", "PKCS12", "-storepass", PASS, "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
					"-validity", "3650", "-dname", "CN=api.weixin.qq.com", "-ext", "SAN=dns:api.weixin.qq.com")
					.inheritIO().start().waitFor();
		}
		KeyStore key = KeyStore.getInstance("PKCS12"), trust = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEY)) {
			key.load(in, PASS.toCharArray());
		}
		trust.load(null, null);
		trust.setCertificateEntry("standin", key.getCertificate("standin"));
		try (OutputStream out = new FileOutputStream(TRUST)) {
			trust.store(out, PASS.toCharArray());
		}
		KeyManagerFactory f = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		f.init(key, PASS.toCharArray());
		SSLContext c = SSLContext.getInstance("TLS");
		c.init(f.getKeyManagers(), null, null);
		return c.getSocketFactory();
	}

	// ---- HTTP: one request per connection; CONNECT turns the connection into TLS and serves one request on it

	static void serve(Socket socket) {
		try (Socket s = socket) {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			String line = line(in);
			Map<String, String> head = head(in);
			if (line.startsWith("CONNECT ")) {
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				SSLSocket t = (SSLSocket) tls.createSocket(s, "127.0.0.1", s.getPort(), true);
				t.setUseClientMode(false);
				in = t.getInputStream();
				out = t.getOutputStream();
				answer(line(in), head(in), in, out);
				t.close();
			} else {
				answer(line, head, in, out);
			}
		} catch (Exception e) {
			// the client went away
		}
	}

	static void answer(String line, Map<String, String> head, InputStream in, OutputStream out) throws Exception {
		String target = line.substring(line.indexOf(' ') + 1, line.lastIndexOf(' '));
		if (target.startsWith("http")) {
			int p = target.indexOf('/', target.indexOf("//") + 2);
			target = p < 0 ? "/" : target.substring(p);
		}
		int q = target.indexOf('?');
		Map<String, String> p = form(q < 0 ? "" : target.substring(q + 1));
		String type = head.containsKey("content-type") ? head.get("content-type") : "";
		byte[] body = "chunked".equalsIgnoreCase(head.get("transfer-encoding")) ? chunks(in)
				: read(in, head.containsKey("content-length") ? Integer.parseInt(head.get("content-length")) : 0);
		byte[] file = null;
		if (type.startsWith("multipart/form-data")) {
			file = multipart(new String(body, StandardCharsets.ISO_8859_1), type.substring(type.indexOf("boundary=") + 9).split(";")[0], p);
		} else {
			p.putAll(form(new String(body, StandardCharsets.UTF_8)));
		}
		Object[] r;
		try {
			r = route(q < 0 ? target : target.substring(0, q), p, file);
		} catch (Exception e) {
			r = new Object[] { "500 Internal Server Error", "text/plain", String.valueOf(e) };
		}
		byte[] b = r[2] instanceof byte[] ? (byte[]) r[2] : String.valueOf(r[2]).getBytes(StandardCharsets.UTF_8);
		String h = "HTTP/1.1 " + r[0] + "\r\nContent-Type: " + r[1] + "\r\nContent-Length: " + b.length
				+ (r.length > 3 ? "\r\nLocation: " + r[3] : "") + "\r\nConnection: close\r\n\r\n";
		out.write(h.getBytes(StandardCharsets.ISO_8859_1));
		out.write(b);
		out.flush();
	}

	static String line(InputStream in) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0) throw new java.io.EOFException();
			if (c != '\r') b.write(c);
		}
		return new String(b.toByteArray(), StandardCharsets.UTF_8);
	}

	static Map<String, String> head(InputStream in) throws Exception {
		Map<String, String> h = new HashMap<String, String>();
		for (String l = line(in); !l.isEmpty(); l = line(in)) {
			int c = l.indexOf(':');
			if (c > 0) h.put(l.substring(0, c).trim().toLowerCase(), l.substring(c + 1).trim());
		}
		return h;
	}

	static byte[] read(InputStream in, int n) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int k; (n < 0 || b.size() < n) && (k = in.read(buf, 0, n < 0 ? buf.length : Math.min(buf.length, n - b.size()))) > 0;) {
			b.write(buf, 0, k);
		}
		return b.toByteArray();
	}

	static byte[] chunks(InputStream in) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int n; (n = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0; line(in)) {
			b.write(read(in, n));
		}
		line(in);
		return b.toByteArray();
	}

	/** Query or form text into a map: values decoded as UTF-8 ('+' is a space), raw non-ASCII kept. */
	static Map<String, String> form(String s) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (String kv : s.split("&")) {
			int e = kv.indexOf('=');
			if (!kv.isEmpty()) m.put(decode(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : decode(kv.substring(e + 1)));
		}
		return m;
	}

	static String decode(String s) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length() && s.substring(i + 1, i + 3).matches("[0-9a-fA-F]{2}")) {
				b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				int e = s.indexOf('%', i + 1) < 0 ? s.length() : s.indexOf('%', i + 1);
				byte[] u = s.substring(i, e).replace('+', ' ').getBytes(StandardCharsets.UTF_8);
				b.write(u, 0, u.length);
				i = e - 1;
			}
		}
		return new String(b.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Fields of a multipart body into p; returns the bytes of the part named "file". */
	static byte[] multipart(String body, String boundary, Map<String, String> p) {
		byte[] file = null;
		for (String part : body.split("--" + boundary.replace("\"", ""))) {
			int e = part.indexOf("\r\n\r\n"), n = part.indexOf("name=\"");
			if (e < 0 || n < 0) continue;
			String name = part.substring(n + 6, part.indexOf('"', n + 6));
			String value = part.substring(e + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
			if ("file".equals(name)) {
				file = value.getBytes(StandardCharsets.ISO_8859_1);
			} else {
				p.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
		return file;
	}

	// ---- routes: {status, content type, body[, location]}

	static synchronized Object[] route(String path, Map<String, String> p, byte[] file) throws Exception {
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (path.startsWith("/sns/")) return json(wechat(name, p));
		switch (name) {
		case "webservice.php":
			return json(store(p));
		case "api.php":
			return p.containsKey("api") ? api(p) : json(product(p.get("table")));
		case "webservice": // product QR check: the root's text is "0,UID,COUPONID" or "1,,"
			Map<String, Object> c = find("ProdCode", "code", p.get("code"));
			return xml(XML + "<string>" + (c == null ? "1,," : "0," + c.get("UID") + "," + c.get("COUPONID")) + "</string>");
		case "wsv4.php":
			return xml(card(p));
		case "dbFun.php":
			return json(shop(p));
		case "upload.php":
			return json(upload(p, file));
		case "update.xml":
			Map<?, ?> u = (Map<?, ?>) db.get("update");
			return xml("<update><version>" + version + "</version><describe>" + u.get("describe") + "</describe><URL>"
					+ u.get("URL") + "</URL></update>");
		case "invitee.php": // the link of an invitation SMS: m1 invites m2, both in the app's URL-safe Base64
			String m1 = unphone(p.get("m1")), m2 = unphone(p.get("m2"));
			if (find("Invite", "phone", m2) == null) rows("Invite").add(map("phone", m2, "inviter", m1));
			return new Object[] { "200 OK", "text/plain", m1 + " invites " + m2 };
		}
		if (name.endsWith(".apk")) { // an empty zip
			return new Object[] { "200 OK", "application/vnd.android.package-archive", new byte[] { 'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0,
					0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };
		}
		if (files.containsKey(name)) return new Object[] { "200 OK", name.endsWith(".png") ? "image/png" : "image/jpeg", files.get(name) };
		if (name.matches("(?i).+\\.(jpe?g|png)")) return new Object[] { "200 OK", "image/png", png(null) };
		return new Object[] { "404 Not Found", "text/plain", "no such path: " + path };
	}

	static Object[] json(String s) {
		return new Object[] { "200 OK", "application/json", s };
	}

	static Object[] xml(String s) {
		return new Object[] { "200 OK", "text/xml", s };
	}

	// ---- 1. document store

	@SuppressWarnings("unchecked")
	static String store(Map<String, String> p) {
		String fun = String.valueOf(p.get("fun")), table = String.valueOf(p.get("table")), m = p.get("mobile");
		try {
			switch (fun) {
			case "queryDBService":
				int slash = table.indexOf('/');
				if (slash > 0) {
					Map<String, Object> d = TABLES.contains(table.substring(0, slash)) ? find(table.substring(0, slash), "_id", table.substring(slash + 1)) : null;
					return d == null ? "" : Json.write(d);
				}
				List<Object> out = new ArrayList<Object>();
				Map<String, Object> where = p.containsKey("where") ? object(p.get("where")) : map();
				for (Object d : TABLES.contains(table) ? rows(table) : out) {
					if (matches((Map<String, Object>) d, where)) out.add(d);
				}
				return Json.write(out);
			case "updateDBService":
				Map<String, Object> d = TABLES.contains(table) ? find(table, "_id", p.get("_id")) : null;
				if (d == null) return "{\"n\":0,\"ok\":0}";
				d.putAll(object(p.get("data")));
				return "{\"n\":1,\"ok\":1}";
			case "memberRegister":
				if (!TABLES.contains(table)) return "{\"n\":0,\"ok\":0}";
				Map<String, Object> n = map("_id", id());
				n.putAll(object(p.get("data")));
				rows(table).add(n);
				return "{\"n\":1,\"ok\":1}";
			case "sendToken":
			case "sendOutseaMsg":
			case "noteCommit":
				if (m == null || !m.matches(fun.equals("sendOutseaMsg") ? "\\d{10}" : "\\d{11}")) {
					return "{\"code\":1,\"msg\":\"bad mobile number\"}";
				}
				if (fun.equals("noteCommit") || fun.equals("sendOutseaMsg") && !"token".equals(p.get("content"))) {
					SMS.add(new String[] { m, p.get("content") });
					return "{\"code\":0,\"msg\":\"sent\"}";
				}
				String code = String.format("%06d", RANDOM.nextInt(1000000));
				Map<String, Object> v = find("VerCode", "Mobile", m);
				if (v == null) rows("VerCode").add(v = map("_id", id(), "Mobile", m));
				v.put("VerCode", code);
				SMS.add(new String[] { m, code });
				return "{\"code\":0,\"" + (fun.equals("sendToken") ? "token" : "msg") + "\":\"" + code + "\"}";
			}
			return "{\"code\":1,\"msg\":\"unknown fun\"}";
		} catch (IllegalArgumentException e) {
			return "SyntaxError: " + e.getMessage();
		}
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> object(String json) {
		Object o = Json.parse(json);
		if (!(o instanceof Map)) throw new IllegalArgumentException("not an object");
		return (Map<String, Object>) o;
	}

	static boolean matches(Map<String, Object> d, Map<String, Object> where) {
		for (Map.Entry<String, Object> w : where.entrySet()) {
			String have = text(d.get(w.getKey()));
			if (w.getValue() instanceof Map) {
				Map<?, ?> r = (Map<?, ?>) w.getValue();
				if (!d.containsKey(w.getKey()) || r.containsKey("$gte") && have.compareTo(text(r.get("$gte"))) < 0
						|| r.containsKey("$lt") && have.compareTo(text(r.get("$lt"))) >= 0) return false;
			} else if (!have.equals(text(w.getValue()))) {
				return false;
			}
		}
		return true;
	}

	// ---- 2. products and 3. member cards

	static String product(String table) {
		Map<String, Object> d = table != null && table.startsWith("Product/") ? find("Product", "_id", table.substring(8)) : null;
		return d == null ? "{\"Error\":\"no such product\"}" : Json.write(d);
	}

	static String card(Map<String, String> p) {
		String no = p.get("copNo"), mobile = p.get("mobile"), cardNo = p.get("cardNo");
		if (cardNo == null) {
			List<Map<String, Object>> bound = all("Card", "copNo", no, "mobile", mobile);
			return xcml(map("code", 0, "total", bound.size(), "cardNo", bound.isEmpty() ? "" : bound.get(0).get("cardNo")), null, null);
		}
		Map<String, Object> c = find("Card", "copNo", no, "cardNo", cardNo);
		if (c == null) return xcml(map("code", 5), null, null);
		String owner = (String) c.get("mobile");
		if ("bindCard".equals(p.get("fun"))) {
			if (!owner.isEmpty() || mobile == null || !mobile.matches("\\d{10,11}")) return xcml(map("code", 2), null, null);
			c.put("mobile", mobile);
			return xcml(map("code", 0), null, null);
		}
		return xcml(map("code", 0, "total", owner.isEmpty() ? 0 : all("Card", "copNo", no, "mobile", owner).size(), "mobile", owner), null, null);
	}

	// ---- 4. micro-store API (XML)

	@SuppressWarnings("unchecked")
	static Object[] api(Map<String, String> p) throws Exception {
		String api = String.valueOf(p.get("api"));
		Map<String, Object> u = user(p.containsKey("userid") ? p.get("userid") : p.containsKey("openid") ? p.get("openid") : p.get("unionid"));
		Map<String, Object> b = find("Brand", "token", p.get("token")), g = find("Goods", "goods_id", p.get("goodsid"));
		List<Object> shop = u == null ? new ArrayList<Object>() : (List<Object>) u.get("shop");
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		switch (api) {
		case "login":
			String id = p.get("id"), key = "2".equals(p.get("flag")) ? "openid" : "phone";
			if (id == null || id.isEmpty() || "null".equals(id)) return fail("请先登录");
			if ((u = find("User", key, id)) == null) {
				int next = 1;
				for (Object o : rows("User")) next = Math.max(next, Integer.parseInt((String) ((Map<?, ?>) o).get("userid")) + 1);
				rows("User").add(u = map("userid", String.valueOf(next), key, id, "name", "", "alipay", "", "commission", "0", "orders", "0",
						"member", "0", "inviter", "", "theme", "", "shop", new ArrayList<Object>()));
			}
			return ok(map("userid", u.get("userid")), rows);
		case "getbrands":
			for (Object o : rows("Brand")) {
				Map<String, Object> r = (Map<String, Object>) o;
				if (u != null && u.get("userid").equals(r.get("userid"))) {
					rows.add(map("token", r.get("token"), "twid", r.get("twid"), "shortname", r.get("shortname"), "cid", r.get("cid"),
							"logourl", r.get("logourl"), "openid", u.containsKey("openid") ? u.get("openid") : ""));
				}
			}
			return ok(map(), rows);
		case "getgoods": // with id: the brand's catalogue for user id; without: the goods in the shop of the brand's user
			if (b == null) return fail("品牌不存在");
			List<Object> list = new ArrayList<Object>();
			u = user(p.containsKey("id") ? p.get("id") : (String) b.get("userid"));
			for (Object o : rows("Goods")) {
				if (p.containsKey("id") ? b.get("cid").equals(((Map<?, ?>) o).get("cid")) : u != null && ((List<?>) u.get("shop")).contains(((Map<?, ?>) o).get("goods_id"))) list.add(o);
			}
			int start = Math.min(list.size(), num(p.get("start"))), end = Math.min(list.size(), start + num(p.get("percount")));
			for (Object o : list.subList(start, end)) rows.add(goodsRow((Map<String, Object>) o, b));
			return ok(map("count", rows.size(), "totalcount", list.size(), "percent", b.get("percent"), "inviter", u == null ? "" : u.get("inviter")), rows);
		case "managegoods":
			if (u == null || g == null) return fail("商品或用户不存在");
			boolean add = "add".equals(p.get("flag"));
			if (add == shop.contains(g.get("goods_id"))) return fail(add ? "商品已在微铺中" : "商品不在微铺中");
			if (add) shop.add(g.get("goods_id")); else shop.remove(g.get("goods_id"));
			return ok(map(), rows);
		case "shopstatus":
			if (u == null) return fail("用户不存在");
			return ok(map("count", shop.size(), "commission", u.get("commission"), "orders", u.get("orders"), "member", u.get("member")), rows);
		case "personalinfo":
			if (u == null) return fail("用户不存在");
			if ("update".equals(p.get("flag"))) {
				u.put("name", p.get("name"));
				u.put("alipay", p.get("alipay"));
			}
			return ok(map("name", u.get("name"), "alipay", u.get("alipay")), rows);
		case "isinvite":
			String phone = p.get("phone");
			int can = user(phone) != null ? 2 : find("Invite", "phone", phone) != null ? 1 : 0;
			if (can == 0) rows("Invite").add(map("phone", phone, "inviter", ""));
			return ok(map("caninvite", can), rows);
		case "drawcash":
			BigDecimal cash = p.get("cash") != null && p.get("cash").matches("\\d+(\\.\\d{1,2})?") ? new BigDecimal(p.get("cash")) : null;
			if (u == null || cash == null || cash.signum() <= 0) return fail("提现金额不正确");
			BigDecimal left = new BigDecimal((String) u.get("commission")).subtract(cash);
			if (left.signum() < 0) return fail("提现金额超过可提现佣金");
			u.put("commission", left.toPlainString());
			rows("Withdraw").add(map("userid", u.get("userid"), "add_time", System.currentTimeMillis() / 1000, "cash", cash.toPlainString(),
					"commission_balance", left.toPlainString(), "status", "0"));
			return ok(map("commission", left.toPlainString()), rows);
		case "createqrcode": // a PNG with the QR code of the brand page
			if (b == null) return fail("品牌不存在");
			String page = "http://m.shop.example/index.php?g=Wap&m=Store&a=index&token=" + b.get("token") + "&wecha_id="
					+ (u != null && u.containsKey("openid") ? u.get("openid") : p.get("unionid"));
			String file = "qr" + id() + ".png";
			files.put(file, png(new QRCodeWriter().encode(page, BarcodeFormat.QR_CODE, 300, 300)));
			return ok(map("imagepath", ("qrcode".equals(p.get("flag")) ? "http://g.shop.example/zwp/" : "") + "upload/" + file), rows);
		case "getgoodsfirstimage":
			if (g == null) return fail("商品不存在");
			String image = (String) g.get("default_image");
			return ok(map("imagepath", image.startsWith("http") ? image : "http://g.shop.example/zwp/" + image), rows);
		case "getQRcodeMD5":
			String url = String.valueOf(p.get("url")), md5 = String.format("%032x", new java.math.BigInteger(1,
					MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8))));
			md5s.put(md5, url);
			return ok(map("md5", md5), rows);
		case "redirect":
			return md5s.containsKey(p.get("md5")) ? new Object[] { "302 Found", "text/plain", "", md5s.get(p.get("md5")) } : fail("链接不存在");
		case "getspreadgoods":
			if (u == null) return fail("用户不存在");
			for (Object o : rows("Goods")) {
				Map<String, Object> r = goodsRow((Map<String, Object>) o, b);
				if (shop.contains(r.get("goods_id"))) {
					rows.add(map("token", r.get("token"), "id", r.get("id"), "image", r.get("logourl"), "logourl", r.get("logourl"),
							"name", r.get("name"), "price", r.get("price")));
				}
			}
			return ok(map(), rows);
		}
		return fail("unknown api");
	}

	static Map<String, Object> goodsRow(Map<String, Object> g, Map<String, Object> b) {
		return map("goods_id", g.get("goods_id"), "id", g.get("goods_id"), "token", b == null ? "" : b.get("token"), "name", g.get("goods_name"),
				"price", g.get("price"), "num", g.get("stock"), "logourl", g.get("default_image"));
	}

	static Object[] ok(Map<String, Object> vars, List<Map<String, Object>> rows) {
		return xml(xcml(map("code", 0, "message", "ok"), vars, rows));
	}

	static Object[] fail(String message) {
		return xml(xcml(map("code", 1, "message", message), null, null));
	}

	static String xcml(Map<String, Object> head, Map<String, Object> vars, List<Map<String, Object>> rows) {
		StringBuilder s = new StringBuilder(XML + "<xcml>\n");
		tags(head, "  ", s);
		if (vars != null) {
			s.append("  <data>\n");
			tags(vars, "    ", s);
			for (Map<String, Object> r : rows) {
				tags(r, "      ", s.append("    <lists>\n")).append("    </lists>\n");
			}
			s.append("  </data>\n");
		}
		return s.append("</xcml>").toString();
	}

	static StringBuilder tags(Map<String, Object> m, String indent, StringBuilder s) {
		for (Map.Entry<String, Object> e : m.entrySet()) {
			String v = e.getValue() == null ? "" : text(e.getValue()).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			s.append(indent).append('<').append(e.getKey()).append('>').append(v).append("</").append(e.getKey()).append(">\n");
		}
		return s;
	}

	// ---- 5. shop pages (dbFun.php, JSON)

	@SuppressWarnings("unchecked")
	static String shop(Map<String, String> p) {
		String method = String.valueOf(p.get("method"));
		Map<String, Object> u = user(p.containsKey("store_id") ? p.get("store_id") : p.containsKey("user_id") ? p.get("user_id") : p.get("my_store_id"));
		Map<String, Object> g = find("Goods", "goods_id", p.get("goods_id"));
		List<Object> out = new ArrayList<Object>();
		boolean done = false;
		switch (method) {
		case "getThemeInfo":
			for (Object t : rows("Theme")) out.add(pick((Map<String, Object>) t, "theme_name", "theme_filename"));
			return Json.write(out);
		case "getWithdrawCash":
			for (Map<String, Object> w : all("Withdraw", "userid", u == null ? null : u.get("userid"))) {
				out.add(pick(w, "add_time", "cash", "commission_balance", "status"));
			}
			return Json.write(out);
		case "goodsSalesList":
		case "goodsCommissionList":
			String by = method.equals("goodsSalesList") ? "sales" : "commission";
			for (Object o : rows("Goods")) {
				out.add(pick((Map<String, Object>) o, "default_image", "commission", "goods_name", "goods_id", "commission_percent", "price", "store_name", "sales"));
			}
			out.sort((a, b) -> new BigDecimal(text(((Map<?, ?>) b).get(by))).compareTo(new BigDecimal(text(((Map<?, ?>) a).get(by)))));
			return Json.write(out);
		case "getMyGoodsInfo":
			if (g == null) return "{\"code\":\"1\"}";
			Map<String, Object> info = pick(g, "goods_name", "description", "price", "stock", "default_image");
			for (Object i : (List<Object>) g.get("img_url")) out.add(map("image_url", i));
			info.put("img_url", out);
			info.put("tags", g.get("tags"));
			return Json.write(info);
		case "addGoodsToMyStore":
			if (u == null) break;
			int next = 1;
			for (Object o : rows("Goods")) next = Math.max(next, Integer.parseInt((String) ((Map<?, ?>) o).get("goods_id")) + 1);
			g = map("goods_id", String.valueOf(next), "cid", "", "default_image", p.get("image_url"), "img_url", out, "commission", "0",
					"commission_percent", "0", "sales", "0", "store_name", u.get("name"), "comment", "");
			for (int i = 2; i <= 4; i++) image(out, null, p.get("image_url" + i));
			g.put("tags", p.get("tag"));
			rows("Goods").add(g);
			((List<Object>) u.get("shop")).add(g.get("goods_id"));
			done = true;
			// fall through: the fields below are the same as an update's
		case "updateGoodsInfo":
			if (g == null) break;
			for (String k : new String[] { "goods_name", "description", "price", "stock", "tags", "default_image" }) {
				if (p.containsKey(k)) g.put(k, p.get(k));
			}
			for (int i = 2; i <= 4; i++) image((List<Object>) g.get("img_url"), p.get("old_image" + i), p.get("new_image" + i));
			done = true;
			break;
		case "deleteBrandStoreGoodsFromMyStore": // forgets what the user added to the brand's goods
			if (done = g != null) {
				g.put("comment", "");
				g.remove("my_images");
			}
			break;
		case "deleteImage":
			done = g != null && g.containsKey("my_images") && ((Map<?, ?>) g.get("my_images")).remove(p.get("image_no")) != null;
			break;
		case "updateComment":
			if (done = g != null) g.put("comment", p.get("comment"));
			break;
		case "setTheme":
			if (done = u != null && find("Theme", "theme_filename", p.get("theme_filename")) != null) u.put("theme", p.get("theme_filename"));
			break;
		case "updateBrandStoreID":
			done = u != null;
			break;
		}
		return done ? "{\"code\":\"0\"}" : "{\"code\":\"1\"}";
	}

	static void image(List<Object> images, String old, String now) {
		boolean has = now != null && !now.isEmpty() && !"null".equals(now);
		int at = old == null ? -1 : images.indexOf(old);
		if (at >= 0 && has) images.set(at, now);
		else if (at >= 0) images.remove(at);
		else if (has) images.add(now);
	}

	// ---- 6. files

	@SuppressWarnings("unchecked")
	static String upload(Map<String, String> p, byte[] file) throws Exception {
		if (file == null || file.length == 0) return "{\"code\":\"1\"}";
		String name = "u" + id() + ".jpg", path = "upload/" + name;
		files.put(name, file);
		if ("personal".equals(p.get("getway"))) {
			Map<String, Object> g = find("Goods", "goods_id", p.get("id"));
			if (g != null) {
				if (!g.containsKey("my_images")) g.put("my_images", map());
				((Map<String, Object>) g.get("my_images")).put(String.valueOf(p.get("image_no")), path);
			}
			return Json.write(map("code", "0", "my_image", path));
		}
		return Json.write(map("code", "0", "prod_img", path));
	}

	/** The QR code's modules black on white; with no code, a plain solid grey 64x64 image. */
	static byte[] png(BitMatrix m) throws Exception {
		int w = m == null ? 64 : m.getWidth(), h = m == null ? 64 : m.getHeight();
		BufferedImage i = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) i.setRGB(x, y, m == null ? 0xd8d8d8 : m.get(x, y) ? 0 : 0xffffff);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(i, "png", out);
		return out.toByteArray();
	}

	// ---- 7. WeChat sign-in

	@SuppressWarnings("unchecked")
	static String wechat(String name, Map<String, String> p) {
		// Every sign-in is answered for the first User row that has a unionid, whoever approved it
		// and whatever appid the request names. WeChat returns the user who approved the code and
		// checks the appid and secret.
		Map<String, Object> u = null;
		for (Object o : rows("User")) {
			if (u == null && ((Map<?, ?>) o).containsKey("unionid")) u = (Map<String, Object>) o;
		}
		String code = p.get("code"), refresh = p.get("refresh_token");
		// Any code except an empty one or the word null is accepted, and the same code works again
		// on every call. WeChat accepts each code only once and only for a short time.
		if (name.equals("access_token") && code != null && !code.isEmpty() && !"null".equals(code)
				|| name.equals("refresh_token") && "refresh".equals(tokens.get(refresh))) {
			String access = "AT" + id(), again = name.equals("access_token") ? "RT" + id() : refresh;
			// Tokens stay valid here until reset, although the reply says they expire in 7200
			// seconds, as WeChat's access tokens do.
			tokens.put(access, "access");
			tokens.put(again, "refresh");
			Map<String, Object> r = map("access_token", access, "expires_in", 7200, "refresh_token", again, "openid", u.get("openid"),
					"scope", "snsapi_userinfo");
			if (name.equals("access_token")) r.put("unionid", u.get("unionid"));
			return Json.write(r);
		}
		if (name.equals("userinfo") && "access".equals(tokens.get(p.get("access_token")))) {
			if (!u.get("openid").equals(p.get("openid"))) return "{\"errcode\":40003,\"errmsg\":\"invalid openid\"}";
			return Json.write(pick(u, "openid", "nickname", "headimgurl", "unionid"));
		}
		return name.equals("access_token") ? "{\"errcode\":40029,\"errmsg\":\"invalid code\"}" : "{\"errcode\":40001,\"errmsg\":\"invalid credential\"}";
	}

	// ---- data helpers

	@SuppressWarnings("unchecked")
	static List<Object> rows(String table) {
		return (List<Object>) db.get(table);
	}

	/** The rows whose fields equal the pairs given (compared as text). */
	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> all(String table, Object... kv) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Object o : rows(table)) {
			boolean ok = true;
			for (int i = 0; i < kv.length; i += 2) ok &= kv[i + 1] != null && text(((Map<?, ?>) o).get(kv[i])).equals(text(kv[i + 1]));
			if (ok) out.add((Map<String, Object>) o);
		}
		return out;
	}

	static Map<String, Object> find(String table, Object... kv) {
		List<Map<String, Object>> r = all(table, kv);
		return r.isEmpty() ? null : r.get(0);
	}

	/** A micro-store user by any of its names: userid, phone, openid or unionid. */
	static Map<String, Object> user(String id) {
		for (String k : new String[] { "userid", "phone", "openid", "unionid" }) {
			Map<String, Object> u = find("User", k, id);
			if (u != null) return u;
		}
		return null;
	}

	/** The phone number in the app's encoded form (tool.Utils.encryptPhone): URL-safe Base64 of its digits. */
	static String unphone(String s) {
		return new String(Base64.getUrlDecoder().decode(s), StandardCharsets.UTF_8);
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static Map<String, Object> pick(Map<String, Object> d, String... keys) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (String k : keys) m.put(k, d.get(k));
		return m;
	}

	static String text(Object o) {
		return o instanceof BigDecimal ? ((BigDecimal) o).toPlainString() : String.valueOf(o);
	}

	static int num(String s) {
		return s != null && s.matches("\\d{1,9}") ? Integer.parseInt(s) : 0;
	}

	static String id() {
		return String.format("%016x%08x", RANDOM.nextLong(), RANDOM.nextInt());
	}

	static String time(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.000Z'").format(new Date(millis));
	}

	/** A small lenient JSON reader (bare numbers, words, null, missing values) and a compact writer. */
	static class Json {
		final String s;
		int i;

		Json(String s) {
			this.s = s;
		}

		static Object parse(String s) {
			Json j = new Json(s == null ? "" : s);
			Object v = j.value();
			if (j.skip() < s.length()) throw j.bad();
			return v;
		}

		int skip() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
			return i;
		}

		boolean eat(char c) {
			if (skip() < s.length() && s.charAt(i) == c) {
				i++;
				return true;
			}
			return false;
		}

		IllegalArgumentException bad() {
			return new IllegalArgumentException("bad JSON at " + i);
		}

		Object value() {
			if (eat('{')) {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				if (eat('}')) return m;
				do {
					String k = eat('"') ? string() : word();
					if (!eat(':')) throw bad();
					m.put(k, value());
				} while (eat(','));
				if (!eat('}')) throw bad();
				return m;
			}
			if (eat('[')) {
				List<Object> l = new ArrayList<Object>();
				if (eat(']')) return l;
				do {
					l.add(value());
				} while (eat(','));
				if (!eat(']')) throw bad();
				return l;
			}
			if (eat('"')) return string();
			String w = word();
			if (w.isEmpty() || w.equals("null")) return null;
			if (w.equals("true") || w.equals("false")) return Boolean.valueOf(w);
			try {
				return new BigDecimal(w);
			} catch (NumberFormatException e) {
				return w;
			}
		}

		String word() {
			int b = skip();
			while (i < s.length() && ",:{}[]\" \t\r\n".indexOf(s.charAt(i)) < 0) i++;
			return s.substring(b, i);
		}

		String string() {
			StringBuilder b = new StringBuilder();
			for (char c; (c = next()) != '"';) {
				if (c != '\\') {
					b.append(c);
				} else if ((c = next()) == 'u') {
					b.append((char) Integer.parseInt(s.substring(i, Math.min(i += 4, s.length())), 16));
				} else {
					b.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
				}
			}
			return b.toString();
		}

		char next() {
			if (i >= s.length()) throw bad();
			return s.charAt(i++);
		}

		static String write(Object v) {
			StringBuilder b = new StringBuilder();
			write(v, b);
			return b.toString();
		}

		static void write(Object v, StringBuilder b) {
			if (v instanceof Map) {
				b.append('{');
				String comma = "";
				for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
					write(e.getKey(), b.append(comma));
					write(e.getValue(), b.append(':'));
					comma = ",";
				}
				b.append('}');
			} else if (v instanceof List) {
				b.append('[');
				String comma = "";
				for (Object o : (List<?>) v) {
					write(o, b.append(comma));
					comma = ",";
				}
				b.append(']');
			} else if (v instanceof String) {
				b.append('"');
				for (char c : ((String) v).toCharArray()) {
					if (c == '"' || c == '\\') b.append('\\').append(c);
					else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
					else b.append(c);
				}
				b.append('"');
			} else {
				b.append(text(v));
			}
		}
	}
}
