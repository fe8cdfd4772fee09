/*
 * Extracts selected element texts from an XML response into a map, using one XmlPull parser held
 * in static fields and reached through getInstance. parser() walks start tags in document order. A
 * code element whose text is not "0" ends parsing at once. Each tag named in replaceStrs has its
 * text stored under that name, and a later occurrence replaces an earlier one. Because the parser
 * is static, every call shares it.
 */
package com.welmelor.tool;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlParserUtil {
	static private XmlParserUtil parserUtil ;
	
	static private XmlPullParserFactory factory ;
	static private XmlPullParser parser ;
	/**
	 * Each construction recreates the shared factory and parser. If creation fails, parser keeps
	 * its earlier value, possibly null, and parser() then returns an empty map because its
	 * exception is caught.
	 */
	public XmlParserUtil(){
		try {
			factory = XmlPullParserFactory.newInstance() ;
			parser = factory.newPullParser() ;
		} catch (XmlPullParserException e) {
			e.printStackTrace() ;
		}
	}
	
	public static XmlParserUtil getInstance(){
		if(parserUtil==null){
			parserUtil = new XmlParserUtil() ;
		}
		return parserUtil ;
	}
	
	/**
	 * 功能：解析XML返回数据 param:xml source: return: code标签值为0，成功 其他，失败 注意：返回的HasMap中，
	 * 包含key一定包含 currentNode为最后出现值
	 */
	public HashMap<String, String> parser(String xml, ArrayList<String> replaceStrs) {
		String currentNode = ""; // 是用来标记XML此时所停留位置
		String value = "";
		HashMap<String, String> map = new HashMap<String, String>();
		if (xml == null) {
			return map;
		}
		// Any exception while reading, including a null replaceStrs, is caught and logged, and the
		// entries collected so far are returned.
		ByteArrayInputStream in = new ByteArrayInputStream(xml.getBytes());
		try {
			
			parser.setInput(in, "utf-8");
			
			int type = parser.getEventType();

			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					currentNode = parser.getName();
					if ("code".equals(currentNode)) {
						value = parser.nextText();
						if ("0".equals(value)) {
							map.put("code", "0");
						} else {
							map.put("code", value);
							// The map returned here holds code plus any entries read before it.
							return map;
						}
					} 
					// Names match exactly and case-sensitively; nextText moves the parser past the
					// element's end tag.
					for (String e : replaceStrs) {
						if(currentNode.equals(e)){
							value = parser.nextText();
							map.put(e, value) ;
						}
					}
					break;
				default:
					break;
				}
				type = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return map;
	}
}
