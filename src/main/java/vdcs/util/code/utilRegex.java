/*
 * Replaces or removes regex matches in text, taking replacement values from a utilTree. getPattern
 * compiles each regex once, case-insensitive and with DOTALL, and keeps it in a shared concurrent
 * map. The filter methods replace each whole match with the tree item named by capture group 1, so
 * their regexes must have that group. toClear deletes matches, and toConvertValue uses
 * Matcher.replaceAll.
 */
package vdcs.util.code;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import vdcs.util.utilCommon;
import vdcs.util.utilTree;

/**
 * 正则功能（正则表达式）
 *
 * <xmp>
 * 	<paths>
 * 		<rebase com=''>${runtime.SYS_VDCS}/.rebase</rebase>
 * 		<role>..</role>
 * 		<common>${user.path.role}/SYS/.vdcs/.rebase</common>
 * 		<importer HYS=''>${paths.common}/importer.ini</importer>
 * 		<components ref='lib(xml)'>${paths.common}/components/xml.ini</components>
 * 		<lib home=''>${paths.lib}/home/home.ini</lib>
 * 	</paths>
 * </xmp>
 */
public class utilRegex {

	// * 规范求值
	//   - PATTERN_PRE					特殊坐标符
	//   - PATTERN_VAR			常规替换

	// 以下全局变量
	public static Map<String, Pattern> mapPatterns = new ConcurrentHashMap<String, Pattern>();
	/**
	 * Reads without a lock first, then checks again inside the lock, so concurrent callers compile
	 * and store a regex only once; entries are never removed, so the map grows with each distinct
	 * regex.
	 */
	public static Pattern getPattern(final String regex) {
		Pattern p = mapPatterns.get(regex);
		if (p == null) {
			synchronized (mapPatterns) {
				p = mapPatterns.get(regex);
				if (p == null) {
					p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
					mapPatterns.put(regex, p);
				}
			}
		}
		return p;
	}
	public static Matcher toPatternMatcher(String text, String regex) {
		// Compiles fresh on each call, without the cache or flags, so this match is case-sensitive
		// unlike getPattern.
		return Pattern.compile(regex).matcher(text);
	}



	public static String toReplaceFilter(String text, utilTree tree, String regex) {
		// Null text becomes "", and a null tree returns the text unchanged.
		if (text == null) {
			text = "";
		} else if (tree != null) {
			String result = text;
			Matcher m = getPattern(regex).matcher(text);
			// Matching scans the original text while edits go to result, so inserted values are
			// never rescanned for placeholders.
			while (m.find()) {
				// 单次描述1-3次，需要有临时变量暂存
			    result = utilCommon.toReplace(result, m.group(0), tree.getItem(m.group(1)));
			}
			text = result;
		}
		return text;
	}

	// 特殊替换
	public static String toReplacePre(String text, utilTree tree) {
		return toReplaceFilter(text, tree, utilCommon.PATTERN_PRE);
	}

	// 常规替换
	public static String toReplaceVar(String text, utilTree tree) {
		return toReplaceFilter(text, tree, utilCommon.PATTERN_VAR);
	}

	// 校对替换，不含默认值
	public static String toDisplaceFilter(String text, utilTree tree, String regex) {
		if (text == null) {
			text = "";
		} else if (tree != null) {
			String result = text;
			Matcher m = getPattern(regex).matcher(text);
			while (m.find()) {
				// 存在
				if (tree.isItem(m.group(1))) {
					// 单次描述1-3次，需要有临时变量暂存
					result = utilCommon.toReplace(result, m.group(0), tree.getItem(m.group(1)));
				}
			}
			text = result;
		}
		return text;
	}

	/**
	 * 清除VAR（以正则方式过滤）
	 * @param text
	 * @return outcome
	 */
	public static String toClear(String text, String regex) {
		String result;
		if (text == null) {
			result = "";
		} else {
			result = text;
			Matcher m = getPattern(regex).matcher(text);
			while (m.find()) {
				// Each match found in the original text is replaced with "" in result.
				result = utilCommon.toReplace(result, m.group(0), "");
			}
		}
		return result;
	}

	/**
	 * Replace all matches of the pattern in the text with the value.
	 *
	 * @param text
	 *            text
	 * @return replaced text, or empty if nothing matches
	 */
	public static String toConvertValue(String text, String regex, String value) {
		String result = "";
		Matcher m = getPattern(regex).matcher(text);
		// With no match the result is "", not the original text, so toConvertValue("abc", "x",
		// "y") gives ""; replaceAll resets the matcher, so find only tests that a match exists.
		if (m.find()) {
			result = m.replaceAll(value);
		}
		return result;
	}

}
