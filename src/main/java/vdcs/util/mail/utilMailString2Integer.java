package vdcs.util.mail;

/**
 * 转换String到int
 */

public class utilMailString2Integer {

	/**
	 * 转换String到int，不是整数时返回defaultInt
	 * @param str 字符串
	 * @param defaultInt 默认值
	 * @return int
	 */
	public static int getInt(String str, int defaultInt) {
		// A null or non-digit string, like "-5" or "", gives defaultInt.
		if (str != null && isInt(str)) {
			// Digit-only input past the int range, e.g. "99999999999", gives defaultInt too.
			try { return Integer.parseInt(str); } catch (NumberFormatException e) { return defaultInt; }
		} else {
			return defaultInt;
		}
	}

	/**
	 * 按flag分割String后转换到int[]
	 * @param str 字符串
	 * @param flag 分隔正则
	 * @param defaultInt 默认值
	 * @return int[]，str为null时返回null
	 */
	public static int[] getIntArray(String str, String flag, int defaultInt) {
		if (str == null) {
			return null;
		} else {
			// flag is a regular expression, so "." or "|" must be escaped; split drops trailing
			// empty strings.
			String[] tempArray = str.split(flag);
			return getIntArray(tempArray, defaultInt);
		}
	}

	/**
	 * 转换String[]到int[]
	 * @param strArray 字符串数组
	 * @param defaultInt 默认值
	 * @return int[]，strArray为null时返回null
	 */
	public static int[] getIntArray(String[] strArray, int defaultInt) { 
		if (strArray == null) {
			return null;
		} else {
			int len = strArray.length;
			int[] intArray = new int[len];
			for (int i = 0; i < len; i++) {
				// Invalid entries become defaultInt, so the output always has the same length as
				// the input.
				intArray[i] = getInt(strArray[i], defaultInt);
			}
			return intArray;
		}
	}

	/**
	 * 验证传递的参数是否为int
	 * @param str 字符串
	 * @return 仅由数字组成时为true
	 */
	private static boolean isInt(String str) {
		return str.matches("\\d+");
	}
}
