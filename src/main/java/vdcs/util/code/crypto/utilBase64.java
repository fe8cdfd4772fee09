/*
 * Encodes a string's UTF-8 bytes as standard single-line Base64 text; a null string throws.
 */
package vdcs.util.code.crypto;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 编码（UTF-8，单行）
 */
public class utilBase64 {

	public static String toEncode(String str) {
		return Base64.getEncoder().encodeToString(str.getBytes(StandardCharsets.UTF_8));
	}
}
