/*
 * Replaces each backslash-u escape in the trimmed input with the character its four hex digits
 * encode, and keeps the text between escapes unchanged.
 */
package com.welmelor.tool;

public class StringRevert {

	public static String revert(String source){
		if(source==null||source.trim().length()<=0){
			return "";
		}
		source = source.trim() ; 
		StringBuffer sb = new StringBuffer() ;
		int start_i = source.indexOf("\\u") ;
		while(start_i>=0){
			if(start_i>0){
				sb.append(source.substring(0,start_i)) ;
			}
			// Takes exactly four characters after the marker, e.g. a, then backslash-u0041, then b
			// gives "aAb". Fewer than four left throws StringIndexOutOfBoundsException; non-hex
			// digits throw NumberFormatException.
			sb.append((char)Integer.parseInt(source.substring(start_i+2,start_i+2+4),16)) ;
			source = source.substring(start_i+2+4) ;
			start_i = source.indexOf("\\u") ;
		}
		sb.append(source) ;
		
		return sb.toString() ;
	}
}
