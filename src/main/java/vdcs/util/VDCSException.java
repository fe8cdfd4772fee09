/*
 * Checked exception type plus static helpers that turn messages and throwables into entries in
 * per-type log files through VDCSLog. The instance methods write only toString(), that is the
 * class name and message, to a file named e.<type>.{date}, with no stack frames or timestamp. The
 * static save* and e* families all end in save(type,msg,refer), which puts an optional refer line
 * before the text and has VDCSLog prefix a time line. The e* helpers first render the full stack
 * trace with getStackTrace, so their entries carry every frame.
 */
package vdcs.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * this class is for simple error logging
 * 
 */

public class VDCSException extends Exception {	
	private static final long serialVersionUID = 1L;

	public VDCSException(){
		super();
	}
	public VDCSException(String message) {
		super(message);
	}
	public VDCSException(Exception e) {
		super(e);
	}
	public VDCSException(String message,Exception e) {
		super(message,e);
	}
	
	  /**
	   * Sends the no-argument form to the e.trace.{date} log instead of standard error; the
	   * PrintWriter overload is left as inherited, and getStackTrace calls that overload.
	   */
	  @Override
	public void printStackTrace() {
	  	log("trace");
	  }
	  public void logReflect(){
	      log("reflect");
	  }
	  public void logNotice(){
	      log("notice");
	  }
	  public void logWarning(){
	      log("warning");
	  }
	  public void logError(){
	      log("error");
	  }
	  public void log(String type){
	    VDCSLog.save("e."+type+".{date}",toString());
	  }
	  public static void saveNotice(String msg) {
		saveNotice(msg,"");
	  }
	public static void saveNotice(String msg,String refer) {
		save("notice",msg,refer);
	  }
	  public static void saveWarning(String msg) {
		saveWarning(msg,"");
	  }
	public static void saveWarning(String msg,String refer) {
		save("warning",msg,refer);
	  }
	  public static void saveError(String msg) {
		saveError(msg,"");
	  }
	public static void saveError(String msg,String refer) {
		save("error",msg,refer);
	  }
	  public static void saveReflect(String msg) {
			saveReflect(msg,"");
	  }
	  public static void saveReflect(String msg,String refer) {
			save("reflect",msg,refer);
	  }
	  public static void saveUtil(String msg) {
			saveUtil(msg,"");
	  }
	  public static void saveUtil(String msg,String refer) {
			save("util",msg,refer);
	  }
	  public static void save(String type,String msg) {
		  save(type,msg,"");
	  }
	/**
	 * Example: save("error","boom","ctx") appends LF, the bracketed time, LF, "ctx", LF, "boom",
	 * LF to e.error.{date}; a null or empty refer drops the ctx line.
	 */
	public static void save(String type,String msg,String refer) {
		String s;
		if(refer==null || refer.length()<=0) { 
			s=msg;
		} else {
			s=refer+VDCSLog.LF+msg;
		}
	    VDCSLog.save("e."+type+".{date}",s,true);
	  }
	  
	  public static void eNotice(Throwable e) {
			eNotice(e,"");
	  }
	public static void eNotice(Throwable e,String refer) {
		esave("notice",e,refer);
	  }
	  public static void eWarning(Throwable e) {
			eWarning(e,"");
	  }
	public static void eWarning(Throwable e,String refer) {
		esave("warning",e,refer);
	  }
	  public static void eError(Throwable e) {
			eError(e,"");
	  }
	public static void eError(Throwable e,String refer) {
		esave("error",e,refer);
	  }
	  public static void eReflect(Throwable e) {
			eReflect(e,"");
	  }
	public static void eReflect(Throwable e,String refer) {
		esave("reflect",e,refer);
	  }
	  public static void eUtil(Throwable e) {
			eUtil(e,"");
	  }
	public static void eUtil(Throwable e,String refer) {
		esave("util",e,refer);
	  }
	
	public static void esave(String type,Throwable e){
		esave(type,e,"");
	}
	/**
	 * getStackTrace has already put refer in front of the trace, so it is not passed to save a
	 * second time.
	 */
	public static void esave(String type,Throwable e,String refer){
		save(type,getStackTrace(e,refer));
	}
	public static String getStackTrace(Throwable e){
		return getStackTrace(e,"");
	}
	public static String getStackTrace(Throwable e,String refer){
		String msg="";
		if(refer==null || refer.length()<=0) { 
			msg="";
		} else {
			// msg is still empty at this point, so the result begins with refer followed by LF.
			msg=refer+VDCSLog.LF+msg;
		}
		StringWriter sw = new StringWriter();
	    PrintWriter pw = new PrintWriter(sw);
	    try {
		    e.printStackTrace(pw);
			msg=msg+sw.toString();
	    } finally {
		    pw.close();
	    }
		return msg;
	}

}
