/*
 * Shows a floating overlay toolbar that captures the screen into a JPEG image or an MPEG-4 video
 * through a MediaProjection. getInstance builds one shared panel, inflates its layout and wires
 * its four buttons and its drag handling, and showPanel adds or removes it as an overlay window.
 * setMediaProjection must run before takeScreenshot or setRecording(true), which otherwise return
 * at once. Both capture paths mirror the screen into a VirtualDisplay whose surface feeds either
 * an ImageReader or a MediaRecorder. Recording ends through setRecording(false), which a strong
 * shake picked up by the accelerometer listener also triggers.
 */
package com.dravitix.screen;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaActionSound;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dravitix.R;
import com.dravitix.MainActivity;
import com.app.share.FileUtils2;
import com.app.share.PreferenceStore;
import com.app.share.AppState;
import com.app.share.BackgroundTask;
import com.app.share.ResolutionTable;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;

/**
 * The panel is its own click listener and its own accelerometer listener, and it is registered for
 * sensor events only while a recording runs.
 */
public class ScreenToolsPanel implements SensorEventListener, View.OnClickListener
{
    private Context context;
    public static String[] QUALITY_NAMES = { "低质量", "一般质量", "正常质量", "中等质量", "高等质量" };


    /**
     * Shared panel returned by getInstance and cleared by release, so the next getInstance after
     * release builds a new panel.
     */
    private static ScreenToolsPanel instance;
    private PreferenceStore settings;
    /**
     * Path of the last recording file, empty until prepareRecorder runs; the stop branch of
     * setRecording hands it to scanMediaFile.
     */
    private String outputPath = "";
    private ScreenshotPreview previewHelper = null;
    private LinearLayout panelView = null;
    private RelativeLayout touchPanel = null;
    private WindowManager windowManager = null;
    /**
     * Built anew each time showPanel(true) adds the window; the drag handler writes x and y into
     * it and pushes it back with updateViewLayout.
     */
    WindowManager.LayoutParams layoutParams = null;
    /**
     * Indexes 0 and 1 hold the finger position inside the panel at ACTION_DOWN; indexes 2 and 3
     * hold the raw screen position during ACTION_MOVE.
     */
    private float[] touchPoint = new float[4];

    private MediaProjection mediaProjection = null;
    private VirtualDisplay virtualDisplay = null;
    private ImageReader imageReader = null;
    private MediaActionSound shutterSound = null;

    private MediaRecorder mediaRecorder = null;
    /**
     * Width, height and density, copied from AppState when the panel is built; setRecording(true)
     * overwrites width and height to match the rotation, and screenshots use whatever values are
     * current.
     */
    private int[] screenSize = new int[]{ AppState.screenMetrics[0], AppState.screenMetrics[1], AppState.screenMetrics[2] };
    /**
     * Only index 0 is used; it is multiplied by 1024 before it reaches the encoder.
     */
    private int[] videoBitrate = new int[3];
    private int frameRate = 30;

    private SensorManager sensorManager = null;
    private Sensor accelerometer = null;
    /**
     * Previous accelerometer reading truncated to ints, so each new event can be compared against
     * it to detect a shake.
     */
    private int[] lastSensorValues = new int[3];
    private boolean panelShown = false;


    private ScreenToolsPanel()
    {
    }

    /**
     * The layout is inflated with the application context, but the given context is kept because
     * showPanel casts it to FragmentActivity.
     */
    private ScreenToolsPanel(Context context)
    {
        this.context = context;
        panelView = (LinearLayout) LayoutInflater.from(context.getApplicationContext()).inflate(R.layout.view_screen_tools, null);
        initViews();
    }

