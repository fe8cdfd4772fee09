package vdcs.util;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.security.SecureRandom;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

/**
 * 字符处理和编译
 *
 */
public class utilCode
{
	// 日期格式化
	private static SimpleDateFormat dateFormat = new SimpleDateFormat();
	// 数字格式化
	private static DecimalFormat numberFormat = new DecimalFormat();
	public static String URL_P = "?";
	public static String URL_P1 = "&";
	public static String URL_P2 = "=";
	// 截取计数用（一个汉字两个字节）
	private static final Charset CHARSET_CUT = Charset.forName("GBK");

	/**
	 * 截取String中指定的字符数量
	 * 
	 * @param strer 字符
	 * @param strnum 截取数量
	 * @return 截取的字符
	 */
	public static String toCut(String strer, int strnum)
	{
		return toCut(strer, strnum, utilCommon.SYMBOL);
	}

	/**
	 * 截取String中指定的字符数量
	 * 
	 * @param strer 字符
	 * @param strnum 截取数量
	 * @param strsymbol 末尾替换的符号
	 * @return 截取的字符
	 */
	public static String toCut(String strer, int strnum, String strsymbol)
	{
		if(strer == null)
		{
			strer = "";
		}
		else if(strnum < 1 || strnum >= strer.length() * 2)
		{
		}
		else
		{
			// 转字节
			byte[] tmpByte = strer.getBytes(CHARSET_CUT);
			// Counting is in GBK bytes, whatever the platform charset: a negative (non-ASCII) lead
			// byte starts a two-byte character, counted as two columns and skipped as two bytes.
			if(strnum < tmpByte.length)
			{
				// A null symbol, or the literal "null", takes the default symbol.
				if(strsymbol == null || strsymbol.equals("null"))
				{
					strsymbol = utilCommon.SYMBOL;
				}
				int tmpnum = strnum;
				int tmpindex = 0;
				// 取指定的字节数
				while((tmpnum > 0) && (tmpindex <= tmpByte.length))
				{
					if(tmpByte[tmpindex] < 0)
					{
						tmpnum = tmpnum - 2;
						tmpindex = tmpindex + 2;
					}
					else
					{
						tmpnum--;
						tmpindex++;
					}
				}
				// Example: "abcdef" with limit 3 keeps "abc" and appends the symbol because bytes
				// remain.
				String re = new String(tmpByte, 0, tmpindex, CHARSET_CUT);
				if(tmpByte.length > tmpindex)
				{
					re += strsymbol;
				}
				strer = re;
			}
		}
		return strer;
	}

	/**
	 * 取字符串字节长度
	 * 
	 * @param strer 字符
	 * @return 字节长度
	 */
	public static int toLength(String strer)
	{
		return strer.getBytes().length;
	}

	/**
	 * 转日期
	 * 
	 * @param str 字符（yyyy-MM-dd）
	 * @return 日期
	 */
	public static Date toDate(String str)
	{
		return toDate(str, null);
	}

	/**
	 * 转日期
	 * 
	 * @param str 字符（yyyy-MM-dd）
	 * @param fmtPattern 字符格式
	 * @return 日期
	 */
	public static Date toDate(String str, String fmtPattern)
	{
		Date reDate = null;
		// 日期字符格式
		if(fmtPattern == null)
		{
			fmtPattern = "yyyy-MM-dd";
		}
		// 转日期
		synchronized(dateFormat)
		{
			dateFormat.applyPattern(fmtPattern);
			// Strict parsing rejects dates such as 2020-02-30 instead of rolling them over; on
			// failure null is returned.
			dateFormat.setLenient(false);
			try
			{
				reDate = dateFormat.parse(str);
			}
			catch(ParseException e)
			{
				VDCSException.eUtil(e, str);
			}
			return reDate;
		}
	}

	/**
	 * 转数字
	 * 
	 * @param str 字符
	 * @return 数值
	 */
	public static Number toNumber(String str)
	{
		return toNumber(str, null);
	}

