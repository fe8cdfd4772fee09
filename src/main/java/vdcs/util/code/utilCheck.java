/*
 * Checks strings against character rules: every check fails on null or empty text. Several also
 * fail when the first or last character is in a forbidden set, and then test each character
 * against a blacklist or a whitelist. The rule sets are public static fields, so changing one
 * changes every later call. The date checks share one SimpleDateFormat under a lock, setting the
 * requested pattern and strict parsing before each parse. isMobile leaves the number test to
 * utilCommon.isLong.
 */
package vdcs.util.code;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import vdcs.util.utilCommon;

public class utilCheck {
	// 标准
	public static SimpleDateFormat dateFormat = new SimpleDateFormat();// SimpleDateFormat非线程安全，建议使用apache的FastDateFormat
	/**
	 * Blacklist for isGeneral: any character found here fails the text, while spaces and
	 * parentheses are allowed, unlike in varSecureUnallowed.
	 */
	public static String varGeneralUnallowed = "$%*@&'\"<>[]{}~^?,\\!;#";
	/**
	 * Each noStart/noEnd field lists characters that may not come first or last; a one-character
	 * text is tested against both.
	 */
	public static String varGeneralnoStart = "._-";
	public static String varGeneralnoEnd = "._-";
	public static String varSecureUnallowed = "$%*@&'\" <>()[]{}~^?,\\!;#";
	public static String varSecurenoStart = "._-";
	public static String varSecurenoEnd = "._-";
	/**
	 * Whitelist for isKey: ASCII letters, digits and '-', and since '-' is also in
	 * varKeynoStart/varKeynoEnd it may only appear inside, so "a-b" passes and "-ab" fails.
	 */
	public static String varKey = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-";
	public static String varKeynoStart = "._-";
	public static String varKeynoEnd = "._-";
	/**
	 * The keyword and name blacklists also forbid '=' and '/', which varSecureUnallowed lets
	 * through.
	 */
	public static String varKeywordUnallowed = "$%*@&='\" <>()[]{}~^/?,\\!;#";
	public static String varKeywordnoStart = "._-";
	public static String varKeywordnoEnd = "._-";
	public static String varNameUnallowed = "$%*@&='\" <>()[]{}~^/?,\\!;#";
	public static String varNamenoStart = "._-";
	public static String varNamenoEnd = "._-";
	public static String varUsername = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-";
	public static String varUsernamenoStart = "._-";
	public static String varUsernamenoEnd = "._-";
	/**
	 * Adds '.' and '_' to the account characters, and isPassword applies no start or end rule, so
	 * "-a.b" passes.
	 */
	public static String varPassword = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789._-";
	public static String varEmailName = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789._-";
	public static String varEmailNamenoStart = "._-";
	public static String varEmailNamenoEnd = "._-";
	// 日期和时间
	public static String DateFormatPatternDate = "yyyy-MM-dd";
	public static String DateFormatPatternTime = "yyyy-MM-dd HH:mm:ss";

	// 普通
	/**
	 * 是否有效字符（非规范）
	 *
	 * @param text
	 * 被测值（字串）
	 * @return
	 * true：无异常 ；false：异常
	 */
	public static boolean isGeneral(String text)
	// 含有XML标签字符和 limit2；
	{
		// The empty check must run before substring(0, 1), which would throw on ""; with "a." the
		// end check fails because '.' is last, while "a.b" passes both edge checks.
		boolean result = false;
		// 空字串为不合理输入
		if (
			   text != null
			&& !text.equals("")
			// 首尾异常检测（在首尾时代表无者）
			&& varGeneralnoStart.indexOf(text.substring(0, 1)) <= -1
			&& varGeneralnoEnd.indexOf(text.substring(text.length() - 1)) <= -1
		) {
			// 语法检测
			for (int i = 0; i < text.length(); i++) {
				// Returns false at the first blacklisted character, so "a<b" stops at index 1.
				if (varGeneralUnallowed.indexOf(text.substring(i, i + 1)) > -1) {
					return result;
				}
			}
			return true;
		}
		return result;
	}

