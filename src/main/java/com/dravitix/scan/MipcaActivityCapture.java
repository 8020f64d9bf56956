/*
 * Runs a camera preview on a SurfaceView and decodes QR codes one frame at a time. The camera
 * opens once the activity is resumed and the surface exists, whichever happens second. Each
 * one-shot preview frame is decoded on a HandlerThread, and the outcome is posted back to the main
 * thread, which either finishes with the text or asks for the next frame. onPause closes the
 * camera and quits the decode thread, and onResume creates a new thread.
 */
package com.dravitix.scan;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.app.share.ScanManager;
import com.app.share.ViewTitle;
import com.dravitix.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.Map;

/**
 * 扫码页面：相机预览，逐帧用zxing识别二维码，识别到的文字交给ScanManager.handleScanResult处理后关闭。
 */
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private SurfaceHolder surfaceHolder;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed. It tells onResume whether it can open
	 * the camera now or must wait for the callback.
	 */
	private boolean hasSurface = false;
	private Camera camera;
	/**
	 * Width and height of the preview frames, read when the camera opens and used to interpret
	 * each frame.
	 */
	private int[] previewSize = new int[2];
	private HandlerThread decodeThread;
	private Handler decodeHandler;
	/**
	 * Created on the UI thread, so decode results posted here run where the camera is used and
	 * finish is called.
	 */
	private Handler mainHandler = new Handler();
	private QRCodeReader reader = new QRCodeReader();
	private Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
	/**
	 * Guards against handling a second decoded result.
	 */
	private boolean finished = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		((ViewTitle) findViewById(R.id.capture_title)).setText("扫一扫");
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		// TRY_HARDER spends more time on each frame for better detection.
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		surfaceHolder = ((SurfaceView) findViewById(R.id.capture_preview)).getHolder();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A fresh thread is made on each resume because onPause quits the previous one.
		decodeThread = new HandlerThread("qr-decode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper());
		if (hasSurface) {
			startCamera(surfaceHolder);
		} else {
			// The surface is not ready yet; surfaceCreated will open the camera.
			surfaceHolder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		stopCamera();
		// The callback is removed only when the surface never arrived; otherwise it stays
		// registered across resumes.
		if (!hasSurface) {
			surfaceHolder.removeCallback(this);
		}
		decodeThread.quit();
		decodeThread = null;
		// With decodeHandler null, onPreviewFrame drops any frame that arrives after the pause.
		decodeHandler = null;
		super.onPause();
	}

	private void startCamera(SurfaceHolder holder) {
		// A second call while the camera is open does nothing.
		if (camera != null) return;
		try {
			camera = Camera.open();
			// Camera.open returns null when there is no back camera; throwing here reuses the
			// failure path below.
			if (camera == null) throw new RuntimeException("no back camera");
			Camera.Parameters parameters = camera.getParameters();
			// Continuous focus is enabled only where it is supported; otherwise the default focus
			// mode stays.
			if (parameters.getSupportedFocusModes() != null
					&& parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(parameters);
			}
			// Read after setParameters so the size matches the active configuration.
			Camera.Size size = camera.getParameters().getPreviewSize();
			previewSize[0] = size.width;
			previewSize[1] = size.height;
			// 竖屏显示
			camera.setDisplayOrientation(90);
			// The display orientation does not rotate the frame data, so decode still reads frames
			// as previewSize width by height.
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			// Only the next frame is delivered, so at most one decode is pending; the result
			// handler requests the next frame.
			camera.setOneShotPreviewCallback(this);
		} catch (Exception e) {
			e.printStackTrace();
			// Releases a partly opened camera before the activity finishes.
			stopCamera();
			Toast.makeText(this, "无法打开相机!", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	private void stopCamera() {
		if (camera != null) {
			// Clearing the callback first keeps a frame from arriving during release.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/**
	 * 每次只取一帧，在解码线程识别；识别不到再要下一帧。
	 */
	@Override
	public void onPreviewFrame(final byte[] data, Camera cam) {
		if (decodeHandler == null || data == null) return;
		final int width = previewSize[0];
		final int height = previewSize[1];
		decodeHandler.post(new Runnable() {
			@Override
			public void run() {
				// Runs on the decode thread.
				final String text = decode(data, width, height);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (text != null) {
							onDecoded(text);
						} else if (camera != null) {
							camera.setOneShotPreviewCallback(MipcaActivityCapture.this);
						}
					}
				});
			}
		});
	}

	private String decode(byte[] data, int width, int height) {
		try {
			// Reads the first width*height bytes as luminance, covering the full frame, not
			// mirrored.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
			return result.getText();
		} catch (Exception e) {
			return null;
		} finally {
			// The reader is reused, so its state is cleared after every frame.
			reader.reset();
		}
	}

	private void onDecoded(String text) {
		// A second result that arrives before finish completes is ignored.
		if (finished) return;
		finished = true;
		stopCamera();
		ScanManager.handleScanResult(text);
		// The scanned text goes to ScanManager, not into a result intent; the caller learns only
		// that a scan succeeded.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			startCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The next onResume waits for surfaceCreated before opening the camera.
		hasSurface = false;
	}
}
