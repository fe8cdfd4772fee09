/*
 * Offers one static entry point for the data-service environment: system time and date strings,
 * URL building and coding, paths under PATH_ROOT, and logging. Each call forwards to utilTime,
 * utilCode or VDCSLog. It extends utilCommon and uses the NEWLINE inherited from it.
 */
package vdcs.util;

import java.util.Date;

import vdcs.util.time.utilTime;

/*************************
 * 数据服务环境 DCS (DataService)
 */
public class DCS extends utilCommon {
	public static boolean ISINIT = false;
	public static String PATH_ROOT = "/";

	public static long sys_timem() { return System.currentTimeMillis(); }	
	
	public static Date sys_Date() { return new Date(System.currentTimeMillis()); }
	public static String sys_date() { return utilTime.toConvert(sys_Date(), 2); }
	public static String sys_time() { return utilTime.toConvert(sys_Date(), 1); }
	public static long timer() { return utilTime.getTim(); }	
	
	public static String urlLink(String url, String params) { return utilCode.urlLink(url, params); }
	public static String urlLink(String url, utilTree tParam) { return utilCode.urlLink(url, tParam); }
    public static String urlEncode(String strer) { return utilCode.urlEncode(strer); }
    public static String urlDecode(String strer) { return utilCode.urlDecode(strer); }
	
	/**
	 * Plain string joining: with the default root, toPath("data/a.txt") gives "/data/a.txt".
	 */
	public static String toPath(String dirpath){ return PATH_ROOT+dirpath; }
	public static void log(String file, utilTree tree)
	{
		log(file, treeDebugString(tree));
	}
	public static void log(String file, Object msg)
	{
		VDCSLog.log(file, msg);
	}
	public static void log(utilTree tree )	{ log( treeDebugString(tree) ); }
	public static void log(Object msg )	{ VDCSLog.log(msg); }	
	public static void logFile(String file, Object msg){ VDCSLog.logFile(file, "note", msg); }
	public static void logFile(String file, String type, Object msg){ VDCSLog.logFile(file, type, msg); }
	
	/**
	 * Prints straight to standard output and does not go through VDCSLog.
	 */
	public static void logs(Object msg)	{ System.out.println(msg); }
	public static String treeDebugString(utilTree tree)
	{
		String re;
		// Example: a two-entry tree gives "debug utilTree(2):" and then one "key=value" line per
		// entry, read by stepping with doBegin and doMove.
		if (tree == null){re = "debug utilTree(null)";} 
		else{
			re = "debug utilTree(" + tree.getCount() + "):";
			tree.doBegin();
			for (int t = 1; t <= tree.getCount(); t++) {
				re += NEWLINE + tree.getItemKey() + "=" + tree.getItemValue();
				tree.doMove();
			}
		}
		return re;
	}
}
