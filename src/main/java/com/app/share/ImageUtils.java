package com.app.share;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers that decode, downsample, rotate and re-encode images addressed by file path,
 * using BitmapFactory and its two-pass pattern: read the bounds first, then decode with a sample
 * size.
 */
public class ImageUtils {
	
	//creates a bitmap thumbnail image
	public static Bitmap decodeThumbnail(String filePath, int thumbMinWidth, int thumbMaxWidth) {
		
		//read image dimensions without decoding the pixels
		BitmapFactory.Options options = new BitmapFactory.Options();
		// In this mode decodeFile allocates no pixels and only fills outWidth/outHeight, so the
		// sample size can be chosen before the real decode.
		options.inJustDecodeBounds = true;		
		
		// This is 0 when the EXIF tag is missing, unreadable, or a flip orientation.
		int rotation = getExifRotation(filePath);
		//Returns null, sizes are in the options variable
		BitmapFactory.decodeFile(filePath, options);
		
		// Do we need to scale this image? If so how large?
		options.inJustDecodeBounds = false;
		int imageMaxWidth = options.outWidth;
		int imageMaxHeight = options.outHeight;		
		
		int sampleSizeRatio = 1;  
		
		//scale based on rotation
		if (rotation == 0 || rotation == 180) {
			imageMaxWidth = options.outHeight;
			imageMaxHeight = options.outWidth;
		}
		
	    if (imageMaxWidth > thumbMaxWidth || imageMaxHeight > thumbMinWidth) {
            // For a 4000-pixel side against a bound of 200, the ratio is 20. The decoder rounds
            // inSampleSize down to a power of two, so 20 samples by 16 and the bitmap stays larger
            // than the bound.
            final int widthRatio = Math.round((float) imageMaxWidth / thumbMaxWidth);
            final int heightRatio = Math.round((float) imageMaxHeight / thumbMinWidth);

            // Choose the largest ratio as inSampleSize value and scale the
            // thumbnail dimensions to the matching bound.
            if (heightRatio < widthRatio) {
            	sampleSizeRatio = widthRatio;
            	// The other side is scaled by integer math, multiplying first to keep the aspect
            	// ratio. For example, 3000 * 200 / 4000 = 150.
            	imageMaxHeight = imageMaxHeight * thumbMaxWidth / imageMaxWidth;
            	imageMaxWidth = thumbMaxWidth;
            } else {
            	sampleSizeRatio = heightRatio;
            	imageMaxWidth = imageMaxWidth * thumbMinWidth / imageMaxHeight;
            	imageMaxHeight = thumbMinWidth;
            }
	    }
	    
	    // Keeps the sample size at least 1, which means decoding at full resolution.
	    options.inSampleSize = sampleSizeRatio > 0 ? sampleSizeRatio : 1;
		
		Bitmap bPhoto = BitmapFactory.decodeFile(filePath, options);
		
		if (rotation > 0 && bPhoto != null) {
			// Rotation happens after sampling, so the matrix works on the smaller bitmap.
			bPhoto = rotateBitmap(rotation, bPhoto);
		}		
		
		//create thumbnail bitmap
		bPhoto = ThumbnailUtils.extractThumbnail(bPhoto, imageMaxHeight, imageMaxWidth, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);		
				
		return bPhoto;
	}	
	
