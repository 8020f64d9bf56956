/*
 * Runs a full-screen camera screen that previews onto a TextureView, records video with pause and
 * resume, takes photos, and opens the saved media in a browser activity. Button taps reach
 * onClick, which drives a CameraController and then reshapes the controls through updateControls
 * and setPauseState. The controller's callbacks report finished recordings, photos and focus
 * steps, and put the newest file's thumbnail on the preview button. recordingFlags[0], paused and
 * elapsedSeconds are shared by the click handlers, onPause and a Handler that ticks once a second
 * while a recording runs. initViews must run after the controller exists, because it queries
 * camera info and installs listeners that call into it.
 */
package com.dravitix.video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravitix.R;
import com.dravitix.brows.FileImgActivity;
import com.dravitix.newmain.LaunchChecker;
import com.app.share.AppState;
import com.app.share.ViewFocusRect;
import com.app.share.ViewTitle;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 相机拍照和录像功能组件
 */
public class VideoActivity extends Activity implements OnClickListener {
    // 录像按钮
    private ImageView recordButton;
    // 暂停录像按钮
    private ImageView pauseButton;
    // 拍照按钮
    private ImageView photoButton;
    // 预览按钮
    private ImageView previewButton;
    // 切换摄像头按钮
    private ImageView cameraButton;
    // 系统设置按钮
    private ImageView settingsButton;
    // 切换模式按钮
    private ImageView selectButton;
    // 视频显示视图
    private TextureView textureView;
    // 录制时间显示
    private TextView timeText;
    // 时间显示面板
    private RelativeLayout timeLayout;
    /**
     * Panel around the focus rectangle; it is shown when focusing starts and hidden only when the
     * rectangle reports result 1.
     */
    private RelativeLayout rectPanel;
    // 工具箱面板
    private RelativeLayout panelLayout;
    // 标题栏
    private ViewTitle titleBar;
    /**
     * Focus animation that plays from the controller's focus start until its focus end.
     */
    private ViewFocusRect focusRect;
    // 录制状态控制标志
    private boolean[] recordingFlags = {false, false};
    // 图片加载器
    private ImageLoader imageLoader;
    // 录制计时句柄
    private Handler handler;
    // 是否已销毁标志
    private boolean destroyed = false;
    // 录制时间秒数
    private int elapsedSeconds = 0;
    // 相机操作对象
    private CameraController recorder = null;
    // 参数设置请求码
    private int videoParamRequestCode = 100;
    // 当前预览模式: 0=视频, 1=照片
    private int mode = 0;
    private ScaleGestureDetector scaleDetector = null;
    /**
     * Distance between the first two fingers at the previous pinch step; the next step compares
     * against it to choose the zoom direction.
     */
    private float lastPinchDistance = 1;
    /**
     * True while a recording is paused; the timer keeps ticking then but stops counting.
     */
    private boolean paused = false;
    // 媒体类型: 0=照片, 1=视频
    private int mediaType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LaunchChecker.getInstance().checkLaunch(this);
        // Android requires window features to be requested before setContentView, so this order
        // must stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video);

