/*
 * Keeps an ordered list of key, value and type-name rows in one String[count][3] array, where
 * every value is stored as text and its type name tells toItemReal how to parse it back. Rows come
 * in through addItem, setString or setArray and go out through getItem lookups, the delimited
 * getString form or the comma lists from getFields and getValues. The _n cursor, moved by doBegin
 * and doMove, picks the current row for the no-argument getters and for the setItemKey/Value/Type
 * setters. doAppend, getFilter, doAppendPrefix and doFilter walk a tree with that cursor and reset
 * it first.
 */
package vdcs.util;

import java.lang.reflect.Array;
import java.util.Date;

//TreeData
public class utilTree implements Cloneable
{

	/**
	 * Each row holds key at index 0, value at index 1 and type name at index 2; addItem and
	 * delItem replace the whole array on every change.
	 */
	private String[][] _data = null;

	/**
	 * Row count kept beside _data; the accessors check indexes against it rather than against
	 * _data.length.
	 */
	private int _count = 0;
	/**
	 * Zero-based cursor in the range 0.._count, where _count means past the last row; the getters
	 * read row _n + 1 through their one-based index overloads.
	 */
	private int _n = 0;

	/**
	 * When false, addItem, setItem, delItem and isItem trim and lowercase the key; when true they
	 * only trim it.
	 */
	private boolean _isIgnoreCase = false;

	public utilTree()
	{
	}

	public utilTree(boolean isig)
	{
		setIgnoreCase(isig);
	}

	public void destroy()
	{
		doDestroy();
	}

	public void doDestroy()
	{
		_data = null;
		_count = 0;
		_n = 0;
	}

	/**
	 * Object.clone copies the fields, so the copy shares the same _data array until addItem or
	 * delItem on either tree gives it a new one; until then setItemKey and similar calls show
	 * through to both.
	 */
	public utilTree clone()
	{
		utilTree o;
		try
		{
			o = (utilTree) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			DCS.log(e.toString());
			o = new utilTree();
		}
		return o;
	}

	public boolean isObject()
	{
		return _count > 0;
	}

	public boolean isTree()
	{
		return _count > 0;
	}

	public int getCount()
	{
		return _count;
	}

	public void setIgnoreCase(boolean isig)
	{
		_isIgnoreCase = isig;
	}

	public boolean isIgnoreCase()
	{
		return _isIgnoreCase;
	}

	public void doBegin() {
		doBeginFrom(0);
	}

	/**
	 * Values outside 0.._count are ignored and the cursor stays put, so doMove on the last row
	 * stops at _count and a further doMove leaves it there.
	 */
	public void doBeginFrom(int n)
	{
		if (n >= 0 && n <= _count)
			_n = n;
	}

	public void doMove() {
		doMoved(1);
	}

	public void doMoveNext()
	{
		doMoved(1);
	}

	public void doMoved(int strplus) {
		doBeginFrom(_n + strplus);
	}

	public void doMoveto(int strplus)
	{
		doBeginFrom(strplus);
	}

	public String[][] getArray()
	{
		// Only the outer array is copied, so writing into a returned row still changes this tree.
		return _data == null ? null : _data.clone();
	}

	public void setArray(String[][] strary)
	{
		if (strary != null)
		{
			// The outer copy still shares the row arrays with the caller, and rows are read at
			// index 2 by the type getters, so each row needs three entries; _n is reset to the
			// first row.
			_data = strary.clone();
			_count = _data.length;
			_n = 0;
		}
	}

	public String getString() {
		return getString(null, ";");
	}

	public String getString(String[][] strary) {
		return getString(strary, ";");
	}

	public String getString(String[][] strary, String strp1) {
		return getString(strary, strp1, "=");
	}

	/**
	 * Joins rows as key, strp2, value with strp1 between pairs; rows [a,1] and [b,2] with the
	 * defaults give "a=1;b=2", and null or empty data gives "".
	 */
	public String getString(String[][] strary, String strp1, String strp2)
	{
		if (strary == null)
			strary = _data;

		String re = "";
		if (strary == null)
			return re;

		int count = strary.length;
		for (int i = 0; i < count; i++)
		{
			if (re.equals(""))
				re = strary[i][0] + strp2 + strary[i][1];
			else
				re += strp1 + strary[i][0] + strp2 + strary[i][1];
		}

		return re;
	}

