/*
 * Declares an empty activity that takes all behaviour from BasicActivity.
 */
package com.welmelor.wstore;

import com.welmelor.wlbmobilepos.BasicActivity;

public class WSSelectBrandActivity extends BasicActivity{
}
