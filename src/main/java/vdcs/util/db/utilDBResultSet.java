/*
 * Wraps JDBC ResultSet cursor moves and reads so callers get plain values instead of checked
 * exceptions. Every SQLException is passed to a reporting helper, and the method falls back to a
 * default such as false, 0, an empty string, null, or a table with no data set. The value getters
 * share one cursor rule: a positive row jumps there with absolute, -1 goes to the first row, and 0
 * reads the current row, first stepping onto a record when there is no current row. An after-last
 * cursor yields the default. Many methods move the cursor as a side effect, so later reads depend
 * on the order of calls. getTree and getTable copy records into the project's tree and table
 * structures, passing each string through toValue.
 */
package vdcs.util.db;

import java.lang.reflect.Array;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import vdcs.util.VDCSException;
import vdcs.util.utilTable;
import vdcs.util.utilTree;

/**
 * ResultSet 的辅助方法
 */
public class utilDBResultSet {

    // 判断指定的ResultSet中，是否有记录结果，true表示有记录
    public static boolean isObject(ResultSet rs) {
        boolean reTrue = false;
        if (rs != null) {
            try {
                // Jumping to the last row makes getRow report the row count, but the cursor stays
                // there, so callers must reposition, for example with doMoveFirst, before reading.
                // A forward-only result set rejects last() with a SQLException, and the method
                // then returns false.
                rs.last();
                if (rs.getRow() >0){
                    reTrue = true;
                }
            } catch (SQLException e) {
                DBCommon.eDB(e, "RS: isObject");
            }
        }
        return reTrue;
    }
    
    // 取指定ResultSet的行数
    public static int getRow(ResultSet rs) {
        int reInt = 0;
        if (rs != null) {
            try {
                // The count is the number of the last row; an empty set gives 0, and the cursor is
                // left on the last row.
                rs.last();
                reInt = rs.getRow();
            } catch (SQLException e) {
                DBCommon.eDB(e, "RS: getRow");
            }
        }
        return reInt;
    }
    
    // 指定ResultSet 是否在BOF上，始终返回假
    public static boolean isFirst(ResultSet rs) {
        return false;
    }   
    
    // 指定ResultSet 是否不在EOF上
    public static boolean isEnd(ResultSet rs) {
        boolean reTrue = false;
        
        if (rs != null){
            try {
                // Also true before the first row and on an empty set, since isAfterLast is false
                // in both cases.
                if (!rs.isAfterLast()){
                    reTrue = true;
                }
            } catch (SQLException e) {
                DBCommon.eDB(e, "RS: isEnd");
            }            
        }
        
        return reTrue;
    }   
    
    // 移到结果集的第一条记录上
    public static void doMoveFirst(ResultSet rs) {
        doMoved(rs, 0);
    }
    
    // 将指定ResultSet移动1条记录
    public static void doMove(ResultSet rs) {
        doMoved(rs, 1);
    }
    
    /**
     * 将指定RS按指定行数移行，小于等于0时移到第一行
     * 
     * @param rs		要移行的结果集
     * @param rows	要移动行
     */
    public static void doMoved(ResultSet rs, int rows) {
        if (rs != null) {
            // Each step stops early once the cursor passes the last row. For example, rows=3 from
            // row 4 of 5 reaches row 5, then after-last, and returns without a third next().
            if (rows>0){
                for (int i=1;i<=rows;i++) {
                    try {
                        rs.next();
                        if (rs.isAfterLast()){
                            return;
                        }
                    } catch (SQLException e) {
                        // A failed step is reported and ends the loop, leaving the cursor where
                        // the last successful next() put it.
                        DBCommon.eDB(e, "RS: doMoved");
                        break;
                    }
                }
            } else {
                // Zero and negative counts both rewind to the first row, which is how doMoveFirst
                // works.
                try {
                    rs.first();
                } catch (SQLException e) {
                    DBCommon.eDB(e, "RS: doMoved");
                }
            }
        }
    }
    
    /**
     * 将指定RS移到指定行
     * 
     * @param rs		要移行的结果集
     * @param row	要移动到的行
     */
    public static void doMoveTo(ResultSet rs, int row) {
        if (rs != null) {
            try {
                // Under JDBC, absolute(0) goes before the first row, a negative row counts back
                // from the end, and a row past the count leaves the cursor after the last row.
                rs.absolute(row);
            } catch (SQLException e) {
                DBCommon.eDB(e, "RS: doMoveto");
            }
        }
    }
 
