/*
 * Sends HTTP requests with HttpURLConnection and returns response bodies as UTF-8 strings. The GET
 * helpers go through open and read. Every POST helper funnels into post, which URL-encodes
 * alternating name and value pairs into a form body, so each public POST method only fixes which
 * fun, table and field names the server receives. Errors are printed and become an empty string,
 * except in getStringBySSL, which returns null. open sets the timeouts: 5 s to connect and 10 s to
 * read.
 */
package com.welmelor.tool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 访问服务器的工具类:GET 请求和表单 POST 请求,均以 UTF-8 收发
 */
public class UrlInfTool {

	/**
	 * 功能:GET 请求,返回服务器数据;出错返回""
	 */
	public static String getStringFromURL(String url) {
		try {
			// Only this GET path escapes the URL first; getStringBySSL sends it as given.
			return read(open(encodeURL(url)));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 功能:HTTPS GET 请求;出错返回null
	 */
	public static String getStringBySSL(String url) {
		try {
			return read(open(url));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 功能:GET 请求XML,返回根节点的文本;出错返回""
	 */
	public static String readXMLFromUrl(String url) {
		// After a failed GET, xml is empty, so parsing fails and this also returns an empty
		// string.
		String xml = getStringFromURL(url);
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new ByteArrayInputStream(xml.getBytes("UTF-8")), "utf-8");
			// nextTag moves to the root start tag and nextText reads its text, so a root holding
			// child elements throws and yields an empty string.
			parser.nextTag();
			return parser.nextText();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 功能:更新卡券(消费)
	 */
	public static String getStringFromPost(String url, String data, String _id, String consume,
			String salesMobile) {
		return post(url, "fun", "updateDBService", "table", "MemCoupon", "_id", _id, "data", data,
				"consume", consume, "SalesMobile", salesMobile);
	}

	/**
	 * 功能:插入卡券(部分使用后剩余的团购券)
	 */
	public static String insertWithPost(String url, String data, String _id, String useAmount,
			String salesMobile) {
		return post(url, "fun", "memberRegister", "table", "MemCoupon", "data", data, "_id", _id,
				"useAmount", useAmount, "SalesMobile", salesMobile);
	}

	/**
	 * 功能:向表 table 提交 data,fun 为服务端方法
	 */
	public static String addBonusDetailWithPost(String url, String data, String table, String fun) {
		return post(url, "fun", fun, "table", table, "data", data);
	}

	/**
	 * 功能:新会员送券
	 */
	public static String AddNewMemberCouponWithPost(String url, String data) {
		return addBonusDetailWithPost(url, data, "MemCoupon", "memberRegister");
	}

	/**
	 * 功能:注册会员
	 */
	public static String regiterMember(String url, String data) {
		return addBonusDetailWithPost(url, data, "Member", "memberRegister");
	}

	/**
	 * 功能:更新销售员积分
	 */
	public static String updataBonusWithPost(String url, String data, String _id) {
		return post(url, "fun", "updateDBService", "table", "SalesStaff", "_id", _id, "data", data);
	}

	/**
	 * 功能:提交商品心情
	 */
	public static String addCommentWithPost(String url, String id, String comment) {
		return post(url, "goods_id", id, "comment", comment);
	}

	/**
	 * 表单 POST,参数为名、值交替;出错返回""
	 */
	private static String post(String url, String... params) {
		try {
			StringBuilder sb = new StringBuilder();
			// Needs an even count of parameters; an odd count reads past the end, and the
			// exception returns an empty string.
			for (int i = 0; i < params.length; i += 2) {
				if (i > 0) {
					sb.append("&");
				}
				// Only values are encoded and names go in raw; String.valueOf turns a null value
				// into the text null. Example: comment "a b&" becomes comment=a+b%26.
				sb.append(params[i]).append("=")
						.append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
			}
			HttpURLConnection conn = open(url);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(sb.toString().getBytes("UTF-8"));
			out.close();
			// read throws on an error status, so such responses come back as an empty string.
			return read(conn);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	private static HttpURLConnection open(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(10000);
		return conn;
	}

	private static String read(HttpURLConnection conn) throws Exception {
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buff = new byte[1024];
		int len;
		while ((len = in.read(buff)) != -1) {
			out.write(buff, 0, len);
		}
		in.close();
		return out.toString("UTF-8");
	}

	/**
	 * 空格、引号、花括号和非 ASCII 字符按 UTF-8 转成 %XX
	 */
	private static String encodeURL(String url) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : url.getBytes("UTF-8")) {
			// Java bytes are signed, so b < 0 selects every byte of a multi-byte UTF-8 character,
			// and b & 0xff gives its unsigned value. Example: é is C3 A9 and becomes %C3%A9, and a
			// space becomes %20. Other ASCII, including % and &, passes through unchanged.
			if (b < 0 || b == ' ' || b == '"' || b == '{' || b == '}') {
				sb.append(String.format("%%%02X", b & 0xff));
			} else {
				sb.append((char) b);
			}
		}
		return sb.toString();
	}
}
