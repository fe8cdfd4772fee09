/*
 * Builds MySQL- or Oracle-style SQL statement strings from table names, field lists, utilTree
 * value sets and raw condition text. Identifiers are wrapped with SB_KEY through k and the filter*
 * methods, and values are passed through q. The public static fields are shared by every caller,
 * so changing SB_KEY or typei changes every statement built afterwards. The sqlInsert, sqlSelect,
 * sqlUpdate and sqlDelete families return the statement text only and never run it; the log
 * helpers send SQL text to VDCSLog.
 */
package vdcs.util;

import java.sql.Date;

public class DB {	
	public static String type = "mysql";
	/**
	 * Chooses how sqlSelect applies a row limit: 1 for a LIMIT clause, 2 for a rownum condition;
	 * any other value adds no limit at all.
	 */
	public static int typei = 1;
	/**
	 * SB_KEY quotes identifiers such as table and column names, and SB_VALUE quotes literal
	 * values.
	 */
	public static String SB_KEY = "`";
	public static String SB_VALUE = "'";
	
	public static void log(String sql)	{ log("query", sql); }
	public static void log(String type, Object sql)	{ logFile(null, type, sql); }
	/**
	 * The log name starts with "sql-{date}", and "-" plus the file name is added only when a file
	 * is given.
	 */
	public static void logFile(String file, String type, Object sql)	{ VDCSLog.logFile("sql-{date}"+(file==null ? "" : "-"+file), type, sql);	}
	public static String k(String key) { return SB_KEY+key+SB_KEY; }
	/**
	 * Overload rules matter here: a String argument picks q(String) and is quoted with type 1,
	 * while other objects go through type 0 and are not wrapped. A null Object becomes the text
	 * "null" through String.valueOf.
	 */
	public static String q(Object term ) { return q(String.valueOf(term), 0); }
	public static String q(Object term, int type ) { return q(String.valueOf(term), type); }
	public static String q(String term ) { return q(term, 1); }
	/**
	 * A null term returns an empty string with no quotes. Type 1 wraps the result in SB_VALUE,
	 * type 2 wraps it as '%term%' for LIKE, and any other type leaves it unwrapped.
	 */
	public static String q(String term, int type)
	{
		String re;
		if(term == null) { re = ""; }
		else
		{
			re = utilCommon.r(term,"\\","\\\\");
			re = utilCommon.r(re,"'","\\'");
			re = utilCommon.r(re,",","\\,");
			re = utilCommon.r(re,"=","\\=");
			re = utilCommon.r(re,"<","\\<");
			re = utilCommon.r(re,">","\\>");
			re = utilCommon.r(re," ","\\ ");
			switch(type)
			{
			case 1: re = SB_VALUE + re + SB_VALUE; break;
			case 2: re = SB_VALUE + "%" + re + "%" + SB_VALUE; break;
			}			
		}
		return re;
	}

	
	public static String filterField(String fields) 
	{		
		String re = fields;
		// Empty input is returned as it is, so an empty list never becomes a bare pair of quote
		// characters.
		if(re.length() > 0)
		{
			re = utilCommon.r(re,",", SB_KEY +","+ SB_KEY);
			re = SB_KEY+re+SB_KEY;
		}
		return re;
	}
	/**
	 * Skipped when already quoted. "a='1',b='2'" becomes "`a`='1',`b`='2'"; the second and fourth
	 * replaces undo the quote inserted at an escaped comma or "=".
	 */
	public static String filterSet(String sets) 
	{
		String re = sets;
		if(!re.startsWith(SB_KEY))
		{
			re = utilCommon.r(re,",",","+SB_KEY);
			re = utilCommon.r(re,"\\,"+SB_KEY,"\\,");
			re = utilCommon.r(re,"=", SB_KEY+"=");
			re = utilCommon.r(re,"\\"+SB_KEY+"=","\\=");
			re = SB_KEY + re;
		}
		return re;		
	}
	public static String filterQuery(String query)
	{
		String re = query;
		// Text that already starts with SB_KEY is taken as quoted and returned unchanged.
		if(!re.startsWith(SB_KEY))
		{
			re = utilCommon.r(re," and "," and "+SB_KEY);
			re = utilCommon.r(re," or "," or "+SB_KEY);
			re = utilCommon.r(re," in ", SB_KEY+" in ");
			re = utilCommon.r(re," like ", SB_KEY+" like ");
			re = utilCommon.r(re,"=", SB_KEY+"=");
			re = utilCommon.r(re,"\\"+SB_KEY+"=","\\=");
			re = utilCommon.r(re,"<", SB_KEY+"<");
			re = utilCommon.r(re,"\\"+SB_KEY+"<","\\<");
			re = utilCommon.r(re,">", SB_KEY+">");
			re = utilCommon.r(re,"\\"+SB_KEY+">","\\>");
			re = utilCommon.r(re,">"+SB_KEY+"=",">=");
			re = utilCommon.r(re,"<"+SB_KEY+"=","<=");
			re = utilCommon.r(re,"<"+SB_KEY+">","<>");
			re = utilCommon.r(re,"!"+SB_KEY+"=",SB_KEY+"!=");
			re = SB_KEY + re;			
		}
		return re;
	}
	public static String filterOrder(String order)
	{
		String re = order;
		if(!re.startsWith(SB_KEY))
		{ 
			// Wraps each comma-separated token and keeps an optional word after it. For example,
			// "id desc,name" becomes "`id` desc,`name`".
			re = re.replaceAll("([^,\\s]+)(\\s+\\w+)?", SB_KEY+"$1"+SB_KEY+"$2");
		}
		return re;
	}
	public static String sqla(String strSQL, String strAppend){ return sqla( strSQL, strAppend, null); } 
	public static String sqla(String strSQL, String strAppend, String strType)
	{
		String re = strSQL;
		// strAppend must be non-null; an empty strAppend returns strSQL unchanged. Example:
		// sqla("a=1","b=2") gives "a=1 and b=2", and sqla("","b=2") gives "b=2".
		if(strAppend.length() > 0)
		{
			if(strType==null||strType.length()<1){strType="and";}
			if(re.length()>0){re+=" "+strType+" "+strAppend;} //and or
			else{re = strAppend;}
		}
		return re;
	}	
	/*****
	 * tmpSQL,strfield,strkeyword,strterm
	 */
	public static String toSQLSerachKeyword(String tmpSQL, String strfield, String strkeyword, String strterm)
	{
		String re = "";	
		String s = tmpSQL.trim();	
		if(s.length() > 0)			
		{	
			// A prefix that already ends with "and" or "or" gets only a space, so no second
			// connector is added.
			if( !s.endsWith("and")&&!s.endsWith("or") ){s+=" and ";} else {s+=" ";}
		}
		
		// Example: with tmpSQL "a=1", field "name", keyword "foo bar" and strterm "or", the result
		// is "a=1 and (" followed by two "name like" terms built by q type 2, joined by " or ",
		// then ")". A strterm other than "or" or "exact" joins the terms with "and".
		if(!strterm.equals("exact"))
		{
			String sqlTerm;
			if(strterm.equals("or")){sqlTerm = "or";}
			else{sqlTerm = "and";}
			String[] aryKeyword= strkeyword.split("[ ]");
			for(int k=0;k<aryKeyword.length;k++)
			{
				aryKeyword[k]=aryKeyword[k].trim();
				if(aryKeyword[k].length() > 0)
				{
					String tmpquery=strfield+" like "+q(aryKeyword[k],2);
					if(re.equals("")) {re= tmpquery;}
					else {re+=" "+sqlTerm+" "+tmpquery;}
				}
			}
			// The parentheses are added even when every keyword is blank, which gives "()".
			re="("+re+")";
		}	
		else
		{
			re = strfield+"="+q(strkeyword);
		}
		
		if(s.length() > 0&&re.length() > 0) {  re = s+re; }
		return re;
	}	
	