        // 获取图片加载器
        imageLoader = AppState.getImageLoader();
        // 创建相机控制对象
        recorder = new CameraController(this);
        recorder.setRecordListener(new CameraController.RecordCallback() {
            public void onRecordFinished(String filePath) {
                mode = 0;
                imageLoader.displayImage("file://" + filePath, previewButton);
            }
        });
        recorder.setPhotoListener(new CameraController.PhotoCallback() {
            // Mode 1 points the preview button at the picture folder, and updateControls(1, false)
            // brings back the photo button that was hidden when the shot began.
            public void onPhotoTaken(String filePath) {
                mode = 1;
                updateControls(1, false);
                imageLoader.displayImage("file://" + filePath, previewButton);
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

        // Runs after the three listeners are set, so the controller reports to handlers that are
        // already in place.
        initViews();
    }

    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.video_sysset) {
            // 启动参数设置页面
            Intent paramIntent = new Intent(this, VideoParamActivity.class);
            // The answer arrives in onActivityResult, which matches it by this request code.
            startActivityForResult(paramIntent, videoParamRequestCode);
        } else if (id == R.id.video_camera) {
            // 切换摄像头
            recorder.switchCamera();
        } else if (id == R.id.video_record) {
            // 录像开始/停止控制
            if (!recordingFlags[0]) {
                // startRecording reports success, and the flag takes that result, so a failed
                // start leaves the flag false and the pause button hidden.
                recordingFlags[0] = recorder.startRecording();
                setPauseState(recordingFlags[0] ? 1 : 0);
            } else {
                // Same stop call as the pause branch below, but with mode 0 set first rather than
                // 1.
                recorder.setMode(0);
                recordingFlags[0] = false;
                recorder.stopRecording();
                setPauseState(0);
            }
            // With true this hides the panels and starts the timer; with false it restores the
            // idle layout and resets the time text.
            updateControls(0, recordingFlags[0]);
        } else if (id == R.id.video_pause) {
            // 暂停/继续录像控制
            if (!paused) {
                // recordingFlags[0] stays true across a pause, so the timer loop keeps running but
                // skips counting until resume.
                recorder.setMode(1);
                recorder.stopRecording();
                paused = true;
                setPauseState(2);
            } else {
                // Resume starts recording again; unlike the record button, its return value is not
                // checked.
                recorder.startRecording();
                paused = false;
                setPauseState(1);
            }
        } else if (id == R.id.video_photo) {
            // Hides the photo button before the shot; onPhotoTaken shows it again.
            updateControls(1, true);
            recorder.takePhoto();
        } else if (id == R.id.video_preview) {
            Intent previewIntent = null;
            String[] previewInfo = new String[3];
            // mode is 0 at start and is then set by whichever capture finished last, so the
            // browser opens that kind's folder: folderPaths[0] for video, folderPaths[2] for
            // pictures.
            if (mode == 0) {
                previewIntent = new Intent(this, FileImgActivity.class);
                previewInfo[0] = AppState.folderPaths[0];
                previewInfo[1] = "我的视频";
                previewInfo[2] = "video";
            } else if (mode == 1) {
                previewIntent = new Intent(this, FileImgActivity.class);
                previewInfo[0] = AppState.folderPaths[2];
                previewInfo[1] = "我的图像";
                previewInfo[2] = "picture";
            }
            previewIntent.putExtra("path", previewInfo[0]);
            previewIntent.putExtra("name", previewInfo[1]);
            previewIntent.putExtra("type", previewInfo[2]);
            startActivity(previewIntent);
        } else if (id == R.id.video_bt_select) {
            // Toggles between the two capture buttons: mediaType 1 shows record and hides photo,
            // mediaType 0 does the reverse, which matches the start state set in initViews.
            if (mediaType == 0) {
                mediaType = 1;
                selectButton.setImageDrawable(getResources().getDrawable(R.mipmap.media_type_photo));
                photoButton.setVisibility(View.INVISIBLE);
                recordButton.setVisibility(View.VISIBLE);
            } else {
                mediaType = 0;
                selectButton.setImageDrawable(getResources().getDrawable(R.mipmap.media_type_video));
                photoButton.setVisibility(View.VISIBLE);
                recordButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == videoParamRequestCode) {
            // Sizes are reloaded for any result code, including a cancel.
            recorder.reloadSizes();
        }
    }

    @Override
    public void onDestroy() {
        // Set first, so a timer tick still queued stops rescheduling itself.
        destroyed = true;
        if (recorder != null) {
            recorder.releaseCamera();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Orientation tracking is on only between onResume and onPause.
        recorder.setOrientationEnabled(true);
        super.onResume();
    }

    @Override
    protected void onPause() {
        recorder.setOrientationEnabled(false);
        // A recording in progress is stopped when leaving the screen. Clearing the flag also ends
        // the timer loop at its next tick, and the pause button and flag are reset as on a stop.
        if (recordingFlags[0]) {
            recordingFlags[0] = false;
            recorder.setMode(0);
            recorder.stopRecording();
            setPauseState(0);
        }
        // Runs even when nothing was recording, so the screen always returns in its idle layout.
        updateControls(0, recordingFlags[0]);
        super.onPause();
    }

    @Override
    public boolean onTouchEvent(MotionEvent touchEvent) {
        // The action is not checked, so every one-finger event (down, move, up) asks for
        // autofocus.
        if (touchEvent.getPointerCount() == 1) {
            recorder.startAutoFocus();
        } else {
            // ACTION_MASK strips the pointer-index bits, so ACTION_POINTER_DOWN matches whichever
            // extra finger lands.
            switch (touchEvent.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_POINTER_DOWN:
                    // The baseline is taken when a second finger lands.
                    lastPinchDistance = pointerDistance(touchEvent);
                    break;
                case MotionEvent.ACTION_MOVE:
                    float currentDistance = pointerDistance(touchEvent);
                    // One zoom step per move event, whatever the change: distance 120 then 150
                    // gives adjustZoom(0), 150 then 140 gives adjustZoom(1), equal distances do
                    // nothing.
                    if (currentDistance > lastPinchDistance) {
                        recorder.adjustZoom(0);
                    } else if (currentDistance < lastPinchDistance) {
                        recorder.adjustZoom(1);
                    }
                    lastPinchDistance = currentDistance;
                    break;
            }

        }
        return false;
    }

    /**
     * Straight-line distance between pointers 0 and 1, so the event must hold at least two;
     * fingers at (0,0) and (30,40) give 50.
     */
    private static float pointerDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void initViews() {
        titleBar = findViewById(R.id.video_title);
        titleBar.setText("录像 | 拍照");
        titleBar.setTitleBack(0);
        titleBar.setTxtColor(getResources().getColor(R.color.main_title_font));
        settingsButton = findViewById(R.id.video_sysset);
        recordButton = findViewById(R.id.video_record);
        recordButton.setVisibility(View.INVISIBLE);
        pauseButton = findViewById(R.id.video_pause);
        photoButton = findViewById(R.id.video_photo);
        previewButton = findViewById(R.id.video_preview);
        cameraButton = findViewById(R.id.video_camera);
        selectButton = findViewById(R.id.video_bt_select);
        // The switch button stays only when camInfo[0] is at least 2, the same test updateControls
        // repeats as > 1.
        int[] camInfo = recorder.getCameraInfo();
        if (camInfo[0] < 2) {
            cameraButton.setVisibility(View.INVISIBLE);
        }

        timeLayout = findViewById(R.id.video_time);
        timeLayout.setVisibility(View.INVISIBLE);
        panelLayout = findViewById(R.id.video_panel);
        timeText = findViewById(R.id.video_time_text);
        rectPanel = findViewById(R.id.video_rect_panel);
        rectPanel.setVisibility(View.INVISIBLE);
        focusRect = findViewById(R.id.video_focus_rect);
        // Only result 1 hides the panel; any other result leaves it showing.
        focusRect.setSucessCallBack(new ViewFocusRect.FocusListener() {

            @Override
            public void onFocusResult(int result) {
                if (result == 1) {
                    rectPanel.setVisibility(View.INVISIBLE);
                }

            }
        });
        settingsButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        photoButton.setOnClickListener(this);
        previewButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        selectButton.setOnClickListener(this);

        // 初始化预览界面纹理对象
        textureView = findViewById(R.id.video_textureView);
        // The preview starts once the surface exists and pauses when it goes away; a size change
        // asks for autofocus again.
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                recorder.beginPreview(surface);
            }

            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                recorder.startAutoFocus();
            }

            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                recorder.pausePreview();
                // Returning false tells TextureView not to release the SurfaceTexture itself.
                return false;
            }

            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
        // 后台更新视频的录制时间
        handler = new Handler() {
            public void handleMessage(Message msg) {
                // Message 10 is the tick: each one reschedules itself a second later while
                // recording is on and the activity is alive, and the chain ends once
                // recordingFlags[0] goes false.
                if (msg.what == 10) {
                    if (!destroyed) {
                        if (recordingFlags[0]) {
                            if (!paused) {
                                elapsedSeconds++;
                                timeText.setText(formatTime(elapsedSeconds));
                            }
                            // 每秒更新一次时间
                            handler.sendEmptyMessageDelayed(10, 1000);
                        }
                    }
                }
            }
        };

