/*
 * Checks a server for a newer app version and, if the user agrees, downloads the package, checks
 * its signature and opens it for installation. updata() starts a worker thread that runs conn(),
 * which fetches an XML description, parses it with getUpdataInfo and posts a result code to
 * handler. The handler shows the upgrade dialog or an error toast on the thread that built this
 * helper. The updataBeen field carries the parsed version and download URL from the check to the
 * dialog and the download thread. The same-version, error and cancel-button paths all call
 * updataFail, which sends the "updata_fail" broadcast.
 */
package com.welmelor.biz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.widget.Toast;

import com.welmelor.domain.UpdataBeen;
import com.welmelor.wlbmobilepos.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;

public class UpdataHelper {
	/**
	 * Set by conn to the version-check address from resources; the package itself is fetched from
	 * updataBeen.getURL().
	 */
	String apkurl = "";
	Activity context;
	/**
	 * Replaced by conn with the parsed reply; the dialog title and the download thread read it
	 * afterwards.
	 */
	UpdataBeen updataBeen = new UpdataBeen();
	/**
	 * Message codes posted from worker threads to handler; each selects one branch of
	 * handleMessage.
	 */
	private static final int UPDATA = 21;

	private static final int CONNERROR = 22;

	private static final int SERVICEERROR = 23;

	private static final int DOWNERROR = 24;

	/**
	 * Created on the UI thread by updataApk, then given progress and dismissed from the download
	 * thread.
	 */
	ProgressDialog pd = null;
	File file = null;

	public UpdataHelper(Activity context) {
		this.context = context;
	}
	/**
	 * 检查版本更新
	 */

