package vdcs.util.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import vdcs.util.VDCSException;
import vdcs.util.utilCommon;
import vdcs.util.utilTree;

/**
 * 属性文件操作类。
 * @ClassName: utilProperty
 */
public class utilProperty {

	/** 属性文件扩展名 */
	public static String PROPERTY_EXT = ".properties";
	/** 根站点目录下的基础属性文件名 */
	public static String PROPERTY_BASEFILE = "/base" + utilProperty.PROPERTY_EXT;

	/** 属性集公用容器(静态的) */
	protected static Map<Object, Properties> _PropertyCommon = new HashMap<Object, Properties>();
	/** 属性集公用容器锁(静态的) */
	protected static Object _managerLock = new Object();
	/** 默认属性集 */
	protected Properties _prop = new Properties();
	/** 默认属性文件(文件路径) */
	protected File _file = null;

	/** 实例化 */
	public utilProperty() {
	}

	/**
	 * 实例化。
	 * @param strfilename 属性文件名。
	 */
	public utilProperty(String strfilename) {
		setFile(strfilename);
	}

	/**
	 * 设置属性文件名。
	 * @param strfilename 属性文件名。
	 * @Title: setFile
	 */
	public void setFile(String strfilename) {
		// Backslash separators are turned into directory separators so the string can be parsed as
		// a URI path.
		final String tmpURL = utilCommon.toReplace(strfilename, utilCommon.PATH_SEPARATORR, utilCommon.DIR_SEPARATOR);
		try {
			// A name that cannot be parsed as a URI (e.g. one with spaces) is taken as a plain path.
			_file = new File(new URI(tmpURL).getPath());
		} catch (URISyntaxException e) {
			_file = new File(tmpURL);
		}
	}

	/**
	 * 设置系统文件名。
	 * @param strfilename 系统文件名。
	 * @Title: setFiles
	 */
	public void setFiles(String strfilename) {
		String tmpURL = "";
		try {
			// The name is resolved against the classpath of this class; a resource that is not
			// found makes this return with _file unchanged.
			tmpURL = this.getClass().getResource(strfilename).getPath();
		} catch (Exception e) {
			return;
		}
		try {
			_file = new File(new URI(tmpURL).getPath());
		} catch (URISyntaxException e) {
		}
	}

	/**
	 * 检测键值是否在属性文件中存在。
	 * @param strkey 键值。
	 * @return 是否在属性文件中存在。
	 * @Title: isValue
	 */
	public boolean isValue(String strkey) {
		boolean re = false;
		try {
			re = getProperties().containsKey(strkey);
		} catch (Exception e) {
		}
		return re;
	}

	/**
	 * 返回键值所对应的属性值。
	 * @param strkey 键值。
	 * @return 键值所对应的属性值。
	 * @Title: getValue
	 */
	public String getValue(String strkey) {
		String re = "";
		try {
			re = getProperties().getProperty(strkey);
			if (re == null) {
				re = "";
			} else {
				// Values are trimmed; a missing key or any error gives an empty string.
				re = re.trim();
			}
		} catch (Exception e) {
		}
		return re;
	}

	/**
	 * 设置键值所对应的属性值。
	 * @param strkey 键值。
	 * @param strvalue 键值所对应的属性值。
	 * @Title: setValue
	 */
	public void setValue(String strkey, String strvalue) {
		try {
			getProperties().setProperty(strkey, strvalue);
		} catch (Exception e) {
		}
	}

	/**
	 * 以键值树类型返回全部键值及对应的属性值。
	 * @return 以键值树类型返回的全部键值及对应的属性值。
	 * @Title: getValueTree
	 */
	public utilTree getValueTree() {
		utilTree re = new utilTree();
		try {
			Enumeration<?> names = getProperties().propertyNames();
			while (names.hasMoreElements()) {
				final String key = (String) names.nextElement();
				String value = getProperties().getProperty(key);
				if (value == null) {
					value = "";
				} else {
					value = value.trim();
				}
				re.addItem(key, value);
			}
		} catch (Exception e) {
		}
		return re;
	}

	/**
	 * 返回键值所对应的内容。当不存在时返回空。
	 * @param strkey 键值。
	 * @return 键值所对应的内容。当不存在时返回空。
	 * @Title: getNodeValue
	 */
	public String getNodeValue(String strkey) {
		return getNodeValue(strkey, "");
	}

	/**
	 * 返回键值所对应的内容。当不存在时返回第2个参数。
	 * @param strkey 键值。
	 * @param strdefault 键值不存在时的默认值。
	 * @return 键值所对应的内容。当不存在时返回第2个参数。
	 * @Title: getNodeValue
	 */
	public String getNodeValue(String strkey, String strdefault) {
		String re = strdefault;
		try {
			// A missing key returns the default untrimmed, while a found value is trimmed.
			re = getProperties().getProperty(strkey);
			if (re == null) {
				re = strdefault;
			} else {
				re = re.trim();
			}
		} catch (Exception e) {
		}
		return re;
	}

	/**
	 * 装载数据进属性对象中去。
	 * @param obj 属性对象。
	 * @throws VDCSException
	 * @Title: doLoad
	 */
	public void doLoad(Properties obj) throws VDCSException {
		if (obj != null) {
			obj.clear();
		}
		InputStream in = null;
		try {
			in = new FileInputStream(this._file);
			obj.load(in);
		} catch (Exception e) {
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 设置传入的属性对象做默认属性集。
	 * @param obj 属性对象。
	 * @Title: setProperties
	 */
	public void setProperties(Properties obj) {
		this._prop = (Properties) obj.clone();
		// The caller's object is stored under the null key in the shared map, while this instance
		// keeps its own clone.
		utilProperty._PropertyCommon.put(null, obj);
	}

	/**
	 * 返回属性对象。
	 * @return 属性对象。
	 * @Title: getProperties
	 */
	public Properties getProperties() throws VDCSException {
		Properties prop = null;
		// Without a file, the instance's own set is used; with a file, the set is looked up in the
		// shared map keyed by that File, and a set loaded from the file is kept there.
		if (this._file == null) {
			prop = this._prop;
		} else {
			prop = utilProperty._PropertyCommon.get(this._file);
		}
		if (prop == null) {
			Object lock = utilProperty._managerLock;
			synchronized (lock) {
				if (prop == null) {
					prop = new Properties();
					this.doLoad(prop);
					utilProperty._PropertyCommon.put(this._file, prop);
				}
			}
		}
		return prop;
	}
}
