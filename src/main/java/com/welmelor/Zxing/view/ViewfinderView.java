/*
 * Draws the scanner overlay over the camera preview, using CameraManager's framing rect as the
 * window. Every draw paints the outer mask. With a result bitmap set, it fills the window with
 * that bitmap and stops animating. Otherwise it draws the border, a laser line whose alpha cycles,
 * and the candidate points gathered since the last draw, then schedules a redraw of the window in
 * 100 ms. drawViewfinder and drawResultBitmap switch between the two modes.
 */
package com.welmelor.Zxing.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.welmelor.Zxing.camera.CameraManager;
import com.welmelor.wlbmobilepos.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 盖在摄像头预览上的取景框：框外半透明遮罩，框线，闪动的激光线，解码时找到的特征点；扫到后框内显示条码图。
 */
public final class ViewfinderView extends View {

	/**
	 * Alpha steps for the laser; scannerAlpha indexes them and wraps around, fading in and out
	 * over eight draws.
	 */
	private static final int[] SCANNER_ALPHA = { 0, 64, 128, 192, 255, 192,
			128, 64 };
	private static final long ANIMATION_DELAY = 100L;
	private static final int OPAQUE = 0xFF;

	private final Paint paint = new Paint();
	private final int maskColor;
	private final int resultColor;
	private final int frameColor;
	private final int laserColor;
	private final int resultPointColor;
	private Bitmap resultBitmap;
	private int scannerAlpha;
	/**
	 * Filled by the decoder callback and replaced by a fresh list after each draw, so each point
	 * shows for one frame.
	 */
	private List<ResultPoint> possibleResultPoints = new ArrayList<ResultPoint>();

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		maskColor = getResources().getColor(R.color.viewfinder_mask);
		resultColor = getResources().getColor(R.color.result_view);
		frameColor = getResources().getColor(R.color.viewfinder_frame);
		laserColor = getResources().getColor(R.color.viewfinder_laser);
		resultPointColor = getResources().getColor(
				R.color.possible_result_points);
	}

	@Override
	public void onDraw(Canvas canvas) {
		CameraManager cameraManager = CameraManager.get();
		// Draws nothing while init has not yet created the manager.
		if (cameraManager == null) {
			return;
		}
		Rect frame = cameraManager.getFramingRect();
		int width = canvas.getWidth();
		int height = canvas.getHeight();

		// 框外遮罩
		paint.setColor(resultBitmap != null ? resultColor : maskColor);
		// With a result shown, the mask uses the result colour instead of the mask colour.
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
		canvas.drawRect(0, frame.bottom, width, height, paint);

		if (resultBitmap != null) {
			// 扫到的条码图
			paint.setAlpha(OPAQUE);
			// setColor took the mask colour's alpha, so alpha was reset to opaque just before
			// drawing the bitmap.
			canvas.drawBitmap(resultBitmap, null, frame, paint);
			return;
		}

		// 框线
		paint.setColor(frameColor);
		canvas.drawRect(frame.left, frame.top, frame.right, frame.top + 2, paint);
		canvas.drawRect(frame.left, frame.top, frame.left + 2, frame.bottom, paint);
		canvas.drawRect(frame.right - 2, frame.top, frame.right, frame.bottom, paint);
		canvas.drawRect(frame.left, frame.bottom - 2, frame.right, frame.bottom, paint);

		// 激光线在中间闪动
		paint.setColor(laserColor);
		paint.setAlpha(SCANNER_ALPHA[scannerAlpha]);
		scannerAlpha = (scannerAlpha + 1) % SCANNER_ALPHA.length;
		int middle = frame.height() / 2 + frame.top;
		canvas.drawRect(frame.left + 2, middle - 1, frame.right - 2, middle + 2,
				paint);

		// 特征点：点的坐标在预览帧的扫描框内，预览帧竖屏时旋转了 90 度
		if (!possibleResultPoints.isEmpty()) {
			Rect preview = cameraManager.getFramingRectInPreview();
			paint.setColor(resultPointColor);
			for (ResultPoint point : possibleResultPoints) {
				// Points are in preview-crop coordinates: x maps to screen y from the frame top,
				// and y maps to screen x from the frame's right edge, each scaled by frame size
				// over crop size. Example: frame and crop both 540 square, point (100,50) draws at
				// (frame.right-50, frame.top+100).
				canvas.drawCircle(frame.right - point.getY() * frame.width()
						/ preview.height(), frame.top + point.getX()
						* frame.height() / preview.width(), 6.0f, paint);
			}
			possibleResultPoints = new ArrayList<ResultPoint>();
		}

		// Invalidates only the window area, which keeps the laser animating while no result is
		// shown.
		postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top,
				frame.right, frame.bottom);
	}

	public void drawViewfinder() {
		resultBitmap = null;
		invalidate();
	}

	public void drawResultBitmap(Bitmap barcode) {
		resultBitmap = barcode;
		invalidate();
	}

	public void addPossibleResultPoint(ResultPoint point) {
		possibleResultPoints.add(point);
	}
}
