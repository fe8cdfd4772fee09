/*
 * Converts between bytes, streams and strings, using utilCommon.CHARSET unless a charset is given.
 * toStreamString copies the stream into memory until read returns -1 and decodes the whole buffer
 * at once. Because of that, a multi-byte character split across two reads still decodes correctly.
 * The stream is not closed here, so the caller still owns it.
 */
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
		// Reads are done in 4 KB chunks; the buffer size only affects how many reads are made, not
		// the result.
		byte[] buff = new byte[4096];
		int len;
		while ((len = in.read(buff)) != -1) {
			out.write(buff, 0, len);
		}
		return out.toString(charset);
	}

	// 读取对方发来的全部内容，直到对方关闭
	public static String toBufferString(InputStream in) throws IOException {
		return toStreamString(in, utilCommon.CHARSET);
	}

	// 字节转字串，null 为 ""
	public static String toString(byte[] bytes) {
		if (bytes == null) return "";
		try {
			return new String(bytes, utilCommon.CHARSET);
		} catch (UnsupportedEncodingException e) {
			// If utilCommon.CHARSET names an unsupported charset, the platform default charset is
			// used instead.
			return new String(bytes);
		}
	}
}