	public void setString(String stritems)
	{
		setString(stritems, ";", "=");
	}

	public void setString(String stritems, String strdelim1)
	{
		setString(stritems, strdelim1, "=");
	}

	/**
	 * Replaces all rows, storing keys exactly as given without trimming or lowercasing; the cursor
	 * is not reset.
	 */
	public void setString(String stritems, String strp1, String strp2)
	{
		if (stritems == null || stritems.length() < 1 || strp1.equals("") || strp2.equals(""))
			return;

		// "|" and "." are regex metacharacters, so wrap them in a character class
		String[] tmpary = stritems.split(strp1.equals("|") || strp1.equals(".") ? "[" + strp1 + "]" : strp1);

		// String.split drops trailing empty pieces, so "a=1;b=2;" yields two rows.
		_count = tmpary.length;

		int[] dims = { _count, 3 };
		_data = (String[][]) Array.newInstance(String.class, dims);

		for (int i = 0; i < _count; i++)
		{
			// Empty pieces between delimiters leave an all-null row, which getItem and getItemReal
			// skip.
			if (tmpary[i].length() > 0)
			{
				// A piece with no separator becomes a key with an empty value, so "b" gives key b
				// and value "".
				if (tmpary[i].indexOf(strp2) < 0)
					tmpary[i] += strp2;

				_data[i][0] = tmpary[i].substring(0, tmpary[i].indexOf(strp2));
				// Only the first strp2 splits the piece, so "a=1=2" gives key a and value "1=2".
				_data[i][1] = tmpary[i].substring(tmpary[i].indexOf(strp2) + strp2.length());
				_data[i][2] = "string";
			}
		}
	}

	public String getFields()
	{
		String re = "";
		// This local shadows the field and counts _data.length, so it also covers rows set by
		// setArray.
		int _count = _data == null ? 0 : _data.length;
		if (_count > 0)
		{
			for (int i = 0; i < _count; i++)
			{
				re += "," + _data[i][0];
			}
			// Drops the leading comma; rows a and b give "a,b".
			re = re.substring(1);
		}

		return re;
	}

	public String getValues()
	{
		String re = "";
		int _count = _data == null ? 0 : _data.length;
		if (_count > 0)
		{
			for (int i = 0; i < _count; i++)
			{
				re += "," + _data[i][1];
			}
			re = re.substring(1);
		}

		return re;
	}

	public void add(String strkey, boolean value)
	{
		addItem(strkey, value);
	}

	public void add(String strkey, byte value)
	{
		addItem(strkey, value);
	}

	public void add(String strkey, int value)
	{
		addItem(strkey, value);
	}

	public void add(String strkey, long value)
	{
		addItem(strkey, value);
	}

	public void add(String strkey, Object value)
	{
		addItem(strkey, value);
	}

	public void add(String strkey, double value)
	{
		addItem(strkey, value);
	}

	public void add(String strkey, String value)
	{
		addItem(strkey, value);
	}

	public void addByte(String strkey, int value)
	{
          // The int goes through its decimal text, so Byte.parseByte throws NumberFormatException
          // outside -128..127.
          addByte(strkey, Byte.parseByte(String.valueOf(value)));
	}

	public void addByte(String strkey, byte value)
	{
                addItem(strkey, value);
	}

	public void addDate(String strkey, Object value)
	{
                addItem(strkey, String.valueOf(value), "date");
	}

	public void addText(String strkey, Object value)
	{
		addItem(strkey, String.valueOf(value), "text");
	}

	public void addItem(String strkey, boolean value)
	{
		addItem(strkey, String.valueOf(value), "boolean");
	}

	public void addItem(String strkey, byte value)
	{
		addItem(strkey, String.valueOf(value), "byte");
	}

	public void addItem(String strkey, int value)
	{
		addItem(strkey, String.valueOf(value), "int");
	}
	
	public void addItem(String strkey, long value)
	{
		addItem(strkey, String.valueOf(value), "long");
	}

	public void addItem(String strkey, double value)
	{
		addItem(strkey, String.valueOf(value), "double");
	}

	public void addItem(String strkey, Object value)
	{
		addItem(strkey, String.valueOf(value), "object");
	}

	public void addItem(String strkey, String value)
	{
		addItem(strkey, value, "string");
	}

