/*
 * TextView that follows finger drags through DragView.drag, clamped to the rectangle set by
 * setRestrict; it keeps its own last touch position and consumes every touch event.
 */
package com.welmelor.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * 可用手指拖动的文字（海报上的推广语），只能在 setRestrict 给定的范围内移动。
 */
public class DragTextView extends TextView {

	private final Rect restrict = new Rect();
	private final int[] last = new int[2];

	public DragTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 限制拖动范围（父布局中的坐标）。
	 */
	public void setRestrict(int left, int top, int right, int bottom) {
		restrict.set(left, top, right, bottom);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		DragView.drag(this, restrict, last, event);
		return true;
	}
}
