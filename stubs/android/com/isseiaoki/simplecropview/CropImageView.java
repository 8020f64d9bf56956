// Stand-in for simplecropview's com.isseiaoki.simplecropview.CropImageView, written for this app's calls; not the library's code.
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 显示一张图片并在上面画一个裁剪框：拖框的边或角改变大小，拖框内部移动整个框。
 * 框以图片像素坐标记录，新图片显示时框为整张图片。
 */
public class CropImageView extends ImageView {

    /** 裁剪框的宽高比约束；FREE 为任意比例 */
    public enum CropMode {
        /**
         * FREE is the only mode in this stub, and no drawing or drag code reads cropMode, so the
         * frame is always free-form. simplecropview's CropMode also has fixed-ratio, square,
         * fit-image and circle modes that constrain the frame.
         */
        FREE
    }

    private static final int EDGE_LEFT = 1, EDGE_TOP = 2, EDGE_RIGHT = 4, EDGE_BOTTOM = 8, MOVE = 16;

    private CropMode cropMode = CropMode.FREE;
    private final RectF frame = new RectF();       // 图片像素坐标
    private int frameForWidth = -1, frameForHeight = -1;
    private int dragging = 0;
    private float lastX, lastY;
    private final float touchSlop;
    private final Paint dimPaint = new Paint();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        float density = context.getResources().getDisplayMetrics().density;
        touchSlop = 24 * density;
        dimPaint.setColor(0x99000000);
        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
    }

    public void setCropMode(CropMode mode) {
        cropMode = mode;
        invalidate();
    }

    /** 按裁剪框截出的新位图（不是显示中的位图本身）；没有图片时为 null */
    public Bitmap getCroppedBitmap() {
        Bitmap source = getBitmap();
        if (source == null) return null;
        syncFrame();
        Rect r = new Rect(Math.round(frame.left), Math.round(frame.top), Math.round(frame.right), Math.round(frame.bottom));
        if (!r.intersect(0, 0, source.getWidth(), source.getHeight()) || r.isEmpty()) return null;
        Bitmap result = Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(source, r, new Rect(0, 0, r.width(), r.height()), null);
        return result;
    }

    private Bitmap getBitmap() {
        Drawable d = getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    // 图片尺寸变了（换了图片）时框回到整张图片
    private boolean syncFrame() {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) return false;
        Bitmap b = getBitmap();
        int w = b != null ? b.getWidth() : d.getIntrinsicWidth();
        int h = b != null ? b.getHeight() : d.getIntrinsicHeight();
        if (w != frameForWidth || h != frameForHeight) {
            frame.set(0, 0, w, h);
            frameForWidth = w;
            frameForHeight = h;
        }
        return true;
    }

    // 图片像素到视图坐标的变换
    private Matrix imageToView() {
        Matrix m = new Matrix(getImageMatrix());
        Drawable d = getDrawable();
        Bitmap b = getBitmap();
        if (b != null && d.getIntrinsicWidth() > 0 && b.getWidth() != d.getIntrinsicWidth()) {
            // 位图密度与屏幕不同时，固有尺寸与像素尺寸不同
            m.preScale((float) d.getIntrinsicWidth() / b.getWidth(), (float) d.getIntrinsicHeight() / b.getHeight());
        }
        m.postTranslate(getPaddingLeft(), getPaddingTop());
        return m;
    }

    private RectF frameInView() {
        RectF r = new RectF(frame);
        imageToView().mapRect(r);
        return r;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!syncFrame()) return;
        RectF f = frameInView();
        RectF img = new RectF(0, 0, frameForWidth, frameForHeight);
        imageToView().mapRect(img);
        canvas.drawRect(img.left, img.top, img.right, f.top, dimPaint);
        canvas.drawRect(img.left, f.bottom, img.right, img.bottom, dimPaint);
        canvas.drawRect(img.left, f.top, f.left, f.bottom, dimPaint);
        canvas.drawRect(f.right, f.top, img.right, f.bottom, dimPaint);
        canvas.drawRect(f, linePaint);
        float c = touchSlop / 2;
        canvas.drawRect(f.left - c / 2, f.top - c / 2, f.left + c / 2, f.top + c / 2, linePaint);
        canvas.drawRect(f.right - c / 2, f.top - c / 2, f.right + c / 2, f.top + c / 2, linePaint);
        canvas.drawRect(f.left - c / 2, f.bottom - c / 2, f.left + c / 2, f.bottom + c / 2, linePaint);
        canvas.drawRect(f.right - c / 2, f.bottom - c / 2, f.right + c / 2, f.bottom + c / 2, linePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!syncFrame()) return super.onTouchEvent(event);
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                RectF f = frameInView();
                dragging = 0;
                if (Math.abs(x - f.left) < touchSlop) dragging |= EDGE_LEFT;
                else if (Math.abs(x - f.right) < touchSlop) dragging |= EDGE_RIGHT;
                if (Math.abs(y - f.top) < touchSlop) dragging |= EDGE_TOP;
                else if (Math.abs(y - f.bottom) < touchSlop) dragging |= EDGE_BOTTOM;
                boolean nearX = x > f.left - touchSlop && x < f.right + touchSlop;
                boolean nearY = y > f.top - touchSlop && y < f.bottom + touchSlop;
                if (!nearX || !nearY) dragging = 0;                                  // 离框太远
                else if ((dragging & (EDGE_LEFT | EDGE_RIGHT)) == 0 && (x <= f.left || x >= f.right)) dragging = 0;
                else if ((dragging & (EDGE_TOP | EDGE_BOTTOM)) == 0 && (y <= f.top || y >= f.bottom)) dragging = 0;
                if (dragging == 0 && f.contains(x, y)) dragging = MOVE;
                lastX = x;
                lastY = y;
                if (dragging != 0 && getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return dragging != 0;
            }
            case MotionEvent.ACTION_MOVE: {
                if (dragging == 0) return false;
                float[] delta = {x - lastX, y - lastY};
                Matrix inverse = new Matrix();
                imageToView().invert(inverse);
                inverse.mapVectors(delta);
                lastX = x;
                lastY = y;
                moveFrame(delta[0], delta[1]);
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = 0;
                return true;
        }
        return super.onTouchEvent(event);
    }

    // 按拖动方式移动框或框的边（图片像素坐标），框保持在图片内且不小于最小尺寸
    private void moveFrame(float dx, float dy) {
        float w = frameForWidth, h = frameForHeight;
        float min = Math.min(Math.min(w, h), Math.max(16, Math.min(w, h) / 10));
        if (dragging == MOVE) {
            dx = Math.max(-frame.left, Math.min(dx, w - frame.right));
            dy = Math.max(-frame.top, Math.min(dy, h - frame.bottom));
            frame.offset(dx, dy);
            return;
        }
        if ((dragging & EDGE_LEFT) != 0) frame.left = Math.max(0, Math.min(frame.left + dx, frame.right - min));
        if ((dragging & EDGE_RIGHT) != 0) frame.right = Math.min(w, Math.max(frame.right + dx, frame.left + min));
        if ((dragging & EDGE_TOP) != 0) frame.top = Math.max(0, Math.min(frame.top + dy, frame.bottom - min));
        if ((dragging & EDGE_BOTTOM) != 0) frame.bottom = Math.min(h, Math.max(frame.bottom + dy, frame.top + min));
    }
}
