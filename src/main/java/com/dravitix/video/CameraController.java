/*
 * Runs one android.hardware.Camera for preview, still photos and MP4 recording in segments, and
 * turns accelerometer jolts and device orientation into refocusing and output rotation. The
 * constructor opens camera id 0 with parameters from AppState screen metrics and PreferenceStore
 * sizes. After that, beginPreview must get a SurfaceTexture, which is kept so switchCamera and
 * stopRecording can release, reopen and restart the preview on it. The cameraInfo array is shared
 * state: switchCamera and onOrientationChanged write the camera id and rotation, and openCamera,
 * prepareRecorder and takePhoto read the rotation. Each startRecording adds a segment path to
 * recordedPaths, which stopRecording finalizes in mode 0.
 */
package com.dravitix.video;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.view.OrientationEventListener;

import com.app.share.AppState;
import com.app.share.FileUtils2;
import com.app.share.ImageUtils;
import com.app.share.PreferenceStore;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraController
        extends OrientationEventListener
        implements SensorEventListener
{
    /**
     * The orientation listener runs at SENSOR_DELAY_NORMAL, and the camera is opened right away,
     * so the device must be free when this object is built. If Camera.open throws, the exception
     * is printed and camera stays null, which the preview, focus and photo methods check for.
     */
    public CameraController(Context context)
    {
        super(context, SensorManager.SENSOR_DELAY_NORMAL);
        localContext = context;
        prefs = new PreferenceStore(localContext);
        sensorManager = ((SensorManager)localContext.getSystemService(Context.SENSOR_SERVICE));
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // The array starts on camera id 0 with rotation 90, the same pair that switchCamera swaps
        // for id 1 and 270.
        cameraInfo[0] = Camera.getNumberOfCameras();
        cameraInfo[1] = 0;
        cameraInfo[2] = 90;
        openCamera();
    }

    public void setRecordListener(CameraController.RecordCallback listener)
    {
        recordListener = listener;
    }

    public void setPhotoListener(CameraController.PhotoCallback listener)
    {
        photoListener = listener;
    }

    public void setFocusListener(CameraController.FocusCallback listener)
    {
        focusListener = listener;
    }

    // [0] = number of cameras, [1] = current camera id, [2] = rotation in degrees
    public int[] getCameraInfo()
    {
        return cameraInfo;
    }

    /**
     * Returns without change when fewer than two cameras exist. A rotation of 0 or 180 written by
     * onOrientationChanged matches neither branch and is kept. The reopen needs a texture from an
     * earlier beginPreview, or the preview stays stopped.
     */
    public void switchCamera()
    {
        if(cameraInfo[0] < 2)
        {
            return;
        }

        if(cameraInfo[1] == 0)
        {
            cameraInfo[1] = 1;
        }
        else if(cameraInfo[1] == 1)
        {
            cameraInfo[1] = 0;
        }

        if(cameraInfo[2] == 90)
        {
            cameraInfo[2] = 270;
        }
        else if(cameraInfo[2] == 270)
        {
            cameraInfo[2] = 90;
        }

        restartPreview();
    }

    /**
     * The old camera must be released before Camera.open can take the device again; beginPreview
     * then reuses the stored texture and returns false if there is none.
     */
    private void restartPreview()
    {
        releaseCamera();
        openCamera();
        beginPreview(previewTexture);
    }

    /**
     * A saved size is used unless its width is zero or less or forceDefaultSizes is set. In that
     * case the picture size comes from the screen and the video size from the sorted supported
     * list. Exceptions are printed and swallowed, so parameters set before the failure point are
     * not applied.
     */
    private void openCamera()
    {
        try {
            camera = Camera.open(cameraInfo[1]);
            Camera.Parameters parameters = camera.getParameters();
            int[] previewSize = {AppState.screenMetrics[0], AppState.screenMetrics[1]};
            // The preview and default picture sizes take screenMetrics[1] as width and [0] as
            // height.
            parameters.setPreviewSize(previewSize[1], previewSize[0]);
            // pictureSizes and videoSizes are static, so they hold the lists of the most recently
            // opened camera for every instance.
            pictureSizes = parameters.getSupportedPictureSizes();
            pictureSize[0] = prefs.getInt("picture_size_width");
            pictureSize[1] = prefs.getInt("picture_size_height");
            if ((pictureSize[0] <= 0) || (forceDefaultSizes))
            {
                pictureSize[0] = AppState.screenMetrics[1];
                pictureSize[1] = AppState.screenMetrics[0];
            }

            parameters.setPictureSize(pictureSize[0], pictureSize[1]);
            videoSizes = parameters.getSupportedVideoSizes();
            // null means video is recorded at the preview sizes
            if(videoSizes == null)
            {
                videoSizes = parameters.getSupportedPreviewSizes();
            }
            // square sizes are not offered for recording
            for(int i = 0; i < videoSizes.size(); ++i)
            {
                if(videoSizes.get(i).width == videoSizes.get(i).height)
                {
                    videoSizes.remove(i);
                    // Removing entry i shifts the next entry into slot i, so i steps back to test
                    // that entry too.
                    --i;
                }
            }

            // Sorts ascending by width, and by height where widths are equal, so the middle pick
            // below lands on a medium size.
            Collections.sort(videoSizes, new Comparator()
            {
                @Override
                public int compare(Object first, Object second)
                {
                    return this.compareSizes(((Camera.Size)first), ((Camera.Size)second));
                }

                public int compareSizes(Camera.Size first, Camera.Size second)
                {
                    return ((first.width > second.width) || (first.width == second.width)
                            && (first.height > second.height)) ? 1 : -1;
                }
            });
            videoSize[0] = prefs.getInt("video_size_width");
            videoSize[1] = prefs.getInt("video_size_height");
            if((videoSize[0] <= 0) || (forceDefaultSizes))
            {
                if(videoSizes != null && (videoSizes.size() > 0))
                {
                    // Example: five sizes give middle 5 / 2 = 2, the third smallest; four sizes
                    // also give 2, the upper of the two middle entries.
                    int middle = videoSizes.size() / 2;
                    videoSize[0] = videoSizes.get(middle).width;
                    videoSize[1] = videoSizes.get(middle).height;
                }
                else
                {
                    videoSize[0] = 640;
                    videoSize[1] = 480;
                }
            }

            // The range is in frames per second times 1000, so 30 fps sets both ends to 30000, a
            // fixed rate.
            parameters.setPreviewFpsRange(frameRate * 1000, 1000 * frameRate);
            parameters.setPreviewFrameRate(frameRate);
            parameters.setPictureFormat(ImageFormat.JPEG);
            parameters.setPreviewFormat(ImageFormat.NV21);
            parameters.setSceneMode("auto");
            parameters.setWhiteBalance("auto");
            parameters.setFlashMode("auto");
            parameters.setExposureCompensation(0);
            parameters.set("iso", "auto");
            parameters.set("brightness", "middle");
            parameters.set("brightness_value", "middle");
            // maxZoom stays 0 when zoom is unsupported, which makes adjustZoom return at once.
            if(parameters.isZoomSupported())
            {
                maxZoom = parameters.getMaxZoom();
            }

            parameters.setZoom(0);
            // JPEGs are tagged with the rotation current at open time, while the on-screen preview
            // stays turned by 90 for either camera.
            parameters.setRotation(cameraInfo[2]);
            camera.setDisplayOrientation(90);
            camera.setParameters(parameters);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Unlocks the camera so MediaRecorder can drive it, then configures it in the order
     * MediaRecorder requires: sources, then output format, then encoders, size and rates.
     * startRecording sets the output file, prepares and starts. If unlock throws, recorder keeps
     * its previous value.
     */
    private void prepareRecorder()
    {
        try
        {
            camera.unlock();
            videoBitrate = prefs.getInt("byte_size");
            if(videoBitrate <= 0 || forceDefaultSizes)
            {
                videoBitrate = 1000;
            }

            recorder = new MediaRecorder();
            recorder.setCamera(camera);
            recorder.setOnErrorListener(new CameraController.RecorderErrorListener());
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setVideoSize(videoSize[0], videoSize[1]);
            recorder.setAudioChannels(2);
            // Bitrate is videoBitrate in units of 1024 bit/s: the default 1000 gives 1,024,000.
            recorder.setVideoEncodingBitRate(videoBitrate * 1024);
            recorder.setAudioEncodingBitRate(48000);
            recorder.setAudioSamplingRate(96000);
            recorder.setVideoFrameRate(frameRate);
            // The hint is taken from the rotation at preparation time, so turning the device
            // during a recording does not change that file.
            recorder.setOrientationHint(cameraInfo[2]);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Re-reads saved sizes and bitrate for the camera that is already open, ignoring
     * forceDefaultSizes. Only the picture size reaches the camera at once; video size and bitrate
     * apply at the next prepareRecorder. camera must not be null here, since it is used outside
     * any try.
     */
    public void reloadSizes()
    {
        pictureSize[0] = prefs.getInt("picture_size_width");
        pictureSize[1] = prefs.getInt("picture_size_height");
        if(pictureSize[0] <= 0)
        {
            pictureSize[0] = AppState.screenMetrics[1];
            pictureSize[1] = AppState.screenMetrics[0];
        }

        Camera.Parameters parameters = camera.getParameters();
        parameters.setPictureSize(pictureSize[0], pictureSize[1]);
        camera.setParameters(parameters);
        videoSize[0] = prefs.getInt("video_size_width");
        videoSize[1] = prefs.getInt("video_size_height");
        if(videoSize[0] <= 0)
        {
            // Uses the static list as sorted by the last openCamera.
            if(videoSizes != null && (videoSizes.size() > 0))
            {
                int middle = videoSizes.size() / 2;
                videoSize[0] = videoSizes.get(middle).width;
                videoSize[1] = videoSizes.get(middle).height;
            }
            else
            {
                videoSize[0] = 640;
                videoSize[1] = 480;
            }
        }

        videoBitrate = prefs.getInt("byte_size");
        if(videoBitrate <= 0)
        {
            videoBitrate = 1000;
        }
    }

    /**
     * The focusing flag blocks overlapping requests and also makes onSensorChanged drop events
     * until the callback clears it. onFocusEnd follows whether or not focusing succeeded.
     */
    public void startAutoFocus()
    {
        if(camera == null || (this.focusing))
        {
            return;
        }

        focusing = true;
        if(focusListener != null)
        {
            focusListener.onFocusStart();
        }

        camera.autoFocus(new Camera.AutoFocusCallback()
        {
            @Override
            public void onAutoFocus(boolean success, Camera focusedCamera)
            {
                camera.cancelAutoFocus();
                focusing = false;
                if(focusListener != null)
                {
                    focusListener.onFocusEnd();
                }
            }
        });
    }

    // direction 0 zooms in, 1 zooms out
    public void adjustZoom(int direction)
    {
        // Each call moves zoom by 2 and clamps it to 0..maxZoom. Example: maxZoom 10 and zoom 9
        // with direction 0 gives 11, stored as 10. Any other direction leaves zoom unchanged but
        // still writes the parameters.
        if(maxZoom <= 0)
        {
            return;
        }

        try
        {
            Camera.Parameters parameters = camera.getParameters();
            int zoom = parameters.getZoom();
            if(direction == 0)
            {
                zoom += 2;
            }
            else if(direction == 1)
            {
                zoom += -2;
            }

            if(zoom > maxZoom)
            {
                zoom = maxZoom;
            }
            else if(zoom < 0)
            {
                zoom = 0;
            }

            parameters.setZoom(zoom);
            camera.setParameters(parameters);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only after the preview has started and an auto focus was requested. The texture
     * is stored before use, so restartPreview can retry with it even if this attempt fails.
     */
    public boolean beginPreview(SurfaceTexture texture)
    {
        boolean started = false;
        if(texture == null || (camera == null))
        {
            return started;
        }

        try
        {
            previewTexture = texture;
            camera.setPreviewTexture(texture);
            camera.startPreview();
            startAutoFocus();
            return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return started;
    }

    /**
     * Stops frames without releasing the camera, so parameters and the texture stay in place for
     * resumePreview.
     */
    public void pausePreview()
    {
        try
        {
            if(camera == null)
            {
                return;
            }

            camera.stopPreview();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public void resumePreview()
    {
        try
        {
            if(camera == null)
            {
                return;
            }

            camera.startPreview();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public String getLastFilePath()
    {
        return lastFilePath;
    }

    /**
     * Read only by openCamera and prepareRecorder, so the setting takes effect at the next camera
     * open or recording.
     */
    public void setForceDefaultSizes(boolean force)
    {
        forceDefaultSizes = force;
    }

    /**
     * The recorder goes first because it uses the camera, and lock takes the camera back from
     * MediaRecorder before release. released is set only when no exception occurs, and openCamera
     * does not set it back.
     */
    public void releaseCamera()
    {
        try
        {
            if(recorder != null)
            {
                // Detaching the listener first keeps an error callback from resetting a recorder
                // that is being released.
                recorder.setOnErrorListener(null);
                recorder.release();
            }

            recorder = null;
            if(camera != null)
            {
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.lock();
                camera.release();
                camera = null;
            }

            released = true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * On success a new segment file is recording and its path is appended to recordedPaths; the
     * path is added only once start returns.
     */
    public boolean startRecording()
    {
        boolean started = false;
        try
        {
            prepareRecorder();
            // A null recorder means prepareRecorder failed before creating one; failures after
            // that come from prepare or start and land in the catch.
            if(recorder == null)
            {
                return started;
            }

            lastFilePath = FileUtils2.generateFileName(0);
            recorder.setOutputFile(lastFilePath);
            recorder.prepare();
            recorder.start();
            started = true;
            recordedPaths.add(lastFilePath);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // A recorder that failed to prepare or start is released and the camera locked again,
            // so the next attempt builds a fresh one.
            if(recorder != null)
            {
                recorder.release();
                recorder = null;
                camera.lock();
            }
        }

        return started;
    }

    /**
     * Ends the current segment, hands the camera back and reopens it through restartPreview. The
     * record listener is called at once, so with several segments it gets the last segment's path
     * before the merge callback updates lastFilePath. In modes other than 0 recordedPaths is kept,
     * and later recordings add more segments.
     */
    public void stopRecording()
    {
        try
        {
            if(recorder != null)
            {
                try
                {
                    recorder.stop();
                }
                catch(RuntimeException e)
                {
                    // Stopping before any data was recorded throws and leaves no valid segment;
                    // the recorder is still reset and released below.
                    e.printStackTrace();
                    // The failed segment's path is dropped so it is not passed to the merge.
                    recordedPaths.remove(lastFilePath);
                }
                recorder.reset();
                recorder.release();
                recorder = null;
                camera.lock();
                restartPreview();
            }

            if(mode == 0)
            {
                // With zero or one path the list is emptied and lastFilePath is scanned. Zero
                // happens when the only segment was removed above; lastFilePath still names it.
                if(recordedPaths.size() <= 1)
                {
                    recordedPaths.clear();
                    FileUtils2.scanMediaFile(localContext, lastFilePath);
                }
                else
                {
                    // several segments were recorded: merge them into one file
                    final String mergedPath = FileUtils2.generateFileName(0);
                    // The merge runs asynchronously; lastFilePath changes and the list empties
                    // only when its callback runs.
                    VideoMerger.mergeFilesAsync(localContext, recordedPaths, mergedPath, new AppState.DownloadCompleteCallback()
                            {
                                @Override
                                public void onDownloadComplete() {
                                    lastFilePath = (mergedPath);
                                    recordedPaths.clear();
                                    FileUtils2.scanMediaFile(localContext, lastFilePath);
                                }
                            });
                }
            }

            if(recordListener != null)
            {
                recordListener.onRecordFinished(lastFilePath);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Only 0 is tested: it finalizes segments on each stop, and every other value keeps them for
     * later stops.
     */
    public void setMode(int newMode)
    {
        mode = newMode;
    }

    /**
     * The current rotation is reapplied before capture, since it may have changed since
     * openCamera; if that fails the picture is still taken. The shutter and raw callbacks are
     * empty, and only the JPEG callback writes data.
     */
    public void takePhoto()
    {
        if(camera == null)
        {
            return;
        }

        try
        {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setRotation(cameraInfo[2]);
            camera.setParameters(parameters);
        }
        catch (Exception exception) {
            // Do nothing
        }
        camera.takePicture(new Camera.ShutterCallback()
        {
            @Override
            public void onShutter()
            {
            }
        }, new Camera.PictureCallback()
        {
            @Override
            public void onPictureTaken(byte[] data, Camera pictureCamera)
            {
            }
        }, new Camera.PictureCallback()
        {
            @Override
            public void onPictureTaken(final byte[] data, Camera pictureCamera)
            {
                if(data == null)
                {
                    return;
                }

                FileOutputStream stream = null;
                try
                {
                    // Photos are named with generateFileName(2) and videos with 0.
                    lastFilePath = FileUtils2.generateFileName(2);
                    stream = new FileOutputStream(lastFilePath);
                    stream.write(data);
                    stream.flush();
                    stream.close();
                    // The EXIF angle is read back from the file just written, and the file is
                    // rotated only for a positive angle.
                    int rotation = ImageUtils.getExifRotation(lastFilePath);
                    if(rotation > 0)
                    {
                        ImageUtils.rotateImageFile(rotation, lastFilePath);
                    }

                    // Preview stops once a picture is taken, so it is restarted here before the
                    // listener learns the path.
                    camera.startPreview();
                    if(photoListener != null)
                    {
                        photoListener.onPhotoTaken(lastFilePath);
                    }

                    FileUtils2.scanMediaFile(localContext, lastFilePath);
                }
                catch(Exception e)
                {
                    // The success path already closed the stream, so this close only matters when
                    // writing or the later steps failed.
                    if(stream != null)
                    {
                        try
                        {
                            stream.close();
                        }
                        catch(Exception closeError)
                        {
                            closeError.printStackTrace();
                        }
                    }

                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    // A strong movement followed by 500 ms of calm triggers a new auto focus.
    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // Events that arrive during a focus are dropped, so jolts during focusing are not counted.
        if(event.sensor == null || (focusing))
        {
            return;
        }

        if(event.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
        {
            return;
        }

        // Readings are cut to whole m/s², so a change smaller than 1 on an axis can vanish.
        int accelX = ((int)event.values[0]);
        int accelY = ((int)event.values[1]);
        int accelZ = ((int)event.values[2]);
        calendar = Calendar.getInstance();
        long now = calendar.getTimeInMillis();
        int deltaX = Math.abs(lastAccel[0] - accelX);
        int deltaY = Math.abs(lastAccel[1] - accelY);
        int deltaZ = Math.abs(lastAccel[2] - accelZ);
        // Example: previous (0, 9, 0) and now (6, 2, 5) give deltas 6, 7, 5 and sqrt(110) ≈ 10.5,
        // which counts as a jolt. Because lastAccel starts at zero, a device at rest reading (0,
        // 9, 0) gives exactly 9 on the first event and counts too.
        if(Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) >= 9.0)
        {
            shakeState = 2;
            lastShakeTime = now;
        }

        // Refocus fires on the first event more than 500 ms after the latest jolt; each new jolt
        // moves lastShakeTime forward and restarts the wait.
        if ((shakeState == 2) && now - lastShakeTime > 500L) {

            shakeState = 0;
            // The current reading is not stored before returning, so the next event is compared
            // against zero.
            lastAccel[0] = 0;
            lastAccel[1] = 0;
            lastAccel[2] = 0;
            lastShakeTime = now;
            startAutoFocus();
            return;
        }

        lastAccel[0] = accelX;
        lastAccel[1] = accelY;
        lastAccel[2] = accelZ;
    }

    /**
     * Orientation events are turned on only when requested and supported; any other case turns
     * them off.
     */
    public void setOrientationEnabled(boolean enabled)
    {
        if (enabled && canDetectOrientation())
        {
            enable();
            return;
        }

        disable();
    }

    // Maps the device orientation to the rotation used for pictures and recordings.
    @Override
    public void onOrientationChanged(int orientation)
    {

        // Example: 100 gives 180; 200 gives 270 on camera 0 and 90 on camera 1; 300 gives 0; 10 or
        // 350 gives 90 on camera 0 and 270 on camera 1. The value is only stored and reaches
        // output at the next takePhoto, prepareRecorder or openCamera.
        if (orientation == ORIENTATION_UNKNOWN)
        {
            return;
        }

        if (orientation > 45 && (orientation <= 315))
        {
            if (orientation > 45 && (orientation <= 135))
            {
                cameraInfo[2] = 180;
            }
            else if (orientation > 135 && (orientation <= 225))
            {
                cameraInfo[2] = cameraInfo[1] == 0 ? 270 : 90;
            }
            else if (orientation > 225 && (orientation <= 315))
            {
                cameraInfo[2] = 0;
            }
        }
        else
        {

            cameraInfo[2] = cameraInfo[1] == 0 ? 90 : 270;
        }
    }

    public static String[] bitrateLabels;
    public static int[] bitrates;
    public static List<Camera.Size> pictureSizes;
    public static List<Camera.Size> videoSizes;
    private Camera camera = null;
    /**
     * getCameraInfo returns this same array, so callers see later changes and their writes alter
     * the controller's state.
     */
    private int[] cameraInfo = new int[3];
    Calendar calendar;
    private int frameRate = 30;
    /**
     * Shared by startAutoFocus, its callback and onSensorChanged.
     */
    private boolean focusing = false;
    private FocusCallback focusListener = null;
    private boolean forceDefaultSizes = false;
    /**
     * Holds the latest photo, segment or merged file path; it starts empty.
     */
    private String lastFilePath = "";
    private int[] lastAccel = new int[3];
    private long lastShakeTime = 0L;
    private Context localContext;
    private Sensor accelerometer = null;
    private int videoBitrate = 0;
    private int maxZoom = 0;
    private int mode = 0;
    private PhotoCallback photoListener = null;
    private int[] pictureSize = new int[2];
    private SurfaceTexture previewTexture = null;
    private PreferenceStore prefs;
    private int[] videoSize = new int[2];
    /**
     * Segment files recorded since the last finalization in mode 0.
     */
    private List<String> recordedPaths = new ArrayList<>();
    private MediaRecorder recorder = null;
    private RecordCallback recordListener = null;
    public boolean released = false;

    private SensorManager sensorManager = null;

    /**
     * Only 0 and 2 are used; 2 means a jolt is waiting out 500 ms of calm.
     */
    private int shakeState = 0;
    private int spare = 0;

    public interface RecordCallback
    {
        void onRecordFinished(String path);
    }

    public interface PhotoCallback
    {
        void onPhotoTaken(String path);
    }

    public interface FocusCallback
    {
        void onFocusStart();

        void onFocusEnd();
    }

    /**
     * Resets the failing recorder in place but leaves the recorder field set, so stopRecording
     * still stops and releases that recorder.
     */
    class RecorderErrorListener implements MediaRecorder.OnErrorListener
    {
        @Override
        public void onError(MediaRecorder failedRecorder, int what, int extra)
        {
            if(failedRecorder != null)
            {
                try
                {
                    failedRecorder.reset();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

            }
        }
    }

    static
    {
        // bitrates and bitrateLabels are parallel arrays of 11 entries each, where index i of one
        // goes with index i of the other.
        CameraController.bitrates = new int[]{
                100, 300, 500, 800, 1000, 1500, 2000, 2500, 3000, 3500,
                4000}; // 4M
        CameraController.bitrateLabels = new String[]{
                "100K(176X144)", "300K(352X288)", "500K(480X320)", "800K(640X480)", "1M(864X480)", "1.5M(1280X720 常规)", "2M(1280X720 中等)", "2.5M(1280X720 高等)", "3M(1920X1080 常规)", "3.5M(1920X1080 中等)", "4M(1920X1080 高等)"};
    }


}
