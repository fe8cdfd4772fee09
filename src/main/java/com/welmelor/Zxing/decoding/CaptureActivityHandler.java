/*
 * Drives the scan loop on the handler's thread. The constructor configures a MultiFormatReader,
 * starts preview and asks the camera for one frame and one focus. Each decode message runs a
 * decode of that frame: success switches to SUCCESS and hands the result and a thumbnail to the
 * activity, while failure requests the next frame. Focus messages re-arm focusing while in
 * PREVIEW. quitSynchronously moves to DONE, stops preview and drops queued messages, and the state
 * checks ignore any message that still arrives.
 */
package com.welmelor.Zxing.decoding;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.HybridBinarizer;
import com.welmelor.Zxing.CaptureActivity;
import com.welmelor.Zxing.camera.CameraManager;
import com.welmelor.wlbmobilepos.R;

import java.util.Hashtable;
import java.util.Vector;

/**
 * 扫描界面的消息处理：取预览帧并解码，解出结果交给 CaptureActivity.handleDecode，解不出再取下一帧。
 */
public final class CaptureActivityHandler extends Handler {

	private final CaptureActivity activity;
	private final MultiFormatReader multiFormatReader;
	private State state;

	/**
	 * Only PREVIEW lets messages act; SUCCESS and DONE both end the frame and focus loops.
	 */
	private enum State {
		PREVIEW, SUCCESS, DONE
	}

	public CaptureActivityHandler(final CaptureActivity activity,
			Vector<BarcodeFormat> decodeFormats, String characterSet) {
		this.activity = activity;
		Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
		if (decodeFormats != null && !decodeFormats.isEmpty()) {
			hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		}
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		// Lets the reader report candidate points during decoding so the viewfinder can draw them.
		hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK,
				new ResultPointCallback() {

					@Override
					public void foundPossibleResultPoint(ResultPoint point) {
						activity.getViewfinderView().addPossibleResultPoint(point);
					}
				});
		multiFormatReader = new MultiFormatReader();
		multiFormatReader.setHints(hints);

		// 开始预览，取第一帧并对焦
		state = State.PREVIEW;
		CameraManager.get().startPreview();
		CameraManager.get().requestPreviewFrame(this, R.id.decode);
		CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
		activity.drawViewfinder();
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case R.id.auto_focus:
			// 预览时一直循环对焦
			if (state == State.PREVIEW) {
				CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
			}
			break;
		case R.id.decode:
			if (state == State.PREVIEW) {
				// arg1 and arg2 are the width and height set by CameraManager's preview callback.
				decode((byte[]) message.obj, message.arg1, message.arg2);
			}
			break;
		}
	}

	private void decode(byte[] data, int width, int height) {
		Result rawResult = null;
		PlanarYUVLuminanceSource source = CameraManager.get()
				.buildLuminanceSource(data, width, height);
		try {
			rawResult = multiFormatReader.decodeWithState(new BinaryBitmap(
					new HybridBinarizer(source)));
		} catch (ReaderException re) {
			// 本帧没有条码
		} finally {
			// Reset after every attempt, whether it succeeded or not, so the next frame starts
			// from a clean reader.
			multiFormatReader.reset();
		}
		if (rawResult != null) {
			state = State.SUCCESS;
			int[] pixels = source.renderThumbnail();
			int w = source.getThumbnailWidth();
			int h = source.getThumbnailHeight();
			// Thumbnail of the cropped luminance area, passed to the activity together with the
			// result.
			Bitmap barcode = Bitmap.createBitmap(pixels, 0, w, w, h,
					Bitmap.Config.ARGB_8888);
			activity.handleDecode(rawResult, barcode);
		} else {
			// The frame held no code, so ask for another; this is the only place the decode loop
			// continues.
			CameraManager.get().requestPreviewFrame(this, R.id.decode);
		}
	}

	public void quitSynchronously() {
		state = State.DONE;
		CameraManager.get().stopPreview();
		// Stops messages already queued from acting after shutdown, alongside the DONE state
		// check.
		removeMessages(R.id.decode);
		removeMessages(R.id.auto_focus);
	}
}
