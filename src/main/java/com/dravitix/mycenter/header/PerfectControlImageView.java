/*
 * An image view that draws its bitmap through its own matrix and lets the user drag it with one
 * finger or pinch-zoom it with two. Each gesture snapshots the matrix when a finger goes down.
 * Every move then rebuilds a candidate from that snapshot plus the total motion so far.
 * isOutOfBounds accepts the candidate only if the image keeps a sane size and still reaches into
 * the middle third of the usable area; otherwise the last accepted matrix stays. The bitmap is
 * drawn in onDraw instead of through the ImageView drawable.
 */
package com.dravitix.mycenter.header;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.dravitix.R;

public class PerfectControlImageView extends ImageView {
	/**
	 * Position of the first finger at ACTION_DOWN; drag offsets are measured from here, not from
	 * the previous move.
	 */
	float lastX = 0, lastY = 0;
	PointF startPoint = new PointF();
	PointF midPoint = new PointF();
	/**
	 * Finger spacing when the second finger went down; the zoom factor is the current spacing
	 * divided by this.
	 */
	float oldDistance = 1.0f;
	float currentAngle = 0;
	Matrix currentMatrix = new Matrix();// 当前图片变换矩阵
	Matrix tempMatrix = new Matrix();// 临时（移动/缩放）变换矩阵
	Matrix startMatrix = new Matrix();// 起始（移动/缩放）变换矩阵
	private Bitmap bitmap;
	
	int screenWidth;
	int screenHeight;
	/**
	 * Gesture state: 0 none, 1 one-finger drag, 2 two-finger pinch.
	 */
	int mode = 0;
	boolean outOfBounds = false;
	private int frameSize;

	public PerfectControlImageView(Context context) {
		this(context, null);
	}