	/**
	 * An existing key keeps its position and takes the new value and type; a new key is added as
	 * the last row. Null or empty keys are ignored.
	 */
	public void addItem(String strkey, String strvalue, String type)
	{
		if (strkey == null || strkey.equals(""))
			return;

		strkey = strkey.trim();
		if (!_isIgnoreCase)
			strkey = strkey.toLowerCase();

		if (_count > 0)
		{
			for (int i = 0; i < _count; i++)
			{
				// Only the first matching row is updated; later duplicates from setString or
				// setArray keep their values.
				if (strkey.equals(_data[i][0]))
				{
					_data[i][1] = strvalue;
					_data[i][2] = type;
					return;
				}
			}

			// The rows are copied into a scratch array and then into a new array one row longer,
			// so adding n keys one at a time copies about n squared rows.
			int[] dims = { _count, 3 };
			String[][] _ary = (String[][]) Array.newInstance(String.class, dims);
			for (int i = 0; i < _count; i++)
			{
				_ary[i][0] = _data[i][0];
				_ary[i][1] = _data[i][1];
				_ary[i][2] = _data[i][2];
			}

			int[] newDims = { _count + 1, 3 };
			_data = (String[][]) Array.newInstance(String.class, newDims);
			for (int i = 0; i < _count; i++)
			{
				_data[i][0] = _ary[i][0];
				_data[i][1] = _ary[i][1];
				_data[i][2] = _ary[i][2];
			}

			_count++;
			_data[_count - 1][0] = strkey;
			_data[_count - 1][1] = strvalue;
			_data[_count - 1][2] = type;

		}
		else
		{
			_count = 1;
			int[] dims = { 1, 3 };
			_data = (String[][]) Array.newInstance(String.class, dims);

			_data[0][0] = strkey;
			_data[0][1] = strvalue;
			_data[0][2] = type;

		}

	}

	/**
	 * Every row whose key matches is removed, not just the first, and the survivors keep their
	 * order. If nothing matches, _data is left as it was. _n is not moved, so afterwards it may
	 * point one past a shorter list.
	 */
	public void delItem(String strkey)
	{
		if (strkey == null || strkey.equals(""))
			return;

		strkey = strkey.trim();
		if (!_isIgnoreCase)
			strkey = strkey.toLowerCase();

		if (_count > 0)
		{
			int n = 0;
			boolean found = false;

			int[] dims = { _count, 3 };
			String[][] _ary = (String[][]) Array.newInstance(String.class, dims);

			for (int i = 0; i < _count; i++)
			{
				if (strkey.equals(_data[i][0]))
				{
					found = true;
				}
				else
				{
					_ary[n][0] = _data[i][0];
					_ary[n][1] = _data[i][1];
					_ary[n][2] = _data[i][2];
					n++;
				}
			}

			if (found)
			{
				_count = n;
				int[] newDims = { _count, 3 };
				_data = (String[][]) Array.newInstance(String.class, newDims);

				for (int i = 0; i < _count; i++)
				{
					_data[i][0] = _ary[i][0];
					_data[i][1] = _ary[i][1];
					_data[i][2] = _ary[i][2];
				}

			}

		}

	}

	public void removeItem(String fields) {
		remove(fields);
	}

	public void remove(String fields)
	{
		if (fields == null || fields.equals(""))
			return;
		// "a, b" splits into "a" and " b"; delItem trims the second, so both are removed.
		String[] fielda = fields.split(",");
		for (int i = 0; i < fielda.length; i++)
		{
			String field = fielda[i];
			if (!field.equals(""))
				delItem(field);
		}
	}

	public void setItem(String strkey, boolean strvalue)
	{
		setItem(strkey, String.valueOf(strvalue), "boolean");
	}

	public void setItem(String strkey, byte strvalue)
	{
		setItem(strkey, String.valueOf(strvalue), "byte");
	}

	public void setItem(String strkey, int strvalue)
	{
		setItem(strkey, String.valueOf(strvalue), "int");
	}

	public void setItem(String strkey, long strvalue)
	{
		setItem(strkey, String.valueOf(strvalue), "long");
	}

	public void setItem(String strkey, double strvalue)
	{
		setItem(strkey, String.valueOf(strvalue), "double");
	}

	public void setItem(String strkey, String strvalue)
	{
		setItem(strkey, strvalue, "string");
	}

