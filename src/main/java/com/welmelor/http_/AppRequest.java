/*
 * Builds a GET URL for a named API and its pushed parameters, sends it on the shared Volley queue,
 * and hands the parsed reply to an AppResponse.Listener. The first instance built also turns off
 * vdcs logging through the static DCS.ISINIT flag. Each reply is re-decoded, parsed into an
 * AppDataMap and sent to onSucceed or onFailed according to its code. Network errors reach
 * onFailed with only a message entry.
 */
package com.welmelor.http_;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.welmelor.http.MyRequstQueue;
import com.welmelor.tool.WLBLog;

import java.io.UnsupportedEncodingException;

import vdcs.util.DCS;
import vdcs.util.VDCSLog;
import vdcs.util.utilTree;

public class AppRequest {
	public static String API_URL_BASE = "http://g.posvendor.example/zwp/api.php";

	protected RequestQueue rQueue;
	protected String _url = null;
	protected String _api_name = "status";
	protected utilTree treeParam = new utilTree(true);
	Activity that;

	public AppRequest(Activity activity) {
		that = activity;
		rQueue = MyRequstQueue.getinstance(activity.getApplicationContext());

		if (!DCS.ISINIT) {
			VDCSLog.ISLOG = false;
			VDCSLog.NO_OUT = true;
			DCS.ISINIT = true;
		}
	}

	public static AppRequest newInstance(Activity activity) {
		AppRequest areq = new AppRequest(activity);
		return areq;
	}

	public Context getContext() {
		return that.getApplicationContext();
	}

	public void setURL(String url) {
		_url = url;
	}

	/**
	 * A URL set through setURL takes priority; otherwise the URL is derived from API_URL_BASE,
	 * _api_name and the parameters in treeParam.
	 */
	public String getURL() {
		return _url != null ? _url : DCS.urlLink(DCS.rv(API_URL_BASE, "api_name", DCS.r(_api_name, ".",
				"/")), treeParam);
	}

	public void pushVar(String key, Object value) {
		treeParam.add(key, value);
	}

	public void request(final AppResponse.Listener<String> rListener) {
		String url = getURL();
		WLBLog.i("AppRequest.request: " + url);
		StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				if (response != null) {
					WLBLog.i("response:" + response);
					try {
						// getBytes with ISO-8859-1 recovers the raw bytes when the body was
						// decoded with that charset, which Volley uses when the response declares
						// none; the bytes are then read as UTF-8.
						response = new String(response.getBytes("ISO-8859-1"), "UTF-8");
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
					AppDataMap dmap = new AppDataMap();
					dmap.parser(response);
					// A NullPointerException from isSucceed or from either listener callback is
					// caught here and shown as a retry toast.
					try {
						if (dmap.isSucceed()) {
							rListener.onSucceed(dmap);
						} else {
							rListener.onFailed(dmap);
						}
					} catch (NullPointerException nullPointerException) {
						nullPointerException.printStackTrace();
						Toast.makeText(getContext(), "请求出错  请重试", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				String msg = error.getMessage();
				if (msg != null && !"".equals(msg)) {
					WLBLog.i(error.getMessage());
				}
				error.printStackTrace();
				// The screen hears of it as a failed reply, so it can close its wait and show the message.
				AppDataMap dmap = new AppDataMap();
				// isSucceed stays false on this bare AppAPI and treeVar keeps its empty default,
				// so only getHead("message") returns content.
				dmap.ixcml = new AppAPI();
				dmap.ixcml.treeReq = new utilTree();
				dmap.ixcml.treeReq.add("message", "请求出错  请重试");
				rListener.onFailed(dmap);
			}
		});
		// Volley delivers both callbacks on the main thread, so listeners may update views.
		rQueue.add(request);
	}
}