    // 获取指定ResultSet 当前行的指定字段数据
    public static String getValue(ResultSet RS, String strfield) {
        return getValue(RS, strfield, 0);
    }

    /**
     * 根据字段名获取指定行的数据
     * 
     *  如果结果集还未移行（在第一行之前），会自动移到下一行再读取
     * 
     * @param RS				目标结果集
     * @param strfield 	要读取该字段
     * @param row     	ResultSet 的指定行，0：当前行，-1：第一行，大于0：第n行
     * @return					返回该字段的值
     */
    public static String getValue(ResultSet RS, String strfield, int row) {
        String re = "";
        
        try {
			if (RS!=null) {
				// Worked case: row=3 on a two-row set puts the cursor after the last row, so the
				// isAfterLast test below skips the read and the result is an empty string. Values
				// below -1 match no branch and keep the current position.
				if (row>0){
					RS.absolute(row);
				} else if (row==0 && RS.getRow()<1){
					RS.next();
				} else if (row==-1){
					RS.first();
				}
				if (!RS.isAfterLast()){
					re = RS.getString(strfield);
					// A SQL NULL from getString becomes an empty string, so callers never receive
					// null here.
					if (re==null)
					    re="";
				}				
			}           
        } catch (SQLException e) {
        	DBCommon.eDB(e, "RS: getValue.field");
        }
        
        return re;
    }
    
    // 没指定时，取当前行第一列
    public static String getValue(ResultSet RS) {
        return getValue(RS, 1,0);
    }

    // 表示第n列，当前行 返回字段值
    public static String getValue(ResultSet RS, int col) {
        return getValue(RS, col, 0);
    }

    // 表示第n行，指定列 返回字段值
    public static String getValue(ResultSet RS, int col, int row) {
        String re = "";
        
        try {
        	if (RS!=null) {
        		// Same cursor rule as the field-name version, with col as a 1-based JDBC column
        		// index.
        		if (row>0){
        			RS.absolute(row);
        		} else if (row==0 && RS.getRow()<1){
        			RS.next();
        		} else if (row==-1){
        			RS.first();
        		}  	
        		if (!RS.isAfterLast()){
        			re = RS.getString(col);
        			if (re==null)
        			    re="";
        		}
        	}
        } catch (SQLException e) {
        	DBCommon.eDB(e, "RS: getValue.col");
        }
        
        return re;
    }

    public static long getValueInt(ResultSet RS, String strfield) {
        return getValueInt(RS, strfield, 0);
    }

    public static long getValueInt(ResultSet RS, String strfield, int row){
    	// NULL reads as 0.
    	long reInt = 0;
        try {
        	if (RS!=null) {
        		// Moves the cursor by the same rule as getValue. If the driver rejects the
        		// conversion to long, the SQLException is reported and 0 is returned.
        		if (row>0){
        			RS.absolute(row);
        		} else if (row==0 && RS.getRow()<1){
        			RS.next();
        		} else if (row==-1){
        			RS.first();
        		}        		
        		if (!RS.isAfterLast()){
        		 	reInt = RS.getLong(strfield);
        		}
        	}
        } catch (SQLException e) {
        	DBCommon.eDB(e, "RS: getValueInt.field");
        }        
    	return reInt;
	}

    // 没指定时，取当前行第一列
    public static long getValueInt(ResultSet RS) {
        return getValueInt(RS, 1, 0);
    }

    // 表示第n列，当前行 返回字段值
    public static long getValueInt(ResultSet RS, int col) {
        return getValueInt(RS, col, 0);
    }
    
    // 表示第n行，指定列 返回字段值
    public static long getValueInt(ResultSet RS, int col, int row) {
        // NULL reads as 0.
        long reInt = 0;
        try {
        	if (RS!=null) {
        		// Same as the field-name version, with a 1-based column index.
        		if (row>0){
        			RS.absolute(row);
        		} else if (row==0 && RS.getRow()<1){
        			RS.next();
        		} else if (row==-1){
        			RS.first();
        		}        		
        		if (!RS.isAfterLast()){
        		 	reInt = RS.getLong(col);
        		}
        	}
        } catch (SQLException e) {
        	DBCommon.eDB(e, "RS: getValueInt.col");
        }        
    	return reInt;
    }
    
