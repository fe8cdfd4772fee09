/*
 * A dialog in the mydialog style whose content, the spreaddialoga layout, is set in onCreate, so
 * callers can find its views only after the dialog has been created, for example after show.
 */
package com.welmelor.wstore;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.welmelor.wlbmobilepos.R;

/**
 * 分享品牌名片的对话框：是否带头像（checkbox）、推广语（ext_content）、分享按钮（btn_share），由调用方取控件设置。
 */
public class WSSpreadDialog1 extends Dialog {

	public WSSpreadDialog1(Context context) {
		super(context, R.style.mydialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spreaddialoga);
	}
}
