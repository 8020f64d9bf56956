/*
 * Shows an image that can be zoomed and panned by combining two matrices. baseMatrix fits the
 * drawable to the padded view by the requested scale type, and suppMatrix holds the user's zoom
 * and pan on top of that. Gesture callbacks post changes to suppMatrix. applyMatrix first corrects
 * it so the image stays centered or fills the view's edges, then draws with base followed by supp.
 * checkBounds also records which horizontal edge has been reached, which onScroll uses to hand
 * drags back to the parent. Changing the drawable, the scale type or the layout rebuilds the base
 * matrix and discards the user's zoom.
 */
package com.dravitix.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * 可缩放的图片视图：双指缩放、拖动、双击放大/还原；单击交给OnClickListener。
 * 放在ViewPager里时，未放大或已拖到左右边缘时把横向滑动让给ViewPager翻页。
 * 图片按setScaleType给定的方式（FIT_*，默认FIT_CENTER）铺放，内部始终用MATRIX绘制。
 */
public class PhotoView extends ImageView {

	/**
	 * Zoom levels are relative to the base fit, where 1 is the fitted size. A pinch may go down to
	 * 0.75 during the gesture; release snaps it back to 1.
	 */
	private static final float MIN_SCALE = 1.0f;
	private static final float MID_SCALE = 2.5f;
	private static final float MAX_SCALE = 4.0f;

	/**
	 * Which horizontal edges of the zoomed image touch the view's edges, as set by checkBounds.
	 */
	private static final int EDGE_NONE = -1;
	private static final int EDGE_LEFT = 0;
	private static final int EDGE_RIGHT = 1;
	private static final int EDGE_BOTH = 2;

