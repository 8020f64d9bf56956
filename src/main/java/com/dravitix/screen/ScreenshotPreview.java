/*
 * Shows a just-saved screenshot in a small overlay window for two seconds. show() removes any
 * earlier preview and decodes the file at reduced resolution. It then adds an ImageView as a
 * non-touchable overlay anchored at the bottom right, optionally plays the preloaded shutter sound
 * and fades the view in. Finally it schedules hide() on the main looper. hide() cancels the
 * pending timer and removes the view, so a new show() replaces the old preview rather than
 * stacking on top of it.
 */
package com.dravitix.screen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.MediaActionSound;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * 截屏后的预览：在屏幕右下角以浮窗显示刚保存的截图（屏幕宽高的1/4），伴随快门声，片刻后自动移除。
 */
public class ScreenshotPreview {

	/**
	 * Time in ms the preview stays before hide runs.
	 */
	private static final long SHOW_TIME = 2000;

	private Context context;
	private WindowManager windowManager;
	private MediaActionSound shutterSound;
	private ImageView previewView = null;
	/**
	 * Bound to the main looper, so the hide timer runs on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			hide();
		}
	};

	public ScreenshotPreview(Context context, WindowManager windowManager, MediaActionSound shutterSound) {
		this.context = context;
		this.windowManager = windowManager;
		this.shutterSound = shutterSound;
		if (shutterSound != null) {
			// Loading the sound here avoids a delay on its first play.
			shutterSound.load(MediaActionSound.SHUTTER_CLICK);
		}
	}

	/**
	 * @param path      已保存的截图
	 * @param width     截图时的屏幕宽度
	 * @param height    截图时的屏幕高度
	 * @param playSound 是否播放快门声
	 * @param animate   是否淡入显示
	 */
	public void show(String path, int width, int height, boolean playSound, boolean animate) {
		// Clears a preview still showing from a previous call, along with its pending timer.
		hide();
		// A quarter of the screen, at least 1 px; 1080x1920 gives 270x480.
		int previewWidth = Math.max(1, width / 4);
		int previewHeight = Math.max(1, height / 4);

		BitmapFactory.Options options = new BitmapFactory.Options();
		// Sample size 4 decodes at a quarter of each side, roughly the preview size, which keeps
		// memory use low.
		options.inSampleSize = 4;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		// An unreadable file shows nothing and plays no sound.
		if (bitmap == null) return;

		previewView = new ImageView(context);
		previewView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		previewView.setBackgroundColor(Color.WHITE);
		previewView.setPadding(4, 4, 4, 4);
		previewView.setImageBitmap(bitmap);

		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		// The overlay window type depends on the platform level: TYPE_SYSTEM_ALERT before Android
		// 8.0, TYPE_APPLICATION_OVERLAY from 8.0 on.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		else
			params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		params.format = PixelFormat.RGBA_8888;
		// 只显示，不接收按键和触摸
		params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		params.width = previewWidth;
		params.height = previewHeight;
		params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
		// Because of the gravity, x and y are offsets in from the right and bottom edges: 270/8 =
		// 33 px and 480/4 = 120 px in the example above.
		params.x = previewWidth / 8;
		params.y = previewHeight / 4;
		windowManager.addView(previewView, params);

		if (playSound && shutterSound != null) {
			shutterSound.play(MediaActionSound.SHUTTER_CLICK);
		}
		if (animate) {
			previewView.setAlpha(0f);
			previewView.animate().alpha(1f).setDuration(300).start();
		}
		// Each show schedules one hide; any earlier timer was removed by the hide() call at the
		// start.
		handler.postDelayed(hideRunnable, SHOW_TIME);
	}

	private void hide() {
		handler.removeCallbacks(hideRunnable);
		if (previewView != null) {
			try {
				// removeView can throw if the view is no longer attached. The error is printed and
				// the reference is still dropped.
				windowManager.removeView(previewView);
			} catch (Exception e) {
				e.printStackTrace();
			}
			previewView = null;
		}
	}
}
