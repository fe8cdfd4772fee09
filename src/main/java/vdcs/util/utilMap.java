/*
 * Small insertion-ordered map stored as rows of key, value and a type tag ("string", "tree",
 * "table" or a caller-supplied tag), searched linearly. While _isIgnoreCase stays false, keys are
 * lowercased on add, del and get, so lookups ignore case. A zero-based cursor _n walks the rows:
 * doBegin resets it, doMove advances it, and the getItem* readers use the row at _n + 1 through
 * the 1-based getItemValue(int, int). Appending a new key copies the whole array twice, so each
 * insertion costs time proportional to the current count.
 */
package vdcs.util;

import java.lang.reflect.Array;

//代理哈希类[utilMap型]
public class utilMap {
    /********************************************************
     *	数据,工具类
     *  _data         条目列表（键, 值, 类型）
     *  _isIgnoreCase 是否区分大小写
     **********************************************************/

	private Object[][] _data = null;
	/**
	 * Keys are lowercased while this is false and kept as given when it is true.
	 */
	private boolean _isIgnoreCase = false;
	/**
	 * Number of live rows; after del, _data can hold more rows than this, and rows past _count are
	 * ignored.
	 */
	private int _count = 0;
	/**
	 * Zero-based cursor ranging 0.._count, where _count means past the last row and item reads
	 * return null.
	 */
	private int _n = 0;

	/********************************************************
	 *				返回属性封装开始
	 ********************************************************/
	//判断是否有数据[boolean型]
	public boolean isObject() {
		return _count > 0;
	}

	//判断是否有数据[boolean型]
	public boolean isMap() {
		return _count > 0;
	}

	//取大小[int型]
	public int getCount() {
		return _count;
	}

	//设置内容起始位置为首行[]
	public void doBegin() {
		doBeginFrom(0);
	}

	public void doBeginFrom(int strn) {
		// Out-of-range targets are ignored, so doMove at the end leaves the cursor at _count.
		if (strn >= 0 && strn <= _count)
			_n = strn;
	}

	//移动下一个[]
	public void doMove() {
		doMoved(1);
	}

	public void doMoveNext() {
		doMoved(1);
	}

	public void doMoved(int strplus) {
		doBeginFrom(_n + strplus);
	}

	public void doMoveto(int strplus) {
		doBeginFrom(strplus);
	}

	//取当前位置的键[String型]
	public String getItemKey() {
		// Adds 1 because getItemValue(int, int) is 1-based.
		return getItemKey(_n + 1);
	}

	public String getItemKey(int stri) {
		return (String) getItemValue(stri, 0);
	}

	//取当前位置的类型[String型]
	public String getItemType() {
		return getItemType(_n + 1);
	}

	public String getItemType(int stri) {
		return (String) getItemValue(stri, 2);
	}

	//取当前位置的值[Object型]
	public Object getItemValue() {
		return getItemValue(_n + 1);
	}

	public String getItemValueString() {
		return (String) getItemValue(_n + 1);
	}

	public utilTree getItemValueTree() {
		return (utilTree) getItemValue(_n + 1);
	}

	public utilTable getItemValueTable() {
		return (utilTable) getItemValue(_n + 1);
	}

	public Object getItemValue(int stri) {
		return getItemValue(stri, 1);
	}

	public Object getItemValue(int stri, int column) {
		Object re = null;
		// Indices outside 1.._count return null instead of throwing.
		if (stri > 0 && stri <= _count)
			re = _data[stri - 1][column];
		return re;
	}

	//设置键值[]
	public void set(String strKey, String strObject) {
		set(strKey, strObject, "string");
	}

	public void set(String strKey, utilTree strObject) {
		set(strKey, strObject, "tree");
	}

	public void set(String strKey, utilTable strObject) {
		set(strKey, strObject, "table");
	}

	public void set(String strKey, Object strObject, String type) {
		// Passes append=false, so an existing key is replaced but an absent key is not added once
		// the map holds entries.
		add(strKey, strObject, type, false);
	}

	//添加键值[]
	public void add(String strKey, String strObject) {
		add(strKey, strObject, "string");
	}

	public void add(String strKey, utilTree strObject) {
		add(strKey, strObject, "tree");
	}

	public void add(String strKey, utilTable strObject) {
		add(strKey, strObject, "table");
	}

	public void add(String strKey, Object strObject, String type) {
		add(strKey, strObject, type, true);
	}

