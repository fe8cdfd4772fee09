/*
 * Reflection and classpath helpers: they create an object from a class name, call a public
 * no-argument method by name, read a bundled resource into a string, and find the directory or
 * archive a class was loaded from. The first three report failures through VDCSException or a
 * printed stack trace and return null, false or an empty string. getLibPath instead throws on bad
 * input.
 */
package vdcs.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;

public class VDCSClass {
	public static Object newInstance(String classpath) {
		Object reo = null;
		try {
			// Needs an accessible no-argument constructor; on any failure the error is reported
			// and null is returned.
			reo = Class.forName(classpath).newInstance();
		} catch (Exception e) {
			VDCSException.eReflect(e, "Class.forName: "+classpath);
		}
		return reo;
	}

	public static boolean methodCall(Object that, String funcName) {
		boolean isfunc = false;
		Method func = null;
		try {
			// getMethod finds only public methods, inherited ones included, that take no
			// parameters.
			func = that.getClass().getMethod(funcName);
			isfunc = true;
		} catch (NoSuchMethodException | SecurityException e) {
			VDCSException.eReflect(e, funcName);
		}
		if (func != null) {
			try {
				func.invoke(that);
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				VDCSException.eNotice(e, funcName + ".invoke");
			}
		}
		// True means the method was found, even if invoking it then threw.
		return isfunc;
	}
	
	public static InputStreamReader getLibResourceStream(Object obj, String file) 
	{
		InputStream is = null;
		try{
			is = obj.getClass().getResourceAsStream(file);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		// Returns null when the resource is not found.
		return is!=null ? new InputStreamReader(is) : null;
	}
	
	public static String getLibResourceContent(Object obj, String file) 
	{
		String re = "";
		InputStreamReader isr = getLibResourceStream(obj, file);
		if(isr!=null) {
			BufferedReader br = new BufferedReader(isr);
			try {
				String s;
				while ((s = br.readLine()) != null) {
					// readLine removes line breaks, so a resource with the lines "a" and "b"
					// becomes "ab".
					re+=s;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}		
		}
		return re;
	}
	
	public static String getLibPath(Class<?> cls) {
	    if (cls == null) {
	        throw new IllegalArgumentException("参数不能为空！");

	    }
	    ClassLoader loader = cls.getClassLoader();
	    String clsName = cls.getName() + ".class";
	    Package pack = cls.getPackage();
	    String path = "";
	    if (pack != null) {
	        String packName = pack.getName();
	        if (packName.startsWith("java.") || packName.startsWith("javax.")) {
	            throw new IllegalArgumentException("不要传送系统类！");

	        }
	        clsName = clsName.substring(packName.length() + 1);
	        if (packName.indexOf(".") < 0) {
	            path = packName + "/";

	        } else {
	            // Turns the package name into a resource path by swapping dots for slashes, e.g.
	            // "com.x" becomes "com/x/".
	            int start = 0, end = 0;
	            end = packName.indexOf(".");
	            while (end != -1) {
	                path = path + packName.substring(start, end) + "/";
	                start = end + 1;
	                end = packName.indexOf(".", start);

	            }
	            path = path + packName.substring(start) + "/";

	        }
	    }
	    URL url = loader.getResource(path + clsName);
	    String realPath;
	    realPath = url.getPath();
	    int pos = realPath.indexOf("file:");
	    if(pos > -1) {
	        realPath = realPath.substring(pos + 5);

	    }
	    // Cuts off the package path and the slash before it. Example:
	    // "/app/classes/com/x/Foo.class" gives "/app/classes", and
	    // "file:/app/lib.jar!/com/x/Foo.class" gives "/app/lib.jar!".
	    realPath = realPath.substring(0, realPath.indexOf(path + clsName) - 1);
	    // For an archive, drops the archive name so the directory that holds it is returned, e.g.
	    // "/app".
	    if(realPath.endsWith("!")) {
	        realPath = realPath.substring(0, realPath.lastIndexOf("/"));

	    }
	    try {
	        // Decodes percent escapes such as %20 in the path; a decoding failure is rethrown
	        // unchecked.
	        realPath = URLDecoder.decode(realPath, "utf-8");

	    } catch (Exception e) {
	        throw new RuntimeException(e);
	    }
	    return realPath;

	}
}
