/*
 * Static string helpers and shared constants. The helpers cover lenient number parsing that
 * returns 0 instead of throwing, 1-based position and substring helpers, tokenizing, and literal
 * and placeholder replacement. Each to* converter parses only after its matching is* check has
 * confirmed both the allowed characters and a successful parse. The rd and rv helpers build
 * "{$name}" and "{name}" markers, the same form used by the FILENAME_* templates such as
 * "form.{$module}.xcml". All members are static and the constants are public and non-final, so any
 * reassignment is seen by every caller in the process.
 */
package vdcs.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class utilCommon {//常用的
	public static String NEWLINE = "\r\n";//回车
	public static String LF = "\n";//回车
	public static String TAB = "\t";//TAB字符
	public static String SYMBOL = "..";
	
	public static String CHARSET = "utf-8";
	/**
	 * Each CHARSET_* field copies CHARSET once, at class initialization, so assigning a new value
	 * to CHARSET later leaves these unchanged.
	 */
	public static String CHARSET_DEFAULT = CHARSET;
	public static String CHARSET_ENCODE = CHARSET;
	public static String CHARSET_FILE = CHARSET;
	public static String CHARSET_CONFIG = CHARSET;
	public static String CHARSET_TEMPLATE = CHARSET;
	
	public static String EXT_CONFIG = ".xcml";
	public static String EXT_CONFIGURE = ".properties";
	public static String EXT_SQL = ".sql";
	public static String EXT_INI = ".ini";
	public static String EXT_DTML = ".dtml";
	public static String EXT_TEMPLATE = EXT_DTML;
	public static String EXT_EXECUTE = ".jsp";
	public static String EXT_SCRIPT = EXT_EXECUTE;
	public static String EXT_LOG= ".log";
	public static String EXT_KEY= ".key";
	/**
	 * toExt searches this string for the last four characters of a name with a plain substring
	 * lookup.
	 */
	public static String EXT_GATHER= ".xcml.dtml.xml.json.log.key.tpl.js.css.gif.jpg.png.jsp";
	
	public static String PREFIX_SYMBOL= "__";
	public static String PREFIX_TABLE= "db_";
	public static String PATH_PREFIX= "/";
	public static String PATH_SYMBOL= ":";
	public static String PATH_SEPARATORR= "\\";
	public static String PATH_SEPARATOR= "/";
	public static String URL_SEPARATOR= "/";
	public static String DIR_SEPARATOR= "/";
	public static String FILE_SEPARATOR= ".";
	public static String DIR_WEB_INF= "WEB-INF/";
	public static String FILENAME_FORM= "form.xcml";
	public static String FILENAME_FORMS= "form.{$file}.xcml";
	public static String FILENAME_CONFIGURE= "configure.xcml";	
	public static String FILENAME_CONFIGURES= "configure.{$module}.xcml";	
	public static String FILENAME_MODULE_FORM= "form.{$module}.xcml";	
	public static String FILENAME_MODULE_FORMS= "form.{$module}.{$file}.xcml";	 
	public static String PATTERN_PRE= "\\{\\@(.+?)\\}";	
	/**
	 * Same lazy capture for "{$...}" markers, so "{$user}" yields "user".
	 */
	public static String PATTERN_VAR= "\\{\\$(.+?)\\}";	
	/**
	 * Holds a literal "{$prefix}" marker, which rd can replace with a real prefix before the text
	 * is compiled as a pattern.
	 */
	public static String PATTERN_VAR_PREFIX= "\\{\\$({$prefix}[^{\\$}]*)\\}";	 
	public static String OBJECT_VALUE_TRUE= "__true";	
	public static String OBJECT_VALUE_FALSE= "__false";	
	public static String STRUCT_PREPERTY_SYMBOL= "###";	
	public static String STRUCT_EVALUATE_SYMBOL= "~";	
	public static String STRUCT_SEPARATOR_SYMBOL= "^";	
	public static String PREPERTY_SYMBOL= "$$$";	
	public static String BATCH_SYMBOL= "$$$";	
	public static String OBJECT_EXIST= "__yes";	
	public static String OBJECT_EXIST_VALUE= "yes";	
	public static String OBJECT_EXIST_SYMBOL= "__";
	public static String OBJECT_CONNECT_SYMBOL= "~";
	public static String XCML_NODENAME ="xcml";			
	public static String XCML_NODE_NAME_CONFIGURE= "configure";				
	public static String XCML_NODE_NAMES ="__node";			
	public static String XCML_NODE_EXIST ="__yes";			
	public static String XCML_NODE_CONNECT_SYMBOL= ".";	
	
	public static int BUFFER_SIZE = 8096 ;	
	/**
	 * Character whitelists for isInt, isLong and isNum; they only filter characters, and the parse
	 * call then decides validity.
	 */
	public static String VAR_INT = "-0123456789";
	public static String VAR_LONG = "-0123456789";
	public static String VAR_NUM = "-0123456789.";	
	public static String VALUE_EMPTY_REPLACER = "NaN";
	
	public static String UA_IP = "127.1.0.1";
	public static String UA_AGENT = "Mozilla/4.0(compatible; VDCS.java 1.0; VOS 1.0; DCS;)";
	
	public static final SimpleDateFormat FD_Date = new SimpleDateFormat("yyyy-MM-dd");
	public static final SimpleDateFormat FD_Time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	
	/**
	 * 较验类
	 **/
	//判断字符串是否为空 或 null[String型]
	public static boolean isEmpty(String strer) {
		// Checks null first, so a null argument returns true instead of throwing.
		return strer == null || strer.length() == 0;
	}

	//过虑参数空格[String型]
	public static String toTrim(String strer) {
		return strer.trim();
	}

	//格式化指定数据为字节型
	public static byte toByte(String strer) {
		byte reByte = 0;

		// The round-trip through a byte cast rejects values outside -128..127, e.g. "200" casts to
		// -56, the comparison fails and 0 is returned.
		if (utilCommon.isInt(strer) && toInt(strer) == (byte) toInt(strer))
			reByte = Byte.parseByte(strer);

		return reByte;
	}

	//格式化指定数据为整型
	public static int toInt(String strer) {
		int reInt = 0;

		// Invalid or out-of-range input yields 0, so a 0 result does not show whether the text was
		// "0" or unparsable.
		if (utilCommon.isInt(strer))
			reInt = Integer.parseInt(strer);

		return reInt;
	}

	//格式化指定数据为长整型
	public static long toLong(String strer) {
		long reLong = 0;

		if (utilCommon.isLong(strer))
			reLong = Long.parseLong(strer);

		return reLong;
	}

	//格式化指定数据为数值型
	public static double toNum(String strer) {
		double reNum = 0;

		if (utilCommon.isNum(strer))
			reNum = Double.parseDouble(strer);

		return reNum;
	}

	//较验指定数据为整型
	public static boolean isInt(String strer) {
		boolean result = false;

		// Every character must be a sign or digit, and the whole must parse as an int.
		if ((strer == null) || (strer.equals("")))
			return result;

		for (int i = 0; i < strer.length(); i++) {
			if (VAR_INT.indexOf(strer.substring(i, i + 1)) < 0)
				return result;
		}

		// The parse rejects strings that pass the character filter but are malformed, such as "-"
		// or "1-2", and values beyond int range such as "3000000000".
		try { Integer.parseInt(strer); } catch (NumberFormatException e) { return result; }
		return true;
	}

	//较验指定数据为长整型
	public static boolean isLong(String strer) {
		boolean result = false;

		if ((strer == null) || (strer.equals("")))
			return result;

		for (int i = 0; i < strer.length(); i++) {
			if (VAR_LONG.indexOf(strer.substring(i, i + 1)) < 0)
				return result;
		}

		// Same two-stage check as isInt, with the wider long range, so "3000000000" passes here.
		try { Long.parseLong(strer); } catch (NumberFormatException e) { return result; }
		return true;
	}

	//较验指定数据为数值型
	public static boolean isNum(String strer) {
		boolean result = false;

		if ((strer == null) || (strer.equals("")))
			return result;

		for (int i = 0; i < strer.length(); i++) {
			if (VAR_NUM.indexOf(strer.substring(i, i + 1)) < 0)
				return result;
		}

		// "5." is accepted; "-", "1-2", "." and "1.2.3" do not parse and are rejected.
		try { Double.parseDouble(strer); } catch (NumberFormatException e) { return result; }
		return true;
	}

	//自动追加扩展名>>[String型]
	public static String toExt(String name) {
		String re = name;
		// ins returns 0 when the suffix is absent, e.g. "app.log" keeps ".log" and stays
		// unchanged, while "app" gets ".xcml" and becomes "app.xcml".
		if (ins(utilCommon.EXT_GATHER, utilCommon.right(name, 4)) < 1)
			re += utilCommon.EXT_CONFIG;

		return re;
	}

	/**
	 * 字符操作类
	 **/

	//取字符串长度[String型]
	public static int len(String strer) {
		return strer.length();
	}

	//取左边n个字符[String型]
	public static String left(String strer, int strnum) {
		// strnum must lie between 0 and the length, otherwise substring throws.
		return strer.substring(0, strnum);
	}

	//取右边n个字符[String型]
	public static String right(String strer, int strnum) {
		int tmpLen = strer.length();
		// When strnum is at least the length, the start index is clamped to 0 and the whole string
		// comes back.
		return strer.substring(tmpLen > strnum ? tmpLen - strnum : 0);
	}

	//取字符串倒序[String型]
	public static String toReverse(String strer) {
		StringBuffer sb = new StringBuffer(strer);
		return sb.reverse().toString();
	}

	//取字符在源字符串中的位置[String型]
	public static int inStr(String strer, String strSymbol) {
		// Converts indexOf to a 1-based position, so 0 means not found and "abc" with "b" gives 2.
		return strer.indexOf(strSymbol) + 1;
	}
	//取字符在源字符串中的位置[String型]
	public static int ins(String strer, String strSymbol) {
		return strer.indexOf(strSymbol) + 1;
	}

	//取特定分隔符的字符在源字符串中的位置[String型]
	public static int inPart(String strer, String strvar) {
		return utilCommon.inp(strer, strvar, ",");
	}

	//取特定分隔符的字符在源字符串中的位置[String型]
	public static int inPart(String strer, String strvar, String strSymbol) {
		return utilCommon.inp(strer, strvar, strSymbol);
	}

	//取特定分隔符的字符在源字符串中的位置[String型]
	public static int inp(String strer, String strvar) {
		return utilCommon.inp(strer, strvar, ",");
	}

	//取特定分隔符的字符在源字符串中的位置[String型]
	public static int inp(String strer, String strvar, String strSymbol) {
		// Padding both sides with the separator makes only whole items match, e.g. "b" in "a,b,c"
		// searches ",a,b,c," for ",b," and returns 3, while "a" in "ab,c" returns 0.
		return (strSymbol + strer + strSymbol).indexOf(strSymbol + strvar + strSymbol)
				+ 1;
	}

    //字符截取字符[String型]
    public static String toSubstr(String strer, int strPlace1) {
		// strPlace1 is 1-based, so toSubstr("hello", 2) gives "ello".
		return strer.substring(strPlace1 - 1);
	}

    //字符截取字符[String型]
    public static String toSubstr(String strer, int strPlace1, int strPlace2) {
		// Start is 1-based and end is inclusive, e.g. toSubstr("hello", 2, 4) takes substring(1,
		// 4) and returns "ell".
		return strer.substring(strPlace1 - 1, strPlace2);
	}

    //字符截取字符[String型]
    public static String substr(String strer, int strPlace1) {
		return strer.substring(strPlace1 - 1);
	}

    //字符截取字符[String型]
    public static String substr(String strer, int strPlace1, int strPlace2) {
		return strer.substring(strPlace1 - 1, strPlace2);
	}

	//取特定分隔符的字符与数组[String型]
	public static String[] toSplitString(String strer, String strMark) {
		String[] reArray = null;
		// Null or blank input returns null here, whereas toSplit returns an empty array for "".
		if (strer != null && !strer.trim().equals(""))

		{
			// Every character of strMark acts as a delimiter and empty tokens are dropped, so
			// "a,,b" split on "," gives ["a", "b"].
			StringTokenizer st = new StringTokenizer(strer, strMark);
			reArray = new String[st.countTokens()];
			int i = 0;
			while (st.hasMoreTokens()) {
				reArray[i] = st.nextToken();
				i++;
			}
		}

		return reArray;
	}

	//取特定分隔符的字符与数组[String型]
	public static String[] toSplit(String strer, String strMark) {
		// Only null returns null; an empty or delimiter-only string yields a zero-length array.
		if (strer == null)
			return null;
		StringTokenizer st = new StringTokenizer(strer, strMark);
		ArrayList<String> tmpArrayList = new ArrayList<String>();

		while (st.hasMoreTokens()) {
			tmpArrayList.add(st.nextToken());
		}

		String[] reArray = new String[tmpArrayList.size()];
		for (int i = 0; i < tmpArrayList.size(); i++) {
			reArray[i] = tmpArrayList.get(i);
		}

		return reArray;
	}

	//替换字符[String型]
	public static String toReplace(String strer, String strold, Object strnew) {
		return utilCommon.r(strer, strold, String.valueOf(strnew));
	}

	//替换字符[String型]
	public static String r(String strer, String strold, Object strnew) {
		// String.valueOf selects the String overload and turns a null replacement into the text
		// "null".
		return utilCommon.r(strer, strold, String.valueOf(strnew));
	}

	//替换字符[String型]
	public static String r(String strer, String strold, String strnew) {
		// String.replace substitutes every occurrence literally, with no regular-expression
		// handling.
		return strer.replace(strold, strnew);
	}


	//替换字符（源字符串，替换字符，替换成的字符）加了处理功能能避免源字符串中的 "$" "\"  字符串出现的问题[String型]
	public static String toReplaces(String strer, String strold, String strnew) {
		StringBuffer sb = new StringBuffer();
		int lengthOfSource = strer.length();
		int lengthOfOld = strold.length();
		int posStart = 0;

		int pos;
		// Matching is literal and scanning resumes after each replaced span, so inserted text is
		// never rescanned, e.g. "a$a" with "a" to "$b" gives "$b$$b".
		while ((pos = strer.indexOf(strold, posStart)) >= 0) {
			sb.append(strer.substring(posStart, pos));
			sb.append(strnew);
			posStart = pos + lengthOfOld;
		}

		// Appends the tail after the last match; when the source ends with a match, nothing
		// remains to add.
		if (posStart < lengthOfSource) {
			sb.append(strer.substring(posStart));
		}

		return sb.toString();
	}

	//替换字符[String型]
	public static String toDisp(String strer, String strold, Object strnew) {
		// Wraps the name as "{$name}", e.g. toDisp("Hi {$user}", "user", "Ann") returns "Hi Ann".
		return r(strer, "{$" + strold + "}", String.valueOf(strnew));
	}

	//替换字符[String型]
	public static String rd(String strer, String strold, Object strnew) {
		return r(strer, "{$" + strold + "}", String.valueOf(strnew));
	}

	//替换字符[String型]
	public static String rd(String strer, String strold, String strnew) {
		return r(strer, "{$" + strold + "}", strnew);
	}

	//替换字符[String型]
	public static String rv(String strer, String strold, Object strnew) {
		// Uses a bare "{name}" marker without "$", so rv("Hi {user}", "user", "Ann") returns "Hi
		// Ann".
		return r(strer, "{" + strold + "}", String.valueOf(strnew));
	}

	//替换字符[String型]
	public static String rv(String strer, String strold, String strnew) {
		return r(strer, "{" + strold + "}", strnew);
	}

}
