/*
 * Fetches images over HTTP, optionally through a BitmapCache, and serialises a bitmap to PNG
 * bytes. The two-argument getBitmapFromNet checks the cache first and stores only successful
 * downloads, so a failure is tried again on the next call.
 */
package com.welmelor.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welmelor.wstore.BitmapCache;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 图片工具:从网络取图片,图片转字节数组(微信分享缩略图)
 */
public class Util {

	/**
	 * 功能:从网络取图片;失败返回null
	 */
	public static Bitmap getBitmapFromNet(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			InputStream in = conn.getInputStream();
			// decodeStream returns null for data it cannot decode, which callers see the same way
			// as a network failure.
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 功能:先从本地缓存取图片,没有再从网络取并存入缓存;失败返回null
	 */
	public static Bitmap getBitmapFromNet(String url, Context context) {
		BitmapCache cache = new BitmapCache(context);
		Bitmap bitmap = cache.getBitmap(url);
		if (bitmap == null) {
			bitmap = getBitmapFromNet(url);
			if (bitmap != null) {
				cache.putBitmap(url, bitmap);
			}
		}
		return bitmap;
	}

	/**
	 * 功能:图片转 PNG 字节数组,needRecycle 为 true 时回收图片
	 */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The quality value 100 has no effect for lossless PNG; recycling happens only after
		// compress has read the pixels.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		if (needRecycle) {
			bmp.recycle();
		}
		return out.toByteArray();
	}
}