	/**
	 * Changes only a row that already exists and never adds one, unlike addItem.
	 */
	public void setItem(String strkey, String strvalue, String type)
	{
		if (strkey == null || strkey.equals(""))
			return;

		strkey = strkey.trim();
		if (!_isIgnoreCase)
			strkey = strkey.toLowerCase();

		if (_count > 0)
		{
			for (int i = 0; i < _count; i++)
			{
				if (strkey.equals(_data[i][0]))
				{
					_data[i][1] = strvalue;
					_data[i][2] = type;
					return;
				}
			}
		}
	}

	public String getItem()
	{
		return getItem(getItemKey());
	}

	/**
	 * The key is compared exactly as given, without the trim and lowercase that addItem applies,
	 * so after addItem("Name", ...) with _isIgnoreCase false only getItem("name") finds it. A
	 * missing key gives "".
	 */
	public String getItem(String strkey)
	{
		if (_count == 0)
			return "";

		for (int i = 0; i < _count; i++)
		{
			if (_data[i][0] == null)
				continue;
			if (_data[i][0].equals(strkey))
				return _data[i][1];
		}

		return "";
	}

	public Object getItemReal(String strkey)
	{
		// Like getItem, returns "" when the key is missing, so a caller cannot tell that from an
		// empty stored string.
		if (_count == 0)
			return "";

		for (int i = 0; i < _count; i++)
		{
			if (_data[i][0] == null)
				continue;
			if (_data[i][0].equals(strkey))
				return toItemReal(_data[i][1], _data[i][2]);
		}
		return "";

	}

	public byte getItemByte()
	{
		return getItemByte(getItemKey());
	}

	public byte getItemByte(String key)
	{
		return utilCommon.toByte(getItem(key));
	}

	public int getItemInt()
	{
		return getItemInt(getItemKey());
	}

	public int getItemInt(String key)
	{
		return utilCommon.toInt(getItem(key));
	}

	public long getItemLong()
	{
		return getItemLong(getItemKey());
	}

	public long getItemLong(String key)
	{
		return utilCommon.toLong(getItem(key));
	}

	public double getItemNum()
	{
		return getItemNum(getItemKey());
	}

	public double getItemNum(String key)
	{
		return utilCommon.toNum(getItem(key));
	}

	public Date getItemDate()
	{
		return getItemDate(getItemKey());
	}

	public Date getItemDate(String key)
	{
		return utilCode.toDate(getItem(key));
	}

	/**
	 * Byte, int, long and double values throw NumberFormatException when the text does not parse,
	 * for example an int row holding "". Boolean.valueOf gives false for any text but "true",
	 * ignoring case. Types such as "date", "text" and "object", and a null type, return the value
	 * unchanged.
	 */
	public Object toItemReal(Object value, String type)
	{

		// values are kept as text, so parse them into the declared type
		Object o = value;
		switch (type == null ? "" : type)
		{
		case "string":
			o = value;
			break;
		case "byte":
			o = Byte.valueOf(String.valueOf(o));
			break;
		case "int":
			o = Integer.valueOf(String.valueOf(o));
			break;
		case "long":
			o = Long.valueOf(String.valueOf(o));
			break;
		case "double":
			o = Double.valueOf(String.valueOf(o));
			break;
		case "boolean":
			o = Boolean.valueOf(String.valueOf(o));
			break;
		default:
			break;
		}

		return o;
	}

	/**
	 * These three setters write at _n directly, so the cursor must be on a row: at _n == _count,
	 * or with no data, the array access throws.
	 */
	public void setItemKey(String strer)
	{
		_data[_n][0] = strer;
	}

	public void setItemValue(String strer)
	{
		_data[_n][1] = strer;
	}

	public void setItemType(String strer)
	{
		_data[_n][2] = strer;
	}

	public String getItemKey()
	{
		return getItemKey(_n + 1);
	}

	/**
	 * One-based index; 0 or anything past _count gives "", as does a null key.
	 */
	public String getItemKey(int stri)
	{

		String re = "";
		if (stri > 0 && stri <= _count)
		{
			re = _data[stri - 1][0];
		}

		return re == null ? "" : re;
	}

	public String getItemValue()
	{
		return getItemValue(_n + 1);
	}

	public String getItemValue(int stri)
	{
		String re = "";
		if (stri > 0 && stri <= _count)
			re = _data[stri - 1][1];

		return re == null ? "" : re;
	}

	public Object getItemValueReal()
	{
		return getItemValueReal(_n + 1);
	}

