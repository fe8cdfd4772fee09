/*
 * Uploads one image file as a multipart/form-data POST with three text fields and a file part,
 * then returns the response body decoded as UTF-8, or an empty string on any exception. The body
 * is written by hand: each part opens with the boundary line, and the request ends with the
 * closing boundary.
 */
package com.welmelor.tool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 图片上传
 */
public class HttpAssist {
	private static final String UPLOAD_URL = "http://store.example/upload.php";
	/**
	 * Must not appear inside any field value or in the file bytes, since parts are split on this
	 * marker.
	 */
	private static final String BOUNDARY = "----WLBFormBoundary";

	/**
	 * 功能:以 multipart 表单上传图片(字段 id、getway、image_no 和文件 file),返回服务器的JSON;出错返回""
	 */
	public static String formUpload(String id, String filePath, String getway, String imageNo) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(UPLOAD_URL).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			// The header gives the bare boundary; lines in the body add a leading -- before it, as
			// multipart requires.
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			StringBuilder sb = new StringBuilder();
			appendField(sb, "id", id);
			appendField(sb, "getway", getway);
			appendField(sb, "image_no", imageNo);
			// The file part is always labelled image/jpeg whatever the file holds; its bytes are
			// streamed right after this header.
			sb.append("--").append(BOUNDARY).append("\r\n")
					.append("Content-Disposition: form-data; name=\"file\"; filename=\"")
					.append(new File(filePath).getName()).append("\"\r\n")
					.append("Content-Type: image/jpeg\r\n\r\n");
			OutputStream out = conn.getOutputStream();
			out.write(sb.toString().getBytes("UTF-8"));
			InputStream fin = new FileInputStream(filePath);
			byte[] buff = new byte[1024 * 8];
			int len;
			while ((len = fin.read(buff)) != -1) {
				out.write(buff, 0, len);
			}
			fin.close();
			// CRLF ends the file bytes, then the boundary with trailing dashes closes the body.
			out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			out.close();

			// getInputStream throws for error status codes, which ends in the catch and an empty
			// string.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			while ((len = in.read(buff)) != -1) {
				bout.write(buff, 0, len);
			}
			in.close();
			return bout.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	private static void appendField(StringBuilder sb, String name, String value) {
		// A null value is written as the text null.
		sb.append("--").append(BOUNDARY).append("\r\n")
				.append("Content-Disposition: form-data; name=\"").append(name).append("\"\r\n\r\n")
				.append(value).append("\r\n");
	}
}
