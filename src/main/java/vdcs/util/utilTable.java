/*
 * Keeps an in-memory table of strings. Row 0 holds the field names and rows 1 to _row hold the
 * data. A 1-based row cursor (_now_i) is read and written by every getter and setter that takes no
 * row number. A table is filled from an XCML document or a raw 2-D array, or it is built by
 * declaring fields and appending utilTree rows. Cells are read by field name or 1-based column, or
 * a row is turned back into a utilTree. When _isIgnoreCase is false, field names are matched
 * lowercased on both sides; when it is true, they are compared exactly.
 */
package vdcs.util;

import vdcs.util.xml.utilXCML;

public class utilTable
{
	protected boolean _isnull = false;
	protected boolean _isEmpty = true;
	/**
	 * Row 0 holds the header (field names) and rows 1.._row hold the data, so the array always has
	 * _row + 1 rows of _col cells.
	 */
	protected String _aryData[][] = null;
	/**
	 * Metadata, three rows by _col: the field name, the type (always "string" here) and an empty
	 * third entry.
	 */
	protected String _aryField[][] = null;
	protected int _row = 0;
	protected int _col = 0;
	/**
	 * The cursor starts at 0, which indexes the header row, so doItemBegin must run before reading
	 * data cells.
	 */
	protected int _now_i = 0;
	protected boolean _isIgnoreCase = false;

	public utilTable()
	{
	}

	public utilTable(boolean isig)
	{
		setIgnoreCase(isig);
	}

	public void destroy()
	{
		doDestroy();
	}

	public void doDestroy()
	{
		// Only the data array and cursor are cleared; _row, _col and _aryField keep their old
		// values.
		_now_i = 0;
		_aryData = null;
	}

	public void setIgnoreCase(boolean isig)
	{
		_isIgnoreCase = isig;
	}

	public boolean isIgnoreCase()
	{
		return _isIgnoreCase;
	}

	public void loadFile(String filepath)
	{
		utilXCML xcml = new utilXCML();
		xcml.loadFile(filepath);
		xcml.doParse();
		loadXCML(xcml);
		xcml.doDestroy();
	}

	public void loadXCML(String xml)
	{
		utilXCML xcml = new utilXCML();
		xcml.loadXML(xml);
		xcml.doParse();
		loadXCML(xcml);
		xcml.doDestroy();
	}

	public void loadXCML(utilXCML xcml)
	{
		if(!xcml.isXML())
			return;
		// The header is stored lowercased (unless _isIgnoreCase), but the XCML items are still
		// read with the field names as configured.
		String tmpfieldArray[] = xcml.getConfigure("field").split(",");
		_col = tmpfieldArray.length;
		_row = xcml.getItemLength();
		// One extra row is reserved for the header copy at index 0.
		_aryData = new String[_row + 1][_col];
		_aryField = new String[3][_col];
		for(int i = 1; i <= _col; i++)
		{
			String field = tmpfieldArray[i - 1];
			if(!_isIgnoreCase)
				field = field.toLowerCase();
			_aryData[0][i - 1] = field;
			_aryField[0][i - 1] = _aryData[0][i - 1];
			_aryField[1][i - 1] = "string";
			_aryField[2][i - 1] = "";
		}

		if(_row > 0)
		{
			// Each pass reads the parser's current item and then advances the parser, so items
			// land in rows 1, 2, ... in document order.
			for(int i = 0; i < xcml.getItemLength(); i++)
			{
				for(int a = 0; a < tmpfieldArray.length; a++)
					_aryData[i + 1][a] = xcml.getItem(tmpfieldArray[a]);

				xcml.doItemMove();
			}

			// _isEmpty is only cleared when at least one item was loaded.
			_isEmpty = false;
		}
	}

	public void doParse()
	{
	}

	public boolean isObject()
	{
		return _row > 0;
	}

	public boolean isNull()
	{
		return _isnull;
	}

	public boolean isEmpty()
	{
		return _isEmpty;
	}

	public void doBegin()
	{
		doItemBegin();
	}

	public void doItemBegin()
	{
		_now_i = 1;
	}