	public static String sqlInsertx(String table_name, String fields, utilTree treeValues, utilTree rValues, boolean rid)
	{
		return sqlInsert(table_name, fields, treeValues, rValues);
	}
	public static String sqlInsert(String table_name, String fields, utilTree treeValues)	{ return sqlInsert(table_name, fields, treeValues, null);	}
	public static String sqlInsert(String table_name, String fields, utilTree treeValues, utilTree rValues)	
	{
		String reSQL = "";		
		// An empty table name, an empty field list or a null treeValues returns "".
		if(!table_name.equals("") && !fields.equals("") && treeValues !=null)
		{
			String tmpvalues = "";
			String fielda[] = fields.split(",");				
			if(fielda.length>0)
			{
				for(int i=0;i<fielda.length;i++)
				{ 
					// Values follow the order of the field list, so the columns and the VALUES
					// entries line up.
					String tmpvalue = treeValues.getItem(fielda[i]);
					tmpvalues += ","+ q(tmpvalue);
				}	
				// Removes the leading comma left by the loop.
				tmpvalues=tmpvalues.substring(1);
			}
			reSQL = "INSERT INTO "+k(table_name)+"("+filterField(fields)+") VALUES ("+tmpvalues+")";	
		}
		return reSQL;
	}

	public static String sqlSelect(String table_name, String action) 	{ return sqlSelect(table_name, action, null, null, null, 0);	}
	public static String sqlSelect(String table_name, String action, String fields){ return sqlSelect(table_name, action, fields, null, null, 0); }
	public static String sqlSelect(String table_name, String action, String fields, String query) { return sqlSelect(table_name, action, fields, query, null, 0); }
	public static String sqlSelect(String table_name, String action, String fields, String query, String order) { return sqlSelect(table_name, action, fields, query, order, 0); }
	/**
	 * typei 1 appends "LIMIT 0,n" after ORDER BY; typei 2 adds "rownum < n+1" to WHERE for a
	 * limit above 0. count/sum/max wrap the field list.
	 */
	public static String sqlSelect(String table_name, String action, String fields, String query, String order, long limit)			
	{
		if(action == null) {action = "";}
		if (fields== null || fields.length()<1) {fields = "*";}
		if(!fields.equals("*"))	{ fields = filterField(fields); }
		
		if(utilCommon.inp("count,sum,max", action) >0 ) {fields = action+"("+fields+")";}
		String reSQL = "SELECT "+fields+" FROM "+k(table_name);
		boolean is_query = false;
		
		if( query != null&&query.length()>0 ) 
		{ 
			reSQL += " WHERE "+filterQuery(query); 
			is_query = true;
		}
		// The rownum condition is placed before ORDER BY and joins an existing WHERE with AND.
		// Example with typei 1: sqlSelect("user",null,null,null,"id desc",10) gives "SELECT * FROM
		// `user` ORDER BY `id` desc LIMIT 0,10".
		if(limit>0&&typei==2) {reSQL += (is_query? " AND ": " WHERE ") +"rownum < "+(limit+1);}	
		if(order != null&&order.length()>0) { reSQL += " ORDER BY "+filterOrder(order); }
		if(limit>0&&typei==1) { reSQL += " LIMIT 0,"+limit + ""; }
		return reSQL;
	}		
	public static String sqlUpdatex(String table_name, String fields, utilTree treeValues, String query)
	{
		return sqlUpdate(table_name, fields, treeValues, query);
	}
	public static String sqlUpdate(String table_name, String fields, utilTree treeValues, String query)
	{
		String tmpsql = "";
		String tmpfield = "";
		String tmpvalue = "";
		// With no treeValues, fields is taken as raw SET text; sqlSet relies on this path.
		if(treeValues == null) { tmpsql = fields; }
		else
		{ 
			// When the field list is empty, all fields come from the tree.
			if(fields == null||fields.equals("")) {	fields=treeValues.getFields();	}
			String[] fielda = fields.split(",");				
			if(fielda.length>0)
			{
				for(int i=0;i<fielda.length;i++)
				{ 
					tmpfield = fielda[i]; 
					tmpvalue = treeValues.getItem(tmpfield);					
					tmpsql += ","+k(tmpfield) +"="+ q(tmpvalue);	
				}				
				tmpsql=tmpsql.substring(1);
			}
		}
		// For a non-empty field list, the pairs built above start with k's quote, so filterSet
		// leaves them unchanged; only raw text from sqlSet is rewritten.
		String reSQL = "UPDATE "+k(table_name)+" SET "+filterSet(tmpsql);		
		if(query!=null && !query.equals("")) { reSQL += " WHERE "+filterQuery(query); }
		return reSQL;
	}
	public static String sqlSet(String table_name, String sets, String query)	{ return sqlUpdate(table_name, sets, null, query);	}	
	
	
	public static String sqlDelete(String table_name) { return sqlDelete(table_name, null);	}
	public static String sqlDelete(String table_name, String query)
	{
		String reSQL = "DELETE FROM "+k(table_name);		
		// With a null or empty query, the statement has no WHERE clause and so matches every row.
		if(query != null && query.length()>0) { reSQL += " WHERE "+filterQuery(query); }
		return reSQL;
	}
	
	public static Date toDate(java.util.Date date)
	{	
		// Keeps only the millisecond value; a null date throws.
		Date date_sql = new Date(date.getTime());
	    return date_sql;
	}	
}
