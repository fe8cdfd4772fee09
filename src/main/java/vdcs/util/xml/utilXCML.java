/*
 * Loads an XML document from a string or a file into a DOM and reads values from it by
 * slash-separated tag paths, with an optional @attribute suffix. Loading stores the document and
 * its root element. A failure is stored as an error code instead of being thrown, and isXML
 * reports success while that code is zero or below. doParse must follow a successful load: it
 * reads the node and field entries of the first <configure> element, then collects every element
 * with the named tag as the item list. A 1-based cursor walks that list, and getItem, getItemTree
 * and the item node helpers read from the current item.
 */
package vdcs.util.xml;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

import vdcs.util.VDCSException;
import vdcs.util.io.utilFile;
import vdcs.util.utilCommon;
import vdcs.util.utilTable;
import vdcs.util.utilTree;

/**
 * 基于XML 操作类
 */
public class utilXCML {
	public Document				_docXML = null;			//DOM树对象
	public Element				_elRoot = null;			//根节点
	public NodeList				_nlConfigure = null;	//<configure> 节点
	public NodeList				_nlItem = null;			//<item> 节点
	
	private String					_xml_path = "";			//XML路径
	private String					_xml_data = "";			//XML内容
	private String					_var_item = "";			//节点名称
	private String					_var_field = "";		//数据元素 username,userpwd
	/**
	 * -1 means no item list has been parsed yet; doParseItem sets the real count.
	 */
	private int						_num_item_length = -1;	// 节点条数
	private int						_num_item_now = 0;		// 当前节点
	private int						_error_type = 0;		/* 错误 */
															/* 10=内容为空 11=内容解析错误 20=路径为空 21=文件错误 22=文件解析错误 0=正常 */
	
	//析构函数
	public void destroy() {
		doDestroy();
	}
	
	//操作函数
	public void doDestroy() {
		// Clears the parsed state and the error code so another load can follow; the stored path
		// and raw text are left as they are.
		_docXML = null;
		_elRoot = null;
		_nlConfigure = null;
		_nlItem = null;
		_var_item = "";
		_num_item_length = -1;
		_num_item_now = 0;
		_error_type = 0;
	}
	
	public int getErrorType() {
		return _error_type;
	}
	
	public boolean isXML() {
		// Zero is the only success value used here; every load failure sets a positive code.
		return (_error_type <= 0);
	}
	
	public String getXML() {
		// Reads the file text lazily, only when the object was loaded from a path and no text is
		// cached yet.
		if(_xml_data.equals("") && !_xml_path.equals("")) {
			_xml_data = utilFile.getFileContent(_xml_path);
		}
		return _xml_data;
	}
	
	public Document getXMLDocument() {
		return _docXML;
	}
	
	public Node getXMLNode() {
		return null;
	}
	
	public NodeList getXMLNodelist() {
		return (_docXML == null) ? null : _docXML.getChildNodes();
	}
	
	public void loadXML(String xml) {
		if(xml != null && !xml.equals("")) {
			try {
				_xml_data = xml;
	    		StringReader reader = new StringReader(xml);
	    		InputSource source = new InputSource(reader);
				DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
				// 禁止加载外部实体
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				DocumentBuilder db=dbf.newDocumentBuilder();
				// If parsing throws, the catch sets code 11, and _docXML and _elRoot keep whatever
				// they held before.
				_docXML = db.parse(source);
				_docXML.normalize();
				_elRoot = _docXML.getDocumentElement();
			} catch (Exception e) {
				_error_type = 11;
				VDCSException.eWarning(e, xml);
			}
		} else {
			// Null or empty text gives code 10, and nothing is parsed.
			_error_type = 10;
		}
	}
	
	public void loadFile(String filepath) {
		if(filepath != null && !filepath.equals("")) {
			try {
				_xml_path = filepath;
				File xml = new File(filepath);
				try {
					DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
					// 禁止加载外部实体
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					DocumentBuilder db=dbf.newDocumentBuilder();
					// A missing or unreadable file surfaces from parse and is caught by the inner
					// block as code 22.
					_docXML = db.parse(xml);
					_docXML.normalize();
					_elRoot = _docXML.getDocumentElement();
				} catch (Exception e) {
					_error_type = 22;
					VDCSException.eWarning(e, "DocumentBuilder: " + filepath);
				}
			} catch (Exception e) {
				_error_type = 21;
				VDCSException.eWarning(e, "File: " + filepath);
			}
		} else {
			_error_type = 20;
		}
	}
	
	public void doParse() {
		// Needs a prior successful load: before any load the error code is still zero, but the
		// root is null.
		if(_error_type <= 0) {
			_nlConfigure = _elRoot.getElementsByTagName("configure");
			if(_nlConfigure != null) {
				// 基础配置判断
				_var_item = getConfigure("node");
				_var_field = getConfigure("field");
				if(!_var_item.equals("")) {
					doParseItem(_var_item);
				}
			}
		}
	}
	
	public void doParseItem(String item) {
		// Matches descendants of the root at any depth, not only its direct children, and resets
		// the cursor to the first item.
		_nlItem = _elRoot.getElementsByTagName(item);
		_num_item_length = _nlItem.getLength();
		_num_item_now = 1;
	}
	
