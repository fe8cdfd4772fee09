/*
 * Wraps a utilXCML document holding a server reply and splits it into two key-value trees. treeReq
 * comes from the top-level nodes and supplies the result code; treeVar comes from the children of
 * the first data node. instanceXML loads and then parses, and parse must run before the getters,
 * since treeReq stays null until then. A reply counts as succeeded when its code is "00" or "0",
 * and only then is treeVar filled.
 */
package com.welmelor.http_;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import vdcs.util.utilMap;
import vdcs.util.utilTable;
import vdcs.util.utilTree;
import vdcs.util.xml.utilXCML;

public class AppAPI {
	public utilXCML xcml = new utilXCML();
	Node nodeData = null;
	NodeList nodelData = null;

	boolean is_node_data_init = false;
	boolean is_node_data = false;
	public int nodel_data_count = 0;

	public String req_code = "";
	public String req_code_succeed = "00";
	protected boolean is_succeed = false;

	public utilTree treeReq = null;
	public utilTree treeVar = new utilTree();

	static public AppAPI instanceXML(String xml) {
		AppAPI xcmli = new AppAPI();
		xcmli.loadXML(xml);
		xcmli.parse();
		return xcmli;
	}

	public void destory() {

	}

	public void loadXML(String xml) {
		xcml.loadXML(xml);
	}

	public void loadFile(String filepath) {
		xcml.loadFile(filepath);
	}

	public boolean is() {
		return xcml.isXML();
	}

	public void parse() {
		if (xcml.isXML()) {
			treeReq = queryTreeReq();
			req_code = treeReq.getItem("code");
			// For example, code "00" or "0" succeeds, while "01" fails and leaves treeVar as its
			// empty default.
			is_succeed = req_code.equals(req_code_succeed) | req_code.equals("0");
			if (is_succeed) {
				treeVar = queryTreeVar();
			}
		}
	}

	public boolean isSucceed() {
		return is_succeed;
	}

	public String getCode() {
		return this.req_code;
	}

	public String getReq(String key) {
		return treeReq.getItem(key);
	}

	public utilTree getReqTree() {
		return treeReq;
	}

	public String getVar(String key) {
		return treeVar.getItem(key);
	}

	public utilTree getVarTree() {
		return treeVar;
	}

	public utilTree queryTreeReq() {
		NodeList nodel = xcml.getNodeList("");
		return xcml.getNodeTree(nodel);
	}

	/**
	 * Looks up the first data node only once and caches the outcome, so later calls skip the
	 * search; nodel_data_count records how many child nodes it has.
	 */
	public boolean isNodeData() {
		if (!is_node_data_init) {
			nodeData = xcml.getNodeItem("data", 1);
			nodelData = nodeData != null ? nodeData.getChildNodes() : null;
			if (nodelData != null) {
				is_node_data = true;
				nodel_data_count = nodelData.getLength();
			}
			is_node_data_init = true;
		}

		return is_node_data;
	}

	public utilTree queryTreeVar() {
		utilTree tree = new utilTree(true);
		if (isNodeData()) {
			tree = xcml.getNodeTree(nodelData);
		}
		return tree;
	}

	/**
	 * Returns an empty table when there is no data node; otherwise the named nodes under the data
	 * node become rows.
	 */
	public utilTable queryTable(String node) {
		utilTable table = new utilTable(true);
		if (isNodeData()) {
			table = xcml.getNodeTable(xcml.getNodeList(nodeData, node));
		}
		return table;
	}

	public utilMap queryMap() {
		utilMap maps = new utilMap();
		return maps;
	}

}
