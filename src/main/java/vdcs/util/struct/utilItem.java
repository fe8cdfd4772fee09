/*
 * Holds a growable list of strings plus a zero-based cursor _n. Accessors use one-based positions,
 * so the current item is at position _n + 1. doBegin, doMove, doMoved and doMoveto all go through
 * doBeginFrom, which keeps the cursor within 0..count.
 */
package vdcs.util.struct;

public class utilItem {
	
	private String[] _data = null;
	private int _count = 0;
	private int _n = 0;
	
	public void destroy() {
		doDestroy();
	}
	
	public void doDestroy() {
		_data = null;
		_count = 0;
		_n = 0;
	}
	
	public boolean isItem() {
		return (_count > 0);
	}
	
	public int getCount() {
		return _count;
	}
	
	/**
	 * The live internal array is returned, and setArray adopts the caller's array as it is.
	 * Changes through either reference show in this object.
	 */
	public String[] getArray() {
		return _data;
	}
	
	public void setArray(String[] strary) {
		if (strary != null) {
			_data = strary;
			_count = _data.length;
		}
	}
	
	/**
	 * Null is ignored; each add copies the list into an array one longer.
	 */
	public void addItem(String strdata) {
		if (strdata != null) {
			String[] _ary;
			if (_count > 0) {
				_ary = new String[_count];
				for (int i = 0; i < _count; i++) {
					_ary[i] = _data[i];
				}
				_data = new String[_count + 1];
				for (int i = 0; i < _count; i++) {
					_data[i] = _ary[i];
				}
				_count += 1;
				_data[_count - 1] = strdata;
			} else {
				_count = 1;
				_data = new String[1];
				_data[0] = strdata;
			}
		}
	}
	
	public void delItem(String strdata) {
		;
	}
	
	public int getItemID() {
		return _n + 1;
	}
	
	public String getItem() {
		return getItemValue();
	}
	
	public String getItemValue() {
		return getItemValue(_n + 1);
	}
	
	public String getItemValue(int position) {
		String re = "";
		// Positions outside 1..count, and null slots, both give "".
		if ((position > 0) && (position <= _count)) {
			re = _data[position - 1];
		}
		if (re == null) {
			re = "";
		}
		return re;
	}
	
	public boolean isItem(String strkey) {
		if (strkey != null && ! strkey.equals("")) {
			// Only the key is trimmed and lower-cased; stored items are compared exactly. An item
			// "Abc" therefore never matches, whatever key is passed.
			strkey = strkey.trim().toLowerCase();
			boolean re = false;
			for (int i = 0; i < _count; i++) {
				if (_data[i].equals(strkey)) {
					re = true;
					break;
				}
			}
			return re;
		} else {
			return false;
		}
	}
	
	public void doBegin() {
		doBeginFrom(0);
	}
	
	public void doBeginFrom(int position) {
		// Positions outside 0..count are ignored; count is one past the last item.
		if ((position >= 0) && (position <= _count)) {
			_n = position;
		}
	}
	
	public void doMove() {
		// At the last item (_n = count - 1) this moves to count, where getItem returns "". One
		// more call asks for count + 1, which is rejected, so the cursor stays put.
		doBeginFrom(_n + 1);
	}
	
	public void doMoved(int steps) {
		// Zero or negative steps are ignored. A step past count is rejected whole and does not
		// stop at the end: with count 3 and _n 1, doMoved(5) leaves _n at 1.
		if (steps > 0) {
			doBeginFrom(_n + steps);
		}
	}
	
	public void doMoveto(int position) {
		doBeginFrom(position);
	}
	
}
