/*
 * Brand owner record exposing store id and name read-only.
 */
package com.welmelor.model;

/**
 * 品牌商
 */
public class Corporation {
	private String store_id;
	private String store_name;

	public String getStore_id() {
		return store_id;
	}

	public String getStore_name() {
		return store_name;
	}
}
