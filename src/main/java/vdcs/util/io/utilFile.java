package vdcs.util.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

import vdcs.util.VDCSException;
import vdcs.util.code.utilCoder;
import vdcs.util.utilCommon;
import vdcs.util.utilTree;

/**
 * 文件操作类。
 * 定义各种对文件常用操作的静态方法。
 * @ClassName: utilFile
 */
public class utilFile {

	/**
	 * 检测一个字符串指定的文件是否存在。
	 * 只有当该文件存在，并且它是一个文件时，才返回true。
	 * @param strfilename 文件名字符串。
	 * @return 指定的文件是否存在。
	 * @Title: isFile
	 */
	public static boolean isFile(String strfilename) {
		boolean re = false;
		final File _file = new File(strfilename);
		if (_file.exists() && _file.isFile()) {
			re = true;
		}
		return re;
	}

	/**
	 * 分析一个字符串文件名的扩展名部分。
	 * 先去掉最后一个斜杠(/)或反斜杠(\)及其之前的路径部分，
	 * 再在剩下的字符串里搜索最后一个点(.)位置，紧接该点后面的所有字符就是要找的扩展名字符串。
	 * 如果在该字符串里没有一个点(.)界定符出现，那么它将返回空。
	 * @param strfilename 字符串文件名。
	 * @return 字符串的扩展名。
	 * @Title: getFileExt
	 */
	public static String getFileExt(String strfilename) {
		String re = "";
		// The first dot is only a cheap pre-check; a dot that sits in a directory name is
		// discarded by the path stripping below, and the search is repeated on the bare name.
		int dot = strfilename.lastIndexOf(".");
		if (dot > -1) {
			if (strfilename.lastIndexOf("/") > -1) {
				// Both separators are stripped in turn, so mixed paths such as "a\b/c.txt" end up
				// as "c.txt".
				strfilename = strfilename.substring(strfilename.lastIndexOf("/") + 1);
			}
			if (strfilename.lastIndexOf("\\") > -1) {
				strfilename = strfilename.substring(strfilename.lastIndexOf("\\") + 1);
			}
			dot = strfilename.lastIndexOf(".");
			if (dot > -1) {
				// Only the text after the last dot is returned, so "a.tar.gz" gives "gz" and
				// "name." gives an empty string.
				re = strfilename.substring(dot + 1);
			} else {
				re = "";
			}
		}
		return re;
	}

	/**
	 * 读取一个字符串指定的文件内容，并把其内容封装在一个字符串里返回。
	 * 该函数在读取每行文本数据后，会自动为它添加一个回车符(不过仅在字符串内，对实际文件内容根本不会干扰)。<br>默认按文件系统编码读取。
	 * @param strfilename 文件名字符串。
	 * @return 文件内容。
	 * @Title: getFileContent
	 */
	public static String getFileContent(String strfilename) {
		return getFileContent(strfilename, null);
	}

	/**
	 * 按配置编码读取一个字符串指定的文件内容，并把其内容封装在一个字符串里返回。
	 * 该函数在读取每行文本数据后，会自动为它添加一个回车符(不过仅在字符串内，对实际文件内容根本不会干扰)。
	 * @param strfilename 文件名字符串。
	 * @return 文件内容。
	 * @Title: getFileConfig
	 */
	public static String getFileConfig(String strfilename) {
		return getFileContent(strfilename, utilCommon.CHARSET_CONFIG);
	}

	/**
	 * 按模板编码读取一个字符串指定的文件内容，并把其内容封装在一个字符串里返回。
	 * 该函数在读取每行文本数据后，会自动为它添加一个回车符(不过仅在字符串内，对实际文件内容根本不会干扰)。
	 * @param strfilename 文件名字符串。
	 * @return 文件内容。
	 * @Title: getFileTemplate
	 */
	public static String getFileTemplate(String strfilename) {
		return getFileContent(strfilename, utilCommon.CHARSET_TEMPLATE);
	}