	/**
	 * A parse failure in toItemReal still throws here; only an out-of-range index gives "".
	 */
	public Object getItemValueReal(int stri)
	{
		Object o = "";
		if (stri > 0 && stri <= _count)
		{
			o = toItemReal(_data[stri - 1][1], _data[stri - 1][2]);
		}

		return o == null ? "" : o;
	}

	public byte getItemValueByte()
	{
		return utilCommon.toByte(getItemValue(_n + 1));
	}

	public byte getItemValueByte(int stri)
	{
		return utilCommon.toByte(getItemValue(stri));
	}

	public int getItemValueInt()
	{
		return utilCommon.toInt(getItemValue(_n + 1));
	}

	public int getItemValueInt(int stri)
	{
		return utilCommon.toInt(getItemValue(stri));
	}

	public long getItemValueLong()
	{
		return utilCommon.toLong(getItemValue(_n + 1));
	}

	public long getItemValueLong(int stri)
	{
		return utilCommon.toLong(getItemValue(stri));
	}

	public double getItemValueNum()
	{
		return utilCommon.toNum(getItemValue(_n + 1));
	}

	public double getItemValueNum(int stri)
	{
		return utilCommon.toNum(getItemValue(stri));
	}

	public Date getItemValueDate()
	{
		return utilCode.toDate(getItemValue(_n + 1));
	}

	public Date getItemValueDate(int stri)
	{
		return utilCode.toDate(getItemValue(stri));
	}

	public String getItemType()
	{
		return getItemType(_n + 1);
	}

	public String getItemType(int stri)
	{
		String re = "";
		if (stri > 0 && stri <= _count)
		{
			re = _data[stri - 1][2];
		}

		return re == null ? "" : re;
	}

	public boolean isItem(String strkey)
	{
		if (strkey == null || strkey.equals("") || _data == null)
			return false;

		strkey = strkey.trim();
		if (!_isIgnoreCase)
			strkey = strkey.toLowerCase();

		for (int i = 0; i < _count; i++)
		{
			if (strkey.equals(_data[i][0]))
				return true;
		}

		return false;
	}

	public void doAppend(utilTree strTree) {
		doAppend(strTree, "");
	}

	/**
	 * Resets the source tree's cursor and leaves it at the end. Each copied key is prefixed with
	 * px and then trimmed, and lowercased unless ignoring case; keys already in this tree are
	 * overwritten in place. With px "p_", a source key "Id" becomes "p_id" when _isIgnoreCase is
	 * false.
	 */
	public void doAppend(utilTree strTree, String px)
	{
		strTree.doBegin();
		for (int i = 0; i < strTree.getCount(); i++)
		{

			addItem(px + strTree.getItemKey(), strTree.getItemValue(), strTree.getItemType());

			strTree.doMove();
		}

	}

    /**
     * Renames keys in place through setItemKey, which skips the lowercasing and duplicate check of
     * addItem, and leaves the cursor at the end.
     */
    public void doAppendPrefix(String px)
    {       
        doBegin();
        for (int i = 0; i < getCount(); i++)
        {
    
            setItemKey(px + getItemKey());
            doMove();
        }
    }
    
    /**
     * Strips px from each key that starts with it and leaves other keys unchanged; with px "f_",
     * "f_name" becomes "name". The match is case-sensitive.
     */
    public void doFilter(String px)
    {
        int tmpLen = px.length();
                
        doBegin();
        for (int i = 0; i < getCount(); i++)
        {
            String tmpKey = getItemKey();
            if (tmpKey.startsWith(px))
              setItemKey(tmpKey.substring(tmpLen));
            
            doMove();
        }
    }

    public utilTree getFilter(String px) {
      return getFilter(px, "");
    }

    /**
     * Builds a new tree of only the rows whose key starts with px, with px replaced by px2. The
     * new tree lowercases and trims keys, every copied type becomes "string", and this tree's
     * cursor ends at the end. If two stripped keys collide, one row is kept holding the later
     * value.
     */
    public utilTree getFilter(String px, String px2)
    {
        utilTree reTree = new utilTree();  
        int tmpLen = px.length();
        
        doBegin();
        for (int i = 0; i < getCount(); i++)
        {
            String tmpKey = getItemKey();
            if (tmpKey.startsWith(px))
              reTree.addItem(px2 + tmpKey.substring(tmpLen), getItemValue());
            
            doMove();
        }
       
        return reTree;
    }

}
