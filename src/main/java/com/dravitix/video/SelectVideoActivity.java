/*
 * Full-screen camera screen that takes either one photo or one video, depending on the ActionType
 * extra, and returns the captured file's path and name as the activity result. It drives a
 * CameraController through preview, recording, photo capture, autofocus, zoom and camera
 * switching. updateButtons shows the buttons for one of four state values, and a Handler tick
 * counts recording seconds and presses stop after maxSeconds. A single finger triggers autofocus;
 * two fingers pinch to zoom.
 */
package com.dravitix.video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravitix.R;
import com.dravitix.mycenter.header.ConstantSet;
import com.app.share.AppState;
import com.app.share.FileUtils2;
import com.app.share.ImageUtils;
import com.app.share.ViewFocusRect;
import com.app.share.ViewTitle;

public class SelectVideoActivity extends Activity implements View.OnClickListener
{
	private ImageView btnNo;
	private ImageView btnRecord;
	private ImageView btnStop;
	private ImageView btnPhoto;
	private ImageView btnYes;	
	private ImageView btnCamera;
	private TextureView textureView;
	private TextView timeText;
	private RelativeLayout timeLayout;
	private RelativeLayout rectPanel;
	private ViewFocusRect focusRect;
	
	/**
	 * Holds the switch-camera icons, indexed by the camera index from getCameraInfo()[1].
	 */
	private Drawable[][] cameraIcons = new Drawable[1][2];
	/**
	 * Only index 0 is read; it is true from a successful startRecording until stop, pause or the
	 * time limit.
	 */
	private boolean[] recording = new boolean[]{false, false};
	/**
	 * Set in onDestroy so that timer ticks still queued afterwards do nothing.
	 */
	private boolean destroyed = false;
	private Handler timerHandler;
	private int elapsedSeconds = 0;
	/**
	 * Recording limit in seconds; the eleventh tick presses stop.
	 */
	private int maxSeconds = 10;
	private CameraController recorder = null;
	private ScaleGestureDetector scaleDetector = null;
	/**
	 * Finger distance from the previous two-pointer event, used to tell spreading from pinching.
	 */
	private float lastSpan = 1;
	private int actionType = 1;
	/**
	 * The four state values passed to updateButtons.
	 */
	private int stateIdle = 0;
	private int stateRecording = 1;
	private int stateDone = 2;
	private int stateRecordStop = 3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_selectvideo);
		
		// Falls back to photo mode when the extra is missing.
		actionType = getIntent().getIntExtra("ActionType", ConstantSet.imageType);
		recorder = new CameraController(this);
		recorder.setForceDefaultSizes(true);
		// Pauses the preview and the focus animation when a recording ends; the buttons were
		// already switched by the stop click.
		recorder.setRecordListener(new CameraController.RecordCallback() {
			@Override
			public void onRecordFinished(String filePath) {
				recorder.pausePreview();
				focusRect.stop();
			}
		});
		recorder.setPhotoListener(new CameraController.PhotoCallback() {
			@Override
			public void onPhotoTaken(String filePath) {
				recorder.pausePreview();
				updateButtons(stateDone);
			}
		});
		recorder.setFocusListener(new CameraController.FocusCallback() {
			@Override
			public void onFocusStart() {
				rectPanel.setVisibility(View.VISIBLE);
				focusRect.play();
			}
			@Override
			public void onFocusEnd() {
				focusRect.stop();
			}
		});
		// 初始化所有按钮控件
		initViews();
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId()) {
			// Discards the capture: preview resumes and the buttons return to idle.
			case R.id.selectvideo_no:
				recorder.resumePreview();
				updateButtons(stateIdle);
				break;
			case R.id.selectvideo_record:
				//开始录制
				recording[0] = recorder.startRecording();
				updateButtons(recording[0] ? stateRecording : stateIdle);
				break;
			case R.id.selectvideo_stop:
				//停止录制
  			    recorder.setMode(0);
				recording[0] = false;
				recorder.stopRecording();
				updateButtons(stateRecordStop);
				break;
			case R.id.selectvideo_photo:
	        	//拍照
	        	recorder.takePhoto();
				break;
			case R.id.selectvideo_yes:
				//确定，返回所选文件
				Intent intent = new Intent();
				// Path of the last capture; in photo mode createThumbnail writes to the same path,
				// sized by AppState.screenMetrics, before it is returned.
				String tempPath = recorder.getLastFilePath();
				
				if (actionType == ConstantSet.imageType) {
					ImageUtils.createThumbnail(tempPath, tempPath, AppState.screenMetrics[0], AppState.screenMetrics[1]);
				}
				intent.putExtra("path", tempPath);
				intent.putExtra("name", FileUtils2.getFileName(tempPath));
				setResult(Activity.RESULT_OK, intent);
				finish();
				break;
			case R.id.selectvideo_camera:
				//切换相机
				recorder.switchCamera();
				// getCameraInfo()[1] is the current camera index, which picks the matching icon.
				int cameraId = recorder.getCameraInfo()[1];
				btnCamera.setImageDrawable(cameraIcons[0][cameraId]);
				break;
			default:
				break;
		}
	}
	
    @Override
    public void onDestroy() 
    {
    	destroyed = true;
    	if (recorder != null) {
			recorder.releaseCamera();
    	}
    	super.onDestroy();
    }

    @Override
    protected void onResume() {
    	recorder.setOrientationEnabled(true);
        super.onResume();
    }
    
    @Override
    protected void onPause() {
    	recorder.setOrientationEnabled(false);
    	// Stops a recording in progress so it does not go on while the screen is hidden, then
    	// resets the buttons to idle.
    	if (recording[0]) {
    		recording[0] = false;
    		recorder.setMode(0);
			recorder.stopRecording();
    	}
    	updateButtons(stateIdle);
    	super.onPause();
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{		  
		// Every single-finger event, moves included, starts autofocus.
		if (event.getPointerCount() == 1) {
			recorder.startAutoFocus();
		}
		else {
			  int action = event.getAction() & MotionEvent.ACTION_MASK;
			  // A second finger down records the starting distance; each move then zooms with code
			  // 0 when the fingers spread and code 1 when they close.
			  if (action == MotionEvent.ACTION_POINTER_DOWN) {
			       lastSpan = spanOf(event);
			  }
			  else if (action == MotionEvent.ACTION_MOVE){
				   float span  = spanOf(event);
				   if (span > lastSpan) {
					   recorder.adjustZoom(0);
				   }
				   else if (span < lastSpan){
					   recorder.adjustZoom(1);
				   }
				   lastSpan = span;
			  }
		}
		return false;
	}

	/**
	 * 获取两指间距离
	 */
	private static float spanOf(MotionEvent event)
	{
		// Straight-line distance between the first two pointers, e.g. (0,0) and (3,4) give 5.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float)Math.sqrt(x * x + y * y);
	}
	
	/**
	 * 初始化视图
	 */
	private void initViews()
	{
		ViewTitle title = findViewById(R.id.selectvideo_title);
		title.setText("录像 | 拍照");
		title.setTitleBack(0);
		title.setTxtColor(getResources().getColor(R.color.main_title_font));
		
		btnNo = findViewById(R.id.selectvideo_no);
		btnRecord = findViewById(R.id.selectvideo_record);
		btnStop = findViewById(R.id.selectvideo_stop);
		btnPhoto = findViewById(R.id.selectvideo_photo);
		btnYes = findViewById(R.id.selectvideo_yes);
		btnCamera = findViewById(R.id.selectvideo_camera);
		// Hides camera switching when getCameraInfo()[0] is below 2.
		if (recorder.getCameraInfo()[0] < 2) {
			btnCamera.setVisibility(View.INVISIBLE);
		}
		
		timeLayout = findViewById(R.id.selectvideo_time);
		timeLayout.setVisibility(View.INVISIBLE);
		timeText = findViewById(R.id.selectvideo_time_text);
		
		rectPanel = findViewById(R.id.selectvideo_rect_panel);
		rectPanel.setVisibility(View.INVISIBLE);
		focusRect = findViewById(R.id.selectvideo_focus_rect);
		focusRect.setSucessCallBack(new ViewFocusRect.FocusListener() {
			@Override
	   	    public void onFocusResult(int result) {
	   	    	// Result 1 hides the focus panel once focusing succeeds.
	   	    	if (result == 1) {
	   	    		//done
	   	    		rectPanel.setVisibility(View.INVISIBLE);
	   	    	}
	   	    }
	   	});
		
		btnNo.setOnClickListener(this);
		btnRecord.setOnClickListener(this);
		btnStop.setOnClickListener(this);
		btnPhoto.setOnClickListener(this);
		btnYes.setOnClickListener(this);
		btnCamera.setOnClickListener(this);
		
		cameraIcons[0][0] = getResources().getDrawable(R.mipmap.video_camera1);
		cameraIcons[0][1] = getResources().getDrawable(R.mipmap.video_camera2);
		
		textureView = findViewById(R.id.selectvideo_textureView);
		textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
				// Preview can only start once the TextureView's surface exists.
				recorder.beginPreview(surface);
			}
			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
				recorder.startAutoFocus();
			}
			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
				recorder.pausePreview();
				return false;
			}
			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture surface) {
			}
		});
		
		// Each tick of what 10 counts one second and queues the next, so text runs from 00:00:01
		// to 00:00:10 with maxSeconds 10, and the eleventh tick clicks stop. Ticks arriving after
		// destroy or after recording ends are ignored and end the chain.
		timerHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 10 && !destroyed && recording[0]) {
					elapsedSeconds++;
					if (elapsedSeconds <= maxSeconds) {
						timeText.setText(formatTime(elapsedSeconds));
						timerHandler.sendEmptyMessageDelayed(10, 1000);
					}
					else {
						// 停止录制
						btnStop.performClick();
					}
				}
			}
		};
		
		// Same zoom codes as onTouchEvent: 0 for a factor above 1, 1 for below.
		scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
		    float scaleFactor = 0.f;
			@Override public boolean onScale(ScaleGestureDetector detector) {
				scaleFactor = detector.getScaleFactor();
		        if (scaleFactor > 1) {
		        	recorder.adjustZoom(0);
		        } else if (scaleFactor < 1) {
		        	recorder.adjustZoom(1);
		        }
		        return true;
		    }
		});

		// 按钮初始化
		updateButtons(stateIdle);
	}
	
	/**
	 * 根据状态更新按钮显示
	 */
	private void updateButtons(int state) {
		// Photo mode always hides the video controls; states other than idle and done leave the
		// other buttons as they were.
		if (actionType == ConstantSet.imageType) {
			btnStop.setVisibility(View.INVISIBLE);
			btnRecord.setVisibility(View.INVISIBLE);
			timeLayout.setVisibility(View.INVISIBLE);
			
			if (state == stateIdle) {
				btnNo.setVisibility(View.INVISIBLE);
				btnYes.setVisibility(View.INVISIBLE);
				btnPhoto.setVisibility(View.VISIBLE);
				if (recorder.getCameraInfo()[0] > 1) {
					btnCamera.setVisibility(View.VISIBLE);
				}
				else {
					btnCamera.setVisibility(View.INVISIBLE);
				}
			}
			else if (state == stateDone) {
				btnNo.setVisibility(View.VISIBLE);
				btnYes.setVisibility(View.VISIBLE);
				btnPhoto.setVisibility(View.INVISIBLE);
				btnCamera.setVisibility(View.INVISIBLE);
			}
		}
		else if (actionType == ConstantSet.videoType) {
			btnPhoto.setVisibility(View.INVISIBLE);
			// Every video-mode call resets the counter and its text, so each recording counts from
			// zero.
			elapsedSeconds = 0;
			timeText.setText("00:00:00");
			if (state == stateIdle) {
				btnNo.setVisibility(View.INVISIBLE);
				btnYes.setVisibility(View.INVISIBLE);
				btnStop.setVisibility(View.INVISIBLE);
				btnRecord.setVisibility(View.VISIBLE);
				timeLayout.setVisibility(View.INVISIBLE);
				if (recorder.getCameraInfo()[0] > 1) {
					btnCamera.setVisibility(View.VISIBLE);
				}
				else {
					btnCamera.setVisibility(View.INVISIBLE);
				}
			}
			else if (state == stateRecording) {
				btnNo.setVisibility(View.INVISIBLE);
				btnYes.setVisibility(View.INVISIBLE);
				btnStop.setVisibility(View.VISIBLE);
				btnRecord.setVisibility(View.INVISIBLE);
				btnCamera.setVisibility(View.INVISIBLE);
				timeLayout.setVisibility(View.VISIBLE);
				// Starts the tick chain; each tick schedules the next one. A tick still queued from
				// the previous recording is dropped first, so only one chain runs.
				timerHandler.removeMessages(10);
				timerHandler.sendEmptyMessageDelayed(10, 1000);
			}
			else if (state == stateRecordStop) {
				btnNo.setVisibility(View.VISIBLE);
				btnYes.setVisibility(View.VISIBLE);
				btnStop.setVisibility(View.INVISIBLE);
				btnRecord.setVisibility(View.INVISIBLE);
				btnCamera.setVisibility(View.INVISIBLE);
				timeLayout.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * 格式化时间
	 */
  	private String formatTime(int sec) {
  		// Splits seconds into hours, minutes and seconds, e.g. 3725 gives "01:02:05".
  		int[] time = new int[]{0, 0, 0};
  		
  		time[0] = sec/3600;
  		time[1] = (sec-time[0]*3600)/60;
  		time[2] = sec-time[0]*3600-time[1]*60;
  		
  		return String.format("%02d:%02d:%02d", time[0], time[1], time[2]);
  	}
  	
}