	/**
	 * Decodes and scales a bitmap image
	 * @param picturePath source picture path
	 * @param outPut destination file
	 */
	public static void compressImage(String picturePath, File outPut) {
		// Decodes the source (local or USB through BrowseFile) within AppState.screenMetrics and
		// writes it to outPut at quality 100. Any exception is swallowed, so the caller only sees
		// the result by checking outPut.
		int scale = 1;
		Bitmap scaledBitmap = null;	
		BitmapFactory.Options options = new BitmapFactory.Options();
		
		BrowseFile input = new BrowseFile(picturePath);
		InputStream instream = input.openInputStream();
		
		int REQUIRED_WIDTH = AppState.screenMetrics[0];
		int REQUIRED_HEIGHT = AppState.screenMetrics[1];
		FileOutputStream out = null;
		try {
			//Returns null, sizes are in the options variable
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(instream , null, options);
			// The bounds pass consumes the stream, so a fresh stream is opened for the pixel
			// decode.
			instream.close();
			
			// Do we need to scale this image? If so how large?
			options.inJustDecodeBounds = false;
			int height = options.outHeight;
			int width = options.outWidth;	
		    if (width > REQUIRED_WIDTH || height > REQUIRED_HEIGHT) {
          	  
          	  // Calculate ratios of height and width to requested height and width
                  final int widthRatio = Math.round((float) width / REQUIRED_WIDTH);
                  // For a 4000x3000 source and a 1000x1000 bound, the ratios are 4 and 3, and the
                  // larger one, 4, is used.
                  final int heightRatio = Math.round((float) height / REQUIRED_HEIGHT);
    
                  // Choose the largest ratio as inSampleSize value
                  scale = heightRatio < widthRatio ? widthRatio : heightRatio;
            }
			
			if (scale <= 0) {
				scale = 1;
			}
			options.inSampleSize = scale; 
			instream = input.openInputStream();
			scaledBitmap = BitmapFactory.decodeStream(instream , null, options);	
		    out = new FileOutputStream(outPut);
		    
		    String extension = FileUtils2.getFileExtension(picturePath);
		    Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
		    // The comparison includes the dot and is case-sensitive, so ".PNG" sources are written
		    // as JPEG.
		    if(extension.equals(".png")) {
		    	format = Bitmap.CompressFormat.PNG;
		    }
		    
		    if(scaledBitmap.compress(format, 100, out)) {
				out.flush();
				out.close();
		    }
			instream.close();
			return;
		} catch (Exception ex) {
		}
		// This cleanup is reached only after an exception, because the success path returns above.
		try {
			if (out != null) {
				out.close();
			}
			if (instream != null) {
				instream.close();
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Maps the EXIF orientation to clockwise degrees. Mirrored orientations and read failures give
	 * 0.
	 */
	public static int getExifRotation(String picturePath) {

		// Create an ExifInterface to access the image's exif data, such as
		// orientation
		ExifInterface exif;
		int rotation = 0;
		try {
			exif = new ExifInterface(picturePath);
			int orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch(orientation) {
				case ExifInterface.ORIENTATION_NORMAL:
					rotation = 0;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotation = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotation = 180;
					break;				
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotation = 270;
					break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rotation;
	}		

	/**
	 * Creates a thumbnail file
	 * @param filePath, source image file
	 */
	public static void createThumbnail(String filePath, String outPutFile, int thumbMinSize, int thumbMaxSize) {
		
		// With a null outPutFile the thumbnail overwrites the source image itself. The source
		// extension picks PNG or JPEG.
		Bitmap bPhoto = decodeThumbnail(filePath, thumbMinSize, thumbMaxSize);
		// Not decodable: leave the files as they are.
		if (bPhoto == null) {
			return;
		}
		   
	    //update photo thumbnail
	    File imageFile = null;
	    if (outPutFile != null) {
	    	imageFile = new File(outPutFile);
	    } else {
	    	imageFile = new File(filePath);
	    }
	    if (imageFile.exists()) {
	    	imageFile.delete();
	    }
	    FileOutputStream output = null;
	    try {
		    output = new FileOutputStream(imageFile);
		    String extension = FileUtils2.getFileExtension(filePath);
		    if(extension.equals(".png")) {
		    	bPhoto.compress(Bitmap.CompressFormat.PNG, 100, output);			    	
		    } else {
		    	bPhoto.compress(Bitmap.CompressFormat.JPEG, 100, output);			    	
		    }
		    output.flush();			    
		    output.close();		    	
	    } catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}				
	}	
	
	public static Bitmap rotateBitmap(int rotation, Bitmap bitmap) {
		 // Getting width & height of the given image.
	    int w = bitmap.getWidth();
	    int h = bitmap.getHeight();
	    // Setting post rotate to the given rotation
	    Matrix mtx = new Matrix();
	    mtx.postRotate(rotation);
	    // filter=true smooths the result. For 90 or 270 degrees the output has width and height
	    // swapped.
	    return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
	}
	
	/**
	 * Rotates the image file in place. RGB_565 uses 2 bytes per pixel instead of 4 but carries no
	 * alpha, so PNG transparency is lost.
	 */
	public static void rotateImageFile(int rotation, String imagePath) {
        FileInputStream fis = null;
        FileOutputStream fos = null; 
        Bitmap bmpOriginal = null;
        Bitmap bmRotated = null;
        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDither = false;     //Disable Dithering mode
    
            fis = new FileInputStream(imagePath);
            bmpOriginal = BitmapFactory.decodeStream(fis, null, options);
            
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            bmRotated = Bitmap.createBitmap(bmpOriginal, 0, 0, bmpOriginal.getWidth(), bmpOriginal.getHeight(), matrix, true);
            
            // The original is released and the input closed before the same path is reopened for
            // writing, because that reopen truncates the file.
            bmpOriginal.recycle();
            bmpOriginal = null;
            fis.close();
            fis = null;
            
            fos = new FileOutputStream(imagePath);
            String extension = FileUtils2.getFileExtension(imagePath);
		    Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
		    if(extension.equals(".png")) {
		    	format = Bitmap.CompressFormat.PNG;
		    }
		    bmRotated.compress(format, 100, fos);			    	
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        finally
        {
        	try {
	        	if(bmRotated != null) {
	        		bmRotated.recycle();
	            }
	            if (bmpOriginal != null) {
	            	bmpOriginal.recycle();
	            }
	            if(fis != null) {
	            	fis.close();
	            }            
	            if(fos != null) {
	                fos.close();
	            }
	            // This runs on every path, including failures.
	            System.gc();
        	} catch (Exception ex) {
        		ex.printStackTrace();
        	}
        }
	}
}