	/**
	 * 转数字
	 * 
	 * @param str 字符（########.##）
	 * @param fmtPattern 数字格式
	 * @return 数值
	 */
	public static Number toNumber(String str, String fmtPattern)
	{
		// Null input and unparseable input both return 0.
		Number re = 0;
		if(str == null)
		{
			return re;
		}
		// 数字字符格式
		if(fmtPattern == null)
		{
			fmtPattern = "###########.##";
		}
		// 转数字
		synchronized(numberFormat)
		{
			numberFormat.applyPattern(fmtPattern);
			try
			{
				re = numberFormat.parse(str);
			}
			catch(ParseException e)
			{
				VDCSException.eUtil(e, str);
			}
			return re;
		}
	}

	/**
	 * 转金额
	 * 
	 * @param str 字符
	 * @return 金额
	 */
	public static double toPrice(String str)
	{
		return utilCommon.toNum(String.valueOf(toNumber(str, null)));
	}

	/**
	 * 转货币型
	 * 
	 * @param strer 数值
	 * @return 货币字符
	 */
	public static String toMoney(double strer)
	{
		return toNumberString(strer, 2);
	}

	/**
	 * 转货币型
	 * 
	 * @param strer 数值
	 * @return 货币字符
	 */
	public static String toEmoney(double strer)
	{
		return toNumberString(strer, 2);
	}

	/**
	 * 转字符（数值，指定保留小数点位数）
	 * 
	 * @param strer 数值
	 * @param strlen 保留小数点位数
	 * @return 数字型字符
	 */
	public static String toNumberString(double strer, int strlen)
	{
		String tmp = BigDecimal.valueOf(strer).setScale(Math.max(1, BigDecimal.valueOf(strer).scale())).toPlainString();
		String re = tmp;
		// 截取小数点
		if((tmp.length() - tmp.lastIndexOf(".") - 1) > strlen)
		{
			String[] aryNum = tmp.split("\\.");
			tmp = aryNum[0] + (strlen > 0 ? "." + aryNum[1].substring(0, strlen) : "");
			re = tmp;
		}
		return re;
	}

	/**
	 * 转存储型
	 * 
	 * @param strer 字节数
	 * @return 存储字符
	 */
	public static String toSize(long strer)
	{
		String re = strer + "B";
		// 以B为单位
		double tmpSize = strer;
		// 以KB为单位
		if(tmpSize > 1024)
		{
			tmpSize = tmpSize / 1024;
			re = toNumberString(tmpSize, 2) + "KB";
		}
		// 以MB为单位
		if(tmpSize > 1024)
		{
			tmpSize = tmpSize / 1024;
			re = toNumberString(tmpSize, 2) + "MB";
		}
		return re;
	}

	/**
	 * 转HTML型
	 * 
	 * @param strer 字符
	 * @return 字符
	 */
	public static String toHTML(String strer)
	{
		return toHTML(strer, 1, 0);
	}

	/**
	 * 转HTML型
	 * 
	 * @param strer 字符
	 * @param type 处理类型（1=文本，2=解释）
	 * @return 字符
	 */
	public static String toHTML(String strer, int type)
	{
		return toHTML(strer, type, 0);
	}

