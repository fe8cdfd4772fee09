package vdcs.util.time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import vdcs.util.utilCommon;

/**
 * 时间日期操作 类
 */
public class utilTime {
	/**
	 * SimpleDateFormat is not thread-safe; the methods here that use these shared instances are
	 * synchronized.
	 */
	final public static SimpleDateFormat DateFormaterDate = new SimpleDateFormat("yyyy-MM-dd"); // 只有日期
    final public static SimpleDateFormat DateFormaterTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // 有日期有时间
    
    /**
     * Public and mutable; not read anywhere in this class.
     */
    public static String DateZone = "0000-00-00";
    
    /**
     * 获得当前时间 java时间格式
     *
     * @return Date
     */
    public static Date getDate() {
        return new Date();
    }

    /**
     * 获得当前时间 long时间戳
     *
     * @return long
     */
    public static long getTim() {
        // Seconds since the epoch; the milliseconds are dropped, not rounded.
        return getDate().getTime() / 1000;
    }

    /**
     * 获得当前时间 String时间戳
     *
     * @return String
     */
    public static String getTime() {
        return String.valueOf(getTim());
    }
    
    /**
     * 获得当前日期 yyyy-MM-dd
     *
     * @return String
     */
    public static synchronized String getToday() {
    	return DateFormaterDate.format(getDate());
    }
    
    /**
     * 获得当前日期时间 yyyy-MM-dd HH:mm:ss
     *
     * @return String
     */
    public static synchronized String getNow() {
    	return DateFormaterTime.format(getDate());
    }
    
    /**
     * 获得当前时间 long时间戳 转当地时间 Date [yyyy-MM-dd HH:mm:ss] String
     * 
     * @param time
     *            时间戳
     * @param type
     *            类型
     * @return String
     */
    public static String toConvert(long time, int type) {
    	return toConvert(getNumber2Date(time), type);
    }

    /**
     * 获得当前时间 line形式时间 转当地时间 Date [yyyy-MM-dd HH:mm:ss] String
     * 
     * @param time
     *            字符串
     * @param type
     *            类型
     * @return String
     */
    public static String toConvert(String time, int type) {
    	return toConvert(getString2Date(time), type);
    }

    public static String toConvert(Date data, int type) {
    	String format = "";
    	// Any type other than 1, 2 or 3 leaves the format empty, which formats to an empty string.
    	switch (type) {
	    	case 1: format = "yyyy-MM-dd HH:mm:ss"; break;
	    	case 2: format = "yyyy-MM-dd"; break;
	    	case 3: format = "HH:mm:ss"; break;
    	}
        return toConvert(data, format);
    }

    /**
     * 获得当前时间 Line形式时间 转当地时间 Date [yyyy-MM-dd HH:mm:ss] String
     * 
     * @param time
     *            时间戳
     * @param format
     *            格式字符串
     * @return String
     */
    public static String toConvert(long time, String format) {
    	return toConvert(getNumber2Date(time), format);
    }
    
    /**
     * 获得当前时间 Line形式时间 转当地时间 Date [yyyy-MM-dd HH:mm:ss] String
     * 
     * @param time
     *            字符串
     * @param format
     *            格式字符串
     * @return String
     */
    public static String toConvert(String time, String format) {
    	return toConvert(getString2Date(time), format);
    }
    
    /**
     * 获得当前时间 java时间格式 转当地时间 Date [yyyy-MM-dd HH:mm:ss] String
     *
     * @param data
     *            时间对象
     * @param format
     *            格式字符串
     * 
     * @return String
     */
    public static String toConvert(Date data, String format) {
        String date = "";
        // Only null falls back to the full date-time pattern; an empty pattern is passed through
        // as is.
        if(format == null) format = "yyyy-MM-dd HH:mm:ss";
        // A null date yields "" instead of throwing, so callers see "" for unparsable input too.
        if(data != null) {
        	SimpleDateFormat sdf = new SimpleDateFormat(format);
        	date = sdf.format(data);
        }
        return date;
    }

