/*
 * Lazily builds one Volley request queue shared by all callers; the first caller's context creates
 * it and later contexts are ignored.
 */
package com.welmelor.http;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class MyRequstQueue {
	private static RequestQueue queue;

	private MyRequstQueue(Context context) {

	}

	public static RequestQueue getinstance(Context context) {
		if (queue == null) {
			queue = Volley.newRequestQueue(context);
		}
		return queue;
	}
}
