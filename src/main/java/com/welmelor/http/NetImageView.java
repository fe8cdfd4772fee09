/*
 * ImageView that loads a URL through a Volley ImageLoader backed by MyRequstQueue and BitmapCache,
 * showing ic_launcher while loading and on error.
 */
package com.welmelor.http;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.welmelor.wlbmobilepos.R;
import com.welmelor.wstore.BitmapCache;

/**
 * 显示网络图片的 ImageView,经 Volley 加载并用 BitmapCache 缓存
 */
public class NetImageView extends ImageView {
	private static ImageLoader imageLoader;

	public NetImageView(Context context) {
		super(context);
	}

	public NetImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageUrl(String url) {
		if (imageLoader == null) {
			Context context = getContext().getApplicationContext();
			// Built lazily on first use and shared by every instance; it uses the application
			// context so that no activity is held.
			imageLoader = new ImageLoader(MyRequstQueue.getinstance(context), new BitmapCache(context));
		}
		imageLoader.get(url, ImageLoader.getImageListener(this, R.drawable.ic_launcher,
				R.drawable.ic_launcher));
	}
}
