/*
 * Shrinks a bitmap in three stages. It re-encodes to JPEG, at quality 50 if the full-quality
 * output is over 1024 KB. It then decodes with a sample size that brings the longer side near 200
 * px, and finally lowers the JPEG quality in steps of 10 until the data is 100 KB or less.
 * loadScaledBitmap works on its own and decodes a file downsampled to about screen size.
 */
package com.dravitix.mycenter.header;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class ImageCompressor {
    public static Bitmap compressBitmap(Bitmap bitmap){
    	
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		// Integer division puts the cut at 1025 KB: 1,049,599 bytes gives 1024 and keeps quality
		// 100.
		if((baos.toByteArray().length / 1024) > 1024) {//判断如果图片大于1兆,进行压缩避免在生成图片（BitmapFactory.decodeStream）时溢出
			baos.reset();//重置baos即清空baos
			bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);//这里压缩50%，把压缩后的数据存放到baos中
		}
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());//把压缩后的数据baos存放到ByteArrayInputStream中

		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		newOpts.inJustDecodeBounds = true;// 获取这个图片的宽和高
		BitmapFactory.decodeStream(isBm, null, newOpts);
		newOpts.inJustDecodeBounds = false;
		int w = newOpts.outWidth;
		int h = newOpts.outHeight;
		int maxHeight = 200;// 定义新的最大高度
		int maxWidth = 200;// 定义新的最大宽度
		int sampleSize = 1;// 缩放比
		// The ratio follows the longer side. For example, 1000x600 gives sampleSize = 1000/200 = 5. A
		// square image (w == h) follows its width.
		if (w >= h && w > maxWidth) {
			sampleSize = (int) (newOpts.outWidth / ((float) maxWidth));
		} else if (w < h && h > maxHeight) {
			sampleSize = (int) (newOpts.outHeight / ((float) maxHeight));
		}
		// Truncation makes widths from 201 to 399 give 1, so those images are not downsampled. The
		// decoder also rounds inSampleSize down to a power of two, so 5 acts as 4.
		if (sampleSize <= 0) {
			sampleSize = 1;
		}
		newOpts.inSampleSize = sampleSize;// 设置压缩比
		// The bounds pass read the first stream to its end, so the real decode needs a new stream
		// over the same bytes.
		isBm = new ByteArrayInputStream(baos.toByteArray());
		bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);
		//再进行质量压缩，如果不进行这步,则解码生成的图片还是很大
		bitmap = compressToQuality(bitmap);
		return bitmap;
    }
	/**
	 * 根据质量进行压缩，直到不大于100K，或质量已降到0
	 */
	private static Bitmap compressToQuality(Bitmap bitmap) {
		int quality = 100;
		int maxSize = 100;
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bOut);
		// KB are counted in whole numbers here too, so the loop stops once the data is under 101
		// KB. Quality goes from 100 down to 0, which is at most ten re-encodes.
		while (bOut.toByteArray().length / 1024 > maxSize && quality > 0) {
			// 分次递减压缩
			quality -= 10;
			bOut.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bOut);
		}
		// The final JPEG bytes are decoded back into a bitmap; its pixel size stays the same and
		// only the compression changes.
		return BitmapFactory.decodeStream(new ByteArrayInputStream(bOut
				.toByteArray()), null, null);
	}
	
	public static Bitmap loadScaledBitmap(String path, Context context) {
	    final int screenWidth = ScreenUtils.getScreenWidth(context);
	    final int screenHeight = ScreenUtils.getScreenHeight(context);
	    // Get the Rect of the source image
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(path, options);
	    
	    // Decide the sizeHeight you want
	    int sizeHeight = (int)Math.ceil(options.outHeight / (float)screenHeight);
	    int sizeWidth = (int)Math.ceil(options.outWidth / (float)screenWidth);

	    // The height ratio is used only when both ratios exceed 1. So 3000x1000 on a 1080x1920
	    // screen uses the width ratio, ceil(2.78) = 3.
	    if (sizeHeight > 1 && sizeWidth > 1) {
	        options.inSampleSize = sizeHeight;
	    }
	    else {
	        options.inSampleSize = sizeWidth;
	    }

	    options.inJustDecodeBounds = false;
	    return BitmapFactory.decodeFile(path, options);
	}
}
