/*
 * Callback types for AppRequest: Listener gets the parsed reply on success or failure, and
 * Listener2 adds a default onError that logs and shows a retry toast.
 */
package com.welmelor.http_;

import android.app.Activity;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.welmelor.tool.WLBLog;

public class AppResponse {
	public interface Listener<T> {
		public void onSucceed(AppDataMap map);

		public void onFailed(AppDataMap map);

	}
	public abstract class Listener2<T> implements Listener<T> {
		
		public void onError(Activity that,VolleyError error) {
			WLBLog.i(error.getMessage());
			Toast.makeText(that, "请求出错  请重试", Toast.LENGTH_SHORT).show();
		}

	}

}
