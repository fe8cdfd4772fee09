/*
 * Provides a loading indicator built from the custom_dialog layout, which can be used in two ways.
 * create() builds an ordinary AlertDialog with that layout as its view. showDialog() and
 * closeDialog() instead place a separately inflated copy directly on the window manager as an
 * overlay. The text comes from a string resource id or a plain string, depending on which
 * constructor was used. mShowing tracks only the overlay path.
 */
package com.welmelor.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welmelor.wlbmobilepos.R;

public class OpenProgress extends AlertDialog.Builder{
	
	private boolean mShowing = false;
	View mydialog;
	WindowManager windowManager;
	TextView textView;
	Context context;
	/**
	 * String resource id, used only when textStr is null.
	 */
	int text;
	String textStr;
	ProgressBar bar;
	public OpenProgress(Context context, int text) {
		
		super(context);
		this.context = context;
		this.text = text;
	}
	
	public OpenProgress(Context context, String text) {
		
		super(context);
		this.context = context;
		this.textStr = text;
	}
	
	
	@Override
	public AlertDialog.Builder setView(View view) {
		return super.setView(view);
	}

	@Override
	public AlertDialog create() {

		mydialog = LayoutInflater.from(context).inflate(R.layout.custom_dialog, null);
		bar = (ProgressBar) mydialog.findViewById(R.id.dialogbar);
		textView = (TextView) mydialog.findViewById(R.id.dialog_text);
		if(textStr==null){
			textView.setText(text);
		}else{
			textView.setText(textStr+"");
		}
		
		setView(mydialog);
		return super.create();
	}
	
	
	public void showDialog(){
		 
		// These flags make the overlay ignore touches and never take focus, so the screen
		// underneath stays usable while it is shown.
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,LayoutParams.TYPE_APPLICATION,LayoutParams.FLAG_NOT_TOUCHABLE|LayoutParams.FLAG_NOT_FOCUSABLE,PixelFormat.TRANSLUCENT);
		windowManager = (WindowManager) context.getSystemService(context.WINDOW_SERVICE);
		mydialog = LayoutInflater.from(context).inflate(R.layout.custom_dialog, null);
		textView = (TextView) mydialog.findViewById(R.id.dialog_text);
		if(textStr==null){
			textView.setText(text);
		}else{
			textView.setText(textStr+"");
		}
		mShowing = true;
		windowManager.addView(mydialog, lp);
	}
	public void closeDialog(){
		// The guard keeps removeView from being called on a view that was never added, so calling
		// closeDialog twice, or without showDialog, does nothing.
		if(mShowing){
			mShowing = false;
			windowManager.removeView(mydialog);
		}
	}
	
	public boolean isShowing(){
		return mShowing;
	}
	
		
	
}
