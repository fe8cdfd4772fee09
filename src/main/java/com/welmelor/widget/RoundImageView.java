/*
 * Draws the view's image, or its background when there is no image, as an anti-aliased circle
 * centred in the view, with up to two ring borders taken from the roundedimageview attributes. The
 * constructor reads one thickness and two colours. setBackgroundDrawable moves any background into
 * a field, so the view itself paints none. onDraw rasterises the chosen drawable into a square
 * bitmap, paints it through a bitmap shader and then strokes the rings on top. A colour of 0 turns
 * its ring off, and each ring that is on takes borderThickness off the image radius.
 */
package com.welmelor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.welmelor.wlbmobilepos.R;

/**
 * 圆形图片（头像）：图片或背景图都画成圆形，可加外圈、内圈两道边框（roundedimageview 属性）。
 */
public class RoundImageView extends ImageView {

	/**
	 * Stroke width shared by both rings, read as a plain float with 0 as the default.
	 */
	private float borderThickness;
	private int borderOutsideColor;
	private int borderInsideColor;
	// 背景图不由 View 画成方形，而在 onDraw 里画成圆形（View 构造时就可能设置背景，故不给初值）
	private Drawable roundBackground;

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.roundedimageview);
		borderThickness = a.getFloat(
				R.styleable.roundedimageview_roundedimageview_border_thickness, 0);
		borderOutsideColor = a.getColor(
				R.styleable.roundedimageview_roundedimageview_border_outside_color, 0);
		borderInsideColor = a.getColor(
				R.styleable.roundedimageview_roundedimageview_border_inside_color, 0);
		a.recycle();
	}

	@Override
	public void setBackgroundDrawable(Drawable background) {
		roundBackground = background;
		// Clearing the view's own background keeps a rectangle from being painted under the
		// circle, and invalidate redraws with the stored drawable.
		super.setBackgroundDrawable(null);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The image drawable wins over the background, and super.onDraw is never called, so the
		// scale type plays no part and the drawable is stretched to a square.
		Drawable drawable = getDrawable() != null ? getDrawable() : roundBackground;
		int radius = Math.min(getWidth(), getHeight()) / 2;
		if (drawable == null || radius == 0) {
			return;
		}
		// Example: a 100×80 view gives radius 40. With thickness 4 and both colours set, the image
		// radius is 32, the inner ring is stroked at 34 (covering 32–36) and the outer ring at 38
		// (covering 36–40).
		float imageRadius = radius;
		if (borderOutsideColor != 0) {
			imageRadius -= borderThickness;
		}
		if (borderInsideColor != 0) {
			imageRadius -= borderThickness;
		}
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;

		// 图片缩放到直径大小，再以圆形画出
		int diameter = Math.max(1, (int) (imageRadius * 2));
		Bitmap bitmap = Bitmap.createBitmap(diameter, diameter,
				Bitmap.Config.ARGB_8888);
		// The drawable's bounds are saved and put back, so sizing it for the bitmap leaves the
		// ImageView's own layout of it unchanged.
		Rect bounds = drawable.copyBounds();
		drawable.setBounds(0, 0, diameter, diameter);
		drawable.draw(new Canvas(bitmap));
		drawable.setBounds(bounds);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP,
				Shader.TileMode.CLAMP));
		canvas.save();
		// Translating also moves the shader's bitmap origin, so the circle and the bitmap stay
		// aligned on the view centre.
		canvas.translate(cx - diameter / 2f, cy - diameter / 2f);
		canvas.drawCircle(diameter / 2f, diameter / 2f, imageRadius, paint);
		canvas.restore();

		if (borderInsideColor != 0) {
			drawCircleBorder(canvas, cx, cy, imageRadius + borderThickness / 2,
					borderInsideColor);
		}
		if (borderOutsideColor != 0) {
			drawCircleBorder(canvas, cx, cy, radius - borderThickness / 2,
					borderOutsideColor);
		}
	}

	private void drawCircleBorder(Canvas canvas, float cx, float cy,
			float radius, int color) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(borderThickness);
		paint.setColor(color);
		canvas.drawCircle(cx, cy, radius, paint);
	}
}