	public void doItemEnd()
	{
		_now_i = _row;
	}

	public void doItemMove()
	{
		doItemMoved(1);
	}

	public void doItemMoved(int stri)
	{
		// Only the upper end is clamped. For example, with _row 3 and the cursor at 2,
		// doItemMoved(5) leaves the cursor at 3.
		_now_i += stri;
		if(_now_i > _row)
		{
			_now_i = _row;
		}
	}

	public void doItemMoveTo(int i)
	{
		_now_i = i;
		if(_now_i > _row)
			_now_i = _row;
	}

	/**
	 * Returns "" when no header matches; the first matching column wins.
	 */
	public String getItemValue(String field)
	{
		String re = "";
		for(int i = 0; i < _col; i++)
		{
			// Both the header and the argument are lowered when _isIgnoreCase is false.
			String _field = _aryData[0][i];
			if(!_isIgnoreCase)
				_field = _field.toLowerCase();
			if(!_field.equals(_isIgnoreCase ? field : field.toLowerCase()))
				continue;
			re = getItemValue(i + 1);
			break;
		}

		return re;
	}

	public String getItemValue(int col)
	{
		// col is 1-based. With the cursor still at 0, this returns the header name instead of
		// data.
		return _aryData[_now_i][col - 1];
	}

	public int getItemValueInt(String field)
	{
		return utilCommon.toInt(getItemValue(field));
	}

	public int getItemValueInt(int col)
	{
		return utilCommon.toInt(getItemValue(col));
	}

	public long getItemValueLong(String field)
	{
		return utilCommon.toLong(getItemValue(field));
	}

	public long getItemValueLong(int col)
	{
		return utilCommon.toLong(getItemValue(col));
	}

	public double getItemValueNum(String field)
	{
		return utilCommon.toNum(getItemValue(field));
	}

	public double getItemValueNum(int col)
	{
		return utilCommon.toNum(getItemValue(col));
	}

	/**
	 * 
	 * @return bySelf copy of utilTree
	 */
	public utilTree getItemTree()
	{
		return getItemTree(_now_i);
	}

	/**
	 * 
	 * @return bySelf copy of utilTree of row location
	 */
	public utilTree getItemTree(int row)
	{
		utilTree reTree = new utilTree(_isIgnoreCase);
		for(int c = 0; c < _col; c++)
		{
			reTree.addItem(_aryData[0][c], _aryData[row][c]);
		}

		return reTree;
	}

	public void addItem()
	{
		addItem(new utilTree());
	}

	/**
	 * Grows the table by copying into a new array one row taller. For example, with _row 2 it
	 * becomes 3, rows 0..2 are copied, and row 3 is filled by looking up each header name in
	 * treeItem.
	 */
	public void addItem(utilTree treeItem)
	{
		if(treeItem == null)
			treeItem = new utilTree();
		_row++;
		String aryTemp[][] = new String[_row + 1][_col];
		for(int r = 0; r < _row; r++)
		{
			for(int c = 0; c < _col; c++)
				aryTemp[r][c] = _aryData[r][c];

		}

		_aryData = aryTemp.clone();
		for(int c = 0; c < _col; c++)
		{
			String _field = _aryData[0][c];
			_aryData[_row][c] = treeItem.getItem(_field);
		}

		_isEmpty = false;
	}

	public void setItem(utilTree strTree)
	{
		setItem(_now_i, strTree);
	}

	public void setItem(int row, utilTree strTree)
	{
		// Rows past _row are ignored, and only the fields the tree actually contains are
		// overwritten; the other cells keep their values.
		if(row <= _row)
		{
			for(int c = 0; c < _col; c++)
				if(strTree.isItem(_aryData[0][c]))
					_aryData[row][c] = strTree.getItem(_aryData[0][c]);

		}
	}

	public void setItemValue(String field, int value)
	{
		setItemValue(_now_i, field, value);
	}

	public void setItemValue(String field, long value)
	{
		setItemValue(_now_i, field, value);
	}

	public void setItemValue(String field, double value)
	{
		setItemValue(_now_i, field, value);
	}