	public void add(String strKey, Object strObject, String type, boolean append) {
		// A null or empty key is silently ignored.
		if (strKey == null || strKey.equals("")) {
		} 
		else {
			String key = strKey.trim();
			if (!_isIgnoreCase)
				key = key.toLowerCase();
			int i;

			if (_count > 0) {
				for (i = 0; i < _count; i++) {
					// An existing key keeps its position, and only its value and type are
					// overwritten; this keeps keys unique.
					if (key.equals(_data[i][0]) ) {
						_data[i][1] = strObject;
						_data[i][2] = type;
						return;
					}
				}
				// With append false and the key absent, nothing is stored; only an empty map still
				// takes the first entry in the else branch.
				if(append){
					// Copies into tmp, then allocates an array one row larger and copies back
					// before writing the new row last.
					Object[][] tmp = (Object[][]) Array.newInstance(Object.class, new int[] { _count, 3 });
					for (i = 0; i < _count; i++) {
						tmp[i][0] = _data[i][0];
						tmp[i][1] = _data[i][1];
						tmp[i][2] = _data[i][2];
					}
					_data = (Object[][]) Array.newInstance(Object.class, new int[] { _count + 1, 3 });
					for (i = 0; i < _count; i++) {
						_data[i][0] = tmp[i][0];
						_data[i][1] = tmp[i][1];
						_data[i][2] = tmp[i][2];
					}
					_count++;
					_data[_count - 1][0] = key;
					_data[_count - 1][1] = strObject;
					_data[_count - 1][2] = type;
				}					
			} 
			else {
				_count = 1;
				_data = (Object[][]) Array.newInstance(Object.class, new int[] { 1, 3 });
				_data[0][0] = key;
				_data[0][1] = strObject;
				_data[0][2] = type;
			}
		}
	}

	//删除键值[utilMap型]
	public void del(String strKey) {
		if (strKey == null || strKey.equals("")) {
		} 
		else {
			String key = strKey.trim();
			if (!_isIgnoreCase)
				key = key.toLowerCase();

			int j = 0;
			boolean found = false;
			if (_count > 0) {
				// Rows not matching are packed into tmp in order, with j counting survivors.
				Object[][] tmp = (Object[][]) Array.newInstance(Object.class, new int[] { _count, 3 });
				for (int n = 0; n < _count; n++) {
					if (key.equals(_data[n][0]) ) {
						found = true;
					} 
					else {
						tmp[j][0] = _data[n][0];
						tmp[j][1] = _data[n][1];
						tmp[j][2] = _data[n][2];
						j++;
					}

				}
				// Because add keeps keys unique, at most one row matches and _count falls by one;
				// stale rows beyond j stay in _data but fall outside _count.
				if (found) {
					_count--;
					for (int i = 0; i < j; i++) {
						_data[i][0] = tmp[i][0];
						_data[i][1] = tmp[i][1];
						_data[i][2] = tmp[i][2];
					}
				}
			}
		}
	}
    public utilTree getTree(String key){
		// A missing key yields get's plain Object sentinel and a value of another type also fails
		// the cast; both return this fresh empty tree.
		utilTree reTree= new utilTree();
		try{
			reTree = (utilTree)this.get(key) ;
		}
		catch(Exception e){
		}

		return reTree;
	}
    public utilTable getTable(String key){
		utilTable reTable= new utilTable();
		try{
			reTable = (utilTable)this.get(key) ;
		}
		catch(Exception e){
		}

		return reTable;
	}
    public String getString(String key){
		// A missing key fails the cast and returns ""; a key stored with a null value returns
		// null.
		String re= "";
		try{
			re = (String)this.get(key) ;
		}
		catch(Exception e){
		}

		return re;
	}
    public Object get(String strKey) {
		return get(strKey, 1);
	}

    public Object get(String strKey, int column) {
		// A missing key returns this new Object rather than null, so callers must test the type,
		// as getTree and getString do with a cast.
		Object reObject = new Object();
		if (strKey == null || strKey.equals("")) {
		} 
		else {
			// Lowercased like add, so "Name" finds a row stored as "name".
			if (! _isIgnoreCase)
				strKey = strKey.toLowerCase();
			if (_count > 0) {
				for (int i = 0; i < _count; i++) {
					if (strKey.equals(_data[i][0]) ) {
						reObject = _data[i][column];
						break;
					}
				}
			}
		}
		return reObject;
	}
	public String getType(String strKey) {
		Object re = get(strKey, 2);
		// A missing key returns null because the Object sentinel is not a String.
		return re instanceof String ? (String)re : null ;
	}
	
    
}
