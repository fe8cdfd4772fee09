/*
 * App-wide static settings; every field except ISUPDATA can be reassigned at runtime.
 */
package com.welmelor.biz;

public class Const {
	public static boolean ISCHINA = true;
	public static int MINVELOCITY = 10;
	public static int MOVEDISTANCE=0;
	public final static String ISUPDATA = "updata";
}