	/**
	 * 转HTML型
	 * 
	 * @param strer 字符
	 * @param type 处理类型（1=文本，2=解释）
	 * @param cute 截取数量
	 * @return 字符
	 */
	public static String toHTML(String strer, int type, int cute)
	{
		String re;
		if(strer == null)
		{
			re = "";
		}
		else
		{
			// The apostrophe and quote are replaced before "<" and ">", and no step escapes "&",
			// so existing entities pass through unchanged.
			re = utilCommon.toReplace(strer.trim(), "'", "&#39;");
			re = utilCommon.toReplace(re, "\"", "&quot;");
			re = utilCommon.toReplace(re, "\\", "&#92;");
			re = utilCommon.toReplace(re, "<", "&lt;");
			re = utilCommon.toReplace(re, ">", "&gt;");
			switch(type)
			{
				// 文本
				case 1:
					re = utilCommon.toReplace(re, "\t", "&nbsp;");
					re = utilCommon.toReplace(re, "\n", "");
					re = utilCommon.toReplace(re, "\r", "");
					break;
				// 解释
				case 2:
					re = utilCommon.toReplace(re, "\t", "&nbsp; &nbsp; &nbsp; &nbsp; ");
					re = utilCommon.toReplace(re, "\n", "<br>" + utilCommon.NEWLINE);
					re = utilCommon.toReplace(re, "\r", "");
					break;
			}
			// The cut runs after escaping, so the limit counts entity text such as "&lt;" and may
			// split one.
			if(cute > 0)
			{
				re = toCut(re, cute);
			}
		}
		return re;
	}
	/**
	* 输出页面（文本格式）
	*   @param strer 文本
	*   @return 字符
	**/
	public static String toHTMLText(String strer)
	{
		return toHTML(strer, 1, 0);
	}
	/**
	* 输出页面（文本格式）
	*   @param strer 文本
	*   @param cute 截取长度
	*   @return 字符
	**/
	public static String toHTMLText(String strer, int cute)
	{
		return toHTML(strer, 1, cute);
	}
	/**
	* 输出页面（解释格式）
	*   @param strer 文本
	*   @return 字符
	**/
	public static String toHTMLExplain(String strer)
	{
		return toHTML(strer, 2, 0);
	}
	/**
	* 输出页面（解释格式）
	*   @param strer 文本
	*   @param cute 截取长度
	*   @return 字符
	**/
	public static String toHTMLExplain(String strer, int cute)
	{
		return toHTML(strer, 2, cute);
	}
	/**
	* 输出页面（备注格式）
	*   @param strer 字符
	*   @return 字符
	**/
	public static String toHTMLRemark(String strer)
	{
		return toHTMLRemark(strer, 0);
	}
	/**
	* 输出页面（备注格式）
	*   @param strer 字符
	*   @param cute 截取长度
	*   @return 字符
	**/
	public static String toHTMLRemark(String strer, int cute)
	{
		String	s;
		if((strer == null)||(strer.equals("")))
		{
			s = "";
		}
		else
		{
			String re = strer.trim();
			if(cute > 0)
			{
				re = toCut(re, cute);
			}
			re = utilCommon.toReplace(re, "\t", "&nbsp; &nbsp; &nbsp; &nbsp; ");
			re = utilCommon.toReplace(re, "\n", "<br>" + utilCommon.NEWLINE);
			s = utilCommon.toReplace(re, "\r", "");
		}
		return s;
	}

	/**
	 * 转Form输入型
	 * 
	 * @param strer 字符
	 * @return 字符
	 */
	public static String toFormInput(String strer)
	{
		String re;
		if((strer == null)||strer.equals(""))
		{
			re = "";
		}
		else
		{
			re = utilCommon.toReplace(strer.trim(), "'", "&#39;");
			re = utilCommon.toReplace(re, "\"", "&quot;");
			re = utilCommon.toReplace(re, "\\", "&#92;");
			re = utilCommon.toReplace(re, "<", "&lt;");
			re = utilCommon.toReplace(re, ">", "&gt;");
		}
		return re;
	}

	/**
	 * 转Form备注型
	 * 
	 * @param strer 字符
	 * @return 字符
	 */
	public static String toFormTextarea(String strer)
	{
		String re;
		if((strer == null)||(strer.equals("")))
		{
			re = "";
		}
		else
		{
			re = utilCommon.toReplace(strer.trim(), "'", "&#39;");
			re = utilCommon.toReplace(re, "\"", "&quot;");
			re = utilCommon.toReplace(re, "<", "&lt;");
			re = utilCommon.toReplace(re, ">", "&gt;");
		}
		return re;
	}

	/**
	 * 转Form隐藏型
	 * 
	 * @param strer 字符
	 * @return 字符
	 */
	public static String toFormHidden(String strer)
	{
		return toFormInput(strer);
	}

	/**
	 * 转Form选择型
	 * 
	 * @param strer 字符
	 * @return 字符
	 */
	public static String toFormValue(String strer)
	{
		return toFormInput(strer);
	}

	/**
	 * 转Form编辑器
	 * 
	 * @param strer 字符
	 * @return 字符
	 */
	public static String toFormEditor(String strer)
	{
		return toFormEditor(strer, 0);
	}

