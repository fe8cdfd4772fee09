package vdcs.util.code;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import vdcs.util.utilCommon;

/**
 * 字串与流的转换
 */
public class utilString {

	// 读完整个流，按给定字符集转为字串
	public static String toStreamString(InputStream in, String charset) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buff = new byte[4096];
		int len;
		while ((len = in.read(buff)) != -1) {
			out.write(buff, 0, len);
		}
		return out.toString(charset);
	}

	// 读取已收到的内容：先等第一段，再取流中已到达的部分（不等对方关闭）
	public static String toBufferString(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buff = new byte[4096];
		int len = in.read(buff);
		while (len > 0) {
			out.write(buff, 0, len);
			len = in.available() > 0 ? in.read(buff) : -1;
		}
		return out.toString(utilCommon.CHARSET);
	}

	// 字节转字串，null 为 ""
	public static String toString(byte[] bytes) {
		if (bytes == null) return "";
		try {
			return new String(bytes, utilCommon.CHARSET);
		} catch (UnsupportedEncodingException e) {
			return new String(bytes);
		}
	}
}
