/*
 * Base activity that screens extend for shared helpers: network checks, start and finish
 * transition animations, and key-value storage in the private "user_info" SharedPreferences file.
 * The four storage methods all use that one file, so values written here are also seen by direct
 * lookups elsewhere, such as the phone key read by BonusActivity. Network checks query
 * ConnectivityManager on each call. isOpenNetwork also shows a toast on failure and may block on a
 * ping.
 */
package com.welmelor.wlbmobilepos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.Toast;

public class BasicActivity extends Activity {

	ConnectivityManager manager;

	public Boolean isConnect() {

		manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// True only when an active network exists and reports both available and connected;
		// getActiveNetworkInfo is queried three times.
		return manager.getActiveNetworkInfo() != null
				&& manager.getActiveNetworkInfo().isAvailable()
				&& manager.getActiveNetworkInfo().isConnected() ? true : false;

	}

	/***
	 * 判断是否有网络连接
	 * 
	 * @return
	 */
	public boolean isOpenNetwork() {
		manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

		// Each failing branch shows a toast before returning false. The ping runs only when
		// connected and getNetworkInfo(TYPE_WIFI) is non-null; otherwise a connected network falls
		// through to the final true.
		if (manager.getActiveNetworkInfo() != null) {
			if (!manager.getActiveNetworkInfo().isAvailable()) { // 没检测到存在有效网络
				Toast.makeText(this,
						getResources().getString(R.string.netNotConnect),
						Toast.LENGTH_LONG).show();
				return false;
			} else { // 检测到当前存在有效网络
				if (!manager.getActiveNetworkInfo().isConnected()) { // 检测到有网络但无法连接
					Toast.makeText(this,
							getResources().getString(R.string.netDisable),
							Toast.LENGTH_LONG).show();
					return false;
				} else { // 检测到有网络并有效
					if (manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null) {
						boolean is_connected = checkConnentiongByPing();
						if (is_connected) {
							return true;
						} else {
							Toast.makeText(this,
									getResources().getString(R.string.netDisable),
									Toast.LENGTH_LONG).show();
							return false;
						}

					}
				}
			}
		} else { // 没检测到存在网络
			Toast.makeText(this, getResources().getString(R.string.netDisable),
					Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	/***
	 * ping方式检测是否有网络连接
	 * 
	 * @return
	 */
	public boolean checkConnentiongByPing() {
		Runtime runtime = Runtime.getRuntime();
		Process ipProcess = null;
		boolean is_connected = false;
		try {
			// Sends one echo with a 10-second deadline; waitFor blocks the calling thread until
			// ping exits, and only exit code 0 counts as connected. A launch failure or an
			// interrupt also gives false.
			ipProcess = runtime.exec("ping -c 1 -w 10 202.108.22.5");
			int exitValue = ipProcess.waitFor();
			if (exitValue == 0) {
				is_connected = true;
			} else {
				is_connected = false;
			}
		} catch (Exception ex) {
			is_connected = false;
		}
		return is_connected;
	}

	@Override
	public void finish() {
		super.finish();
		try {
			finalize();
			System.gc();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// Called after super.finish so the custom exit animation replaces the default one for this
		// closing.
		overridePendingTransition(R.anim.finish_enter, R.anim.finish_exit);

	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		// Applies to every startActivity(Intent) call made through subclasses;
		// startActivityForResult does not pass through here.
		overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
	}

	/**
	 * 保存spark转动距离
	 */
	public void saveInt(int moveDistance) {

		SharedPreferences sp = getSharedPreferences("user_info",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor spEd = sp.edit();
		spEd.putInt("moveDistance", moveDistance);
		// commit writes synchronously, so the value is on disk when this returns.
		spEd.commit();

	}

	/**
	 * 得到spark转动距离
	 */
	public int readMoveDistance() {
		SharedPreferences sp = getSharedPreferences("user_info",
				Context.MODE_PRIVATE);
		// Returns 300 when nothing has been saved yet.
		return sp.getInt("moveDistance", 300);
	}

	/**
	 * 保存信息
	 */
	public void saveInfo(String key, String value) {
		SharedPreferences sp = getSharedPreferences("user_info",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * 读取信息
	 */
	public String readInfo(String key) {
		SharedPreferences sp = getSharedPreferences("user_info",
				Context.MODE_PRIVATE);
		// Missing keys come back as an empty string.
		return sp.getString(key, "");
	}

}
