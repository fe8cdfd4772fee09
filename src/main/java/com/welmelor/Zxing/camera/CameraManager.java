/*
 * Wraps the single Android camera for the portrait scanner: it opens the camera onto a surface,
 * starts and stops preview, and hands one preview frame or one autofocus result at a time to a
 * Handler. Each request stores a handler and message id in fields. The matching callback sends one
 * message and clears the handler, so every frame or focus needs a fresh request. init must run
 * before get returns anything, openDriver must come before startPreview, and requests are ignored
 * unless preview is running. The screen size and framing rectangle are computed once and cached,
 * and the preview-space rectangle maps the portrait frame into the landscape camera image.
 */
package com.welmelor.Zxing.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;

/**
 * 摄像头管理：打开/关闭摄像头，预览，取预览帧和自动对焦。扫描界面为竖屏，预览画面旋转 90 度显示。
 */
public final class CameraManager {

	/**
	 * Delay between a finished focus and the message that asks for the next one, so focusing
	 * repeats at about this pace rather than continuously.
	 */
	private static final long AUTOFOCUS_INTERVAL_MS = 1500L;

	/**
	 * Process-wide instance; it stays null until init, so get returns null before that.
	 */
	private static CameraManager cameraManager;

	private final Context context;
	private Camera camera;
	private Point screenResolution;
	private Point cameraResolution;
	private Rect framingRect;
	private boolean previewing;
	private Handler previewHandler;
	private int previewMessage;
	private Handler autoFocusHandler;
	private int autoFocusMessage;

	/**
	 * Only the first call creates the instance; later calls keep the first context.
	 */
	public static void init(Context context) {
		if (cameraManager == null) {
			cameraManager = new CameraManager(context);
		}
	}

	public static CameraManager get() {
		return cameraManager;
	}

	private CameraManager(Context context) {
		this.context = context;
	}

	public void openDriver(SurfaceHolder holder) throws IOException {
		if (camera == null) {
			// Camera.open returns null when the device has no back-facing camera, hence the check
			// below.
			camera = Camera.open();
			if (camera == null) {
				throw new IOException();
			}
			camera.setPreviewDisplay(holder);
			// Rotates only the on-screen preview; frames given to callbacks stay landscape, which
			// is why getFramingRectInPreview swaps axes.
			camera.setDisplayOrientation(90);
			Camera.Size size = camera.getParameters().getPreviewSize();
			// Width is the long landscape side of the frame, for example 1280 by 720.
			cameraResolution = new Point(size.width, size.height);
		}
	}

	public void closeDriver() {
		if (camera != null) {
			camera.release();
			camera = null;
			previewing = false;
		}
	}

	public void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public void stopPreview() {
		if (camera != null && previewing) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			// With the handlers dropped, a callback still in flight sends nothing.
			previewHandler = null;
			autoFocusHandler = null;
			previewing = false;
		}
	}

	/**
	 * 取下一帧预览：数据以 message（arg1 宽，arg2 高，obj 为 YUV 数据）发给 handler。
	 */
	public void requestPreviewFrame(Handler handler, int message) {
		if (camera != null && previewing) {
			previewHandler = handler;
			previewMessage = message;
			// A one-shot callback delivers exactly one frame, so the decode loop must request
			// again after every failed attempt.
			camera.setOneShotPreviewCallback(previewCallback);
		}
	}

	/**
	 * 自动对焦，完成后隔一段时间把 message 发给 handler。
	 */
	public void requestAutoFocus(Handler handler, int message) {
		if (camera != null && previewing) {
			autoFocusHandler = handler;
			autoFocusMessage = message;
			camera.autoFocus(autoFocusCallback);
		}
	}

	/**
	 * 屏幕上扫描框的位置（居中的正方形）。
	 */
	public Rect getFramingRect() {
		if (framingRect == null) {
			Point screen = getScreenResolution();
			// Example: a 720x1280 screen gives side 540, left 90 and top 370.
			int side = Math.min(screen.x, screen.y) * 3 / 4;
			int left = (screen.x - side) / 2;
			int top = (screen.y - side) / 2;
			framingRect = new Rect(left, top, left + side, top + side);
		}
		return framingRect;
	}

	/**
	 * 扫描框在预览帧中的位置：预览帧为横向，竖屏显示时旋转了 90 度。
	 */
	public Rect getFramingRectInPreview() {
		Rect rect = getFramingRect();
		Point screen = getScreenResolution();
		// Screen y maps to preview x, and screen x, mirrored from the right edge, maps to preview
		// y. With screen 720x1280, frame (90,370,630,910) and preview 1280x720: left
		// 370*1280/1280=370, top (720-630)*720/720=90, right 910, bottom (720-90)=630.
		return new Rect(rect.top * cameraResolution.x / screen.y,
				(screen.x - rect.right) * cameraResolution.y / screen.x,
				rect.bottom * cameraResolution.x / screen.y,
				(screen.x - rect.left) * cameraResolution.y / screen.x);
	}

	/**
	 * 只取扫描框内的亮度数据交给解码器。
	 */
	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data,
			int width, int height) {
		// Crops the full YUV frame to the framing area so the decoder scans only that region; the
		// final false means no horizontal flip.
		Rect rect = getFramingRectInPreview();
		return new PlanarYUVLuminanceSource(data, width, height, rect.left,
				rect.top, rect.width(), rect.height(), false);
	}

	private Point getScreenResolution() {
		if (screenResolution == null) {
			Display display = ((WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();
			// Read once and cached for the life of the instance.
			screenResolution = new Point(display.getWidth(),
					display.getHeight());
		}
		return screenResolution;
	}

	private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {

		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			if (previewHandler != null) {
				// arg1 and arg2 carry the preview width and height, and obj is the raw frame
				// buffer.
				previewHandler.obtainMessage(previewMessage, cameraResolution.x,
						cameraResolution.y, data).sendToTarget();
				// Cleared so that a stray extra callback cannot post a second decode message.
				previewHandler = null;
			}
		}
	};

	private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {

		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			if (autoFocusHandler != null) {
				// obj carries the focus success flag boxed as a Boolean; the receiving handler
				// acts only on the message id.
				autoFocusHandler.sendMessageDelayed(
						autoFocusHandler.obtainMessage(autoFocusMessage, success),
						AUTOFOCUS_INTERVAL_MS);
				autoFocusHandler = null;
			}
		}
	};
}