    /**
     * The context matters only on the first call; later calls return the existing panel whatever
     * they pass.
     */
    public static ScreenToolsPanel getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new ScreenToolsPanel(context);
        }
        return instance;
    }

    @Override
    public void onClick(View v)
    {
        // The settings and home buttons start activities from the application context, which
        // requires FLAG_ACTIVITY_NEW_TASK, and then hide the panel.
        switch (v.getId())
        {
            case R.id.screen_photo:// 截屏
                takeScreenshot();
                break;
            case R.id.screen_record:// 录屏
                // In this class a recording is stopped only by a shake or by a failed start.
                setRecording(true);
                break;
            case R.id.screen_sysset:// 设置
                Intent intent = new Intent(context,ScreenParamActivity.class);//进入设置界面
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.getApplicationContext().startActivity(intent);
                showPanel(false);
                break;
            case R.id.screen_home:// 主页
                Intent intent2 = new Intent(context, MainActivity.class);//进入应用主界面
                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.getApplicationContext().startActivity(intent2);
                showPanel(false);
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void initViews()
    {
        ImageView imageView = panelView.findViewById(R.id.screen_photo);// 截屏
        imageView.setOnClickListener(this);
        imageView = panelView.findViewById(R.id.screen_record);// 录屏
        imageView.setOnClickListener(this);
        imageView = panelView.findViewById(R.id.screen_sysset);// 设置
        imageView.setOnClickListener(this);
        imageView = panelView.findViewById(R.id.screen_home);//返回
        imageView.setOnClickListener(this);
        touchPanel = panelView.findViewById(R.id.screen_panel);
        // On ACTION_DOWN the offset inside the panel is stored; on ACTION_MOVE the window origin
        // becomes the raw finger position minus that offset, so the grabbed point stays under the
        // finger. Pressing at (20, 30) and moving to raw (500, 800) puts the window at (480, 770).
        touchPanel.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                {
                    touchPoint[0] = motionEvent.getX();
                    touchPoint[1] = motionEvent.getY();
                }
                else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE)
                {
                    touchPoint[2] = motionEvent.getRawX();
                    touchPoint[3] = motionEvent.getRawY();
                    layoutParams.x = (int) (touchPoint[2] - touchPoint[0]);
                    layoutParams.y = (int) (touchPoint[3] - touchPoint[1]);
                    windowManager.updateViewLayout(panelView, layoutParams);
                }
                return false;
            }
        });

        // These helpers are created once per panel, and ScreenshotPreview shares the same window
        // manager and shutter sound.
        shutterSound = new MediaActionSound();
        settings = new PreferenceStore(context);
        windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // This is null on devices without an accelerometer, and setShakeListening checks for that.
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        previewHelper = new ScreenshotPreview(context.getApplicationContext(), windowManager, shutterSound);
    }

    public void setMediaProjection(MediaProjection mediaProjection)
    {
        this.mediaProjection = mediaProjection;
    }

    public void showPanel(boolean show)
    {
        if (show)
        {
            // A second show while the panel is visible returns here, so addView is never repeated
            // on the same view.
            if (panelShown) return;

            layoutParams = new WindowManager.LayoutParams();
            // Overlay windows need TYPE_SYSTEM_ALERT before Android O and TYPE_APPLICATION_OVERLAY
            // from O on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            else
                layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            layoutParams.format = PixelFormat.RGBA_8888;
            // FLAG_NOT_FOCUSABLE leaves key input to whatever lies under the panel.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
            // Gravity is LEFT|TOP, so x and y are offsets from the screen's top-left corner. For
            // example, with screenMetrics[0] = 1080 and scale = 3, x = 1080 - 80 - 312 = 688;
            // with screenMetrics[1] = 1920, y = (1920 - 621) / 2 = 649.
            layoutParams.x = (int) (AppState.screenMetrics[0] - 80 - 104 * AppState.scale);
            layoutParams.y = (int) ((AppState.screenMetrics[1] - 207 * AppState.scale) / 2);
            windowManager.addView(panelView, layoutParams);
            panelView.setVisibility(View.VISIBLE);
            panelShown = true;
            //跳转到桌面
            ((FragmentActivity)context).moveTaskToBack(true);
        }
        else
        {
            windowManager.removeView(panelView);
            // Clearing the flag lets the next showPanel(true) add the view again with fresh layout
            // params.
            panelShown = false;
        }
    }

    /**
     * The setters follow the MediaRecorder state order: sources, then output format, then encoders
     * and sizes, then output file, then prepare. An exception is only printed, so a recorder that
     * never prepared makes start in setRecording throw, and that throw is turned into a stop.
     */
    private void prepareRecorder()
    {
        try
        {
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setOnErrorListener(new RecorderErrorListener());
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);//视频来源
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);//音频来源
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);//视频输出格式
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);//视频编码方式
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);//音频编码方式
            mediaRecorder.setVideoSize(screenSize[0], screenSize[1]);//视频尺寸
            mediaRecorder.setAudioChannels(2);//声道数
            // For a stored setting of 4000, the encoder gets 4,096,000 bits per second.
            mediaRecorder.setVideoEncodingBitRate(videoBitrate[0] * 1024);//设置比特率
            mediaRecorder.setAudioEncodingBitRate(42000);
            mediaRecorder.setAudioSamplingRate(16000);
            mediaRecorder.setVideoFrameRate(frameRate);//录制帧率
            // The path is kept in outputPath so the stop branch can have the file scanned.
            outputPath = FileUtils2.generateFileName(0);
            mediaRecorder.setOutputFile(outputPath);
            mediaRecorder.prepare();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Type 0 mirrors into the recorder surface and type 1 into the image reader, and any other
     * value creates nothing. The target must already exist, and the recorder surface is only valid
     * after prepare.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void createDisplayMirror(int type)
    {
        if (type == 0)
        {
            virtualDisplay = mediaProjection.createVirtualDisplay("MainScreen", screenSize[0], screenSize[1],
                    screenSize[2], DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    mediaRecorder.getSurface(), null, null);
        }
        else if (type == 1)
        {
            virtualDisplay = mediaProjection.createVirtualDisplay("MainScreen", screenSize[0], screenSize[1],
                    screenSize[2], DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    imageReader.getSurface(), null, null);
        }
    }

    /**
     * Success, failure and a stop request all meet in the finally block. A start with no
     * projection returns early, and because start is still true the finally block then does
     * nothing.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setRecording(boolean start)
    {
        try
        {
            if (start)
            {
                if (mediaProjection == null) return;
                panelView.setVisibility(View.INVISIBLE);

                // Zero or a negative stored value means no bitrate was chosen.
                videoBitrate[0] = settings.getInt("screen_bitsize");
                if (videoBitrate[0] <= 0)// 没有设置 视频码率
                {
                    // The lookup passes height and then width. It runs before the rotation update
                    // below, so it sees the size from construction or from the previous recording.
                    // With a range of 2000 to 6000 the default is 4000.
                    ResolutionTable.Resolution res = ResolutionTable.getInstance().findResolution(screenSize[1], screenSize[0]);
                    videoBitrate[0] = (res.minBitrate + res.maxBitrate) / 2;// 取中间值作为默认值
                }
                int rotation = windowManager.getDefaultDisplay().getRotation();// 获取屏幕朝向，旋转角度 这里只需要横竖屏
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
                {
                    screenSize[0] = AppState.screenMetrics[0];
                    screenSize[1] = AppState.screenMetrics[1];
                }
                else
                {
                    // 当屏幕旋转90度或者270，交换宽高尺寸(视频宽高不同)
                    screenSize[0] = AppState.screenMetrics[1];
                    screenSize[1] = AppState.screenMetrics[0];
                }

                // The recorder must be prepared before its surface can back the virtual display,
                // and the display must exist before start so frames arrive.
                prepareRecorder();
                createDisplayMirror(0);
                mediaRecorder.start();
                setShakeListening(true);
                shutterSound.play(MediaActionSound.START_VIDEO_RECORDING);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // 启动失败时按停止录制处理
            start = false;
        }
        finally
        {
            // Listeners are detached first so the error listener cannot reset the recorder in the
            // middle of teardown. The virtual display is released after the recorder, and the
            // toast and media scan run even when no recording existed, with outputPath then empty
            // or left over from before.
            if (!start)
            {
                panelView.setVisibility(View.VISIBLE);
                setShakeListening(false);
                if (mediaRecorder != null)
                {
                    mediaRecorder.setOnErrorListener(null);
                    mediaRecorder.setOnInfoListener(null);
                    mediaRecorder.setPreviewDisplay(null);
                    try
                    {
                        mediaRecorder.stop();
                    }
                    catch (RuntimeException ex)
                    {
                        // 没开始录制或已被错误监听器复位时 stop 会抛出，仍要往下释放
                        ex.printStackTrace();
                    }
                    // reset returns the recorder to its idle state before release frees it, and
                    // nulling the field lets the next start build a fresh one.
                    mediaRecorder.reset();
                    mediaRecorder.release();
                    mediaRecorder = null;
                }
                if (virtualDisplay != null)
                {
                    virtualDisplay.release();
                    virtualDisplay = null;
                }
                shutterSound.play(MediaActionSound.STOP_VIDEO_RECORDING);
                Toast.makeText(context.getApplicationContext(), "已经停止录制!", Toast.LENGTH_SHORT).show();
                FileUtils2.scanMediaFile(context, outputPath);
            }
        }
    }

    /**
     * On any recorder error the recorder is reset to idle; the later stop() then throws and is
     * caught in the finally block of setRecording.
     */
    class RecorderErrorListener implements MediaRecorder.OnErrorListener
    {
        @Override
        public void onError(MediaRecorder recorder, int what, int extra)
        {
            if (recorder != null)
            {
                try
                {
                    recorder.reset();
                }
                catch (Exception ex) { ex.printStackTrace(); }
            }
        }
    }

    /**
     * The ImageReader is made once, holds at most 2 images, and keeps the size that screenSize had
     * at that moment. Each shot creates its own virtual display, which onComplete releases.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void takeScreenshot()
    {
        try
        {
            if (mediaProjection == null) return;
            panelView.setVisibility(View.INVISIBLE);

            if (imageReader == null)
            {
                imageReader = ImageReader.newInstance(screenSize[0], screenSize[1], PixelFormat.RGBA_8888, 2);
            }
            createDisplayMirror(1);

            // call produces the saved path, onSuccess previews it, onComplete frees the display
            // and shows the panel again, and dispatchException cleans up after a failure before
            // passing it on.
            new BackgroundTask()
            {

                // These are task fields rather than locals so that dispatchException can close
                // whatever saveScreenshot left open when it threw.
                FileOutputStream outputStream = null;
                Image image = null;
                Bitmap bitmap = null;

                @Override
                public Object call() throws Exception
                {
                    return saveScreenshot();
                }

                @Override
                protected void onSuccess(Object obj)
                {
                    showPreview((String)obj);
                }

                @Override
                protected void onComplete()
                {
                    if (virtualDisplay != null)
                        virtualDisplay.release();
                    virtualDisplay = null;
                    panelView.setVisibility(View.VISIBLE);
                }

                @Override
                protected void dispatchException(Exception ex)
                {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                            outputStream = null;
                        } catch (Exception ex2) {
                            ex2.printStackTrace();
                        }
                    }
                    if (image != null) {
                        image.close();
                        image = null;
                    }
                    if (bitmap != null) {
                        bitmap.recycle();
                        bitmap = null;
                    }
                    super.dispatchException(ex);
                }

                public String saveScreenshot() throws Exception
                {
                    String savePath = "";

                    try
                    {
                        // The pause gives the newly created display time to deliver a frame.
                        // acquireLatestImage returns null if no frame has arrived yet, so it is
                        // asked again every 100 ms, for at most 2 s.
                        for (int i = 0; i < 20 && image == null; i++)
                        {
                            Thread.sleep(100);
                            image = imageReader.acquireLatestImage();
                        }
                        // If no frame came within the 20 tries, image is still null and getWidth
                        // throws a NullPointerException, which reaches dispatchException.
                        int width = image.getWidth();
                        int height = image.getHeight();
                        Image.Plane[] planes = image.getPlanes();
                        ByteBuffer buffer = planes[0].getBuffer();
                        int pixelStride = planes[0].getPixelStride();
                        int rowStride = planes[0].getRowStride();
                        // Rows can be wider than the image. With width 1080, pixelStride 4 and
                        // rowStride 4352, the padding is 32 bytes, so a 1088-pixel-wide bitmap
                        // takes the raw copy and is then cropped back to 1080.
                        int rowPadding = rowStride - pixelStride * width;
                        bitmap = Bitmap.createBitmap(width + rowPadding/pixelStride, height, Bitmap.Config.ARGB_8888);
                        bitmap.copyPixelsFromBuffer(buffer);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);

                        // Closing the image frees its slot in the reader, which holds at most 2.
                        image.close();

                        if (bitmap != null)
                        {
                            savePath = FileUtils2.generateFileName(2);
                            outputStream = new FileOutputStream(savePath);
                            if (outputStream != null)
                            {
                                // The bitmap is saved as JPEG at quality 100, the highest setting.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                                outputStream.flush();
                                outputStream.close();
                                outputStream = null;
                            }
                            bitmap.recycle();
                            bitmap = null;
                        }
                    }
                    catch (Exception ex) { throw ex; }

                    // The path stays empty only when no bitmap was produced.
                    return savePath;
                }

                protected void showPreview(String path)
                {
                    try
                    {
                        // An empty path skips both the preview and the media scan.
                        if (!path.equals(""))
                        {
                            previewHelper.show(path, screenSize[0], screenSize[1], true, true);
                            FileUtils2.scanMediaFile(context, path);
                        }
                    }
                    catch (Exception ex) { ex.printStackTrace(); }
                }
            }.execute();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }


    /**
     * The projection is stopped here, so capturing needs a new setMediaProjection. Clearing
     * instance makes the next getInstance construct a new panel.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void release()
    {
        if (mediaProjection != null)
        {
            mediaProjection.stop();
            mediaProjection = null;
        }

        if (imageReader != null)
        {
            imageReader.close();
            imageReader = null;
        }

        if (windowManager != null)
        {
            windowManager = null;

        }

        if (shutterSound != null)
        {
            shutterSound.release();
            shutterSound = null;
        }

        if (instance != null)
        {
            instance = null;
        }
    }

    public void setShakeListening(boolean start)
    {
        if (sensorManager == null || accelerometer == null) return;
        if (start)
        {
            // SENSOR_DELAY_NORMAL is enough for shake detection and keeps the event rate low while
            // recording.
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
        else
        {
            sensorManager.unregisterListener(this, accelerometer);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        if (event.sensor == null) return;
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
        {
            int x = (int) event.values[0];
            int y = (int) event.values[1];
            int z = (int) event.values[2];
            int deltaX = Math.abs(lastSensorValues[0] - x);
            int deltaY = Math.abs(lastSensorValues[1] - y);
            int deltaZ = Math.abs(lastSensorValues[2] - z);
            //每次判断都会需要上次的数据
            double delta = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ);
            if(delta > 15)//当摇动幅度较大时停止录制
            {
                // Resetting to zeros makes the next recording start its comparison from the same
                // baseline.
                lastSensorValues[2] = lastSensorValues[1] = lastSensorValues[0] = 0;
                setRecording(false);
            }
            else
            {
                //当数值变化不大时，当前的成为上次的值，然后等待下次的变化
                lastSensorValues[0] = x;
                lastSensorValues[1] = y;
                lastSensorValues[2] = z;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {

    }
}