	/**
	 * 是否有效字符（规范）
	 *
	 * @param text
	 * 被测值（字串）
	 * @return
	 * true：无异常 ；false：异常
	 */
	public static boolean isSecure(String text) {
		// 含有XML标签字符和 esc2 limit2 ；
		boolean result = false;
		// 空字串为不合理输入
		if (
			   text != null
			&& !text.equals("")
			// 首尾异常检测（在首尾时代表无者）
			&& varSecurenoStart.indexOf(text.substring(0, 1)) <= -1
			&& varSecurenoEnd.indexOf(text.substring(text.length() - 1)) <= -1
		) {
			// 语法检测
			for (int i = 0; i < text.length(); i++) {
				if (varSecureUnallowed.indexOf(text.substring(i, i + 1)) > -1) {
					return result;
				}
			}
			return true;
		}
		return result;
	}

	/**
	 * 是否标准编码字符（键）
	 *
	 * @param text
	 * @return
	 */
	public static boolean isKey(String text)
	// 字母、数字、一些特殊字符
	{
		boolean result = false;
		if (
			   text != null
			&& !text.equals("")
			// 首尾异常检测
			&& varKeynoStart.indexOf(text.substring(0, 1)) <= -1
			&& varKeynoEnd.indexOf(text.substring(text.length() - 1)) <= -1
		) {
			// 语法检测

			for (int i = 0; i < text.length(); i++) {
				// Whitelist test: indexOf below zero means the character is missing from varKey,
				// so "ab_c" fails at '_'.
				if (varKey.indexOf(text.substring(i, i + 1)) < 0) {
					return result;
				}
			}
			return true;
		}
		return result;
	}

	/**
	 * 是否标准常用字符（键值）
	 *
	 * @param text
	 * 被测值（字串）
	 * @return
	 * true：无异常 ；false：异常
	 */
	public static boolean isKeyword(String text)
	// 含有XML标签字符
	{
		boolean result = false;
		if (
			   text != null
			&& !text.equals("")

			&& varKeywordnoStart.indexOf(text.substring(0, 1)) <= -1
			&& varKeywordnoEnd.indexOf(text.substring(text.length() - 1)) <= -1
		) {
			// 语法检测
			for (int i = 0; i < text.length(); i++) {
				if (varKeywordUnallowed.indexOf(text.substring(i, i + 1)) > -1) {
					return result;
				}
			}
			return true;
		}
		return result;
	}

	/**
	 * 是否标准常用字符（名称）
	 *
	 * @param text
	 * 被测值（字串）
	 * @return
	 * true：无异常 ；false：异常
	 */
	public static boolean isName(String text) {
		boolean result = false;
		if (
			   text != null
			&& !text.equals("")
			&& varNamenoStart.indexOf(text.substring(0, 1)) <= -1
			&& varNamenoEnd.indexOf(text.substring(text.length() - 1)) <= -1
		) {
			for (int i = 0; i < text.length(); i++) {
				if (varNameUnallowed.indexOf(text.substring(i, i + 1)) > -1) {
					return result;
				}
			}
			return true;
		}
		return result;
	}

	// 用户
	/**
	 * 是否标准账户（用户名）
	 *
	 * @param text
	 * 被测值（字串）
	 * @return
	 * true：无异常 ；false：异常
	 */
	public static boolean isAccount(String text) // 用户名
	{
		boolean result = false;
		if (
			   text != null
			&& !text.equals("")
			&& varUsernamenoStart.indexOf(text.substring(0, 1)) <= -1
			&& varUsernamenoEnd.indexOf(text.substring(text.length() - 1)) <= -1
		) {
			// 语法检测
			for (int i = 0; i < text.length(); i++) {
				// Same whitelist scan as isKey, but against varUsername, which holds the same
				// characters as varKey.
				if (varUsername.indexOf(text.substring(i, i + 1)) < 0) {
					return result;
				}
			}
			return true;
		}
		return result;
	}

	/**
	 * 是否标准密码
	 *
	 * @param text
	 * @return
	 */
	public static boolean isPassword(String text) // 密码
	{
		boolean result = false;
		if (
			   text != null
			&& !text.equals("")
		) {
			// 语法检测
			for (int i = 0; i < text.length(); i++) {
				// Only the whitelist applies here, with no edge check.
				if (varPassword.indexOf(text.substring(i, i + 1)) < 0) {
					return result;
				}
			}
			return true;
		}
		return result;
	}