        // A scale factor above 1 zooms with adjustZoom(0), below 1 with adjustZoom(1), one step
        // per callback.
        scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            float lastScale = 0;

            public boolean onScale(ScaleGestureDetector detector) {
                lastScale = detector.getScaleFactor();
                if (lastScale > 1.0) {
                    recorder.adjustZoom(0);
                } else if (lastScale < 1.0) {
                    recorder.adjustZoom(1);
                }
                return true;
            }
        });

        // Starts hidden, with paused cleared.
        setPauseState(0);
    }

    /**
     * type 0 is video and 1 is photo; recording true means a capture is under way and hides the
     * panels, preview and mode buttons.
     */
    private void updateControls(int type, boolean recording) {
        if (recording) {
            panelLayout.setVisibility(View.INVISIBLE);
            previewButton.setVisibility(View.INVISIBLE);
            selectButton.setVisibility(View.INVISIBLE);
            if (type == 0) {
                recordButton.setImageDrawable(getResources().getDrawable(R.mipmap.media_pause));
                timeLayout.setVisibility(View.VISIBLE);
                titleBar.setVisibility(View.INVISIBLE);
                // The count restarts at zero for each new recording.
                elapsedSeconds = 0;
                // Starts the timer loop; the first tick comes one second after recording starts. A
                // tick still queued from the previous recording is dropped first.
                handler.removeMessages(10);
                handler.sendEmptyMessageDelayed(10, 1000);
            } else {
                photoButton.setVisibility(View.INVISIBLE);
            }
        } else {
            panelLayout.setVisibility(View.VISIBLE);
            previewButton.setVisibility(View.VISIBLE);
            selectButton.setVisibility(View.VISIBLE);
            // The switch button comes back only when there is a camera to switch to, by the same
            // test as in initViews.
            if (recorder.getCameraInfo()[0] > 1) {
                cameraButton.setVisibility(View.VISIBLE);
            }
            if (type == 0) {
                recordButton.setImageDrawable(getResources().getDrawable(R.mipmap.media_record));
                timeLayout.setVisibility(View.INVISIBLE);
                titleBar.setVisibility(View.VISIBLE);
                elapsedSeconds = 0;
                timeText.setText("00:00:00");
            } else {
                recordButton.setEnabled(!recording);
                photoButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * State 0 means idle: it hides the button and clears paused. State 1 shows the pause icon
     * while recording, and state 2 swaps in the paused icon without changing visibility. Any other
     * value does nothing.
     */
    private void setPauseState(int state) {
        if (state == 0) {
            paused = false;
            pauseButton.setVisibility(View.INVISIBLE);
        } else if (state == 1) {
            pauseButton.setVisibility(View.VISIBLE);
            pauseButton.setImageDrawable(getResources().getDrawable(R.mipmap.media_pause1));
        } else if (state == 2) {
            pauseButton.setImageDrawable(getResources().getDrawable(R.mipmap.media_pause2));
        }
    }

    /**
     * Splits seconds into hh:mm:ss; 3725 gives 1 hour, (3725-3600)/60 = 2 minutes and 5 seconds,
     * so "01:02:05".
     */
    private String formatTime(int totalSeconds) {
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds - hours * 3600) / 60;
        int seconds = totalSeconds - hours * 3600 - minutes * 60;
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }
}
