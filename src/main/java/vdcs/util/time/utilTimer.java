/*
 * Captures one moment when constructed and serves it back in several forms: preformatted date and
 * date-time strings, weekday, month and year text, and seconds since the epoch. It also stores the
 * construction time in milliseconds, so getExecute and getExec report how long has passed since
 * then. The two main strings are formatted once in the constructor, so getNow and getToday keep
 * returning that snapshot rather than the current clock.
 */
package vdcs.util.time;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间日期操作 类
 */
public class utilTimer {
	/**
	 * Shared, non-thread-safe formatter instances, like those in utilTime; the constructor uses them
	 * under the class lock.
	 */
	final public static SimpleDateFormat DateFormaterDate = new SimpleDateFormat("yyyy-MM-dd"); // 只有日期
    final public static SimpleDateFormat DateFormaterTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // 有日期有时间
	
	private Date _date = new Date(); // 时间初始
	private long _time_start = System.currentTimeMillis(); // 时间初始
	private String _var_today = "";	// 当前日期
	private String _var_now = "";	// 当前时间
	
	/**
	 * 获得当前时间
	 * 
	 * @return long 毫秒
	 */
	public static long getTime() {
		return System.currentTimeMillis();
	}
	
	public utilTimer() {
		// The shared static formatters are not thread-safe, so formatting holds the class lock.
		synchronized (utilTimer.class) {
			_var_today = DateFormaterDate.format(_date);
			_var_now = DateFormaterTime.format(_date);
		}
	}

	public String getNow() {
    	return _var_now;
    }

	public String getToday() {
    	return _var_today;
    }

	public String getWeeks() {
    	return new SimpleDateFormat("E").format(_date);
    }

	public String getMonth() {
    	return new SimpleDateFormat("MM").format(_date);
    }

	public String getYear() {
    	return new SimpleDateFormat("yyyy").format(_date);
    }

	public Date getDate() {
		return _date;
	}

	public long getNum() {
		return _date.getTime() / 1000;
	}

	public String getNumber() {
		return String.valueOf(getNum());
	}

	public long getExecute() {
		return System.currentTimeMillis() - _time_start;
	}

	/**
	 * Elapsed milliseconds are shown as decimal seconds: for example, 1500 ms gives "1.5".
	 */
	public String getExec() {
		return String
				.valueOf((double) (System.currentTimeMillis() - _time_start) / 1000);
	}
}