    // 按字段名取当前行的数值
    public static double getValueNum(ResultSet RS, String strfield) {
        return getValueNum(RS, strfield, 0);
    }

    public static double getValueNum(ResultSet RS, String strfield, int row){
        double reNum = 0;
        try {
        	if (RS!=null) {
        		if (row>0){
        			RS.absolute(row);
        		} else if (row==0 && RS.getRow()<1){
        			RS.next();
        		} else if (row==-1){
        			RS.first();
        		}        		
        		if (!RS.isAfterLast()){
        			// getDouble gives 0 for SQL NULL under JDBC, so NULL and a stored zero look
        			// the same to callers.
        			reNum = RS.getDouble(strfield);
        		}
        	}
        } catch (SQLException e) {
        	DBCommon.eDB(e, "RS: getValueNum.field");
        }        
        return reNum;
    }

    // 没指定时，取当前行第一列
    public static double getValueNum(ResultSet RS) {
        return getValueNum(RS, 1, 0);
    }

    // 表示第n列，当前行 返回字段值
    public static double getValueNum(ResultSet RS, int col) {
        return getValueNum(RS, col, 0);
    }
    
    // 表示第n行，指定列 返回字段值
    public static double getValueNum(ResultSet RS, int col, int row) {
        double reNum = 0;
        try {
        	if (RS!=null) {
        		// Same cursor rule and defaults as the field-name version, with a 1-based column
        		// index.
        		if (row>0){
        			RS.absolute(row);
        		} else if (row==0 && RS.getRow()<1){
        			RS.next();
        		} else if (row==-1){
        			RS.first();
        		}        		
        		if (!RS.isAfterLast()){
        			reNum = RS.getDouble(col);
        		}
        	}
        } catch (SQLException e) {
        	DBCommon.eDB(e, "RS: getValueNum.col");
        }        
        return reNum;
    }
    
    // 获取指定ResultSet 中，字段的个数
    public static int getFieldCount(ResultSet RS) {
        int reInt = 0;
        
        if (RS!=null) {
            try {
                // Reads only metadata, so the cursor is not moved; a null set or a failure gives
                // 0.
                ResultSetMetaData rsmd = RS.getMetaData();
                reInt = rsmd.getColumnCount();
            } catch (SQLException e) {
                DBCommon.eDB(e,"RS: getFieldCount");
            }
        }
        return reInt;
    }

    // 返回指定 ResultSet中所有字段，以,分隔
    public static String getFields(ResultSet RS){
		String re = "";
		
		String[] tmpAry = getFieldArray(RS);
		
		// A null array, from a null set or a metadata failure, gives an empty string, as does a
		// zero-column set. Example: labels id and name give "id,name".
		if (tmpAry==null){
			return re;
		} else {
			for (int i=0;i<tmpAry.length;i++) {
				if (re.equals("")) {
					re = tmpAry[i];
				} else {
					re = re + "," + tmpAry[i];
				}
			}
		}
		return re;
	}
    // 返回指定 ResultSet中字段数组
    public static String[] getFieldArray(ResultSet RS){
		String[] reAry = null;

		try {
			if (RS!=null) {
				ResultSetMetaData rsmd = RS.getMetaData();
				int numColumns = rsmd.getColumnCount();
				reAry = new String[numColumns];
				for (int i = 1; i <= numColumns; i++) {
					// getColumnLabel returns the SQL alias when one is given, so a column selected
					// AS x appears as x. Metadata indexes are 1-based while the array is 0-based.
					reAry[i-1] = rsmd.getColumnLabel(i);
				}
			}
		} catch (SQLException e) {
			DBCommon.eDB(e, "RS: getFieldArray");
		}
		
		return  reAry;
	}
    // 将ResultSet下一条记录转为utilTree结构
    public static utilTree getTree(ResultSet rs) {
        return getTree(rs,0);
    }
    
