/*
 * Extends utilTable to load a JDBC ResultSet into inherited string arrays. Row 0 of _aryData holds
 * column labels and rows 1.._row hold data. A separate three-row _aryField holds each column's
 * label, type name and numeric type code. The class can also swap and delete data rows by
 * one-based row number and serialise rows to XCML text by walking the base class's item cursor.
 * All methods share the inherited _row, _col and _aryData, so deleting a row changes what later
 * serialisation emits.
 */
package vdcs.util.struct;

import java.lang.reflect.Array;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import vdcs.util.VDCSException;
import vdcs.util.code.utilString;
import vdcs.util.db.DBCommon;
import vdcs.util.utilCode;
import vdcs.util.utilCommon;
import vdcs.util.utilTable;
import vdcs.util.utilTree;

public class utilTables extends utilTable {

	public void loadResultSet(ResultSet RS) {
		_isnull = (RS == null);
		if (! _isnull) {
			try {
				ResultSetMetaData rsmd = RS.getMetaData();
				_col = rsmd.getColumnCount() ;
				// The row count comes from jumping to the last row, which needs a scrollable
				// ResultSet. getRow gives 0 when there are no rows.
				RS.last();
				_row = RS.getRow();
				// 0行目はカラム名、1行目以降がデータ
				int[] dimsData = {_row + 1, _col};
				// Builds a rectangular String[_row + 1][_col]; the extra first row holds the
				// headers.
				_aryData = (String[][])Array.newInstance(String.class, dimsData);
				// 0: カラム名 / 1: 型名 / 2: 型番号
				int[] dimsField = {3, _col};
				_aryField = (String[][])Array.newInstance(String.class, dimsField);
				
			    // カラムタイトルなど取得
			    for(int i = 1 ; i <= _col ; i++){
			        String str = rsmd.getColumnLabel(i) ;
			        
			        // JSPのDataSetは小文字のカラム名でデータを取得するため、
			        // ACCESS_SYSTEMやAccess_Systemだと動作しない
			        if (_isIgnoreCase) {
			        	str = str.toLowerCase() ;
			        }
			        _aryData[0][i - 1] = str;
			        _aryField[0][i - 1] = str;
			        _aryField[1][i - 1] = rsmd.getColumnTypeName(i);
			        _aryField[2][i - 1] =  "" + rsmd.getColumnType(i);
			    }
			    int n = 1;
				if (_row > 0) {
					String value = "";
					// The cursor is at the last row after counting, so it must return to row 1
					// before reading.
					RS.absolute(1);
			    	while(n <= _row){
				        for(int i = 1 ; i <= _col; i++){
					        // DATE columns are read as text, and a null or failed read becomes the
					        // placeholder. Every other column is read as raw bytes and turned into
					        // a string by utilString.toString.
					        if(_aryField[1][i - 1].equals("DATE")) {
					            _aryData[n][i - 1] = "0000-00-00" ; 
					            value = null;
					            try {
					            	value = RS.getString(i) ; 
					            	if(value == null) { 
					            		value = "0000-00-00" ; 
					            	} 
					            } catch(SQLException e){ 
					            	// After a read failure the value is still null, so the placeholder is used.
					            	if(value == null) { 
					            		value = "0000-00-00" ; 
					            	} 
					            }
					        } else { 
					            value = utilString.toString(RS.getBytes(i)); 
					        }
					        _aryData[n][i - 1] = value;
				        }
				      // The loop stops after _row passes whatever next returns, so the count taken
				      // earlier decides how many rows are read.
				      RS.next() ;
				      n += 1;
			    	}
			    	RS.close();
			    	// _isEmpty is cleared only when at least one data row was read.
			    	_isEmpty = false;
				}
			} catch (SQLException e) {
				// An SQL error is reported, but any sizes and cells already filled stay as they
				// are.
				VDCSException.eError(e);
			} finally {
				// Runs on every path, including after an exception, so the ResultSet is handed to
				// doCloseParam whatever happens.
				DBCommon.doCloseParam(RS, null);
			}
		}
	}

	/**
	 * Rows are one-based data rows, so the header row 0 can never be swapped. Equal or
	 * out-of-range row numbers do nothing.
	 */
	public void doItemsSwap(int row1, int row2) {
		// 行入れ替え
		// 第一引数の行番号の レコード と 第二引数の行番号の レコード を入れ替えます。
		if ((row1 >= 1) && (row2 >= 1) && (row1 <= _row) && (row2 <= _row) && (row1 != row2)) {
		  // 一時的な配列を定義して、各コラムの値を格納
		  String[] arTmp = new String[_col];
		  int c;
		  for (c = 0; c < _col; c++) {
		    arTmp[c] = _aryData[row1][c];
		  }
		  // 各コラムの値を入れ替え
		  for(c = 0; c < _col; c++) {
			  _aryData[row1][c] = _aryData[row2][c];
		  }
		  for(c = 0; c < _col; c++) {
			  _aryData[row2][c] = arTmp[c];
		  }
		}
	}
	
