/*
 * Launches the app through AppStartTest.launch, then renders the splash (the static
 * SparkActivity.obj) and a LoginActivity built from the launcher's next intent. Each screen is
 * written to a PNG under target/ and its visible texts are printed. Native graphics mode makes
 * draw produce real pixels.
 */
package com.welmelor.wlbmobilepos;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Starts the app as a user does (README: mvn -q -B test -Dtest=StartApp): the back-end stand-in, the launcher under
 * Robolectric, then draws the splash and the login screen to target/*.png and prints their texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent next = AppStartTest.launch();
		show("spark", SparkActivity.obj);
		show("login", Robolectric.buildActivity(LoginActivity.class, next).setup().get());
	}

	/**
	 * The bitmap takes the decor view's laid-out size, so the screen must already be set up;
	 * createBitmap rejects a zero width or height.
	 */
	static void show(String name, Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		FileOutputStream out = new FileOutputStream("target/" + name + ".png");
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== " + activity.getClass().getSimpleName() + " -> target/" + name + ".png");
		print(root);
	}

	/**
	 * Walks depth first and skips a view that is not VISIBLE together with all its children. It
	 * prints the text if any, otherwise the hint in parentheses, otherwise nothing.
	 */
	static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			String s = t.getText().length() > 0 ? t.getText().toString() : t.getHint() == null ? "" : "(" + t.getHint() + ")";
			if (s.length() > 0) System.out.println("  " + s);
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
	}
}
