/*
 * Volley StringRequest built with the three-argument constructor, which issues a GET, with no
 * added behaviour.
 */
package com.welmelor.http;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

/**
 * GET 字符串请求
 */
public class MyStringRequest extends StringRequest {

	public MyStringRequest(String url, Response.Listener<String> listener,
			Response.ErrorListener errorListener) {
		super(url, listener, errorListener);
	}
}