	public PerfectControlImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PerfectControlImageView (Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		TypedArray types = context.obtainStyledAttributes(attrs,
				R.styleable.PerfectControlImageView, defStyle, 0);
		frameSize = types.getDimensionPixelSize(0, (int) TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 59, getResources()
						.getDisplayMetrics()));
        screenWidth = ScreenUtils.getScreenWidth(context);
        // The usable height excludes the status bar and the styled frameSize, so centring and the
        // vertical bounds checks use this reduced height.
        screenHeight = ScreenUtils.getScreenHeight(context)-ScreenUtils.getStatusBarHeight(context)-frameSize;
		currentMatrix = new Matrix();
	}


	@Override
	public void setImageBitmap(Bitmap bitmap) {
       this.bitmap = bitmap;
		// Centres the bitmap using integer division; for example, a screen width of 1080 and a
		// bitmap width of 600 shift it 240 px right. The translation is posted on top of whatever
		// the matrix already holds. super is not called, so the ImageView drawable stays unset and
		// only onDraw shows the bitmap.
		currentMatrix.postTranslate((screenWidth -this.bitmap.getWidth())/2,(screenHeight -this.bitmap.getHeight())/2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// 图片未加载时不绘制
		if (bitmap == null) {
			return;
		}
		canvas.save();
		canvas.drawBitmap(bitmap, currentMatrix, null);
		canvas.restore();
	}

	/**
	 * 触屏监听
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		// 主点按下
		case MotionEvent.ACTION_DOWN:
			mode = 1;
			lastX = event.getX();
			lastY = event.getY();
			// Snapshot that every later move in this gesture starts from.
			startMatrix.set(currentMatrix);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mode = 2;
			// Needs two pointers. The midpoint is fixed here, so the zoom centre does not follow
			// the fingers during the pinch.
			oldDistance = spacing(event);
			startMatrix.set(currentMatrix);
			setMidPoint(midPoint, event);
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
			// Lifting any finger ends the gesture, and a remaining finger does not drag until a
			// fresh ACTION_DOWN.
			mode = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			if(mode==2){
				//缩放
				tempMatrix.set(startMatrix);
				// 得到缩放倍数
				float scale = spacing(event) / oldDistance;
				tempMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
				// A rejected candidate leaves currentMatrix and the screen unchanged, so the image
				// stops at the limit.
				outOfBounds = isOutOfBounds();
				if (!outOfBounds) {
					/* 位图未越界时更新矩阵 */
					currentMatrix.set(tempMatrix);
					invalidate();
				}
			}else if(mode==1){
				//移动
				tempMatrix.set(startMatrix);
				tempMatrix.postTranslate(event.getX() - lastX,event.getY() - lastY); // 在当前的位置下进行平移
				outOfBounds = isOutOfBounds();
				if (!outOfBounds) {
					/* 位图未越界时更新矩阵 */
					currentMatrix.set(tempMatrix);
					invalidate();
				}
			}
			break;
		}
		// Returning true keeps the move and up events of the whole gesture coming to this view.
		return true;
	}

	private boolean isOutOfBounds() {
		// 图片未加载时不允许变换
		if (bitmap == null) {
			return true;
		}
		float[] a = new float[9];
		// getValues order is scaleX, skewX, transX, skewY, scaleY, transY, then perspective. Each
		// corner below is therefore mapped as x = a0*px + a1*py + a2 and y = a3*px + a4*py + a5.
		tempMatrix.getValues(a);
        // MPoints数组内放置的是，原 位图四个角的坐标[0,0],[width,0],[0,heigth],[width,height],将根据平移和缩放进行对应变换后的坐标
        float[] MPoints = new float[8];//当前图片四个角点
        float x1 = 0, y1 = 0, x2 = 0, y2 = 0;
        x1 = a[0] * 0 + a[1] * 0 + a[2];//当前左上角点
        y1 = a[3] * 0 + a[4] * 0 + a[5];
        MPoints[0] = x1; MPoints[1] = y1;

        x2 = a[0] * bitmap.getWidth() + a[1] * 0 + a[2];//当前右上角点
        y2 = a[3] * bitmap.getWidth() + a[4] * 0 + a[5];
        MPoints[2] = x2; MPoints[3] = y2;

        x2 = a[0] * 0 + a[1] * bitmap.getHeight() + a[2];//当前左下角点
        y2 = a[3] * 0 + a[4] * bitmap.getHeight() + a[5];
        MPoints[4] = x2; MPoints[5] = y2;

        x2 = a[0] * bitmap.getWidth() + a[1] * bitmap.getHeight() + a[2];//当前右下角点
        y2 = a[3] * bitmap.getWidth() + a[4] * bitmap.getHeight() + a[5];
        MPoints[6] = x2; MPoints[7] = y2;

		//长和宽太小，不允许图片太小或太大
		float w = MPoints[0] - MPoints[2];
		float h = MPoints[1] - MPoints[3];
        // d is the on-screen length of the image's top edge. With screenWidth 1080, d may range
        // from 360 to 3240 px, so a bitmap 600 px wide can be scaled from 0.6 to 5.4 times.
        double d = Math.sqrt(w*w + h*h);
		if ((d < this.screenWidth /3)|| (d > 3*this.screenWidth )) {
			return true;
		}
		// Rejects when the whole image lies left of the one-third line. Together with the next
		// three checks, the image must keep some part within the middle third both across and
		// down.
		if ((MPoints[0] < this.screenWidth /3)
				&& (MPoints[2] < this.screenWidth /3)
				&& (MPoints[4] < this.screenWidth /3)
				&& (MPoints[6] < this.screenWidth /3)) {
			return true;
		}
		if ((MPoints[0] > 2*this.screenWidth /3)
				&& (MPoints[2] > 2*this.screenWidth /3)
				&& (MPoints[4] > 2*this.screenWidth /3)
				&& (MPoints[6] > 2*this.screenWidth /3)) {
			return true;
		}
		if ((MPoints[1] < this.screenHeight /3)
				&& (MPoints[3] < this.screenHeight /3)
				&& (MPoints[5] < this.screenHeight /3)
                && (MPoints[7] < this.screenHeight /3)) {
			return true;
		}
		if ((MPoints[1] > 2*this.screenHeight /3)
				&& (MPoints[3] > 2*this.screenHeight /3)
				&& (MPoints[5] > 2*this.screenHeight /3)
                && (MPoints[7] > 2*this.screenHeight /3)) {
			return true;
		}

		return false;
	}

	/** 两个触摸点的距离 */
	private float spacing(MotionEvent event) {
		// Uses pointers 0 and 1, so it is only called while two fingers are down.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/** 两个触摸点的中心 */
	private void setMidPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}
}