	// 这些字段在父类构造时（可能回调setScaleType/setImageDrawable）还未初始化，用前都判空
	private Matrix baseMatrix;
	private Matrix suppMatrix;
	private Matrix drawMatrix;
	private RectF displayRect;
	private ScaleType scaleType;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;
	/**
	 * Starts with both edges reached, so drags pass to the parent until a layout or a drawable
	 * sets real bounds.
	 */
	private int scrollEdge = EDGE_BOTH;

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		baseMatrix = new Matrix();
		suppMatrix = new Matrix();
		drawMatrix = new Matrix();
		displayRect = new RectF();
		// setScaleType may already have stored a type during the superclass constructor;
		// FIT_CENTER is used only if it did not.
		if (scaleType == null) {
			scaleType = ScaleType.FIT_CENTER;
		}
		// Calls super directly because the override ignores MATRIX. The requested type stays in
		// scaleType and is used to build baseMatrix.
		super.setScaleType(ScaleType.MATRIX);

		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float factor = detector.getScaleFactor();
				if (Float.isNaN(factor) || Float.isInfinite(factor)) return false;
				float scale = getScale();
				// Zooming in is allowed below MAX_SCALE and zooming out above 0.75; at scale 4.0
				// only factors below 1 apply.
				if ((scale < MAX_SCALE || factor < 1f) && (scale > MIN_SCALE * 0.75f || factor > 1f)) {
					// Scales about the pinch focus point, so the spot between the fingers stays in
					// place, apart from the bounds correction.
					suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
					applyMatrix();
				}
				return true;
			}
		});

		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true from onDown lets GestureDetector deliver the later scroll and tap
				// events.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Panning is skipped while a pinch is in progress, so the two gestures do not both
				// move the image.
				if (scaleDetector.isInProgress()) return false;
				// distanceX/Y is the previous position minus the current one, so it is negated to
				// move the image with the finger.
				suppMatrix.postTranslate(-distanceX, -distanceY);
				applyMatrix();
				// 已到边缘（或未放大）且继续往外拖时，让ViewPager接手翻页
				if (scrollEdge == EDGE_BOTH
						|| (scrollEdge == EDGE_LEFT && distanceX < 0)
						|| (scrollEdge == EDGE_RIGHT && distanceX > 0)) {
					// Releases the intercept lock taken on ACTION_DOWN. At EDGE_LEFT, a rightward
					// finger drag gives a negative distanceX and hands the gesture to a parent
					// such as a pager.
					disallowParentIntercept(false);
				}
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// Fires only after the double-tap timeout, so a double tap never also counts as a
				// click.
				performClick();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Below 2.5 it zooms to 2.5 around the tap point; at 2.5 or more it returns to 1
				// around the view center.
				if (getScale() < MID_SCALE) {
					setScale(MID_SCALE, e.getX(), e.getY());
				} else {
					setScale(MIN_SCALE, getWidth() / 2f, getHeight() / 2f);
				}
				return true;
			}
		});
	}

	@Override
	public void setScaleType(ScaleType scaleType) {
		// MATRIX is kept for internal drawing and says nothing about how to fit the image, so it
		// is ignored and the previous type is kept.
		if (scaleType == ScaleType.MATRIX) return;
		this.scaleType = scaleType;
		updateBaseMatrix();
	}

	@Override
	public ScaleType getScaleType() {
		// Reports the requested fit type, not the MATRIX that ImageView actually uses.
		return scaleType;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// A new drawable resets the fit and drops any zoom. During superclass construction this
		// returns early because baseMatrix is still null.
		updateBaseMatrix();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The base is rebuilt, and zoom reset, only when the size or position changes.
		if (changed) {
			updateBaseMatrix();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Without an image there is nothing to zoom, so default ImageView handling applies,
		// including clicks.
		if (getDrawable() == null) {
			return super.onTouchEvent(ev);
		}
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			// 手势开始时先拦下父视图，拖到边缘时再放开
			disallowParentIntercept(true);
		}
		scaleDetector.onTouchEvent(ev);
		gestureDetector.onTouchEvent(ev);
		// A pinch may go below 1 during the gesture; the scale is corrected only at release.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && getScale() < MIN_SCALE) {
			setScale(MIN_SCALE, getWidth() / 2f, getHeight() / 2f);
		}
		// Consumes every event so the detectors see the whole gesture.
		return true;
	}

	private void disallowParentIntercept(boolean disallow) {
		ViewParent parent = getParent();
		if (parent != null) {
			parent.requestDisallowInterceptTouchEvent(disallow);
		}
	}

	private float getScale() {
		float[] values = new float[9];
		suppMatrix.getValues(values);
		// Length of the x basis vector, which is the uniform zoom factor; with no rotation it
		// equals MSCALE_X.
		return (float) Math.sqrt(values[Matrix.MSCALE_X] * values[Matrix.MSCALE_X]
				+ values[Matrix.MSKEW_Y] * values[Matrix.MSKEW_Y]);
	}

	private void setScale(float scale, float focusX, float focusY) {
		// The factor is relative to the current scale; going from 1.6 to 2.5 multiplies by 1.5625.
		float factor = scale / getScale();
		suppMatrix.postScale(factor, factor, focusX, focusY);
		applyMatrix();
	}

	private void updateBaseMatrix() {
		// Null while the superclass constructor runs.
		if (baseMatrix == null) return;
		Drawable drawable = getDrawable();
		int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		// Before layout, or for a drawable without an intrinsic size, there is no fit to compute,
		// and the existing matrices are kept.
		if (drawable == null || viewWidth <= 0 || viewHeight <= 0
				|| drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			return;
		}
		RectF src = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		RectF dst = new RectF(0, 0, viewWidth, viewHeight);
		// CENTER, FIT_CENTER and any other type, such as CENTER_CROP, use the centered fit.
		Matrix.ScaleToFit fit = Matrix.ScaleToFit.CENTER;
		if (scaleType == ScaleType.FIT_START) {
			fit = Matrix.ScaleToFit.START;
		} else if (scaleType == ScaleType.FIT_END) {
			fit = Matrix.ScaleToFit.END;
		} else if (scaleType == ScaleType.FIT_XY) {
			fit = Matrix.ScaleToFit.FILL;
		}
		// A 2000x1000 image in a 1000x1000 view scales by 0.5 and, with CENTER, is placed at y
		// 250.
		baseMatrix.setRectToRect(src, dst, fit);
		// Clears the user's zoom and pan, so the new fit starts at scale 1.
		suppMatrix.reset();
		applyMatrix();
	}

	private void applyMatrix() {
		// Bounds are corrected first, so the matrix that gets drawn never shows an overshoot.
		checkBounds();
		drawMatrix.set(baseMatrix);
		// Base is applied first and supp after it, so the user's zoom and pan act in view
		// coordinates on the already fitted image.
		drawMatrix.postConcat(suppMatrix);
		setImageMatrix(drawMatrix);
	}

	/**
	 * 图片比视图小的方向居中，比视图大的方向不留空白；同时记下横向是否已到边缘。
	 */
	private void checkBounds() {
		Drawable drawable = getDrawable();
		if (drawable == null) return;
		// drawMatrix is used as scratch here; applyMatrix rebuilds it after the correction.
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(suppMatrix);
		displayRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		drawMatrix.mapRect(displayRect);

		int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		float deltaX = 0, deltaY = 0;

		if (displayRect.height() <= viewHeight) {
			// An image smaller than the view is centered. A height of 500 in a view of 1000 with
			// top 100 shifts by (1000-500)/2 - 100 = 150.
			deltaY = (viewHeight - displayRect.height()) / 2 - displayRect.top;
		} else if (displayRect.top > 0) {
			// An image larger than the view has any gap at the top or bottom pulled back to the
			// edge.
			deltaY = -displayRect.top;
		} else if (displayRect.bottom < viewHeight) {
			deltaY = viewHeight - displayRect.bottom;
		}

		if (displayRect.width() <= viewWidth) {
			// An image narrower than the view is centered, and both edges count as reached, so any
			// horizontal drag goes to the parent.
			deltaX = (viewWidth - displayRect.width()) / 2 - displayRect.left;
			scrollEdge = EDGE_BOTH;
		} else if (displayRect.left >= 0) {
			// The image's left edge is at or right of the view's left edge, so it is aligned there
			// and the left edge is marked.
			deltaX = -displayRect.left;
			scrollEdge = EDGE_LEFT;
		} else if (displayRect.right <= viewWidth) {
			deltaX = viewWidth - displayRect.right;
			scrollEdge = EDGE_RIGHT;
		} else {
			// The image overhangs both sides, so the photo keeps horizontal drags.
			scrollEdge = EDGE_NONE;
		}
		// The correction is folded into suppMatrix, so later gestures start from the corrected
		// position.
		suppMatrix.postTranslate(deltaX, deltaY);
	}
}
