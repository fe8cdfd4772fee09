/*
 * Collects non-empty error messages in the order they are added and renders them in three forms:
 * an HTML list, a string ended by backslash-n escapes, or a "$$$"-joined string. isCheck reports
 * whether any message is held.
 */
package vdcs.util.struct;

import vdcs.util.VDCSException;
import vdcs.util.utilCommon;

public class utilError implements Cloneable {

	public static String MESSAGE_UNKNOWN = "[unknown error]";

	private String[] _data = null;
	private int _count = 0;

	public void destroy() {
		doDestroy();
	}
	
	public void doDestroy() {
		_data = null;
		_count = 0;
	}
	
	@Override
	public utilError clone() {
		utilError o;
		try {
			// Object.clone is shallow, so the copy shares the _data array. addItem always builds a
			// new array, so a later add on either object leaves the other unchanged.
			o = (utilError)super.clone();
		} catch (CloneNotSupportedException e) {
			VDCSException.eWarning(e, "clone");
			o = new utilError();
		}
		return o;
	}
	
	public boolean isCheck() {
		return (_count > 0);
	}
	
	public int getCount() {
		return _count;
	}
	
	public void doInit() {
		_data = null;
		_count = 0;
	}

	public void doClear() {
		doInit();
	}
	
	/**
	 * Null and empty messages are ignored. Each add copies every stored message into an array one
	 * slot larger.
	 */
	public void addItem(String message) {
		if (message != null && ! message.equals("")) {
			String[] aryLast = null;
			int i;
			if (_count > 0) {
				aryLast = new String[_count];
				for (i = 0; i < _count; i++) {
					aryLast[i] = _data[i];
				}
			}
			_data = new String[_count + 1];
			if (_count > 0) {
				for (i = 0; i < _count; i++) {
					_data[i] = aryLast[i];
				}
			}
			_data[_count] = message;
			_count += 1;
		}
	}
	
	public String toList() {
		String re = utilCommon.NEWLINE + "<ul class=\"error\">";
		for (int i = 0; i < _count; i++) {
			re += utilCommon.NEWLINE + "<li>" + _data[i] + "</li>";
		}
		re += utilCommon.NEWLINE + "</ul>";
		return re;
	}
	
	public String toJS() {
		String re = "";
		for (int i = 0; i < _count; i++) {
			// The two characters backslash and n follow every message, including the last; for "a"
			// and "b" the result is a\nb\n.
			re += _data[i] + "\\n";
		}
		return re;
	}
	
	public String toJSON() {
		String re = "";
		for (int i = 0; i < _count; i++) {
			re += "$$$" + _data[i];
		}
		if (re.length() > 0) {
			// Removes the leading separator: "$$$a$$$b" becomes "a$$$b". With no messages the
			// string stays empty.
			re = re.substring(3);
		}
		// Real newlines inside messages become backslash-n escapes and carriage returns are
		// dropped, so the result fits on one line.
		return utilCommon.toReplace(utilCommon.toReplace(re, "\n", "\\n"), "\r", "");
	}

}
