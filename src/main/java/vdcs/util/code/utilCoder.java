/*
 * Encoding helpers: string2InputStream wraps a string's bytes, encoded in the charset named by
 * utilCommon.CHARSET, in an in-memory stream; base64EncodeByte returns standard Base64, or "" for
 * null.
 */
package vdcs.util.code;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Base64;

import vdcs.util.utilCommon;

/**
 * 编码转换
 */
public class utilCoder {

	public static InputStream string2InputStream(String str) {
		return new ByteArrayInputStream(str.getBytes(Charset.forName(utilCommon.CHARSET)));
	}

	public static String base64EncodeByte(byte[] bytes) {
		return bytes == null ? "" : Base64.getEncoder().encodeToString(bytes);
	}
}
