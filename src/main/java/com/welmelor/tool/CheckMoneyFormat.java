package com.welmelor.tool;

public class CheckMoneyFormat {

	/**
	 * Throws on null. An empty string passes; "." alone does not.
	 */
	public static boolean checkMoney(String money){
		boolean flag = false ;
		if(money.contains(".")){
			String arr[] = money.split("\\.", -1) ;
			// Up to 7 integer digits and 2 decimals are allowed, e.g. "1234567.89" and "5." pass,
			// "1.234" fails.
			if(arr.length >2 || ".".equals(money)){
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