	public void setItemValue(String field, String value)
	{
		setItemValue(_now_i, field, value);
	}

	public void setItemValue(int strrow, String field, int value)
	{
		// Numbers are stored as text, e.g. 2.5 becomes "2.5".
		setItemValue(strrow, field, String.valueOf(value));
	}

	public void setItemValue(int strrow, String field, long value)
	{
		setItemValue(strrow, field, String.valueOf(value));
	}

	public void setItemValue(int strrow, String field, double value)
	{
		setItemValue(strrow, field, String.valueOf(value));
	}

	/**
	 * Nothing is written if the row is past _row or the field name matches no header.
	 */
	public void setItemValue(int strrow, String field, String value)
	{
		if(strrow <= _row)
		{
			int n = -1;
			String s = field;
			if(!_isIgnoreCase)
				s = s.toLowerCase();
			for(int i = 0; i < _col; i++)
			{
				String _field = _aryData[0][i];
				if(!_isIgnoreCase)
					_field = _field.toLowerCase();
				if(_field.equals(s))
				{
					n = i;
					break;
				}
			}

			if(n > -1)
				_aryData[strrow][n] = value;
		}
	}

	public int getCount()
	{
		return _row;
	}

	public int getRow()
	{
		return _row;
	}

	public int getCol()
	{
		return _col;
	}

	public int getI()
	{
		return _now_i;
	}

	/**
	 * row attribute value ,title attribute value
	 */
	public String getAtt(String value, String title)
	{
		// Joins value:title pairs for all rows with "|". For example, rows (a,x) and (b,y) give
		// "a:x|b:y". The cursor is reset to row 1 first and is left on the last row.
		String re = "";
		doItemBegin();
		for(int i = 0; i < getRow(); i++)
		{
			if(re.equals(""))
				re = getItemValue(value) + ":" + getItemValue(title);
			else
				re = re + "|" + getItemValue(value) + ":" + getItemValue(title);
			doItemMove();
		}

		return re;
	}

	public String[][] getArray()
	{
		// Only the outer array is copied; the row arrays are shared, so writing into a returned
		// row changes this table.
		return _aryData == null ? null : _aryData.clone();
	}

	public void setArray(String ary[][])
	{
		if(ary == null)
		{
			_col = 0;
			_row = 0;
			_aryData = null;
			_aryField = null;
		} else
		{
			// ary[0] is taken as the header, so a 3-row array gives _row 2. The row arrays are
			// shared with the caller.
			_col = ary[0].length;
			_row = ary.length - 1;
			_aryData = ary.clone();
			_aryField = new String[3][_col];
			for(int c = 0; c < _col; c++)
			{
				String _field = _aryData[0][c];
				// The lowercasing only reaches the metadata names; the header row in _aryData
				// keeps the caller's case.
				if(!_isIgnoreCase)
					_field = _field.toLowerCase();
				_aryField[0][c] = _field;
				_aryField[1][c] = "string";
				_aryField[2][c] = "";
			}

		}
		doItemBegin();
		// The cursor is set to row 1, and the table counts as empty when it has no data rows.
		_isEmpty = _row < 1;
	}

	public String getFields()
	{
		String re = "";
		for(int i = 0; i < _col; i++)
			if(re.equals(""))
				re = _aryData[0][i];
			else
				re = re + "," + _aryData[0][i];

		return re;
	}

	public void setFields(String fields)
	{
		if(!_isIgnoreCase)
			fields = fields.toLowerCase();
		// The regex [,] matches a single comma, so this splits on commas like split(",").
		String s[] = fields.split("[,]");
		setFieldArray(s);
	}

	public String[] getFieldArray()
	{
		String reAry[] = new String[_col];
		for(int i = 0; i < _col; i++)
			reAry[i] = _aryData[0][i];

		return reAry;
	}

