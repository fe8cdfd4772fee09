package vdcs.util;

import vdcs.util.io.utilProperty;

public class VDCSTest {
	/**
	 * get the path of the base property file on the class path
	 * @return String
	 */
	public String getClassPath(){
		// Throws NullPointerException if the property file is not on the class path.
		String tmpurl=this.getClass().getResource(utilProperty.PROPERTY_BASEFILE).getPath();
		return tmpurl;
	}
	/**
	 * 转化成html代码，超长会自动使用textarea
	 * @param strer 字符串
	 * @return 转化后的html
	 */
	public static String toVariable(String strer){
		// Text longer than 20 chars is put in a textarea so long values do not stretch the table.
		String re="";
		if(strer==null){
			re="<i>null</i>";
		}else if(strer.length()>20){
			re="<textarea cols=\"50\" rows=\"3\">"+utilCode.toHTML(strer)+"</textarea>";
		}else{
			re=utilCode.toHTML(strer);
		}
		return re;
	}
	/**
	 * 输出字符串数组构造成的表格，加入参数数组
	 * @param strary 字符串组
	 * @return 构造的字符串
	 */
	public static String toArrayString(String[] strary){
		return toArrayString("",strary);
	}
	/**
	 * 输出字符串数组构造成的表格，加入参数数组
	 * @param strTitle String 标题名称
	 * @param strary String[] 字符串数组
	 * @return 构造的字符串
	 */
	public static String toArrayString(String strTitle,String[] strary){
		// A null array returns "" with no table. Each row shows the index and the HTML-escaped
		// value.
		String re="";
		if(strary!=null){
			re=utilCommon.NEWLINE+"<table border=\"1\">";
			re+=utilCommon.NEWLINE+"<tr><td colspan=\"2\">"+strTitle+" total: "+strary.length+"</td></tr>";
			for(int i=0;i<strary.length;i++){
				re+=utilCommon.NEWLINE+"<tr><td>["+i+"]</td><td>"+toVariable(strary[i])+"</td></tr>";
			}
			re+=utilCommon.NEWLINE+"</table>";
		}
		return re;
	}
	/**
	 * 输出字符串数组构造成的表格，加入参数数组
	 * @param strary 字符串组
	 * @return 构造的字符串
	 */
	public static String toArrayString(String[][] strary){
		return toArrayString("",strary);
	}
	/**
	 * 输出字符串数组构造成的表格，加入参数数组
	 * @param strTitle String 标题名称
	 * @param strary String[][] 字符串数组
	 * @return 构造的字符串
	 */
	public static String toArrayString(String strTitle,String[][] strary){
		String re="";
		if(strary!=null){
			// The title cell spans the widest row plus the index column. Shorter rows are left
			// with fewer cells. A null inner row throws NullPointerException.
			int tmpmax=0;
			for(int i=0;i<strary.length;i++){
				String[] tmpary=strary[i];
				if(tmpary.length>tmpmax)tmpmax=tmpary.length;
			}
			re=utilCommon.NEWLINE+"<table border=\"1\">";
			re+=utilCommon.NEWLINE+"<tr><td colspan="+(tmpmax+1)+">"+strTitle+" total: "+strary.length+"*"+tmpmax+"</td></tr>";
			for(int i=0;i<strary.length;i++){
				String[] tmpary=strary[i];
				re+=utilCommon.NEWLINE+"<tr>";
				re+=utilCommon.NEWLINE+"<td>["+i+"]</td>";
				for(int j=0;j<tmpary.length;j++){
					re+=utilCommon.NEWLINE+"<td>"+toVariable(tmpary[j])+"</td>";
				}
				re+=utilCommon.NEWLINE+"</tr>";
			}
			re+=utilCommon.NEWLINE+"</table>";
		}
		return re;
	}
	public static String toTableString(utilTable strTable){
		return toArrayString(strTable!=null?strTable.getArray():null);
	}
	public static String toTableString(String strtitle,utilTable strTable){
		return toArrayString(strtitle,strTable!=null?strTable.getArray():null);
	}
	public static String toTableString(utilTable strTable,String strtitle){
		return toArrayString(strtitle,strTable!=null?strTable.getArray():null);
	}
	/**
	 * 输出字符串数组构造成的表格，加入参数数组以及初始的标题编号
	 * @param strTree 字符串数组哈希表
	 * @return 构造的字符串
	 */
	public static String toTreeString(utilTree strTree){
		return toTreeString("",strTree);
	}
	/**
	 * 输出字符串数组构造成的表格，加入参数数组以及初始的标题编号
	 * @param strTree utilTree 字符串数组哈希表
	 * @param strtitle String 标题编号
	 * @return 构造的字符串
	 */
	public static String toTreeString(utilTree strTree,String strtitle){
		return toTreeString(strtitle,strTree);
	}
	/**
	 * 输出字符串数组构造成的表格，加入参数数组以及初始的标题编号
	 * @param strtitle 标题编号
	 * @param strTree 字符串数组哈希表
	 * @return 构造的字符串
	 */
	public static String toTreeString(String strtitle,utilTree strTree){
		String re="";
		if(strTree!=null){
			// The rows are copied into a new tree, so moving the cursor does not change the
			// caller's tree position. Keys and values are inserted without HTML escaping.
			utilTree tmpTree=new utilTree();
			tmpTree.setArray(strTree.getArray());
			re=utilCommon.NEWLINE+"<table border=\"1\">";
			re+=utilCommon.NEWLINE+"<tr><td colspan=\"3\">"+strtitle+" total: "+tmpTree.getCount()+"</td></tr>";
			tmpTree.doBegin();
			for(int i=0;i<tmpTree.getCount();i++){
				String tmpkey=tmpTree.getItemKey();
				String tmpvalue=tmpTree.getItemValue();
				re+=utilCommon.NEWLINE+"<tr><td>["+i+"]</td><td>"+tmpkey+"</td><td>"+tmpvalue+"</td></tr>";
				tmpTree.doMove();
			}
			
			re+=utilCommon.NEWLINE+"</table>";
		}
		return re;
	}
}
