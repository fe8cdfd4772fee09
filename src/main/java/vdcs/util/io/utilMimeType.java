/*
 * Maps a file extension to a MIME type string. getTree builds a new extension-to-type tree, and
 * get fills the shared static treeContentType from it on its first call, then reuses that tree for
 * every later lookup. If a lookup gives an empty string, get falls back to "text/plain".
 */
package vdcs.util.io;

import vdcs.util.utilTree;

/**
 * Mime Type操作类。
 * 在HTTP通讯中传送的信息Mime Type带有可描述的文件类型，除了按文件类型形成的实际头外。
 * 本类提供一请求抽象方法，功能是为了通过传入的文件扩展名获取根据约定好的文件类型。
 * 他通过从一个映射类中去匹配来提供这项功能的。
 * @ClassName: utilMimeType
 */
public class utilMimeType {

	/** 缓存的内容类型(初始化后的) */
	public static utilTree treeContentType = null;

	/** 获取约定类型的映射类 */
	public static utilTree getTree() {
		// Each call builds a new tree, but get copies it only once, so entries added here reach
		// get only while the cache is still null.
		utilTree treeType = new utilTree();
		treeType.addItem("html", "text/html");
		treeType.addItem("j", "text/json");
		treeType.addItem("json", "text/json");
		treeType.addItem("x", "text/xml");
		treeType.addItem("xml", "text/xml");
		treeType.addItem("xcml", "text/xml");
		treeType.addItem("css", "text/css");
		treeType.addItem("js", "text/javascript");
		treeType.addItem("txt", "text/plain");
		treeType.addItem("gif", "image/gif");
		treeType.addItem("jpg", "image/jpeg");
		treeType.addItem("jpeg", "image/jpeg");
		treeType.addItem("png", "image/png");
		treeType.addItem("bmp", "image/bmp");
		treeType.addItem("ico", "image/x-icon");
		treeType.addItem("xsl", "application/xml");
		treeType.addItem("xslt", "application/xslt+xml");
		treeType.addItem("wml", "text/vnd.wap.wml");
		treeType.addItem("swf", "application/x-shockwave-flash");
		treeType.addItem("pdf", "application/pdf");
		treeType.addItem("mp3", "audio/mpeg");
		treeType.addItem("zip", "application/zip");
		treeType.addItem("rar", "application/rar");
		// get never swaps an unknown extension for this key; it falls back to text/plain instead.
		treeType.addItem("_", "application/octet-stream");
		return treeType;
	}

	/**
	 * 取指定文件扩展名的Mime Type。
	 * @param type 文件扩展名。
	 * @return Mime Type字符串。
	 * @Title: get
	 */
	public static String get(String type) {
		// 试图取缓存的content_type，如果缓存为空则初始化其内容
		if (treeContentType == null) {
			// Because get checks only for null, assigning the public field first replaces the
			// whole map.
			treeContentType = utilMimeType.getTree();
		}
		// 根据类映射表获取返回值
		String re = utilMimeType.treeContentType.getItem(type);
		// 如果没有获取到，默认为纯文本类型
		if (re.length() < 1) {
			// Example: "docx" is not listed, so get("docx") gives text/plain.
			re = "text/plain";
		}
		return re;
	}
}
