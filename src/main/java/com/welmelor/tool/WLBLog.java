/*
 * Both i overloads have empty bodies, so calls log nothing.
 */
package com.welmelor.tool;

import android.content.Context;

/**
 * <p>类目: Log管理类
 */
public class WLBLog {

	public static void i(String str){
	}
	
	public static void i(Context context, String str){
	}
}
