/*
 * Serializable VolleyError subtype that adds nothing but a fixed serialVersionUID.
 */
package com.welmelor.http_;

import com.android.volley.VolleyError;

public class AppResponseError extends VolleyError {

	private static final long serialVersionUID = 1L;

}