	public void doItemsDel(int row1) {
		// 行削除
		// 第一引数の行番号の レコード を削除します。
		if ((row1 >= 1) && (row1 <= _row)) {
		  // 一時的な配列を定義して、データ を一時保管
		  int n = 0;
		  // The shallow clone keeps the old row arrays reachable while the new table is built;
		  // values are copied cell by cell into fresh rows.
		  String[][] aryTemp = _aryData.clone();
		  // 新しい配列で上書き
		  int[] dims = {_row, _col};
		  // The new table has _row rows: the header plus one data row fewer.
		  _aryData = (String[][])Array.newInstance(String.class, dims);
		  // Walks every old row and skips the deleted one. With _row = 3, deleting row 2 moves old
		  // rows 0, 1 and 3 to new rows 0, 1 and 2.
		  for(int r = 0; r < (_row + 1); r++) {
			if (r != row1) {
			  for(int c = 0; c < _col; c++) {
				  _aryData[n][c] = aryTemp[r][c];
			  }
			  n += 1;
			}
		  }
		  _row -= 1;
		}
	}
	
	public String toXCMLString(String strCharset, String strModel, String strNode, String strField, utilTree treeConfigAppend) {
		// XCML (1.0)
		// 仕様：タグの構造体
		/*
		<?xml version="1.0" encoding="utf-8"?>
		<xcml version="1.0" model="data">
			<configure>
				<node>item</node>
				<field>cde,name1,name2,q1,q2,q3,q4</field>
			</configure>
			<item>
				<cde>001</cde>
				<name1>お問い合せ</name1>
				<name2></name2>
				<q1>名前</q1>
				<q2>メールアドレス</q2>
				<q3>内容</q3>
				<q4></q4>
			</item>
			<item>
			:
			</item>
		</xcml>
		*/
		if (strCharset == null) {
			// Each null argument gets a default: the configured charset, model "data", node
			// "item", and all field names from getFields.
			strCharset = utilCommon.CHARSET_CONFIG;
		}
		if (strModel == null) {
			strModel = "data";
		}
		if (strNode == null) {
			strNode = "item";
		}
		if (strField == null) {
			strField = getFields();
		}
		String re;
		// Splitting "a,,b" gives an empty middle name, which the row loop skips.
		String[] arField = strField.split("[,]");
		//-- <configure>
		re = "<?xml version=\"1.0\" encoding=\"" + strCharset + "\"?>";
		re += utilCommon.NEWLINE + "<xcml version=\"1.0\" model=\"" + strModel + "\">";
		re += utilCommon.NEWLINE + "\t<configure>";
		re += utilCommon.NEWLINE + "\t\t<node>" + strNode + "</node>";
		re += utilCommon.NEWLINE + "\t\t<field>" + strField + "</field>";
		// 追加配置项（如 index）
		if (treeConfigAppend != null) {
			// The config tree has its own cursor, reset here so every entry is written once in
			// order.
			treeConfigAppend.doBegin();
			for (int i = 0; i < treeConfigAppend.getCount(); i++) {
				String tmpKey = treeConfigAppend.getItemKey();
				// Keys are written unescaped as tag names; only values go through toXMLValue.
				re += utilCommon.NEWLINE + "\t\t<" + tmpKey + ">" + utilCode.toXMLValue(treeConfigAppend.getItemValue()) + "</" + tmpKey + ">";
				treeConfigAppend.doMove();
			}
		}
		re += utilCommon.NEWLINE + "\t</configure>";
		//-- {配列}
		doItemBegin();
		for (int t = 0; t < getRow(); t++) {
			re += utilCommon.NEWLINE + "\t<" + strNode + ">";
			for (int a = 0; a < arField.length; a++) {
				String tmpKey = arField[a];
				if (tmpKey.length() > 0) {
					re += utilCommon.NEWLINE + "\t\t<" + tmpKey + ">" 
					  + utilCode.toXMLValue(getItemValue(tmpKey))
					  + "</" + tmpKey + ">";
				}
			}
			re += utilCommon.NEWLINE + "\t</" + strNode + ">";
			doItemMove();
		}
		//-- </xcml>
		re += utilCommon.NEWLINE + "</xcml>";
		return re;
	}
}