	/**
	 * 转Form编辑器
	 * 
	 * @param strer 字符
	 * @param strtype 转换类型
	 * @return 字符
	 */
	public static String toFormEditor(String strer, int strtype)
	{
		String re;
		if((strer == null)||(strer.equals("")))
		{
			re = "";
		}
		else
		{
			re = utilCommon.toReplace(strer.trim(), "'", "&#39;");
			re = utilCommon.toReplace(re, "\"", "&quot;");
			re = utilCommon.toReplace(re, "<", "&lt;");
			re = utilCommon.toReplace(re, ">", "&gt;");
			re = utilCommon.toReplace(re, "\\", "&#92;");
			re = utilCommon.toReplace(re, "\n", "\\n");
			re = utilCommon.toReplace(re, "\r", "");
		}
		return re;
	}

	/**
	 * 转Form编辑器
	 * 
	 * @param strer 字符
	 * @return 字符
	 */
	public static String toFormEditorHTML(String strer)
	{
		return toFormEditorHTML(strer, 0);
	}

	/**
	 * 转Form编辑器
	 * 
	 * @param strer 字符
	 * @param strtype 转换类型
	 * @return 字符
	 */
	public static String toFormEditorHTML(String strer, int strtype)
	{
		String re;
		if(strer == null)
		{
			re = "";
		}
		else
		{
			// Backslash must be doubled first; doing it later would double the backslashes added
			// by the following replacements.
			re = utilCommon.toReplace(strer.trim(), "\\", "\\\\");
			re = utilCommon.toReplace(re, "/", "\\/");
			re = utilCommon.toReplace(re, "'", "\\'");
			re = utilCommon.toReplace(re, "\"", "\\\"");
			re = utilCommon.toReplace(re, "\n", "\\n");
			re = utilCommon.toReplace(re, "\r", "");
		}
		return re;
	}

	/**
	 * 转数据库用
	 * 
	 * @param strer 字符
	 * @return 字符
	 */
	public static String toSQL(String strer)
	{
		String re;
		if(strer == null)
		{
			re = "";
		}
		else
		{
			re = utilCommon.toReplace(strer, "\\", "\\\\");
			re = utilCommon.toReplace(re, "'", "\\'");
		}
		return re;
	}

	/**
	 * 转脚本型
	 * 
	 * @param strer 字符
	 * @return 字符
	 */
	public static String toJS(String strer)
	{
		String s;
		if(strer == null)
		{
			s = "";
		}
		else
		{
			String re = utilCommon.toReplace(strer, "\\", "\\\\");
			re = utilCommon.toReplace(re, "'", "\\'");
			re = utilCommon.toReplace(re, "\"", "\\\"");
			re = utilCommon.toReplace(re, "\n", "\\n");
			s = utilCommon.toReplace(re, "\r", "");
		}
		return s;
	}

	/**
	 * 转XML值
	 * 
	 * @param strer 字符
	 * @return XML值转换结果
	 */
	public static String toXMLValue(String strer)
	{
		String re = strer;
		// Text already starting with a CDATA opener, or ending with its closer, is left as is.
		if(!re.startsWith("<![CDATA[") && !re.endsWith("]]>"))
		{
			if((re.indexOf("<") > -1) || (re.indexOf(">") > -1) || (re.indexOf("&") > -1) 
				|| (re.indexOf("'") > -1) || (re.indexOf("\"") > -1) 
				|| (re.indexOf("\r") > -1) || (re.indexOf("\n") > -1))
			{
				re = "<![CDATA[" + re + "]]>";
			}
		}
		return re;
	}

	/**
	 * URL编码
	 * 
	 * @param strer 字符
	 * @return URL编码字符
	 */
	public static String urlEncode(String strer)
	{
		String re = "";
		try
		{
			re = URLEncoder.encode(strer, utilCommon.CHARSET_ENCODE);
		}
		catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return re;
	}

	/**
	 * URL解码
	 * 
	 * @param strer URL
	 * @return 字符
	 */
	public static String urlDecode(String strer)
	{
		String re = "";
		try
		{
			re = URLDecoder.decode(strer, utilCommon.CHARSET_ENCODE);
		}
		catch(UnsupportedEncodingException e)
		{
		}
		return re;
	}

