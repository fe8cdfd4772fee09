/*
 * Helpers that convert dp to pixels, resolve an image Uri to a file path and encode a phone number
 * as URL-safe Base64.
 */
package com.welmelor.tool;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class Utils {

	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5
		// + 0.5 = 5.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 功能:由图片的 Uri(文件、媒体库或 4.4 以后的文档)得到文件路径;找不到返回null
	 */
	public static String getPath(Context context, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		String selection = null;
		String[] args = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& DocumentsContract.isDocumentUri(context, uri)) {
			// The code takes the part after the colon as a path for external storage documents and
			// as a row id for media documents.
			String[] split = DocumentsContract.getDocumentId(uri).split(":");
			if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
				return Environment.getExternalStorageDirectory() + "/" + split[1];
			} else if (!"com.android.providers.media.documents".equals(uri.getAuthority())) {
				return null;
			}
			// Media documents are looked up by _id in the external images table; any other
			// document authority has already returned null.
			uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			selection = "_id=?";
			args = new String[] { split[1] };
		}
		Cursor cursor = null;
		try {
			// For a plain content Uri, selection and args stay null and the Uri itself is queried.
			cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.Images.Media.DATA }, selection, args, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * 功能:手机号转成可放进链接的形式(UTF-8 的 URL 安全 Base64,不补等号),服务端可还原
	 */
	public static String encryptPhone(String phone) {
		try {
			// URL_SAFE uses - and _ in place of + and /, and NO_WRAP keeps the result on one line;
			// for example, "123" encodes to MTIz.
			return Base64.encodeToString(phone.getBytes("UTF-8"),
					Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "";
		}
	}
}