	// => configure
	public String getConfigure(String field) {
		return getValue(_nlConfigure, field, 1, 1);
	}
	
	public String getConfigureItem() {
		return _var_item;
	}
	
	public String getConfigureNode() {
		return _var_item;
	}
	
	public String getConfigureField() {
		return _var_field;
	}
	
	public void setConfigureItem(String item) {
		_var_item = item;
	}
	
	public void setConfigureField(String field) {
		_var_field = field;
	}
	
	public utilTree getConfigureTree() {
		utilTree tree = new utilTree();
		NodeList nodes = getConfigureNodelist();
		if(nodes != null) {
			// Text nodes between elements are skipped by the ELEMENT_NODE test.
			for (int index = 0; index < nodes.getLength(); index++) {
				Node node = nodes.item(index);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					String field = node.getNodeName();
					String value = getNodeValue(node);
					tree.addItem(field, value);
				}
			}
		}
		return tree;
	}
	
	public NodeList getConfigureNodelist() {
		// Needs doParse to have run; only the children of the first configure element are used.
		Node node = _nlConfigure.item(0);
		return (node == null) ? null : node.getChildNodes();
	}
	
	// => item
	public int getItemInt(String field) {
		// 配置XML 节点
		return utilCommon.toInt(getItem(field));
	}
	
	public double getItemNum(String field) {
		// 配置XML 节点
		return utilCommon.toNum(getItem(field));
	}
	
	public String getItem(String field) {
		// 配置XML 节点
		return getValue(_nlItem, field, _num_item_now, 1);
	}
	
	public int getItemLength() {
		return _num_item_length;
	}
	
	public int getItemCount() {
		return _num_item_length;
	}
	
	public int getItemNow() {
		return _num_item_now;
	}
	
	public void doItemStart() {
		_num_item_now = 1;
	}
	
	public void doItemBegin() {
		_num_item_now = 1;
	}
	
	public void doItemMove() {
		doItemMove(1);
	}
	
	public void doItemMove(int num) {
		// 配置XML 节点
		if(num > 0 && (_num_item_now + num) <= _num_item_length) {
			_num_item_now += num;
		}
	}

	public String getItemField() {
		return _var_item;
	}
	
	public utilTree getItemTree() {
		utilTree tree = new utilTree();
		// Each comma-separated name becomes a key read from the current item. An empty field list
		// yields one key with an empty name, and its value is empty because getValue returns early
		// on an empty field.
		String[] fields = _var_field.split(",");
		for(int index = 0; index < fields.length; index++) {
			tree.addItem(fields[index], getItem(fields[index]));
		}
		return tree;
	}
	
	public utilTree getItemNodeTree() {
		utilTree tree = new utilTree();
		NodeList nodes = getItemNodelist();
		if(nodes != null) {
			for (int index = 0; index < nodes.getLength(); index++) {
				Node node = nodes.item(index);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					String field = node.getNodeName();
					String value = getNodeValue(node);
					tree.addItem(field, value);
				}
			}
		}
		return tree;
	}
	
	public Node getItemNode() {
		// The cursor is 1-based, while NodeList indexes are 0-based.
		return _nlItem.item(_num_item_now - 1);
	}
	
	public NodeList getItemNodelist() {
		Node node = _nlItem.item(_num_item_now - 1);
		return (node == null) ? null : node.getChildNodes();
	}

	// => else
	public String getValue(String field) {
		// 有XML配置文件 内容字段
		return getValue(null, field, 1, 1);
	}
	
	public String getValue(String field, int node) {
		// 有XML配置文件 内容字段
		return getValue(null, field, node, 1);
	}
	
	public String getValue(String field, int node, int index) {
		// 有XML配置文件 内容字段
		return getValue(null, field, node, index);
	}

	public String getValue(NodeList nodeList, String field, int node, int index) {
		// 有XML配置文件 内容字段
		String result = "";
		// An empty field returns an empty string at once; field must not be null.
		if(field.equals("")) return result;
		
		// field@attr 形式调用
		// 有@参数 取节点属性值
		String attr = "";
		// For example, "user/name@id" splits into the path "user/name" and the attribute "id".
		if(field.indexOf("@") > -1) {
			attr = field.substring(field.indexOf("@") + 1, field.length());
			field = field.substring(0, field.indexOf("@"));
		}

		// 有XML配置文件 内容字段
		result = "";

		// Positions below 1 are treated as the first node.
		if (node < 1)	node = 1;
		
		Node parent = null;
		if(nodeList != null) { // 可以直接在上一节点加载下一节点内容
			// With a list, node picks the parent to search under; without one, the search starts
			// at the document root.
			parent = nodeList.item(node-1);
		}
		
		// 按路径查找节点元素
		Element e = (Element) getNodeItem(parent, field, index);
		if (e != null) {
			if(!attr.equals("")) {
				result = e.getAttribute(attr); // 指定字段值
				if(result == null) result = "";
			} else {
				result = getElementValue(e); //节点内容值
			}
		}
		if(result == null) result = "";
		
		return result;
	}

	public NodeList getNodeList(String field) {
		return getNodeList(null, field);
	}
	
	public NodeList getNodeList(Node parent, String field) {
		NodeList nodelist = null;
		// With no parent, the search starts at the document root.
		Element e = (Element) ((parent == null) ? _elRoot : parent);
		if (field != null && !field.equals("")) {
			// Each segment except the last narrows e to the first descendant with that tag, at any
			// depth; the last segment returns all of its matches under that element. For example,
			// "a/b/c" goes to the first a, then that a's first b, and then lists every c inside
			// it.
			String[] fields = field.split("/");
			int last = fields.length - 1;

			// 遍历获取子节点集合
			if (e != null) {
				for (int i = 0; i < last; i++) {
					// 找到节点
					nodelist = (NodeList) e.getElementsByTagName(fields[i]).item(0);
					// If an intermediate tag is missing, the walk stops and null is returned.
					if (nodelist == null) {
						break;
					} else {
						e = (Element) nodelist;
					}
				}
			}

			// 遍历目标的集合
			if ((nodelist != null || last == 0) && e != null) {
				nodelist = e.getElementsByTagName(fields[last]);
			}
		} else {
			// A null or empty field lists the direct children of the start element.
			nodelist = e.getChildNodes();
		}
		return nodelist;
	}

	public NodeList getNodeList(String field, int index) {
		return getNodeList(null, field, index);
	}
	
	public NodeList getNodeList(Node parent, String field, int index) {
		NodeList nodelist = null;
		NodeList tabs = getNodeList(parent, field);
		// index is 1-based; the method returns the children of the chosen match, or null if there
		// is no such match.
		Node node = (tabs != null) ? tabs.item(index - 1) : null;
		return (node != null) ? node.getChildNodes() : nodelist;
	}

	public Node getNodeItem(String field) {
		return getNodeItem(null, field, 1);
	}
	
	public Node getNodeItem(String field, int index) {
		return getNodeItem(null, field, index);
	}
	
	public Node getNodeItem(Node parent, String field, int index) {
		NodeList nodelist = getNodeList(parent, field);
		return (nodelist != null) ? nodelist.item(index - 1) : null;
	}

	public int getNodeLength(Node node) {
		NodeList nodelist = (node != null) ? node.getChildNodes() : null;
		return (nodelist != null) ? nodelist.getLength() : 0;
	}
	
	public utilTree getNodeTree(String field) {
		return getNodeTree(null, field, 1);
	}
	
	public utilTree getNodeTree(String field, int index) {
		return getNodeTree(null, field, index);
	}
	
	public utilTree getNodeTree(Node node, String field) {
		return getNodeTree(node, field, 1);
	}
	
	public utilTree getNodeTree(Node node, String field, int index) {
		NodeList nl = getNodeList(node, field, index);
		return getNodeTree(nl);
	}
	
	public utilTree getNodeTree(NodeList nl) {
		utilTree t = new utilTree(true);
		if(nl != null) {
			// Text nodes are skipped by the ELEMENT_NODE test, as in getConfigureTree.
			for (int i = 0; i < nl.getLength(); i++) {
				Node node = nl.item(i);
				// Keeps only elements with at most one child. An empty element is stored as an
				// empty value and a single text child as its value; an element whose only child is
				// another element is skipped.
				if(node.getChildNodes().getLength() <= 1) {
					String field = node.getNodeName();
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						Node n = node.getFirstChild();
						if(n == null) {
							t.addItem(field, "");
						} else if(n.getNodeType() == Node.TEXT_NODE) {
							t.addItem(field, n.getNodeValue().toString());
						}
					}
				}
			}
		}
		return t;
	}
	
	public utilTable getNodeTable(NodeList nl) {
		// Each node in nl becomes one row, and its child elements become that row's columns
		// through getNodeTree.
		utilTable t = new utilTable(true);
		if(nl != null) {
			boolean first = true;
			for (int i = 1; i <= nl.getLength(); i++) {
				NodeList items = nl.item(i - 1).getChildNodes();
				if(items != null) {
					utilTree tree = getNodeTree(items);
					// Column names are taken from the first row only; later rows are added with
					// whatever keys they have.
					if(first) {
						t.setFields(tree.getFields());
						first = false;
					}
					t.addItem(tree);
				}
			}
		}
		return t;
	}
	
	public String getNodeValue(Node node) {
		String result = "";
		if (node != null) {
			// Expects the first child to be a text node or absent. Only that first text node is
			// read, so text that other children split up is cut short.
			Text t = (Text) node.getFirstChild();
			if (t != null) {
				result = t.getNodeValue().toString();
			}
		}
		return result;
	}
	
	public String getElementValue(Element e) {
		String result = "";
		if (e != null) {
			Text t = (Text) e.getFirstChild();
			if (t != null) {
				result = t.getNodeValue().toString();
			}
		}
		// Same rule as getNodeValue, applied to an element; the extra check keeps the result
		// non-null.
		if (result == null) result = "";
		return result;
	}
}