	public void updata() {
		// conn does blocking network I/O, so it runs here rather than on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				conn();
			}
		}).start();
	}

	/**
	 * 链接服务器检查版本号
	 */

	public void conn() {
		apkurl = context.getResources().getString(R.string.connUrl);
		try {
			URL url = new URL(apkurl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// A connection that takes longer than 5 seconds throws and is reported as SERVICEERROR
			// by the catch block.
			conn.setConnectTimeout(5000);
			conn.setRequestMethod("GET");
			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				String version = ViewHelper.getVersion(context);
				updataBeen = getUpdataInfo(conn.getInputStream());
				// Any difference in the version string triggers the prompt, not only a higher one;
				// a local "1.2" against a server "1.1" also prompts.
				if (!version.equals(updataBeen.getVersion())) {
					Message ms = Message.obtain();
					ms.what = UPDATA;
					// Dialogs must be built on the handler's thread, so the worker only posts a
					// code.
					handler.sendMessage(ms);
				} else {
					updataFail();
				}
			} else {
				Message ms = Message.obtain();
				ms.what = CONNERROR;
				handler.sendMessage(ms);
			}

		} catch (Exception e) {
			Message ms = Message.obtain();
			ms.what = SERVICEERROR;
			handler.sendMessage(ms);
			e.printStackTrace();
		}
	}

	/**
	 * 版本检查失败发送广播
	 */

	public void updataFail() {
		Intent intent = new Intent("updata_fail");
		context.sendBroadcast(intent);
	}

	/**
	 * 解析xml
	 */

	public static UpdataBeen getUpdataInfo(InputStream in) {
		// Walks every parser event and reads only the version, describe and URL start tags, taking
		// each one's text with nextText. A repeated tag overwrites the earlier value. If parsing
		// fails, the bean is returned with whatever was set before the error.
		UpdataBeen been = new UpdataBeen();
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(in, "utf-8");
			int type = parser.getEventType();
			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_TAG:
					if ("version".equals(parser.getName())) {
						been.setVersion(parser.nextText());
					} else if ("describe".equals(parser.getName())) {
						been.setDescribe(parser.nextText());
					} else if ("URL".equals(parser.getName())) {
						been.setURL(parser.nextText());
					}
					break;
				}
				type = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return been;
	}

	/**
	 * 提示版本更新弹出框
	 */

	private void updataTipDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The title is the upgradeAttention text followed by "(V" + server version + ")", for
		// example "(V1.3)".
		builder.setTitle(context.getResources().getString(
				R.string.upgradeAttention)
				+ "(" + "V" + updataBeen.getVersion() + ")");
		builder.setPositiveButton(
				context.getResources().getString(R.string.upgrade),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Runs on the UI thread, so updataApk can create and show the progress
						// dialog directly.
						updataApk();
					}
				});
		builder.setNegativeButton(
				context.getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						updataFail(); // 用户取消更新
					}
				});
		builder.create().show();
	}

	/**
	 * 更新apk 开启一个线程更新apk
	 */

	private void updataApk() {
		pd = new ProgressDialog(context);
		pd.setTitle(context.getResources().getString(R.string.downLoading));
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Not cancelable, so the user can't close it while the download thread still updates it.
		pd.setCancelable(false);
		pd.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				File file = getApkFile(updataBeen.getURL(), pd);
				// A package whose name or signatures differ from the running app is deleted and
				// handled as a download failure.
				if (file != null && !isSignedLikeInstalledApp(file)) {
					file.delete();
					file = null;
				}
				if (file == null) {
					Message ms = Message.obtain();
					ms.what = DOWNERROR;
					handler.sendMessage(ms);
				} else {
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					intent.addCategory("android.intent.category.DEFAULT");
					intent.setDataAndType(Uri.fromFile(file),
							"application/vnd.android.package-archive");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
				// Dismissed on both outcomes: after the installer has been started or after the
				// failure message has been posted.
				pd.dismiss();
			}
		}).start();
	}

	/**
	 * Returns true only when the archive can be read, has at least one signature, has this app's
	 * package name, and has a signature array equal in order and content to the installed one. Any
	 * exception gives false.
	 */
	private boolean isSignedLikeInstalledApp(File apk) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(
					apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0
					|| installed.signatures == null) {
				return false;
			}
			return context.getPackageName().equals(archive.packageName)
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 请求下载最新的安装包
	 */

	public static File getApkFile(String url, ProgressDialog pd) {
		File file = null;
		try {
			URL url1 = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) url1.openConnection();
			conn.setConnectTimeout(5000);
			conn.setRequestMethod("GET");
			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				// The bar's maximum is the content length, which is -1 when the server doesn't
				// send one.
				pd.setMax(conn.getContentLength());
				int lenth = 0;
				int total = 0;
				String path = url.substring(url.lastIndexOf("/") + 1);
				file = new File(Environment.getExternalStorageDirectory(), path);
				FileOutputStream out = new FileOutputStream(file);
				InputStream in = conn.getInputStream();
				// Copies in 8 KB chunks and sets progress to the running byte total after each
				// chunk.
				byte[] buff = new byte[1024 * 8];
				while ((lenth = in.read(buff)) != -1) {
					out.write(buff, 0, lenth);
					total += lenth;
					pd.setProgress(total);
				}
				out.flush();
				out.close();
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (file != null) {
			System.out.println("file.size:" + file.length());
		}
		return file;
	}

	/**
	 * The no-argument Handler constructor binds to the looper of the thread that constructs
	 * UpdataHelper, so dialogs and toasts run there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case UPDATA:
				updataTipDialog();
				break;
			// CONNERROR means the version check got a non-200 reply and SERVICEERROR means it
			// threw; both show a toast and then broadcast the failure.
			case CONNERROR:
				Toast.makeText(
						context,
						context.getResources()
								.getString(R.string.serverFail),
						Toast.LENGTH_LONG).show();
				updataFail();
				break;
			case SERVICEERROR:
				Toast.makeText(
						context,
						context.getResources().getString(R.string.serverFail2),
						Toast.LENGTH_LONG).show();
				updataFail();
				break;
			case DOWNERROR:
				Toast.makeText(
						context,
						context.getResources().getString(R.string.downloadFail),
						Toast.LENGTH_LONG).show();
				updataFail();
				break;

			default:
				break;
			}
		}
	};
}
