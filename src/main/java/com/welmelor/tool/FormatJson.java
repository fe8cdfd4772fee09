/*
 * Strips or adds the outer braces around JSON text exchanged with the server; both methods return
 * an empty string for null and trim their input first.
 */
package com.welmelor.tool;

public class FormatJson {
	/**
	 * 功能：处理服务器返回数据（屏蔽{}）
	 */
	public static String sub(String jsonData) {
		String json = "";
		if (jsonData == null) {
			return "";
		}
		json = jsonData = jsonData.trim();
		// Drops the first and last characters without checking that they are braces, e.g. "{x}"
		// gives "x"; a trimmed input shorter than 2 gives "".
		json = jsonData.length() < 2 ? "" : jsonData.substring(1, jsonData.length() - 1);
		return json;
	}

	/**
	 * 功能：处理向服务器发送数据（添加{}）
	 */
	public static String plus(String jsonData) {
		String json = "";
		if (jsonData == null) {
			return "";
		}
		json = jsonData = jsonData.trim();
		// Wraps the text under an unquoted key a, e.g. "1" gives "{a:1}".
		json = "{a:" + json + "}";
		return json;
	}
}
