/*
 * Decodes a raw GIF resource into a Movie and draws one frame per pass, scaled to fit inside the
 * view and centered. setMovieResource loads the movie and resets the clock. onDraw maps the uptime
 * elapsed since movieStart onto a position within the movie's duration, and keeps scheduling
 * redraws while it is playing and visible. setPaused freezes that position; on resume it moves
 * movieStart back so playback continues from the same frame.
 */
package com.app.share;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.InputStream;

/**
 * 播放GIF资源（raw/mipmap）的视图，用android.graphics.Movie逐帧绘制，居中显示。
 */
public class GifView extends View {

	private Movie movie;
	/**
	 * Uptime in ms that maps to frame time 0. The value 0 means not started yet, and the next
	 * onDraw sets it to the current uptime.
	 */
	private long movieStart = 0;
	/**
	 * Frame position in ms within the movie. It is recomputed on each drawn frame while playing
	 * and stays unchanged while paused.
	 */
	private int pausedTime = 0;
	private boolean paused = false;

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Movie只能在软件层上绘制
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	public void setMovieResource(int resId) {
		InputStream input = getResources().openRawResource(resId);
		try {
			movie = Movie.decodeStream(input);
		} finally {
			try {
				input.close();
			} catch (Exception e) {
			}
		}
		// Resetting the clock starts the new movie at its first frame. requestLayout is needed
		// because onMeasure takes its size from the movie.
		movieStart = 0;
		requestLayout();
		invalidate();
	}

	public void setPaused(boolean paused) {
		if (this.paused == paused) return;
		this.paused = paused;
		// 继续播放时从暂停的那一帧接着走
		if (!paused) {
			// For example, pausedTime 700 at uptime 10000 gives movieStart 9300, so the next
			// onDraw computes 700 again.
			movieStart = SystemClock.uptimeMillis() - pausedTime;
		}
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (movie != null) {
			setMeasuredDimension(resolveSize(movie.width(), widthMeasureSpec), resolveSize(movie.height(), heightMeasureSpec));
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (movie == null) return;
		if (!paused) {
			long now = SystemClock.uptimeMillis();
			if (movieStart == 0) movieStart = now;
			int duration = movie.duration();
			// A duration of 0 would make the modulo below divide by zero, so it is treated as a
			// 1000 ms loop.
			if (duration == 0) duration = 1000;
			// Elapsed time wraps at the duration; 2500 ms elapsed in a 1000 ms GIF gives frame
			// time 500.
			pausedTime = (int) ((now - movieStart) % duration);
		}
		movie.setTime(pausedTime);
		float scale = 1f;
		if (movie.width() > 0 && movie.height() > 0) {
			// Takes the smaller ratio so the whole frame fits. A 200x100 GIF in a 400x400 view
			// scales by 2 to 400x200.
			scale = Math.min(1f * getWidth() / movie.width(), 1f * getHeight() / movie.height());
		}
		canvas.save();
		// The offset is applied before scaling, so it is in view pixels. In the example above the
		// top gap is (400-200)/2 = 100.
		canvas.translate((getWidth() - movie.width() * scale) / 2f, (getHeight() - movie.height() * scale) / 2f);
		canvas.scale(scale, scale);
		movie.draw(canvas, 0, 0);
		canvas.restore();
		// A redraw is requested only while playing and visible, so a paused or hidden view stops
		// the frame loop. setPaused(false) restarts it through invalidate.
		if (!paused && getVisibility() == View.VISIBLE) {
			postInvalidateOnAnimation();
		}
	}
}
