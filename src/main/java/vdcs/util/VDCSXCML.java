package vdcs.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vdcs.util.io.utilFile;
import vdcs.util.xml.utilXCML;

/**
* XML工具
*
*/
public class VDCSXCML {
	/**
	* 克隆树
	*	@param tree 配置树
	*	@return 结果树
	*/
	public static utilTree treeClone (utilTree tree)
	{
		utilTree		re = new utilTree();
		// Walks the source tree with its own cursor, so the source is left positioned past its
		// last item; a caller that was iterating it must restart with doBegin.
		tree.doBegin();
		for(int i=0;i<tree.getCount();i++)
		{
			re.addItem(tree.getItemKey(),tree.getItemValue());
			tree.doMove();
		}
		return re;
	}
    /**
	* 过滤表（只取需要的字段，多余的删除）
	*	@param tableData 配置表
	*	@param fields 指定的项（字符串，如：f1,f2,f3等，逗号分隔）
	*	@return 配置表（指定的项）
	*/
	public static utilTable tableFilter (utilTable tableData,String fields)
	{
		utilTable		table = new utilTable();
		// 字段
		String[]	fielda = fields.split(",");
		table.setFieldArray(fielda);
		// 记录
		tableData.doBegin();
		// addItem copies only the table's own fields, so the other columns of each row are dropped.
		for(int t=1;t<=tableData.getRow();t++)
		{
			table.addItem(tableData.getItemTree());			
			tableData.doItemMove();
		}
		return table; 
	}
    /**
	* 数组转为列表
	*	@param ary 数组
	*	@return 列表
	*/
	public static List<String> ary2list (String[] ary)
	{
		List<String>	relist = new ArrayList<String>();
		if(ary!=null)
		{
			try
			{
				// One-based index reading ary[index-1] visits the same elements as a zero-based
				// loop; an empty array yields an empty list and a null array also yields an empty
				// list.
				for(int index=1;index<=ary.length;index++)
				{
					relist.add(ary[index-1]);
				}
			}
			catch(Exception e)
			{
				// Failures are logged and swallowed, so callers get a partial list rather than an
				// exception.
				VDCSException.esave("VDCSXCML",e);
			}
		}
		return relist;
	}
	/**
	* 树转为Map（不支持多层）
	*	@param tree 配置树
	*	@return Map对象
	*/
	public static Map<String,Object> tree2map (utilTree tree)
	{
		Map<String,Object>	remap = new HashMap<String,Object>();
		if(tree!=null)
		{
			try
			{
				tree.doBegin();
				for(int t=1;t<=tree.getCount();t++)
				{
					// Only the top level is copied; a key seen twice keeps the later value because
					// HashMap.put overwrites.
					remap.put(tree.getItemKey(),tree.getItemValueReal());
					tree.doMove();
				}
			}
			catch(Exception e)
			{
				VDCSException.esave("VDCSXCML",e);
			}
		}
		return remap;		
	}
	/**
	* 配置记录转为列表
	*	@param table 配置记录
	*	@return 列表
	*/
	public static List<Map<String,Object>> table2list (utilTable table)
	{
		List<Map<String,Object>>	relist = new ArrayList<Map<String,Object>>();
		if(table!=null)
		{
			try
			{
				table.doBegin();
				for(int t=1;t<=table.getRow();t++)
				{
					// Each row becomes its own HashMap, so key order within a row is not
					// preserved.
					relist.add(tree2map(table.getItemTree()));
					table.doItemMove();
				} 
			}
			catch(Exception e)
			{
				VDCSException.esave("VDCSXCML",e);
			}
		}
		return relist;
	}
	/**
	* 得到配置文件（转树）
	*	@param strFile XML文件（文件路径）
	*	@return 配置树
	*/
	public static utilTree getFile2Tree (String strFile)
	{
		return getXCML2Tree(utilFile.getFileConfig(strFile));
	}
	/**
	* 得到配置文件（转树）
	*	@param strXML XML字符串
	*	@return 配置树
	*/
	public static utilTree getXCML2Tree (String strXML)
	{
		utilTree		reTree = new utilTree();
		utilXCML 		xcml = new utilXCML();
		// Only this overload trims the XML before loading; the others pass the string through as
		// given.
		xcml.loadXML(utilCommon.toTrim(strXML));
		xcml.doParse();
		if(xcml.isXML())
		{
			String		tmpIndex = xcml.getConfigure("index");
			String		tmpNode = xcml.getConfigure("node");
			// 获取配置树
			utilTree	treeConfigure = xcml.getConfigureTree();
			treeConfigure.doBegin();
			for(int i=0;i<treeConfigure.getCount();i++)
			{
				reTree.addItem("configure."+treeConfigure.getItemKey(),treeConfigure.getItemValue());
				treeConfigure.doMove();
			}
			treeConfigure.doDestroy();
			// table to tree
			if(tmpIndex.length()>0)
			{
				reTree.addItem("__index",tmpIndex);
				// 字段
				String[]	aryField = xcml.getConfigure("field").split("\\,");
				// 记录
				xcml.doItemBegin();
				for(int i=0;i<xcml.getItemLength();i++)
				{
					// 索引字段
					String			tmpIndexValue = xcml.getItem(tmpIndex);
					// Rows with an empty index value are skipped entirely. For index "id", fields
					// "id,name" and a row id=7,name=a the tree gains "7"="yes" and "7.name"="a".
					if(!tmpIndexValue.equals(""))
					{
						reTree.addItem(tmpIndexValue,"yes");
						for(int n=0;n<aryField.length;n++)
						{
							// The index field itself is not repeated under its own key.
							if(!aryField[n].equals(tmpIndex))
							{
								reTree.addItem(tmpIndexValue+"."+aryField[n],xcml.getItem(aryField[n]));
							}
						}
					}
					xcml.doItemMove();
				}
			}
			// node to tree(多节点)
			else if(tmpNode.length()>0)
			{
				reTree.addItem("__node",tmpNode);
				String[]	aryNode = tmpNode.split("\\,");
				for(int i=0;i<aryNode.length;i++)
				{
					// Every key is prefixed with its node name, e.g. node "var" with item "x"
					// becomes "var.x", so equal item names in different nodes stay apart.
					utilTree	treeItem = xcml.getNodeTree(aryNode[i]);
					treeItem.doBegin();	
					for(int n=0;n<treeItem.getCount();n++)
					{
						reTree.addItem(aryNode[i]+"."+treeItem.getItemKey(),treeItem.getItemValue());
						treeItem.doMove();
					}
					treeItem.doDestroy();
				}
			}
		}
		xcml.doDestroy();
		return reTree;
	}
	/**
	* 得到配置文件（转树）
	*	@param strFile XML文件（文件路径）
	*	@param strKey 主键字段
	*	@param strValue 值字段
	*	@return 配置树
	*/
	public static utilTree getFile2Tree (String strFile,String strKey,String strValue)
	{
		return getXCML2Tree(utilFile.getFileConfig(strFile),strKey,strValue);
	}
	/**
	* 得到配置文件（转树）
	*	@param strXML XML字符串
	*	@param strKey 主键字段
	*	@param strValue 值字段
	*	@return 配置树
	*/
	public static utilTree getXCML2Tree (String strXML,String strKey,String strValue)
	{
		utilTree		reTree = new utilTree();
		utilXCML 		xcml = new utilXCML();
		xcml.loadXML(strXML);
		xcml.doParse();
		for(int i=0;i<xcml.getItemLength();i++)
		{
			// No configure.* or __index entries here; the tree is a flat key-to-value pairing of
			// two chosen item fields.
			reTree.addItem(xcml.getItem(strKey),xcml.getItem(strValue));
			xcml.doItemMove();
		}
		xcml.doDestroy();
		return reTree;
	}
	/**
	* 得到配置文件（转记录）
	*	@param strFile XML文件（文件路径）
	*	@return 配置记录
	*/
	public static utilTable getFile2Table (String strFile)
	{
		return getXCML2Table(utilFile.getFileConfig(strFile));
	}
	/**
	* 得到配置文件（转记录）
	*	@param strXML XML字符串
	*	@return 配置记录
	*/
	public static utilTable getXCML2Table (String strXML)
	{
		utilTable		reTable = new utilTable();
		utilXCML 		xcml = new utilXCML();
		xcml.loadXML(strXML);
		xcml.doParse();
		String		tmpField = xcml.getConfigure("field");
		reTable.setFields(tmpField);
		for(int i=0;i<xcml.getItemLength();i++)
		{
			reTable.addItem(xcml.getItemNodeTree());
			xcml.doItemMove();
		}
		xcml.doDestroy();
		return reTable;
	}
	/**
	* XCML的XML转记录，直接利用XCML对象
	*	@param strXCML XCML对象
	*	@return 表对象
	*/
	public static utilTable toXCML2Table (utilXCML strXCML)
	{
		utilTable		reTable = new utilTable();
		if(strXCML!=null)
		{
			String		tmpField = strXCML.getConfigure("field");
			reTable.setFields(tmpField);
			for(int i=0;i<strXCML.getItemLength();i++)
			{
				reTable.addItem(strXCML.getItemNodeTree());
				strXCML.doItemMove();
			}
		}
		return reTable;
	}
	/**
	* 得到配置文件（转Map）
	*	@param strXML XML字符串
	*	@return Map对象
	*/
	public static utilMap getXCML2Map (String strXML)
	{
		utilMap		reMap = new utilMap();
		utilXCML 		xcml = new utilXCML();
		xcml.loadXML(strXML);
		xcml.doParse();
		// 变量
		reMap.add("var",xcml.getNodeTree("var"));
		// Each listed item group is parsed in turn before its rows are read.
		String[]		nodes = xcml.getConfigureItem().split(",");
		for(int i=0;i<nodes.length;i++)
		{
			xcml.setConfigureItem(nodes[i]);
			xcml.setConfigureField("field."+nodes[i]);
			xcml.doParseItem(nodes[i]);
			utilTable	tmpTable = new utilTable();
			tmpTable.setFields(xcml.getConfigure("field."+nodes[i]));
			for(int j=0;j<xcml.getItemLength();j++)
			{
				tmpTable.addItem(xcml.getItemNodeTree());
				xcml.doItemMove();
			}
			reMap.add(nodes[i],tmpTable);
		}
		return reMap;
	}
	/**
	* 得到配置文件（转Map）
	*	@param strFile XML文件（文件路径）
	*	@return Map对象
	*/
	public static utilMap getFIle2Map (String strFile)
	{
		utilMap		reMap = new utilMap();
		utilXCML 		xcml = new utilXCML();
		xcml.loadFile(strFile);
		xcml.doParse();
		// 变量
		reMap.add("var",xcml.getNodeTree("var"));
		String[]		nodes = xcml.getConfigureItem().split(",");
		for(int i=0;i<nodes.length;i++)
		{
			xcml.setConfigureItem(nodes[i]);
			xcml.setConfigureField("field."+nodes[i]);
			xcml.doParseItem(nodes[i]);
			utilTable	tmpTable = new utilTable();
			tmpTable.setFields(xcml.getConfigure("field."+nodes[i]));
			for(int j=0;j<xcml.getItemLength();j++)
			{
				tmpTable.addItem(xcml.getItemNodeTree());
				xcml.doItemMove();
			}
			reMap.add(nodes[i],tmpTable);
		}
		return reMap;
	}
}
