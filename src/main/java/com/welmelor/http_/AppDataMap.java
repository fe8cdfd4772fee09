/*
 * Thin facade over an AppAPI reply, handed to response listeners. parser must run first, or ixcml
 * must be set directly, because every getter dereferences ixcml. getVar reads the data tree and
 * getHead reads the top-level tree.
 */
package com.welmelor.http_;

import vdcs.util.utilTable;

public class AppDataMap {
	AppAPI ixcml = null;

	public void parser(String xml) {
		ixcml = AppAPI.instanceXML(xml);
	}

	public boolean isSucceed() {
		return ixcml.isSucceed();
	}

	public String getHead(String key) {
		return ixcml.treeReq.getItem(key);
	}

	public String getVar(String key) {
		return ixcml.treeVar.getItem(key);
	}

	public long getVarInt(String key) {
		return ixcml.treeVar.getItemInt(key);
	}

	public double getVarNum(String key) {
		return ixcml.treeVar.getItemNum(key);
	}

	public String get(Object key) {
		return getVar((String)key);
	}

	public utilTable queryTable(String node) {
		return ixcml.queryTable(node);
	}
}
