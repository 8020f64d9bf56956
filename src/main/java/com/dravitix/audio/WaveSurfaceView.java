/*
 * A SurfaceView that paints the idle waveform frame as soon as its surface exists, and holds the
 * line offset that WaveDrawer reads when recording starts. The frame uses WaveDrawer's layout: a
 * dark fill, two grid lines lineOff / 2 inside the top and bottom edges, a red centre line and a
 * pink playhead at x = 0.
 */
package com.dravitix.audio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class WaveSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder holder = getHolder();
    private int lineOff;

    public int getLineOff() {
        return lineOff;
    }

    public void setLineOff(int lineOff) {
        this.lineOff = lineOff;
    }

    public WaveSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registers itself so that surfaceCreated triggers the background draw.
        holder.addCallback(this);
    }

    public void drawWaveBackground(final SurfaceView content) {
        // Draws on a new thread; if lockCanvas returns null, nothing is drawn. With lineOff 42 the
        // playhead dots have radius 10 and sit 10 px from the top and bottom.
        new Thread() {
            public void run() {
                Canvas canvas = content.getHolder().lockCanvas(
                        new Rect(0, 0, content.getWidth(), content.getHeight()));
                if (canvas == null)
                    return;
                canvas.drawARGB(255, 26, 26, 26);

                int bandHeight = content.getHeight() - lineOff;
                Paint paint = new Paint();
                Paint redPaint = new Paint();
                Paint pinkPaint = new Paint();
                pinkPaint.setColor(Color.rgb(246, 131, 126));
                pinkPaint.setAntiAlias(true);

                canvas.drawCircle(0, lineOff / 4, lineOff / 4, pinkPaint);
                canvas.drawCircle(0, content.getHeight() - lineOff / 4, lineOff / 4, pinkPaint);
                canvas.drawLine(0, 0, 0, content.getHeight(), pinkPaint);

                paint.setColor(Color.rgb(26, 26, 26));
                redPaint.setColor(Color.rgb(234, 85, 63));
                canvas.drawLine(0, lineOff / 2, content.getWidth(), lineOff / 2, paint);
                canvas.drawLine(0, content.getHeight() - lineOff / 2 - 1, content.getWidth(), content.getHeight() - lineOff / 2 - 1, paint);
                canvas.drawLine(0, bandHeight * 0.5f + lineOff / 2, content.getWidth(), bandHeight * 0.5f + lineOff / 2, redPaint);
                content.getHolder().unlockCanvasAndPost(canvas);
            }
        }.start();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        drawWaveBackground(this);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }
}
