/*
 * Loads the image at FILEPATH into a free-form crop view. The cut button runs cropImage on the
 * spot and then finishes. cropImage writes the cropped area as a quality-100 JPEG to a new file
 * named by FileUtils2, and releases the bitmap and stream in finally whatever the outcome.
 */
package com.dravitix.photoview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.isseiaoki.simplecropview.CropImageView;
import com.dravitix.R;
import com.app.share.AppState;
import com.app.share.FileUtils2;
import com.app.share.ViewTitle;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crop screen for the "FILEPATH" extra. It returns the saved crop's path as "NEWPATH" with
 * RESULT_OK, or RESULT_CANCELED when the crop could not be saved.
 */
public class ImgCropActivity extends Activity implements View.OnClickListener {
    private CropImageView cropImageView;
    private ViewTitle imgacrop_title;
    private String filePath = "";
    private ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imgcrop);
        initControl();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.imgcrop_cut){
            // If saving fails, the path is empty and the result is RESULT_CANCELED.
            String imgPath = cropImage();
            Intent intent = new Intent();
            intent.putExtra("NEWPATH", imgPath);
            setResult(imgPath.equals("") ? RESULT_CANCELED : RESULT_OK, intent);
            finish();
        }
    }

    private void initControl(){
        imageLoader = AppState.getImageLoader();
        Intent intent = getIntent();
        filePath = intent.getStringExtra("FILEPATH");
        ViewTitle viewTitle = findViewById(R.id.imgcrop_title);
        viewTitle.setText("图片裁剪");
        TextView imgcrop_cut = findViewById(R.id.imgcrop_cut);
        imgcrop_cut.setOnClickListener(this);
        cropImageView = findViewById(R.id.imgcrop_view);
        imageLoader.displayImage(filePath, cropImageView);
        cropImageView.setCropMode(CropImageView.CropMode.FREE);
    }

    private String cropImage(){
        String newPath = "";
        FileOutputStream fos = null;
        Bitmap cropBmp = null;
        try {
            // The output name comes from FileUtils2 before any pixels are read.
            newPath = FileUtils2.generateFileName(2);
            cropBmp = cropImageView.getCroppedBitmap();
            fos = new FileOutputStream(newPath);
            // compress reports a failed write only through its return value; throwing sends that
            // case through the same cleanup as other errors.
            if (!cropBmp.compress(Bitmap.CompressFormat.JPEG, 100, fos))
                throw new IOException("JPEG not written");
            // Reached only after the JPEG was fully written.
            FileUtils2.scanMediaFile(this, newPath);
        }catch (Exception ex){
            // A failed crop leaves no partial file and returns an empty path.
            new File(newPath).delete();
            newPath = "";
        }
        finally {
            try {
                if (cropBmp != null){
                    // The cropped bitmap is not used after saving, so its pixel memory is freed
                    // here.
                    cropBmp.recycle();
                }
                if (fos != null){
                    fos.close();
                }
                System.gc();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return newPath;
    }
}
