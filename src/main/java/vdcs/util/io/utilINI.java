package vdcs.util.io;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import vdcs.util.utilCommon;
import vdcs.util.utilTree;

/**
 * 
 * INI文件操作类
 * @Description: INI文件操作类
 * @class_path: vdcs.util.io.utilINI
 */
public class utilINI {

	public static String INI_EXT = ".ini";
	protected Properties _prop = null;
	protected File _file = null;

	/**
	 * 构造函数
	 */
	public utilINI() {
	}

	/**
	 * 构造函数
	 * @param filepath 文件路径
	 */
	public utilINI(String filepath) {
		loadFile(filepath);
	}

	/**
	 * 获取文件内容方法
	 * @param filepath 文件路径
	 */
	public void loadFile(String filepath) {
		this._file = new File(filepath);
		try {
			this._prop = new Properties();
			// Properties.load reads key=value lines, so only flat keys are handled and no INI
			// sections.
			this._prop.load(new FileInputStream(_file));
		} catch (Exception ex) {
			// A load failure is only printed; the empty Properties created just before stays in
			// place.
			ex.printStackTrace();
		}
	}

	/**
	 * 获取对应key的值
	 * @param key 键
	 * @return 对应key的值
	 */
	public String getValue(String key) {
		if (!_prop.containsKey(key)) {
			// A missing key yields an empty string rather than null.
			return "";
		} else {
			return _prop.get(key).toString();
		}
	}

	/**
	 * 修改对应key的值
	 * @param key 键
	 * @param value 值
	 */
	public void setValue(String key, String value) {
		// Only keys that already exist are changed; use addValue to insert a new one.
		if (_prop.containsKey(key)) {
			_prop.put(key, value);
		}
	}

	/**
	 * 新增一条数据
	 * @param key 键
	 * @param value 值
	 */
	public void addValue(String key, String value) {
		_prop.put(key, value);
	}

	/**
	 * 获取所有数据
	 * @return utilTree类型，键值树
	 */
	public utilTree getTree() {
		utilTree reTree = new utilTree();
		Iterator<Map.Entry<Object, Object>> itr = _prop.entrySet().iterator();
		Map.Entry<Object, Object> e;
		while (itr.hasNext()) {
			e = itr.next();
			reTree.addItem(e.getKey().toString().trim(), e.getValue().toString().trim());
		}
		return reTree;
	}

	/**
	 * 保存用
	 */
	public void save() {
		try {
			FileWriter fw = new FileWriter(_file);
			BufferedWriter bw = new BufferedWriter(fw);
			Iterator<Map.Entry<Object, Object>> itr = _prop.entrySet().iterator();
			Map.Entry<Object, Object> e;
			while (itr.hasNext()) {
				e = itr.next();
				// Keys and values are trimmed and written as key=value lines in hash order, so the
				// file's order and comments are not kept; backslashes (and "=", ":" and spaces in a
				// key) are escaped as Properties.load expects.
				bw.write(e.getKey().toString().trim().replaceAll("[\\\\=: ]", "\\\\$0") + "=" + e.getValue().toString().trim().replace("\\", "\\\\") + utilCommon.NEWLINE);
			}
			bw.close();
			fw.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
