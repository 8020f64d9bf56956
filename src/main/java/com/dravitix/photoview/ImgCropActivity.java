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

import java.io.FileOutputStream;

/**
 * Crop screen for the "FILEPATH" extra. It returns the saved crop's path as "NEWPATH" with
 * RESULT_OK.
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
            // If saving throws, the path may be empty or name an unwritten file. The caller checks
            // that the file exists before using it.
            String imgPat = cropImage();
            Intent intent = new Intent();
            intent.putExtra("NEWPATH", imgPat);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private void initControl(){
        imageLoader = AppState.getImageLoader();
        Intent intent = getIntent();
        filePath = intent.getStringExtra("FILEPATH");
        ViewTitle viewTitle = (ViewTitle)findViewById(R.id.imgcrop_title);
        viewTitle.setText("图片裁剪");
        TextView imgcrop_cut = (TextView)findViewById(R.id.imgcrop_cut);
        imgcrop_cut.setOnClickListener(this);
        cropImageView = (CropImageView)findViewById(R.id.imgcrop_view);
        imageLoader.displayImage(filePath, cropImageView);
        // FREE allows any aspect ratio for the crop frame.
        cropImageView.setCropMode(CropImageView.CropMode.FREE);
    }

    private String cropImage(){
        String newPath = "";
        FileOutputStream fos = null;
        Bitmap cropBmp = null;
        try {
            newPath = FileUtils2.generateFileName(2);
            cropBmp = cropImageView.getCroppedBitmap();
            fos = new FileOutputStream(newPath);
            // Quality 100 is the highest JPEG quality.
            cropBmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            FileUtils2.scanMediaFile(this, newPath);
        }catch (Exception ex){

        }
        finally {
            try {
                if (cropBmp != null){
                    // The cropped bitmap is not shown anywhere, so it is recycled once written.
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
