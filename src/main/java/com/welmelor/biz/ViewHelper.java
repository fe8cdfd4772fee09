/*
 * Reads the app's versionName from the package manager and returns an empty string if the package
 * lookup fails.
 */
package com.welmelor.biz;

import android.content.Context;
import android.content.pm.PackageManager;

public class ViewHelper {

	/**
	 * 取当前应用的版本名
	 */
	public static String getVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}
}
