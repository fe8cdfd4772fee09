/*
 * Appends text to log files under DCS.PATH_ROOT plus DIR_LOG, or prints it to standard output when
 * file logging is off or the file cannot be written. Every write ends in saver, which resolves the
 * path with toPath and appends the encoded bytes at the end of the file. save and logFile only
 * format the entry before handing it on.
 */
package vdcs.util;

import java.io.File;
import java.io.RandomAccessFile;

import vdcs.util.io.utilFile;

/**
 * <ul>
 * <li>controlled by ISLOG: write to log file, else use sys when NO_OUT</li>
 * <li>save(String,Object,boolean) always appends LF; itime=true adds LF and time before msg</li>
 * <li>saver writes the content as given (LF is not added)</li>
 * <li>sys(Object,boolean true) adds the time before msg</li>
 * </ul>
 * 
 */

public class VDCSLog  {
	/**
	 * ISLOG是否需要记录到文件
	 * NO_OUT 在ISLOG关闭时，是否使用sys方法输出到console
	 * PATH_LOG是文件路径，将在程序运行时计算初始化
	 */
	public static boolean ISLOG=true,NO_OUT=true;
	/**
	 * Filled in on the first toPath call, so later changes to DIR_LOG are ignored unless PATH_LOG
	 * is set back to null.
	 */
	public static String PATH_LOG=null;
	public static String DIR_LOG="log/";
	public static String EXT_LOG=".log";
	public static String LF="\r\n";
	public static String toPath(String filename){
		if(PATH_LOG==null){
			PATH_LOG=DCS.PATH_ROOT+DIR_LOG;
		}
		// Example: "e.error.{date}" becomes PATH_LOG + "e.error." + DCS.sys_date() + ".log"; a
		// null name uses the date alone as the file name.
		if(filename==null)filename="{date}";
		filename=utilCommon.rv(filename,"date",DCS.sys_date());
		String filepath=PATH_LOG+filename+EXT_LOG;
		return filepath;
	}
	public static void log(Object msg){
        log("note",msg);
    }
	public static void log(String type,Object msg){
        logFile(null,type,msg);
    }
    public static void logFile(String filename,String type,Object msg){
    	String content=DCS.sys_time()+"\t["+type+"]\t";
    	content+=String.valueOf(msg);
        save(filename,content);
    }
    public static void clear(String filename){
    	utilFile.doFileWrite(toPath(filename),"");
    }
    public static void save(String filename,Object msg){
    	save(filename,msg,false);
    }
    public static void save(String filename,Object msg,boolean itime){
    	String content="";
    	if(itime)content=LF+timeString();
    	content+=String.valueOf(msg);
    	content+=LF;
    	saver(filename,content,"rw");
    }
    public static void saver(String filename,String content,String mode){
    	//如果不写入文件就写到System.out中
    	if(!ISLOG){
    		// With ISLOG off and NO_OUT false the content is dropped.
    		if(NO_OUT)sys(content);
    		return;
    	}
    	String filepath=toPath(filename);
    	String charset=utilCommon.CHARSET;
    	
    	File f=new File(filepath);
    	//不存在自动创建
    	if(!f.exists())try {
    		// A failed create is reported to the console, and the isFile check below then sends
    		// the content to the console as well.
    		f.createNewFile();
    	} catch(Exception e){
    		sys(VDCSException.getStackTrace(e,filepath),true);
    	}
    	if(!f.isFile() || !f.canWrite()){
    		sys(content);
    		return;
    	}
    	try {
	    	RandomAccessFile raf=new RandomAccessFile(f,mode);
	    	// Seeking to the current length turns every write into an append, even though the file
	    	// is opened in "rw" mode.
	    	raf.seek(raf.length());
	        byte[] _buffer=content.getBytes(charset);
	        raf.write(_buffer);
	        raf.close(); 
    	} catch(Exception e){
    		sys(VDCSException.getStackTrace(e,filepath),true);
    	}
    }
    
    /**
     * 输出到标准输出System.out
     * 
     * @param msg String 要输出的内容
     */
    public static void sys(Object msg){
    	sys(msg,false);
    }
    public static void sys(Object msg,boolean itime){
    	Object o=msg;
    	if(itime)o=timeString()+msg;
    	System.out.println(LF+o);
    }
    public static String timeString(){
    	return "["+DCS.sys_time()+"]"+LF;
    }
}
