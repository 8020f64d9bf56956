/*
 * Draws a semi-transparent mask over everything except a centred square whose side is four fifths
 * of the view width, outlines that square in white, and produces the bitmap of what shows inside
 * it. The frame geometry is recomputed on each draw and stored in fields, so getCroppedBitmap only
 * gives a correct result after the view has been drawn at its final size. Touches are never
 * consumed, so gestures go on to whatever view lies beneath.
 */
package com.dravitix.mycenter.header;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.dravitix.R;

public class CuttingFrameView extends View {
    private int frameSize;
    private int frameTop;
    private int viewWidth;
    private int viewHeight;
    private int styledSize;

    public CuttingFrameView(Context context) {
        this(context, null);
    }

    public CuttingFrameView(Context context, AttributeSet attrs,
                                   int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray types = context.obtainStyledAttributes(attrs,
                R.styleable.CuttingFrameView, defStyleAttr, 0);
        // Reads the first attribute of the styleable as a pixel size, defaulting to 59dp converted
        // with the display density.
        styledSize = types.getDimensionPixelSize(0, (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 59, getResources()
                        .getDisplayMetrics()));
    }

    public CuttingFrameView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void draw(Canvas canvas) {
        drawCropFrame(canvas);
        super.draw(canvas);
    }

    private void drawCropFrame(Canvas canvas){
        viewWidth = getWidth();
        viewHeight = getHeight();
        Paint maskPaint = new Paint();//创建画笔
        maskPaint.setStyle(Paint.Style.FILL);//充满
        maskPaint.setColor(getResources().getColor(R.color.Semi_transparent));
        maskPaint.setAntiAlias(true);
        Paint linePaint = new Paint();//创建第线画笔
        linePaint.setStyle(Paint.Style.FILL);//充满
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(1f);
        linePaint.setAntiAlias(true);
        // Example: a 1000x1600 view gives frameSize 800 and frameTop 400, so the square spans x
        // 100..900 and y 400..1200. The four mask rects below cover the bands around it.
        frameSize = viewWidth*4/5;
        frameTop =(viewHeight - frameSize)/2;
        //绘制矩形裁剪框遮罩
        canvas.drawRect(0,0,viewWidth,frameTop,maskPaint);
        canvas.drawRect(0,frameTop,viewWidth/10,frameTop+frameSize,maskPaint);
        canvas.drawRect(viewWidth*9/10,frameTop,viewWidth,frameTop+frameSize,maskPaint);
        canvas.drawRect(0,frameTop+frameSize,viewWidth,viewHeight,maskPaint);
        //绘制裁剪框边框
        canvas.drawLine(viewWidth/10,frameTop,viewWidth*9/10,frameTop,linePaint);
        canvas.drawLine(viewWidth/10,frameTop,viewWidth/10,frameTop+frameSize,linePaint);
        canvas.drawLine(viewWidth*9/10,frameTop,viewWidth*9/10,frameTop+frameSize,linePaint);
        canvas.drawLine(viewWidth/10,frameTop+frameSize,viewWidth*9/10,frameTop+frameSize,linePaint);

    }

    public Bitmap getCroppedBitmap(Activity activity){
    	Bitmap screenshot = ScreenUtils.captureActivity(activity);
    	int screenHeight = ScreenUtils.getScreenHeight(activity);
    	// Keeps the bottom viewHeight rows of the capture, which line up with this view only when
    	// the view ends at the bottom edge of the screen.
    	Bitmap cropped = Bitmap.createBitmap(screenshot,0,screenHeight-viewHeight,viewWidth, viewHeight);
        // The 1-pixel inset and the side shortened by 2 drop the white border lines. With the
        // example above, this takes x 101, y 401, 798x798 pixels.
        cropped = Bitmap.createBitmap(cropped,viewWidth/10+1,frameTop+1,frameSize-2,frameSize-2);
        cropped = ImageCompressor.compressBitmap(cropped);
        return cropped;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves every touch unconsumed.
        return false;
    }


}
