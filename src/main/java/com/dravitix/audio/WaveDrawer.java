/*
 * Paints a scrolling, mirrored amplitude plot of recent samples onto a SurfaceView. RecordTask
 * appends to the public samples list while holding its lock. refresh, run by the activity's
 * handler, trims the list, copies it and draws the copy outside the lock. start builds the paints
 * from the view's line offset, and drawWave does nothing while running is false.
 */
package com.dravitix.audio;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Date;

public class WaveDrawer {
    public ArrayList<Short> samples = new ArrayList();
    public boolean running = false;
    public int decimation = 100;
    private SurfaceView surface;
    private Paint linePaint;
    private Paint gridPaint;
    private Paint textPaint;
    private Paint markerPaint;
    private Paint waveStrokePaint;
    private Paint pinkPaint;
    private int scale = 1;
    private int rightMargin = 30;
    private int leftMargin = 20;
    private int lineOffset;
    private int refreshIntervalMs = 5;
    private float pxPerSample = 0.2f;
    private long lastDrawTime;

    public WaveDrawer(SurfaceView view) {
        surface = view;
    }

    /**
     * initPaints reads the line offset here, so setLineOff must be called first.
     */
    public void start() {
        running = true;
        initPaints();
    }

    public void initPaints() {
        lineOffset = ((WaveSurfaceView) surface).getLineOff();
        pinkPaint = new Paint();
        pinkPaint.setColor(Color.rgb(246, 131, 126));

        waveStrokePaint = new Paint();
        waveStrokePaint.setColor(Color.rgb(234, 85, 63));
        waveStrokePaint.setStrokeWidth(1);
        waveStrokePaint.setAntiAlias(true);
        waveStrokePaint.setFilterBitmap(true);
        waveStrokePaint.setStyle(Paint.Style.FILL);

        gridPaint = new Paint();
        gridPaint.setColor(Color.rgb(26, 26, 26));
        textPaint = new Paint();
        textPaint.setColor(Color.rgb(255, 255, 255));
        textPaint.setStrokeWidth(3);
        textPaint.setTextSize(22);
        markerPaint = new Paint();
        markerPaint.setColor(Color.rgb(234, 85, 63));
        linePaint = new Paint();
        linePaint.setColor(Color.rgb(255, 255, 255));
        linePaint.setStrokeWidth(1);
        linePaint.setAntiAlias(true);
        linePaint.setFilterBitmap(true);
        linePaint.setStyle(Paint.Style.FILL);
    }

    public void stop() {
        running = false;
        samples.clear();
    }

    /**
     * Skips a draw within 5 ms of the last one. Trimming drops the oldest points until the count
     * fits within (width - rightMargin) / pxPerSample, so the plot scrolls once it fills.
     */
    public void refresh() {
        if ((new Date().getTime() - lastDrawTime) < refreshIntervalMs)
            return;
        ArrayList sampleClone = new ArrayList();
        int centerY = surface.getHeight() / 2;
        synchronized (samples) {
            if (samples.size() == 0)
                return;
            while (samples.size() > (surface.getWidth() - rightMargin) / pxPerSample)
                samples.remove(0);
            sampleClone = (ArrayList) samples.clone();
        }
        drawWave(sampleClone, centerY);
        lastDrawTime = (new Date()).getTime();
    }

    private void drawWave(ArrayList<Short> samples, int centerY) {
        // The divisor is (16000 / 100) * 20.0 = 3200, so a view 1080 px wide gets (1080 - 50) /
        // 3200 ≈ 0.32 px per point. The first trim uses the initial 0.2.
        pxPerSample = (float) ((surface.getWidth() - rightMargin - leftMargin) / ((16000 / decimation) * 20.0));
        if (!running)
            return;

        // Maps the short range onto the band: a height of 400 and an offset of 42 give 32767 / 358
        // = 91 by integer division.
        scale = Short.MAX_VALUE / (surface.getHeight() - lineOffset);
        for (int i = 0; i < samples.size(); i++) {
            byte[] bytes = shortToBytes(samples.get(i));
            int value = bytes[1] | 0;
            value = (value << 8) | (bytes[0] & 0xff);
            samples.set(i, (short) value);
        }
        Canvas c = surface.getHolder().lockCanvas(new Rect(0, 0, surface.getWidth(), surface.getHeight()));
        if (c == null) return;

        c.drawARGB(255, 26, 26, 26);
        // The playhead follows the newest point and stops 30 px from the right edge.
        int playheadX = (int) (samples.size() * pxPerSample);
        if (surface.getWidth() - playheadX <= rightMargin)
            playheadX = surface.getWidth() - rightMargin;
        c.drawLine(0, (lineOffset / 2), surface.getWidth(), (lineOffset / 2), gridPaint);
        c.drawLine(0, surface.getHeight() - (lineOffset / 2) - 1, surface.getWidth(), surface.getHeight() - (lineOffset / 2) - 1, gridPaint);
        c.drawCircle(playheadX, (lineOffset / 2), lineOffset / 10, pinkPaint);
        c.drawCircle(playheadX, surface.getHeight() - (lineOffset / 2) - 1, lineOffset / 10, pinkPaint);
        c.drawLine(playheadX, lineOffset / 2, playheadX, surface.getHeight() - (lineOffset / 2), pinkPaint);

        int bandHeight = surface.getHeight() - lineOffset;
        c.drawLine(0, (bandHeight * 0.5f) + lineOffset / 2, surface.getWidth(), (bandHeight * 0.5f) + lineOffset / 2, waveStrokePaint);

        for (int i = 0; i < samples.size(); i++) {
            // Each point becomes a vertical bar from y to its mirror, height - y. With centerY
            // 200, scale 91 and a sample of 9100, y is 300 and the mirror is 100. Both ends are
            // clamped into the grid band.
            float currentY = centerY + samples.get(i) / scale;
            float currentX = i * pxPerSample;

            // Near the right edge x is pinned at width - rightMargin, so late bars stack on the
            // playhead.
            if (surface.getWidth() - (i - 1) * pxPerSample <= rightMargin)
                currentX = surface.getWidth() - rightMargin;

            float mirroredY = surface.getHeight() - currentY;

            if (currentY < lineOffset / 2) currentY = lineOffset / 2;
            if (currentY > surface.getHeight() - lineOffset / 2 - 1)
                currentY = surface.getHeight() - lineOffset / 2 - 1;
            if (mirroredY < lineOffset / 2) mirroredY = lineOffset / 2;
            if (mirroredY > surface.getHeight() - lineOffset / 2 - 1)
                mirroredY = surface.getHeight() - lineOffset / 2 - 1;

            c.drawLine(currentX, currentY, currentX, mirroredY, linePaint);
        }

        surface.getHolder().unlockCanvasAndPost(c);
    }

    /**
     * Splits a short into two bytes, low byte first.
     */
    private byte[] shortToBytes(short n) {
        byte[] b = new byte[2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) (0xff & n);
            n >>= 8;
        }
        return b;
    }


}