	/**
	 * 设置URL链接
	 * 
	 * @param url 链接地址
	 * @param tParam 参数
	 * @return 设置参数后的URL链接
	 */
	public static String urlLink(String url, utilTree tParam)
	{
		return urlLink(url, urlParams(tParam));
	}

	/**
	 * 设置URL链接
	 * 
	 * @param url 链接地址
	 * @param params 参数
	 * @return 设置参数后的URL链接
	 */
	public static String urlLink(String url, String params)
	{
		if(params != null && !params.equals(""))
		{
			String lastChar = utilCommon.right(url, 1);
			// Adds "?" when none is present, otherwise "&" unless the URL already ends in "?" or
			// "&". "a?x=1" plus "y=2" gives "a?x=1&y=2".
			if(utilCommon.inStr(url, URL_P) < 1)
			{
				url += URL_P;
			}
			else if(!URL_P1.equals(lastChar) && !URL_P.equals(lastChar))
			{
				url += URL_P1;
			}
			url += params;
		}
		return url;
	}

	/**
	 * URL参数
	 * 
	 * @param tParam 参数
	 * @return 字符串（参数&名=编码值）
	 */
	public static String urlParams(utilTree tParam)
	{
		String params = "";
		int param_count = 0;
		if(tParam == null)
		{
			param_count = 0;
		}
		else
		{
			param_count = tParam.getCount();
		}
		if(param_count > 0)
		{
			String key;
			tParam.doBegin();
			for(int t=0; t<param_count; t++)
			{
				key = tParam.getItemKey();
				params += URL_P1 + key + URL_P2 + urlEncode(tParam.getItemValue());
				tParam.doMove();
			}
			// Drops the leading "&" added before the first pair; keys are not encoded, values are.
			params = params.substring(1);
		}
		return params;
	}

	/**
	 * 得到随机数
	 * 
	 * @param strnum 随机数长度
	 * @return 字符
	 */
	public static String getRandomNum(int strnum)
	{
		Random random = new SecureRandom();
		int tmpBase = 1;
		for(int i = 1; i < strnum; i++)
		{
			tmpBase = tmpBase * 10;
		}
		// Picks a leading digit from 1 to 9. For strnum 4: tmpBase is 1000 and the result lies
		// between 1000 and 9999. tmpBase overflows int beyond ten digits.
		int tmpDigit = Math.abs(random.nextInt() % 10);
		if(tmpDigit < 1)
		{
			tmpDigit = 1;
		}
		int tmpLead = tmpBase * tmpDigit;
		return String.valueOf(Math.abs(random.nextInt() % tmpBase) + tmpLead);
	}

	/**
	 * 得到随机数
	 * 
	 * @param strlength 随机数长度
	 * @return 随机数
	 */
	public static String getRandom(int strlength)
	{
		return getRandom(0, strlength);
	}

	/**
	 * 得到随机数
	 * 
	 * @param strtype 类型（0=数字，1=小写字母，2=大写字母，3=特殊字符）
	 * @param strlength 随机数长度
	 * @return 随机数
	 */
	public static String getRandom(int strtype, int strlength)
	{
		String re = "";
		String tmpchars = "0123456789";
		// 字母
		if(strtype > 0)
		{
			tmpchars += "abcdefghijklmnopqrstuvwxyz";
			// 大写
			if(strtype > 1)
			{
				tmpchars += "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
			}
			// 字符控制
			if(strtype > 2)
			{
				tmpchars += "~!@#$%^&*?:;,.+=/\\(){}<>[]";
			}
		}
		int tmplength = tmpchars.length();
		// 得到随机数
		Random random = new SecureRandom();
		for(int i = 0; i < strlength; i++)
		{
			// Math.abs on the remainder keeps n within 0 to length-1. The pool grows by type: 10,
			// 36, 62, then 62 plus the symbol set.
			int n = Math.abs(random.nextInt() % tmplength);
			re += tmpchars.substring(n, n + 1);
		}
		return re;
	}
}
