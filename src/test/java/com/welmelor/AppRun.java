package com.welmelor;

import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Intent;

import stubs.backend.BackendStandIn;

/** What the app's tests share: the back-end stand-in as the run's proxy, and waiting for the app's worker threads. */
public class AppRun {

	/** Starts the stand-in (once per sandbox), points the JVM at it and gives it fresh seed data. */
	public static void standIn() throws Exception {
		// Both the proxy and the seed data are reset, so each call starts from the same back end.
		BackendStandIn.proxy(BackendStandIn.start(0));
		BackendStandIn.reset();
	}

	/** Runs the main looper until the condition gives a non-null, non-false value (30 s at most). */
	public static <T> T waitFor(Callable<T> until) throws Exception {
		// 1200 tries × 25 ms = 30 s.
		for (int i = 0; i < 1200; i++) {
			// The main looper is idled on each try, so handler messages posted by worker threads
			// get delivered.
			ShadowLooper.idleMainLooper();
			T v = until.call();
			// Null and Boolean.FALSE both mean keep waiting. Any other value is returned.
			if (v != null && !Boolean.FALSE.equals(v)) return v;
			Thread.sleep(25);
		}
		throw new AssertionError("timed out");
	}

	/** The next screen the activity starts, waiting for it. */
	public static Intent next(final Activity from) throws Exception {
		return waitFor(new Callable<Intent>() {
			public Intent call() {
				// Taking the next started intent removes it, so each call sees a new one.
				return shadowOf(from).getNextStartedActivity();
			}
		});
	}
}