	/**
	 * 是否标准手机号
	 *
	 * @param text
	 * 被测值（字串）
	 * @return
	 * true：无异常 ；false：异常
	 */
	public static boolean isMobile(String text) {
		boolean result = false;
		// The length must be exactly 11 and utilCommon.isLong must accept the text (11 digits
		// exceed an int). Nothing here checks the leading digits.
		if (
			   text != null
			&& !text.equals("")
			&& text.length() == 11
			&& utilCommon.isLong(text)
		) {
			result = true;
		}
		return result;
	}

	/**
	 * 是否标准邮箱名称
	 *
	 * @param text
	 * 被测值（字串）
	 * @return
	 * true：无异常 ；false：异常
	 */
	public static boolean isEmailName(String text) {
		boolean result = false;
		if (
			   text != null
			&& !text.equals("")
			&& varEmailNamenoStart.indexOf(text.substring(0, 1)) <= -1
			&& varEmailNamenoEnd.indexOf(text.substring(text.length() - 1)) <= -1
		) {
			// 语法检测
			for (int i = 0; i < text.length(); i++) {
				if (varEmailName.indexOf(text.substring(i, i + 1)) < 0) {
					return result;
				}
			}
			return true;
		}
		return result;
	}

	/**
	 * 是否标准邮箱地址
	 *
	 * @param text
	 * 被测值（字串）
	 * @return
	 * true：无异常 ；false：异常
	 */
	public static boolean isEmail(String text)
	// localpart@domain
	{
		// Null or empty text fails at once; otherwise the checks below decide.
		boolean result = (text != null && !text.equals("")) ? true : false;
		if (result) {
			// Trimming drops whitespace around the address, but a space, tab, CR or LF left inside
			// fails the check below.
			String email = text.trim(); // 空格
			int i = email.indexOf('@');
			if (result = (
				   i != -1
				&& i != 0
				&& i != email.length() - 1
				&& email.indexOf('@', i + 1) == -1 // 唯一
				&& email.indexOf(' ') == -1 // 无空格
				&& email.indexOf('\t') == -1
				&& email.indexOf('\n') == -1
				&& email.indexOf('\r') == -1
			)) {
				String domain = email.substring(i + 1); // 1.域名必须有分隔符
				// The domain needs a '.' that is not first or last: "b.c" has it at 1 and passes,
				// while "a@.bc" fails with the dot at 0.
				i = domain.indexOf('.');
				result = (
					   i != -1
					&& i != 0
					&& i != (domain.length() - 1)
				);
			}
		}
		return result;
	}

	// 日期
	/**
	 * 是否标准日期（“yyyy-MM-dd”）
	 *
	 * @param text
	 * 被测值（字串）
	 * @return
	 * true：无异常 ；false：异常
	 */
	public static boolean isDate(String text) {
		// Uses the date-only pattern "yyyy-MM-dd".
		return isDate(text, DateFormatPatternDate);
	}

	/**
	 * 是否标准日期，共享的 dateFormat 加锁使用
	 *
	 * @param text
	 * 被测值（字串）
	 *
	 * @param pattern
	 * 标准
	 * - 详见 DateFormatPatternDate 和 DateFormatPatternTime
	 *
	 * @return
	 * true：无异常 ；false：异常
	 */
	public static boolean isDate(String text, String pattern) {
		boolean result = false;
		Date validDate = null;

		// The lock keeps applyPattern, setLenient and parse together, so another thread cannot
		// swap the pattern between them.
		synchronized (dateFormat) {
			try {
				dateFormat.applyPattern(pattern);
				// Strict parsing rejects out-of-range fields such as month 13 instead of rolling
				// them into a later date.
				dateFormat.setLenient(false);
				// Null text skips parsing, and a ParseException leaves validDate null, so in both
				// cases the result stays false.
				validDate = (text != null) ? dateFormat.parse(text) : null;// 验证
			} catch (ParseException e) {}
			result = (validDate != null) ? true : result;
			return result;
		}
	}
}