    /**
     * 获得数字的时间戳 Date
     *
     * @param time
     *            java long时间戳
     * 
     * @return Date
     */
    public static Date getNumber2Date(long time) {
    	Date date = new Date();
    	// Input is in seconds; for example 1 becomes 1000 ms. The long multiply overflows only for
    	// values far beyond any real date.
    	date.setTime((time * 1000)); // java是+3位
    	return date;
    }

    public static synchronized Date getString2Date(String time) {
    	Date date = null;
    	// A string without a space is taken as a bare date and padded to midnight, e.g.
    	// "2020-01-05" becomes "2020-01-05 00:00:00". A null argument throws here.
    	if(time.indexOf(" ") < 0) time += " 00:00:00";
        try {
        	// Parsing is lenient by default, so out-of-range fields roll over instead of failing.
        	// On failure the trace is printed and null is returned.
        	date = DateFormaterTime.parse(time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
        return date;
    }
    
    /**
     * 获得数字的时间戳 Line形式的时间
     *
     * @param time
     *            java long时间戳
     * 
     * @return String
     */
    public static synchronized String getNumber2String(long time) {
    	Date date = new Date();
    	date.setTime(time * 1000);
    	return DateFormaterTime.format(date);
    }

    public static synchronized String getDate2String(Date date) {
    	return DateFormaterTime.format(date);
    }
    
    public static long getDatetoNumber(Date date) {
    	// null maps to 0, the same value as the epoch itself.
    	return date == null ? 0 : date.getTime() / 1000; // java是+3位
    }
    
    public static synchronized long getString2Number(String time) {
    	Date date = null;
    	if(time.indexOf(" ") < 0) time += " 00:00:00";
        try {
        	date = DateFormaterTime.parse(time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
        // 0 means parse failure, which callers such as toDateAdd rely on.
        return date == null ? 0 : date.getTime() / 1000;
    }
    
    public static String toDateAdd(String time, String format, int num) {
    	String date = "";
    	long stamp = getString2Number(time);
    	// Threshold that filters out the 0 returned for unparsable input.
    	if(stamp > 10000) {
	    	if(format.equals("y")) {
	    		// Fixed 365-day years, ignoring leap days; the int product overflows once num
	    		// passes about 68.
	    		stamp += (num * 365 * 24 * 60 * 60);
	    		date = toConvert(stamp, 2);
	    	} else if(format.equals("d")) {
	    		// Fixed 86400-second days; across a DST change the local date can land an hour
	    		// off, but date-only output usually hides it.
	    		stamp += (num * 24 * 60 * 60);
	    		date = toConvert(stamp, 2);
	    	} else if(format.equals("m")) {
	    		// Expects a "y-m-d" date before any time part; fewer than three dash-separated parts
	    		// throw ArrayIndexOutOfBoundsException.
	    		String[] dates = time.split(" ")[0].split("-");
	    		int y = utilCommon.toInt(dates[0]);
	    		int m = utilCommon.toInt(dates[1]);
	    		// For example num=14 from month 11: y+1, m=13, then the next line gives y+2, m=1.
	    		// A negative num is not normalised here.
	    		y += num / 12; m += (num - ((num / 12) * 12)); 
	    		if(m > 12) {y++; m = m - 12;}
	    		Calendar calendar = Calendar.getInstance();
	    		calendar.set(Calendar.YEAR, y);
	    		calendar.set(Calendar.MONTH, m - 1);
	    		// Calendar is lenient, so day 31 in a 30-day month rolls into the next month. The
	    		// time of day stays at now but is not printed.
	    		calendar.set(Calendar.DAY_OF_MONTH, utilCommon.toInt(dates[2]));
	    		date = toConvert(calendar.getTime(), 2);
	    	}
    	}
    	return date;
    }
}
