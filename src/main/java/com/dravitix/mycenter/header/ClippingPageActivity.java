/*
 * Shows a photo that the user can drag and pinch under a fixed square frame. On confirm it crops
 * what shows inside the frame, saves it as user.jpg under ConstantSet.savePath, and returns it to
 * the caller as JPEG bytes in the "result" extra with RESULT_OK. The image path and a "type" extra
 * come from the starting intent.
 */
package com.dravitix.mycenter.header;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dravitix.R;
import com.dravitix.newmain.LaunchChecker;
import com.app.share.Loading;
import com.app.share.StatusBarUtil;
import com.app.share.ViewTitle;

import java.io.ByteArrayOutputStream;

/**
 * 图片裁剪
 */
public class ClippingPageActivity extends Activity {
    
	private Bitmap bitmap;
	private PerfectControlImageView targetImage;
	private CuttingFrameView cuttingFrame;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LaunchChecker.getInstance().checkLaunch(this);
		setContentView(R.layout.activity_clipping_page);
		StatusBarUtil.setStatusBarColor(this,getResources().getColor(R.color.main_title_font));
		StatusBarUtil.setStatusBarDarkMode(this,true);
		setupViews();
		cuttingFrame = findViewById(R.id.cutingFrame);
		targetImage = findViewById(R.id.targetImage);
		// The starting intent must carry a "type" extra because it is dereferenced here. Either
		// value loads the file named by the "path" extra through the same scaled loader.
		if(getIntent().getStringExtra("type").equals("takePicture")){
			bitmap = ImageCompressor.loadScaledBitmap(getIntent().getStringExtra("path"),this);
		}else{
			bitmap = ImageCompressor.loadScaledBitmap(getIntent().getStringExtra("path"),this);
		}
		if (bitmap != null) {
			targetImage.setImageBitmap(bitmap);
		}
	   }

	  private void setupViews() {
		ViewTitle clipTitle = findViewById(R.id.clipping_title);
		clipTitle.setText("图片裁剪");
		TextView clipping_yes = findViewById(R.id.clipping_yes);
		clipping_yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Loading loading = new Loading(ClippingPageActivity.this);
				loading.show();
				// The crop is taken from the screen as it is currently drawn, so the frame view
				// must already have been laid out and drawn.
				Bitmap cropped = cuttingFrame.getCroppedBitmap(ClippingPageActivity.this);
				BitmapSaver.saveBitmap(ConstantSet.savePath,"user.jpg",cropped);//保存裁剪后的本地图片
				Intent intent = new Intent();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The whole cropped image travels inside the result intent as a byte array,
				// encoded at full JPEG quality.
				cropped.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				intent.putExtra("result", baos.toByteArray());
				setResult(RESULT_OK, intent);
				loading.dismiss();
				finish();
			}
		});
		  
	}
	
}
