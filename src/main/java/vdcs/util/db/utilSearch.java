/*
 * Turns a user keyword, a chosen field and a match term into a parenthesised SQL condition.
 * _Fields lists the allowed fields with numeric types as name=type pairs. doParse looks the chosen
 * field up there, and toQuery builds the condition according to that type. The result is cached in
 * _Query after the first doParse, and toAppendQuery joins it onto an existing where condition.
 */
package vdcs.util.db;

import vdcs.util.time.utilTime;
import vdcs.util.utilCommon;

public class utilSearch {
	//属性
	public String	keyword = "";		//关键字
	public String	field = "";			//范围
	public String	term = "";			//类型（"||or"\"&&and"\"exact exact"\">"\">="\"<"\"<="\"=")

	protected String	_Query = "";		//关键字查询语句
	protected String	_Fields = "";		//指定搜索的字段类型
	protected String	_FieldsProperty = "";
	/**
	 * Stays -1 unless doParse finds the field in _Fields; with -1, toQuery drops the keyword.
	 */
	protected int		_FieldType = -1;	//实际搜索的字段类型
	protected String	_TermType = "";		//指定搜索类型

	protected boolean _isInit = false;
	/**
	 * doParse runs its body only once; later changes to keyword or field do not rebuild _Query.
	 */
	protected boolean _isParse = false;
	
	//析构函数
	public void destroy() {
		doDestroy();
	}

	//析构函数请求
	public void doDestroy() {
	}
	
	//是否程序参数
	public boolean isCheck() {
		boolean re = false;
		if (!_isInit) doInit();
		if (keyword.length()>0) re = true;
		return re;
	}
	
	//设置keyword
	public void setKeyword(String value) {keyword = toKeyword(value);}

	//设置field
	public void setField(String value) {field = value;}

	//设置term
	public void setTerm(String value) {term = value;}

	//设置_Fields
	public void setFields(String value) {_Fields = value;}

	//设置_TermType
	public void setTermType(String value) {_TermType = value;}
	
	//初始化
	public void doInit() {
		if (!_isInit) {
			_isInit = true;
		}
	}
	
	//开始解析关键字
	//1:_Query;
	public void doParse() {
		if (!_isParse) {

			if (keyword.length()>0) {
				
				//field参数检查
				int tmpnum=utilCommon.inStr("," + _Fields + ",", ","+field+"=");
				if (tmpnum>0) {
					String tmpstr = utilCommon.toSubstr(_Fields,field.length()+tmpnum+1);//取得参数
					// Only the value after = up to the next comma is kept; a non-integer value
					// leaves the type at -1.
					if (tmpstr.indexOf(",")>-1)	//是否有多个参数的情况
						tmpstr=utilCommon.toSubstr(tmpstr,1,utilCommon.inStr(tmpstr,",")-1);//取出第一个参数
					if (utilCommon.isInt(tmpstr)) _FieldType = utilCommon.toInt(tmpstr);
				} else field="";
				if (field.length()>0) _Query = toQuery(field,_FieldType,keyword,term);
			}
			_isParse = true;
		}
	}
	
	//是否关键字查询语句
	public boolean isQuery() {
		return _Query.length()>0;
	}
	
	//取得关键字查询语句
	public String getQuery() {
		return _Query;
	}

	//生成SQL查询语句
	public String toQuery(String field, int fieldType, String keyword, String term) {
		String re = "";
		String tmpQuote="";//引号
		
		if (fieldType<0) keyword="";//如果没指定字段类型的话，关键字过滤掉
		
		// Types above 5 are quoted strings, with backslashes and single quotes doubled; types
		// above 8 must also parse as a time through utilTime. Types 5 and below need a numeric
		// keyword. Any failed check empties the keyword, and the result is then an empty string.
		if (fieldType>5) {
			tmpQuote="'";
			keyword=keyword.replace("\\","\\\\").replace("'","''");
			
			if (fieldType>8) { //检查是否有效日期
				if (utilTime.getString2Number(keyword)<1L) keyword="";
			}
			
		} else if (!utilCommon.isNum(keyword)) {
			// 如果不是数字则去掉关键字
			keyword="";
		}

		if (keyword.length()>0) {
						
			//简单检查term参数
			if (fieldType!=5 && fieldType!=6 && utilCommon.inPart(">,>=,<,<=",term)<1) term="=";
			if (term.equals("exact")) term="=";//exact类型转换
			
			//验证term类型
			if (utilCommon.inPart("=,>,>=,<,<=",term)<=0) {
				if (!"and".equals(term)) term="or";
			
				String[] tmpAry=keyword.split(" ");//拆解keyword所有关键字
				//生成查询语句
				for (int index = 0;index<tmpAry.length;index++) {
					if (tmpAry[index].length()>0)
						re+=" "+term+" "+field+" like '%"+tmpAry[index]+"%'";
				}
				//去除第1个term
				if (re.length()>0) re=re.substring(term.length()+2);
			} else {//特定数字、日期搜索
				// Direct comparison, e.g. price>100 for a numeric type, wrapped in parentheses
				// below.
				re=field+term+tmpQuote+keyword+tmpQuote;
			}
			//管辖查询语句
			if (re.length()>0) re="("+re+")";
		}

		return re;
	
	}

	//加入搜索查询语句
	public String toAppendQuery(String value) {
		// Joins with and by default.
		return toAppendQuery(value,"and");
	}

	//加入搜索查询语句
	public String toAppendQuery(String value, String type) {
		// Parses on demand, and value is returned unchanged when no query was built. E.g. status=1
		// and the query (x) give status=1 and (x); an empty value gives just the query, and a null
		// or empty type means and.
		doParse();
		String re=value;
		if (_Query.length()>0) {
			if (type==null) type="and";
			if (type.length()<1) type="and";
			if (re.length()>0) re+=" "+type+" ";
			re+=_Query;
		}
		return re;
	}
	
	//过滤关键字
	public String toKeyword(String value) {
		// Removes quotes, backslashes, semicolons, tabs and line breaks; commas become spaces, so
		// they split words in toQuery's like search.
		String re=value;		
		re=utilCommon.toReplace(re,"'","");//去除单引号
		re=utilCommon.toReplace(re,"\"","");//去除双引号
		re=utilCommon.toReplace(re,"\\","");//去除反斜杠
		re=utilCommon.toReplace(re,";","");//去除封号
		re=utilCommon.toReplace(re,"\t","");//去除TAB
		re=utilCommon.toReplace(re,"\r","");//去除\r
		re=utilCommon.toReplace(re,"\n","");//去除\n
		re=utilCommon.toReplace(re,","," ");//逗号替换为空格
		return re;
	}

}
