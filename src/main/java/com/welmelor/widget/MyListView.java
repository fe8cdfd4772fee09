/*
 * Pull-to-refresh ListView. A header inflated from R.layout.head is hidden by a negative top
 * padding equal to its measured height and revealed as the user drags down from the top. Touches
 * are tracked only while refreshing is enabled. Each move takes the drag distance from the
 * recorded start, divides it by RATIO and sets one of four states that update the header's arrow,
 * progress bar and tip text. Releasing in RELEASE_TO_REFRESH enters REFRESHING and calls the
 * listener, and the caller must call onRefreshComplete to hide the header again. Every event still
 * reaches ListView for normal scrolling.
 */
package com.welmelor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welmelor.tool.TimeTool;
import com.welmelor.wlbmobilepos.R;

/**
 * 下拉刷新的 ListView：列表头（位置 0）为 head 布局，在列表顶部下拉超过列表头高度后松开即刷新。
 */
public class MyListView extends ListView {

	private static final int RELEASE_TO_REFRESH = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int REFRESHING = 2;
	private static final int DONE = 3;
	// 手指移动距离与列表头下拉距离之比
	private static final int RATIO = 3;

	private View headView;
	private ImageView arrowImageView;
	private ProgressBar progressBar;
	private TextView tipsTextView;
	private TextView lastUpdatedTextView;
	private int headContentHeight;
	private int startY;
	private boolean isRecored;
	private int state;
	private boolean isRefreshable;
	private OnRefreshListener refreshListener;

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headView = LayoutInflater.from(context).inflate(R.layout.head, this,
				false);
		arrowImageView = (ImageView) headView
				.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView
				.findViewById(R.id.head_lastUpdatedTextView);
		// Measured without constraints before layout so that its height is known for the hiding
		// padding.
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headContentHeight = headView.getMeasuredHeight();
		// Added as a non-selectable header with no data object.
		addHeaderView(headView, null, false);
		setState(DONE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isRefreshable) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Records a start only when the first item is visible; otherwise a later move
				// starts recording once the list scrolls back to position 0.
				if (getFirstVisiblePosition() == 0) {
					isRecored = true;
					startY = (int) event.getY();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				int tempY = (int) event.getY();
				if (!isRecored && getFirstVisiblePosition() == 0) {
					isRecored = true;
					startY = tempY;
				}
				// Moves are ignored while REFRESHING, so the header stays fully open until
				// onRefreshComplete.
				if (isRecored && state != REFRESHING) {
					// Example: start 100 and header 90; at y 400 the offset is 100 >= 90, giving
					// RELEASE_TO_REFRESH, and at y 300 the offset is 66, giving PULL_TO_REFRESH.
					int offset = (tempY - startY) / RATIO;
					if (offset >= headContentHeight) {
						setState(RELEASE_TO_REFRESH);
					} else if (offset > 0) {
						setState(PULL_TO_REFRESH);
					} else {
						// Dragging back to or above the start point collapses the header.
						setState(DONE);
					}
					// The padding runs from minus the header height at offset 0 to 0 at full
					// height, and goes positive beyond that, pushing the header further down.
					if (offset > 0) {
						// 下拉时列表头随手指露出，列表停在顶部
						headView.setPadding(0, offset - headContentHeight, 0, 0);
						setSelection(0);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// CANCEL is handled like UP; a release in DONE changes nothing, and a release
				// short of the threshold collapses the header.
				if (state == RELEASE_TO_REFRESH) {
					setState(REFRESHING);
					if (refreshListener != null) {
						refreshListener.onRefresh();
					}
				} else if (state == PULL_TO_REFRESH) {
					setState(DONE);
				}
				isRecored = false;
				break;
			}
		}
		return super.onTouchEvent(event);
	}

	private void setState(int state) {
		this.state = state;
		switch (state) {
		case RELEASE_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			// The arrow is flipped to show that releasing will refresh.
			arrowImageView.setRotation(180);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText(R.string.relax_refresh);
			break;
		case PULL_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.setRotation(0);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText(R.string.down_refresh);
			break;
		case REFRESHING:
			// Zero padding shows the whole header while the refresh runs.
			headView.setPadding(0, 0, 0, 0);
			arrowImageView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			tipsTextView.setText(R.string.refreshing);
			break;
		case DONE:
			headView.setPadding(0, -headContentHeight, 0, 0);
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.setRotation(0);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText(R.string.down_refresh);
			break;
		}
	}

	/**
	 * 设置刷新监听，同时开启下拉刷新。
	 */
	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
		// Setting a listener also turns refreshing on; setRefreshable can turn it off again.
		isRefreshable = true;
	}

	public void setRefreshable(boolean refreshable) {
		isRefreshable = refreshable;
	}

	public void onRefreshComplete() {
		setState(DONE);
	}

	public void setUpdateTime(long time) {
		// Appends the formatted time to the last-refresh label.
		lastUpdatedTextView.setText(getResources().getString(
				R.string.last_refresh)
				+ TimeTool.getTimeByString(time));
	}

	public interface OnRefreshListener {
		void onRefresh();
	}
}
