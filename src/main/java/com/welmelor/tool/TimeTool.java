/*
 * Formats times as text. getCurrentTime builds a stamp by hand from the local calendar fields. The
 * two getTimeByString overloads render epoch milliseconds through one shared formatter; the String
 * overload first parses its argument as a long.
 */
package com.welmelor.tool;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimeTool {

	/**
	 * 24-hour clock. The shared static instance is not thread-safe.
	 */
	static SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm") ;
	
	public String getCurrentTime(){
		
		Calendar c = Calendar.getInstance() ;
		int year = c.get(Calendar.YEAR) ;
		// Calendar months count from 0, hence the +1. Each field below gets a leading zero when it
		// is under 10, e.g. month 3 becomes "03".
		int month = c.get(Calendar.MONTH) +1 ;
		int date = c.get(Calendar.DATE) ;
		int hour = c.get(Calendar.HOUR_OF_DAY) ;
		int minute = c.get(Calendar.MINUTE) ;
		int second = c.get(Calendar.SECOND) ;
		
		String sStartDate = "" ;
		
		sStartDate +=year + "-" ;
		
		if(month<10){
			sStartDate += "0"+month+"-";
		}else{
			sStartDate += month+"-";
		}
		
		if(date<10){
			sStartDate += "0"+date+"T";
		}else{
			sStartDate += date+"T";
		}
		
		if(hour<10){
			sStartDate += "0"+hour+":";
		}else{
			sStartDate += hour+":";
		}
		
		if(minute<10){
			sStartDate += "0"+minute+":";
		}else{
			sStartDate += minute+":";
		}
		
		if(second<10){
			// Seconds are followed by a fixed ".000Z"; milliseconds are never read.
			sStartDate += "0"+second+".000Z";
		}else{
			sStartDate += second+".000Z";
		}
		
		return sStartDate ;
	}
	
	public static String getTimeByString(long time){
		
		Date date = new Date(time) ;
		return format.format(date) ;
	}
	
	public static String getTimeByString(String time){
		// Throws NumberFormatException for null or non-numeric text.
		Date date = new Date(Long.parseLong(time)) ;
		return format.format(date) ;
	}
}
