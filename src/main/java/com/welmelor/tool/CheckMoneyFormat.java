package com.welmelor.tool;

public class CheckMoneyFormat {

	/**
	 * Throws on null. An empty string passes, and so does ".", which splits to an empty array.
	 */
	public static boolean checkMoney(String money){
		boolean flag = false ;
		if(money.contains(".")){
			String arr[] = money.split("\\.") ;
			// Up to 7 integer digits and 2 decimals are allowed, e.g. "1234567.89" passes and
			// "1.234" fails. "5." splits to one element, so reading arr[1] throws.
			if(arr.length >2){
				flag =false ;
			}else if(!arr[0].matches("[0-9]{0,7}")){
				flag = false ;
			}else if(arr[1].length() >= 3){
				flag = false ;
			}else{
				flag = true ;
			}
		}else if(money.matches("[0-9]{0,9}")){
			flag = true ;
		}
		
		return flag ;
	}
}
