/*
 * Compile-time constants: base addresses of the server endpoints the app calls, some ending in "?"
 * so query text can be appended, an image root, and the item count for each list load.
 */
package com.welmelor.consts;

/**
 * 基本常量
 * 
 */

public class Consts {
	public static final String CASHDOMAIN = "http://w.posvendor.example/w/webservice.php?";
	public static final String CASHDOMAIN2 = "http://w.posvendor.example/kktv4/wsv4.php?";
	public static final String DOMAIN = "http://ec.posvendor.example/";
	public static final String DOMAIN_W = "http://g.posvendor.example/";
	public static final String DOMAIN_ = "http://g.posvendor.example/zwp/api.php";
	public static final String DOMAIN_IMG = "http://g.posvendor.example/zwp/";
	
	

	public static final int LISTVIEW_COUNT = 10; // 每次加载的元素个数
}