    // 将ResultSet指定记录转为utilTree结构
    // row: 移动到第几行
    // 0: 下移一行, default
    // -1: 第一行
    // a: 第a行
    public static utilTree getTree(ResultSet rs, int row) {
        utilTree reTree = new utilTree(true);
        // Declared outside the try so the failure report can name the column being read.
        String field = "";
        
        if (rs != null) {
            try {
                
                // 移到指定行
                switch (row) {
                    case -1:
                        rs.first();
                        break;
                    // Unlike the getValue family, row 0 always advances with next(), so repeated
                    // getTree(rs) calls walk the set record by record. When next() returns false,
                    // the empty tree comes back.
                    case 0:
                        if (!rs.next()){
                            return reTree;
                        }
                        break;
                    // Any other value, including values below -1, goes to absolute, which counts
                    // negative rows back from the end.
                    default:
                        rs.absolute(row);
                }
                if (!rs.isAfterLast()){
                    ResultSetMetaData rsmd = rs.getMetaData();
                    int numColumns = rsmd.getColumnCount();
                    for (int i = 1; i <= numColumns; i++) {
                        field = rsmd.getColumnLabel(i);
                        // Keys are lowercased when the tree reports isIgnoreCase, matching the
                        // flag passed to its constructor.
                        if (reTree.isIgnoreCase()){
                            field = field.toLowerCase();
                        }
                        reTree.addItem(field, toValue(rsmd.getColumnTypeName(i),rs.getString(i)));
                    }            
                }
            } catch (SQLException e) {
                DBCommon.eDB(e,"RS: getTree:" + field);
            }
        }
        
        return reTree;
    }
    
    // 将ResultSet转为utilTable结构，第一行为字段名
    public static utilTable getTable(ResultSet rs) {
        // Resulting layout: row 0 holds column labels and each later row holds one record. For
        // example, 2 records of 3 columns end as a 3 by 3 String array.
        utilTable table = new utilTable(true);
        int _row = 0;
        
        if (rs != null) {
            try {
                int _col;
                String field;
                // _aryField has three rows per column: label, type name and JDBC type code; the
                // type-name row is what toValue receives.
                int[] fieldDims = new int[2];
                fieldDims[0] = 3;
                int[] dataDims = new int[2];
                dataDims[0] = 1;
                ResultSetMetaData rsmd = rs.getMetaData();
                _col = rsmd.getColumnCount();
                dataDims[1] = _col;
                fieldDims[1] = _col;
                
                String[][] _aryData = (String[][]) Array.newInstance(String.class, dataDims);
                String[][] _aryField = (String[][]) Array.newInstance(String.class, fieldDims);
                // 取字段名及字段类型
                for (int c = 0; c < _col; c++) {
                    field = rsmd.getColumnLabel(c+1);
                    if (table.isIgnoreCase()){
                        field = field.toLowerCase();
                    }
                    _aryData[0][c] = field;
                    _aryField[0][c] = field;
                    _aryField[1][c] = rsmd.getColumnTypeName(c+1);
                    _aryField[2][c] = String.valueOf(rsmd.getColumnType(c+1));
                }
                
                // The data array grows by one row per record. A fresh (_row+1) by _col array is
                // allocated, the earlier rows are copied across, and then the new last row is
                // filled. Trace: on the first record, _row becomes 1, a 2-row array takes the
                // header row, and row 1 gets the values.
                while (rs.next()){
                    int[] tempDims = new int[2];
                    _row++;
                    tempDims[0] = _row+1;
                    tempDims[1] = _col;
                    
                    String[][] aryTemp = (String[][]) Array.newInstance(String.class, tempDims);
                    for (int r = 0; r < _row; r++) {
                        for (int c = 0; c < _col; c++) {
                            aryTemp[r][c] = _aryData[r][c];
                        }
                    }
                    _aryData = aryTemp.clone();
                    for (int c = 0; c < _col; c++) {
                        _aryData[_row][c] = toValue(_aryField[1][c], rs.getString(c+1));
                    }
                }
                // setArray runs only after the loop ends. On a SQLException the error goes to
                // VDCSException rather than DBCommon, and the table is returned without an array
                // set.
                table.setArray(_aryData);

            } catch (SQLException e) {
                VDCSException.eError(e);
            }
        }
        
        return table;
    }
        
    // 根据字段类型，确定返回字段的默认值
    public static String toValue(String ColumnTypeName, String value){
        
        // Any null becomes an empty string whatever the type name, since the switch cases hold no
        // statements; non-null values pass through unchanged.
        if (value==null){
        	switch (ColumnTypeName) {
				case "DATE":
				default:
			}
        	value = "";
        }
        
        return value;
    }
}
