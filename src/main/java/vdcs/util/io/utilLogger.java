package vdcs.util.io;

import org.apache.log4j.Logger;

/**
 * 
 * 日志记录类
 * @Description: 日志记录类
 * @class_path: vdcs.util.io.utilLogger
 */
public class utilLogger {

	/**
	 * Each call creates a new wrapper; log4j returns the same Logger for the same name.
	 */
	private utilLogger(String name) {
		_log = Logger.getLogger(name);
	}

	/**
	 * 获取logger
	 * @param name logger名称
	 * @return 日志记录对象
	 */
	public static utilLogger getLogger(String name) {
		return new utilLogger(name);
	}

	private Logger _log = null;

	/**
	 * 以debug模式输出日志
	 * @param strobj 输出字符串
	 */
	public void debug(Object strobj) {
		_log.debug(strobj);
	}

	/**
	 * 以debug模式输出日志
	 * @param strobj 输出字符串
	 */
	public void debug(Object strobj, Throwable t) {
		_log.debug(strobj, t);
	}

	/**
	 * 以error模式输出日志
	 * @param strobj 输出字符串
	 */
	public void error(Object strobj) {
		_log.error(strobj);
	}

	/**
	 * 以error模式输出日志
	 * @param strobj 输出字符串
	 */
	public void error(Object strobj, Throwable t) {
		_log.error(strobj, t);
	}

}
