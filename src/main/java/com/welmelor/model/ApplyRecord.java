/*
 * Holds one apply record's add_time, cash, commission_balance and status as public strings, with
 * no logic.
 */
package com.welmelor.model;

public class ApplyRecord {

	public String add_time ;
	public String cash ;
	public String commission_balance ;
	public String status ;
}
