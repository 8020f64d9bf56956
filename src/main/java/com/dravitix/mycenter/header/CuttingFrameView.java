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

/**
 * Overlay that shades everything except a centered square crop frame. It only draws and never
 * takes touches.
 */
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
        styledSize = types.getDimensionPixelSize(0, (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 59, getResources()
                        .getDisplayMetrics()));
    }

    public CuttingFrameView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void draw(Canvas canvas) {
        // The frame is painted first, so anything super.draw paints, such as a background, lands
        // over it.
        drawCropFrame(canvas);
        super.draw(canvas);
    }

    private void drawCropFrame(Canvas canvas){
        viewWidth = getWidth();
        viewHeight = getHeight();
        Paint p = new Paint();//创建画笔
        p.setStyle(Paint.Style.FILL);//充满
        p.setColor(getResources().getColor(R.color.Semi_transparent));
        p.setAntiAlias(true);
        Paint p1 = new Paint();//创建第线画笔
        p1.setStyle(Paint.Style.FILL);//充满
        p1.setColor(Color.WHITE);
        p1.setStrokeWidth(1f);
        p1.setAntiAlias(true);
        // The frame is 4/5 of the width and centered vertically. Example: a 1080x1500 view gives
        // frameSize 864 and frameTop 318, with the frame spanning x 108 to 972.
        frameSize = viewWidth*4/5;
        frameTop =(viewHeight - frameSize)/2;
        //绘制矩形裁剪框遮罩
        canvas.drawRect(0,0,viewWidth,frameTop,p);
        // Side strips are width/10 wide. With integer division, the edges at width/10 and
        // 9*width/10 can differ from frameSize by a pixel.
        canvas.drawRect(0,frameTop,viewWidth/10,frameTop+frameSize,p);
        canvas.drawRect(viewWidth*9/10,frameTop,viewWidth,frameTop+frameSize,p);
        canvas.drawRect(0,frameTop+frameSize,viewWidth,viewHeight,p);
        //绘制裁剪框边框
        canvas.drawLine(viewWidth/10,frameTop,viewWidth*9/10,frameTop,p1);
        canvas.drawLine(viewWidth/10,frameTop,viewWidth/10,frameTop+frameSize,p1);
        canvas.drawLine(viewWidth*9/10,frameTop,viewWidth*9/10,frameTop+frameSize,p1);
        canvas.drawLine(viewWidth/10,frameTop+frameSize,viewWidth*9/10,frameTop+frameSize,p1);

    }

    public Bitmap getCroppedBitmap(Activity activity){
    	Bitmap bmp1 = ScreenUtils.captureActivity(activity);
    	int ph = ScreenUtils.getScreenHeight(activity);
    	// Takes the bottom viewHeight rows of the screen capture, so the view must sit flush with
    	// the screen bottom and start at x 0. A draw must have run first so the sizes and frameTop
    	// are set.
    	Bitmap bmp2 = Bitmap.createBitmap(bmp1,0,ph-viewHeight,viewWidth, viewHeight);
        // Inset by one pixel on each side to leave out the white border lines.
        bmp2 = Bitmap.createBitmap(bmp2,viewWidth/10+1,frameTop+1,frameSize-2,frameSize-2);
        bmp2 = ImageCompressor.compressBitmap(bmp2);
        return bmp2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets touches fall through to the image view underneath.
        return false;
    }


}