	public void setFieldArray(String aryFields[])
	{
		// An empty array changes nothing. Otherwise all data rows are dropped and only the new
		// header remains.
		if(aryFields.length < 1)
			return;
		_row = 0;
		_col = aryFields.length;
		_aryData = new String[_row + 1][_col];
		_aryField = new String[3][_col];
		for(int i = 0; i < _col; i++)
		{
			String _field = aryFields[i];
			if(!_isIgnoreCase)
				_field = _field.toLowerCase();
			_aryData[0][i] = _field;
			_aryField[0][i] = _field;
			_aryField[1][i] = "string";
			_aryField[2][i] = "";
		}

		_isEmpty = true;
	}

	public String[][] getMetaDataArray()
	{
		// Returns the internal metadata array itself, not a copy.
		return _aryField;
	}

	public String getFieldValues(String field)
	{
		String re = "";
		int c = -1;
		if(!_isIgnoreCase)
			field = field.toLowerCase();
		for(int i = 0; i < _col; i++)
		{
			String _field = _aryData[0][i];
			if(!_isIgnoreCase)
				_field = _field.toLowerCase();
			if(_field.equals(field))
			{
				c = i;
				break;
			}
		}

		if(c > -1)
		{
			for(int i = 1; i <= _row; i++)
			{
				String tmpValue = _aryData[i][c];
				// Empty cells are skipped and a leading comma is stripped afterwards. For example,
				// values "1", "" and "3" build ",1,3", which becomes "1,3".
				if(tmpValue.length() > 0)
					re = re + "," + tmpValue;
			}

			if(re.length() > 0)
				re = re.substring(1);
		}
		return re;
	}

	public void doAppendFields(String fields)
	{
		String aryFields[] = null;
		int tmpLength = 0;
		if(_aryData != null)
		{
			if(!_isIgnoreCase)
				fields = fields.toLowerCase();
			// The list is wrapped in commas so that each existing name can be removed as ",name,".
			// For example, with fields a,b, the list "b,c" becomes ",b,c," and then ",c,", leaving
			// c to append.
			fields = "," + fields + ",";
			for(int c = 0; c < _col; c++)
				fields = utilCommon.toReplace(fields, "," + _aryField[0][c] + ",", ",");

			// If every name already exists, only "," remains and the method returns without moving
			// the cursor.
			if(fields.length() < 2)
				return;
			aryFields = fields.substring(1, fields.length() - 1).split(",");
			tmpLength = aryFields.length;
			String tmpAryField[][] = _aryField.clone();
			_aryField = new String[3][_col + tmpLength];
			for(int c = 0; c < _col; c++)
			{
				_aryField[0][c] = tmpAryField[0][c];
				_aryField[1][c] = tmpAryField[1][c];
				_aryField[2][c] = tmpAryField[2][c];
			}

			for(int c = 0; c < tmpLength; c++)
			{
				_aryField[0][_col + c] = aryFields[c];
				_aryField[1][_col + c] = "string";
				_aryField[2][_col + c] = "";
			}

			String tmpAryData[][] = _aryData.clone();
			_aryData = new String[_row + 1][_col + tmpLength];
			for(int c = 0; c < _col; c++)
			{
				for(int r = 0; r <= _row; r++)
					_aryData[r][c] = tmpAryData[r][c];

			}

			for(int c = 0; c < tmpLength; c++)
				_aryData[0][_col + c] = aryFields[c];

			for(int c = 0; c < tmpLength; c++)
			{
				// New columns start as "" in every data row, so they read as empty instead of
				// null.
				for(int r = 1; r <= _row; r++)
					_aryData[r][_col + c] = "";

			}

			_col += tmpLength;
		} else
		{
			// With no data array yet, the list simply becomes the header of an empty table.
			setFields(fields);
		}
		doItemBegin();
	}

	public void doFilter(String px)
	{
		int px_len = px.length();
		for(int i = 0; i < _col; i++)
		{
			String tmpField = _aryData[0][i];
			// Strips a prefix from matching header and metadata names. For example, with px "t_",
			// "t_name" becomes "name"; names without the prefix are left unchanged.
			if(tmpField.startsWith(px))
			{
				tmpField = tmpField.substring(px_len);
				_aryData[0][i] = tmpField;
				_aryField[0][i] = tmpField;
			}
		}

	}

}
