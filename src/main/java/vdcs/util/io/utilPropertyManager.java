package vdcs.util.io;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

import vdcs.util.VDCSException;

/**
 * 属性文件管理操作类。
 * @ClassName: utilPropertyManager
 */
public class utilPropertyManager extends utilProperty {

	/** 实例化 */
	public utilPropertyManager() {
		super();
	}

	/**
	 * 实例化。
	 * @param strfilename 属性文件名。
	 */
	public utilPropertyManager(String strfilename) {
		super.setFile(strfilename);
	}

	/**
	 * 设置键值所对应的内容。
	 * @param strkey 键值。
	 * @param strvalue 键值所对应的内容。
	 * @Title: setNode
	 */
	public void setNode(String strkey, String strvalue) {
		Properties prop = null;
		try {
			prop = getProperties();
			if (prop == null) {
				prop = new Properties();
			}
		} catch (Exception e) {
			prop = new Properties();
		}
		prop.setProperty(strkey, strvalue);
		// The updated set is stored in the shared map under this file, so later getProperties
		// calls on any instance with an equal File see it.
		_PropertyCommon.put(this._file, prop);
	}

	/**
	 * 删除键值对应的数据。
	 * @param strkey 键值。
	 * @Title: delNode
	 */
	public void delNode(String strkey) {
		Properties prop = null;
		try {
			prop = getProperties();
			prop.remove(strkey);
			_PropertyCommon.put(this._file, prop);
		} catch (Exception e) {
		}
	}

	/**
	 * 回写数据至属性文件。
	 * @throws VDCSException
	 * @Title: doSave
	 */
	public void doSave() throws VDCSException {
		OutputStream out = null;
		try {
			if (!this._file.exists()) {
				this._file.createNewFile();
			}
			// The set is taken (loaded from the file when not yet held) before the file is truncated.
			Properties prop = getProperties();
			out = new FileOutputStream(this._file);
			// store writes the set held in the shared map for this file, with the file path as the
			// header comment.
			prop.store(out, this._file.getPath());
		} catch (Exception e) {
			throw new VDCSException(e);
		} finally {
			try {
				out.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 添加键值及对应值。
	 * @param name 键值。
	 * @param value 对应值。
	 * @Title: doPut
	 */
	public void doPut(String name, String value) {
		Properties prop = null;
		try {
			prop = getProperties();
			if (prop == null) {
				prop = new Properties();
			}
		} catch (Exception e) {
			prop = new Properties();
		}
		// put is used here instead of setProperty, so both insert the same key but this one takes
		// the untyped Hashtable route.
		prop.put(name, value);
		_PropertyCommon.put(this._file, prop);
	}

	/**
	 * 返回属性文件全部键值列表。
	 * @return 属性文件全部键值列表。
	 * @Title: getNames
	 */
	public Enumeration<?> getNames() {
		Enumeration<?> enumeration;
		try {
			enumeration = getProperties().propertyNames();
		} catch (VDCSException e) {
			enumeration = _PropertyCommon.get(this._file).propertyNames();
		}
		return enumeration;
	}

	/**
	 * 是否属性文件可读。
	 * @return 是否属性文件可读。
	 * @Title: isReadable
	 */
	public boolean isReadable() {
		boolean readable = false;
		try {
			readable = this._file.canRead();
		} catch (Exception e) {
		}
		return readable;
	}

	/**
	 * 是否属性文件可写。
	 * @return 是否属性文件可写。
	 * @Title: isWritable
	 */
	public boolean isWritable() {
		return (this._file.isFile() && this._file.canWrite());
	}

	/**
	 * 是否属性文件存在。
	 * @return 是否属性文件存在。
	 * @Title: isExists
	 */
	public boolean isExists() {
		return (this._file.exists() && this._file.isFile());
	}

	/**
	 * 重新读取属性文件。
	 * @throws VDCSException
	 * @Title: doReload
	 */
	public void doReload() throws VDCSException {
		// The current set is cleared and refilled from the file, discarding changes not yet saved.
		this.doLoad(this.getProperties());
	}

}