	/**
	 * 读取一个字符串指定的文件内容，并把其内容封装在一个字符串里返回。
	 * 该函数在读取每行文本数据后，会自动为它添加一个回车符(不过仅在字符串内，对实际文件内容根本不会干扰)。
	 * @param strfilename 文件名字符串。
	 * @param charset 读取文件的编码。
	 * @return 文件内容。
	 * @Title: getFileContent
	 */
	public static String getFileContent(String strfilename, String charset) {
		// A null charset falls back to the file-system charset; the other read helpers pass the
		// config or template charset instead.
		if (charset == null) {
			charset = utilCommon.CHARSET_FILE;
		}
		String re = "";
		try {
			final BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(strfilename), charset));
			while (true) {
				String _line = br.readLine();
				if (_line == null)
					break;
				// Every line, including the last, gets NEWLINE appended, so the result always ends
				// with a newline unless the file is empty; original line endings are not kept.
				re = re + _line + utilCommon.NEWLINE;
			}
			br.close();
		} catch (IOException e) {
			// Read failures are passed to eUtil, and whatever was read before the failure is still
			// returned.
			VDCSException.eUtil(e, strfilename);
		}
		return re;
	}

	/**
	 * 把一个字符串内的内容按配置编码，直接写到指定的文件里去．<br>
	 * 如果该函数运行之前，指定的文件并不存在，那么它便会试图创建这个文件。
	 * 这个文件名实际是指定的文件的全路径名。
	 * @param strfilename 文件名。
	 * @param content 要写入的字符串。
	 * @return 是否成功。
	 * @Title: doFileCreate
	 */
	public static boolean doFileCreate(String strfilename, String content) {
		// Unlike getFileContent, the two-argument write defaults to the config charset rather than
		// the file-system charset.
		return doFileCreate(strfilename, content, utilCommon.CHARSET_CONFIG);
	}

	/**
	 * 把一个字符串内的内容按指定的编码，直接写到指定的文件里去．<br>
	 * 如果该函数运行之前，指定的文件并不存在，那么它便会试图创建这个文件。
	 * 这个文件名实际是指定的文件的全路径名。
	 * @param strfilename 文件名。
	 * @param content 要写入的字符串。
	 * @param charset 字符编码。
	 * @return 是否成功。
	 * @Title: doFileCreate
	 */
	public static boolean doFileCreate(String strfilename, String content, String charset) {
		boolean re = false;
		if (charset == null) {
			charset = utilCommon.CHARSET_FILE;
		}
		File _file = new File(strfilename);
		FileOutputStream _fos = null;
		try {
			// FileOutputStream truncates an existing file, so this replaces the whole content
			// rather than appending.
			_fos = new FileOutputStream(_file);
			byte[] _buffer = content.getBytes(charset);
			_fos.write(_buffer);
			// The flag is set only after the write returns, so an encoding or write failure leaves
			// the result false.
			re = true;
		} catch (IOException e) {
			VDCSException.eUtil(e, strfilename);
		} finally {
			// 不管怎么样最终都要对流关闭，以免造成资源浪费
			if (_fos != null) {
				try {
					_fos.close();
				} catch (IOException e) {
					VDCSException.eUtil(e, strfilename);
				}
			}
		}
		return re;
	}

	/**
	 * 把一个字符串内的内容按配置编码，直接写到指定的文件里去．<br>
	 * 如果该函数运行之前，指定的文件并不存在，那么它便会试图创建这个文件。
	 * 这个文件名实际是指定的文件的全路径名。
	 * @param strfilename 文件名。
	 * @param content 要写入的字符串。
	 * @return 是否成功。
	 * @Title: doFileWrite
	 */
	public static boolean doFileWrite(String strfilename, String content) {
		return doFileCreate(strfilename, content);
	}

	/**
	 * 把一个字符串内的内容按指定的编码，直接写到指定的文件里去．<br>
	 * 如果该函数运行之前，指定的文件并不存在，那么它便会试图创建这个文件。
	 * 这个文件名实际是指定的文件的全路径名。
	 * @param strfilename 文件名。
	 * @param content 要写入的字符串。
	 * @param charset 字符编码。
	 * @return 是否成功。
	 * @Title: doFileWrite
	 */
	public static boolean doFileWrite(String strfilename, String content, String charset) {
		return doFileCreate(strfilename, content, charset);
	}

	/**
	 * 把一个字符串内的内容按配置编码，直接追加到指定的文件的末尾去。<br>
	 * 如果该函数运行之前，指定的文件并不存在，那么它便会试图先创建这个文件。
	 * @param strfilename 文件名。
	 * @param content 要写入的字符串。
	 * @return 是否成功。
	 * @Title: doFileAppend
	 */
	public static boolean doFileAppend(String strfilename, String content) {
		return doFileAppend(strfilename, content, utilCommon.CHARSET_CONFIG);
	}

	/**
	 * 把一个字符串内的内容按指定的编码，直接追加到指定的文件的末尾去。<br>
	 * 如果该函数运行之前，指定的文件并不存在，那么它便会试图先创建这个文件。
	 * @param strfilename 文件名。
	 * @param content 要写入的字符串。
	 * @param charset 字符编码。
	 * @return 是否成功。
	 * @Title: doFileAppend
	 */
	public static boolean doFileAppend(String strfilename, String content, String charset) {
		boolean re = false;
		if (charset == null) {
			charset = utilCommon.CHARSET_FILE;
		}
		File f = new File(strfilename);
		// Creating the file first lets the isFile and canWrite check below pass for a new file.
		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (Exception e) {
				VDCSException.eUtil(e, strfilename);
			}
		}
		if (f.isFile() && f.canWrite()) {
			try {
				RandomAccessFile raf = new RandomAccessFile(f, "rw");
				// Seeking to the current length makes the write land after the existing bytes
				// instead of overwriting from the start.
				raf.seek(raf.length());
				raf.write(content.getBytes(charset));
				raf.close();
				re = true;
			} catch (Exception e) {
				VDCSException.eUtil(e, strfilename);
			}
		}
		return re;
	}

	/**
	 * 从源文件拷贝到目标文件。
	 * @param strfilenamefrom 源文件名。
	 * @param strfilenameto 目标文件名。
	 * @return 是否成功。
	 * @Title: doFileCopy
	 */
	public static boolean doFileCopy(String strfilenamefrom, String strfilenameto) {
		boolean re = false;
		int len;
		byte[] bytes = new byte[1024];
		try {
			File f = new File(strfilenamefrom);
			// A missing source or a directory returns false without touching the target.
			if (!f.exists() || !f.isFile()) {
				return re;
			}
			FileInputStream FileFrom = new FileInputStream(strfilenamefrom);
			FileOutputStream FileTo = new FileOutputStream(strfilenameto);
			// Data is copied in 1024-byte chunks, writing only the len bytes actually read each
			// time.
			len = FileFrom.read(bytes);
			while (len != -1) {
				FileTo.write(bytes, 0, len);
				len = FileFrom.read(bytes);
			}
			FileFrom.close();
			FileTo.close();
			re = true;
		} catch (IOException ioe) {
			VDCSException.eUtil(ioe, strfilenamefrom);
		}
		return re;
	}

	/**
	 * 把原字符串文件名所指定的文件移动到目的字符串文件名位置。
	 * @param strfilenamefrom 原字符串文件名。
	 * @param strfilenameto 目的字符串文件名。
	 * @return 是否成功。
	 * @Title: doFileMove
	 */
	public static boolean doFileMove(String strfilenamefrom, String strfilenameto) {
		// The source is deleted only after a successful copy, so a failed copy leaves the source
		// in place.
		boolean re = doFileCopy(strfilenamefrom, strfilenameto);
		if (re) {
			re = doFileDelete(strfilenamefrom);
		}
		return re;
	}

	/**
	 * 删除指定的文件。
	 * @param strfilename 字符串文件名。
	 * @return 是否成功。
	 * @Title: doFileDelete
	 */
	public static boolean doFileDelete(String strfilename) {
		boolean re = false;
		final File _file = new File(strfilename);
		if (_file.exists() && _file.isFile()) {
			_file.delete();
			// The result is true whenever a regular file existed, whatever delete itself returns.
			re = true;
		}
		return re;
	}

	/**
	 * 读取一个指定的文件内容，并把其内容以Base64编码封装在一个字符串里返回。
	 * @param strfilename 文件名字符串。
	 * @return 文件内容。
	 * @Title: getFileBase64
	 */
	public static String getFileBase64(String strfilename) {
		return utilCoder.base64EncodeByte(getFileByte(strfilename));
	}

	/**
	 * 读取一个指定的文件内容，并把其内容封装在一个StringBuffer字符串缓存对象里返回。
	 * @param strfilename 文件名字符串。
	 * @return 文件内容。
	 * @Title: getFileBuffer
	 */
	public static StringBuffer getFileBuffer(String strfilename) {
		StringBuffer sb = new StringBuffer();
		try {
			FileInputStream fis = new FileInputStream(strfilename);
			int b = 0;
			while ((b = fis.read()) != -1) {
				// Each byte is widened to a char on its own, so multi-byte text is not decoded;
				// this suits single-byte content only.
				char ch = (char) b;
				sb.append(ch);
			}
			fis.close();
		} catch (FileNotFoundException e) {
			VDCSException.eUtil(e, strfilename);
		} catch (IOException e) {
			VDCSException.eUtil(e, strfilename);
		}
		return sb;
	}

	/**
	 * 读取一个指定的文件内容，并把其内容封装在一个字节序列里返回。
	 * @param strfilename 文件名字符串。
	 * @return 文件内容。
	 * @Title: getFileByte
	 */
	public static byte[] getFileByte(String strfilename) {
		final File file = new File(strfilename);
		final long len = file.length();
		// The buffer is sized from File.length, which is 0 for a missing file, so a missing file
		// yields an empty array after eUtil reports the error.
		byte re[] = new byte[(int) len];
		FileInputStream fin;
		try {
			fin = new FileInputStream(file);
			int read = fin.read(re);
			// A single read must fill the whole buffer; a shorter read is reported as an
			// IOException.
			if (read != len) {
				throw new IOException("Only read " + read + " of " + len + " for " + file);
			}
			fin.close();
		} catch (IOException e) {
			VDCSException.eUtil(e, strfilename);
		}
		return re;
	}

	/**
	 * 把一个字节序列内的内容直接写到指定的文件里去．<br>
	 * 如果该函数运行之前，指定的文件并不存在，那么它便会试图创建这个文件。
	 * 这个文件名实际是指定的文件的全路径名。
	 * @param strfilename 文件名。
	 * @param content 要写入的字节序列。
	 * @Title: setFileByte
	 */
	public static void setFileByte(String strfilename, byte[] content) {
		try {
			FileOutputStream fos = new FileOutputStream(strfilename);
			fos.write(content);
			fos.close();
		} catch (IOException e) {
			VDCSException.eUtil(e, strfilename);
		}
	}

	/**
	 * 检测一个字符串指定的目录是否存在。
	 * 只有当该文件存在，并且它是一个目录时，才返回true。
	 * @param strpath 目录名字符串。
	 * @return 指定的文件是否存在。
	 * @Title: isDir
	 */
	public static boolean isDir(String strpath) {
		boolean re = false;
		final File _file = new File(strpath);
		if (_file.exists() && _file.isDirectory()) {
			re = true;
		}
		return re;
	}

	/**
	 * 建立指定的目录。
	 * 仅当该目录不存在时才建立。
	 * @param strpath 目录字符串名。
	 * @Title: doDirCreate
	 */
	public static void doDirCreate(String strpath) {
		final File d = new File(strpath);
		if (!d.exists()) {
			// Only the last path element is created; parent directories must already exist.
			d.mkdir();
		}
	}

	/**
	 * 从源目录拷贝到目标目录。
	 * @param strpathfrom 源目录字符串名。
	 * @param strpathto 目标目录字符串名。
	 * @Title: doDirCopy
	 */
	public static void doDirCopy(String strpathfrom, String strpathto) {
		final File d = new File(strpathfrom);
		if (d.exists()) {
			doDirCreate(strpathto);
			if (d.isDirectory()) {
				File[] dl = d.listFiles();
				for (int n = 0; n < dl.length; n++) {
					if (dl[n].isDirectory()) {
						doDirCreate(strpathto + utilCommon.DIR_SEPARATOR + dl[n].getName() + utilCommon.DIR_SEPARATOR);
						doDirCopy(dl[n].getPath(), strpathto + utilCommon.DIR_SEPARATOR + dl[n].getName() + utilCommon.DIR_SEPARATOR);
					} else {
						// Files are copied one directory level at a time through doFileCopy; its
						// boolean result is not checked here.
						doFileCopy(dl[n].getPath(), strpathto + utilCommon.DIR_SEPARATOR + dl[n].getName());
					}
				}
			}
		}
	}

	/**
	 * 从源目录移动到目标目录。
	 * @param strpathfrom 源目录字符串名。
	 * @param strpathto 目标目录字符串名。
	 * @Title: doDirMove
	 */
	public static void doDirMove(String strpathfrom, String strpathto) {
		doDirCopy(strpathfrom, strpathto);
		// The source's contents are deleted after copying, but the top source directory itself is
		// kept.
		doDirDelete(strpathfrom);
	}

	/**
	 * 从源目录复制到目标目录，并删除源目录。
	 * @param strpathfrom 源目录字符串名。
	 * @param strpathto 目标目录字符串名。
	 * @Title: doDirMoved
	 */
	public static void doDirMoved(String strpathfrom, String strpathto) {
		doDirCopy(strpathfrom, strpathto);
		// This variant also removes the now-empty top source directory.
		doDirDeleted(strpathfrom);
	}

	/**
	 * 删除指定目录下内容。
	 * @param strdir 目录字符串名。
	 * @Title: doDirDelete
	 */
	public static void doDirDelete(String strdir) {
		// Level 0 marks the top directory, whose contents are removed while the directory itself
		// stays.
		doDirDelete2(strdir, 0);
	}

	/**
	 * 删除指定目录下内容。(隐藏)
	 * @param strdir 目录字符串名。
	 * @param level 删除目录层级。
	 * @Title: doDirDelete2
	 */
	private static void doDirDelete2(String strdir, int level) {
		final File d = new File(strdir);
		if (d.exists()) {
			if (d.isDirectory()) {
				File[] dl = d.listFiles();
				for (int n = 0; n < dl.length; n++) {
					if (dl[n].isDirectory()) {
						// Children are emptied before their own delete, since File.delete only
						// removes empty directories.
						doDirDelete2(dl[n].getPath(), level + 1);
					} else {
						dl[n].delete();
					}
				}
				// Only nested directories, level 1 and deeper, are removed; the starting directory
				// survives.
				if (level > 0) {
					d.delete();
				}
			} else {
				// A plain file given as the path is deleted directly.
				d.delete();
			}
		}
	}

	/**
	 * 删除指定目录。
	 * @param strdir 目录字符串名。
	 * @Title: doDirDel
	 */
	public static void doDirDel(String strdir) {
		final File d = new File(strdir);
		if (d.exists()) {
			if (d.isDirectory()) {
				// File.delete succeeds here only on an empty directory, which is why doDirDeleted
				// empties it first.
				d.delete();
			}
		}
	}

	/**
	 * 删除指定目录。
	 * @param strdir 目录字符串名。
	 * @Title: doDirDeleted
	 */
	public static void doDirDeleted(String strdir) {
		doDirDelete(strdir);
		doDirDel(strdir);
	}

	/**
	 * 读取指定目录列表。
	 * @param tree tree 映射表类对象。
	 * @param strdir 目录字符串名。
	 * @param strBasePath 基础目录。
	 * @param strPrefix 文件名前缀。
	 * @param strPostfix 文件名后缀。
	 * @Title: getDirTree
	 */
	public static utilTree getDirTree(utilTree tree, String strdir, String strBasePath, String strPrefix,
			String strPostfix) {
		utilTree reTree = new utilTree();
		// The result starts as a copy of the incoming tree's array, so entries gathered by earlier
		// recursive calls are carried forward.
		reTree.setArray(tree.getArray());
		String tmpRelPath;
		String tmpPath;
		String __bePrefix = "";
		String __notPrefix = "";
		String __bePostfix = "";
		String __notPostfix = "";
		boolean tmpTrue;
		if (strPrefix.length() > 0) {
			// A leading "!" turns the filter into an exclusion; for example "!_" skips files whose
			// name begins with "_".
			if (strPrefix.startsWith("!")) {
				__notPrefix = strPrefix.substring(1);
			} else {
				__bePrefix = strPrefix;
			}
		}
		if (strPostfix.length() > 0) {
			if (strPostfix.startsWith("!")) {
				__notPostfix = strPostfix.substring(1);
			} else {
				__bePostfix = strPostfix;
			}
		}
		try {
			if (strBasePath.length() < 1) {
				// The first call anchors the base path at strdir; recursive calls pass it on, so
				// keys stay relative to the top directory.
				strBasePath = strdir;
			}
			final File[] fileList = new File(strdir).listFiles();
			for (int i = 0; i < fileList.length; i++) {
				if (fileList[i].isFile()) {
					tmpPath = fileList[i].getPath();
					tmpTrue = true;
					tmpRelPath = utilFile.getFileDir(tmpPath, strBasePath);
					// The relative path has forward slashes only, so its last segment is the bare
					// file name the filters test.
					String[] aryFileDir = tmpRelPath.split("\\/");
					String tmpFilename = aryFileDir[aryFileDir.length - 1];
					if (__bePrefix.length() > 0) {
						if (!tmpFilename.startsWith(__bePrefix)) {
							tmpTrue = false;
						}
					}
					if (__notPrefix.length() > 0) {
						if (tmpFilename.startsWith(__notPrefix)) {
							tmpTrue = false;
						}
					}
					if (__bePostfix.length() > 0) {
						if (!tmpFilename.endsWith(__bePostfix)) {
							tmpTrue = false;
						}
					}
					if (__notPostfix.length() > 0) {
						if (tmpFilename.endsWith(__notPostfix)) {
							tmpTrue = false;
						}
					}
					if (tmpTrue) {
						// Keys are paths relative to the base and values are the full paths.
						reTree.addItem(tmpRelPath, tmpPath);
					}
				}
			}
			// All files of a directory are added before any of its subdirectories are visited.
			for (int i = 0; i < fileList.length; i++) {
				if (fileList[i].isDirectory()) {
					tmpPath = fileList[i].getPath();
					reTree = getDirTree(reTree, tmpPath, strBasePath, strPrefix, strPostfix);
				}
			}
			return reTree;
		} catch (Exception e) {
			VDCSException.eUtil(e, strdir);
		}
		return reTree;
	}

	/**
	 * 返回文件目录。
	 * @param strpath 路径名。
	 * @param strpathbase 基础目录。
	 * @return 文件目录。
	 * @Title: getFileDir
	 */
	public static String getFileDir(String strpath, String strpathbase) {
		String re = strpath;
		String tmpDir = "";
		String tmpDirBase = "";
		tmpDir = strpath;
		tmpDirBase = strpathbase;
		// Separators are unified to "/" and both paths given a leading slash so Windows and Unix
		// forms compare alike.
		tmpDir = utilCommon.toReplace(tmpDir, "\\", "/");
		tmpDirBase = utilCommon.toReplace(tmpDirBase, "\\", "/");
		if (!tmpDir.startsWith("/")) {
			tmpDir = "/" + tmpDir;
		}
		if (!tmpDirBase.startsWith("/")) {
			tmpDirBase = "/" + tmpDirBase;
		}
		if (!tmpDirBase.endsWith("/")) {
			tmpDirBase = tmpDirBase + "/";
		}
		// The prefix match ignores case; when the path is not under the base, the original path is
		// returned unchanged.
		if (tmpDir.toLowerCase().startsWith(tmpDirBase.toLowerCase())) {
			// For example, "C:\site\img\a.png" with base "C:\site" gives "img/a.png".
			re = tmpDir.substring(tmpDirBase.length());
		}
		return re;
	}
}
