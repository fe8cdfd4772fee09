/*
 * A dialog in the mydialog style whose spreaddialogb layout is set in onCreate, so callers reach
 * lv_brands only after the dialog has been created.
 */
package com.welmelor.wstore;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.welmelor.wlbmobilepos.R;

/**
 * 选择品牌的对话框：品牌列表（lv_brands），由调用方设置适配器和点击。
 */
public class WSSpreadDialog2 extends Dialog {

	public WSSpreadDialog2(Context context) {
		super(context, R.style.mydialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spreaddialogb);
	}
}
