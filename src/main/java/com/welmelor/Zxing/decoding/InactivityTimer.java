/*
 * Finishes an activity after five minutes without a reset, using a delayed post on a Handler of
 * the creating thread. A new timer registers itself for its activity in a weak map and cancels any
 * earlier timer for that same activity. onActivity restarts the countdown and shutdown cancels it.
 */
package com.welmelor.Zxing.decoding;

import java.util.Map;
import java.util.WeakHashMap;

import android.app.Activity;
import android.os.Handler;

/**
 * 扫描界面一段时间（5 分钟）没有扫到东西就关闭，免得一直开着摄像头耗电。
 */
public final class InactivityTimer {

	private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;
	// 每个界面只有一个计时器：同一界面新建的计时器接替之前的
	private static final Map<Activity, InactivityTimer> TIMERS = new WeakHashMap<Activity, InactivityTimer>();

	private final Handler handler = new Handler();
	private final Runnable finishActivity;

	public InactivityTimer(final Activity activity) {
		finishActivity = new Runnable() {

			@Override
			public void run() {
				activity.finish();
			}
		};
		// Weak keys let a finished activity be collected without explicit removal from the map.
		InactivityTimer before = TIMERS.put(activity, this);
		if (before != null) before.shutdown();
		onActivity();
	}

	/**
	 * 有操作（扫到结果）时重新计时。
	 */
	public void onActivity() {
		handler.removeCallbacks(finishActivity);
		handler.postDelayed(finishActivity, INACTIVITY_DELAY_MS);
	}

	public void shutdown() {
		handler.removeCallbacks(finishActivity);
	}
}
