/*
 * View that moves with the finger inside a limiting rectangle; the static drag does the work and
 * is shared with DragTextView. Each event records the raw screen position, and a move shifts the
 * view by the change since the previous event. Until setRestrict is called the rectangle is all
 * zero, which clamps the view to the parent's top-left corner.
 */
package com.welmelor.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 可用手指拖动的控件（海报上的头像、二维码），只能在 setRestrict 给定的范围内移动。
 */
public class DragView extends View {

	private final Rect restrict = new Rect();
	private final int[] last = new int[2];

	public DragView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 限制拖动范围（父布局中的坐标）。
	 */
	public void setRestrict(int left, int top, int right, int bottom) {
		restrict.set(left, top, right, bottom);
	}

	/**
	 * 控件当前位置。
	 */
	public Rect getRect() {
		return new Rect(getLeft(), getTop(), getRight(), getBottom());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		drag(this, restrict, last, event);
		return true;
	}

	/**
	 * 随手指移动 view，不出 restrict 范围；last 记住上一次手指的位置。
	 */
	static void drag(View view, Rect restrict, int[] last, MotionEvent event) {
		int x = (int) event.getRawX();
		// Raw coordinates are screen-based, so moving the view under the finger does not distort
		// the deltas.
		int y = (int) event.getRawY();
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			int left = view.getLeft() + x - last[0];
			int top = view.getTop() + y - last[1];
			// Keeps left between restrict.left and restrict.right minus the width; example:
			// restrict 0..500, width 100, a requested left of 450 becomes 400.
			left = Math.max(restrict.left,
					Math.min(left, restrict.right - view.getWidth()));
			top = Math.max(restrict.top,
					Math.min(top, restrict.bottom - view.getHeight()));
			view.layout(left, top, left + view.getWidth(),
					top + view.getHeight());
			// 记住拖到的位置，之后的布局（如改字号）不再放回原处
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
			// The cast requires a FrameLayout parent.
			params.gravity = Gravity.LEFT | Gravity.TOP;
			params.setMargins(left, top, 0, 0);
		}
		// Updated on every action, so ACTION_DOWN sets the starting point for the first move.
		last[0] = x;
		last[1] = y;
	}
}
