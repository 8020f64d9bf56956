/*
 * Draws an animated rectangle centered in the view at 60% of the view's size. play() records a
 * start time, and onDraw derives the scale and the blink from the elapsed time, rescheduling
 * itself while playing. stop() switches to the green done state and posts finishRunnable, which
 * clears that state and reports result 1 to the listener. Calling play() again cancels a pending
 * finish.
 */
package com.app.share;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 对焦框动画：play()时方框由大缩小并闪动，stop()后方框变绿停留片刻，然后回调onFocusResult(1)（完成）。
 */
public class ViewFocusRect extends View {

	public static interface FocusListener {
		void onFocusResult(int result);
	}

	/**
	 * Duration in ms of the shrink from 1.3x to 1x.
	 */
	private static final long SHRINK_TIME = 300;
	/**
	 * Delay in ms between stop() and the listener callback; the green box stays drawn during this
	 * time.
	 */
	private static final long HOLD_TIME = 400;

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private FocusListener listener;
	private boolean playing = false;
	/**
	 * True only between stop() and finishRunnable. onDraw draws nothing when this and playing are
	 * both false.
	 */
	private boolean done = false;
	private long startTime = 0;

	private final Runnable finishRunnable = new Runnable() {
		@Override
		public void run() {
			done = false;
			invalidate();
			if (listener != null) {
				listener.onFocusResult(1);
			}
		}
	};

	public ViewFocusRect(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
	}

	public void setSucessCallBack(FocusListener listener) {
		this.listener = listener;
	}

	public void play() {
		// Cancels a finish posted by an earlier stop(), so that callback cannot cut a replay
		// short.
		removeCallbacks(finishRunnable);
		playing = true;
		done = false;
		startTime = System.currentTimeMillis();
		invalidate();
	}

	public void stop() {
		// Without an earlier play() this does nothing, and no callback is sent.
		if (!playing) return;
		playing = false;
		done = true;
		invalidate();
		postDelayed(finishRunnable, HOLD_TIME);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Dropping the pending finish means a view removed during the hold never calls the
		// listener.
		removeCallbacks(finishRunnable);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!playing && !done) return;
		float w = getWidth();
		float h = getHeight();
		float scale = 1f;
		if (playing) {
			long elapsed = System.currentTimeMillis() - startTime;
			// 先从1.3倍缩到1倍，之后闪动
			if (elapsed < SHRINK_TIME) {
				// At 150 ms the scale is 1.3 - 0.3*150/300 = 1.15.
				scale = 1.3f - 0.3f * elapsed / SHRINK_TIME;
			}
			// After the shrink the color alternates every 200 ms. Elapsed 300-399 gives
			// elapsed/200 = 1, half-transparent white; 400-599 gives 2, opaque white.
			paint.setColor(((elapsed / 200) % 2 == 0 || elapsed < SHRINK_TIME) ? 0xFFFFFFFF : 0x80FFFFFF);
		} else {
			paint.setColor(0xFF4CAF50);
		}
		float rw = w * 0.6f * scale / 2f;
		float rh = h * 0.6f * scale / 2f;
		// Edges are inset by half the stroke width and clamped to the view, so the 1.3x box still
		// shows its full stroke.
		float half = paint.getStrokeWidth() / 2f;
		canvas.drawRect(Math.max(half, w / 2f - rw), Math.max(half, h / 2f - rh),
				Math.min(w - half, w / 2f + rw), Math.min(h - half, h / 2f + rh), paint);
		if (playing) {
			postInvalidateOnAnimation();
		}
	}
}
