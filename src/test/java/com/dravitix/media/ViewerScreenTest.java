/*
 * Tests the photo viewer, its crop screen and the floating screen-capture panel under Robolectric.
 * Viewer tests write real JPEGs, open DisplayImageActivity with a file list and drive it with
 * synthesized drags, double taps and pinches. They then check the image matrix, the current pager
 * page and the returned result, feeding crop results back with receiveResult. Panel tests grant a
 * fake projection token, find the panel among the window manager's added views, and check
 * MediaRecorder state and bitrate, stopping each recording with a strong accelerometer event. The
 * Mirror and Pixels shadows supply a virtual display that paints one blue frame and an image plane
 * for it, and StrictRecorder makes stop fail outside recording.
 */
package com.dravitix.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.app.share.AppState;
import com.app.share.PreferenceStore;
import com.dravitix.MainActivity;
import com.dravitix.R;
import com.dravitix.TestSupport;
import com.dravitix.photoview.DisplayImageActivity;
import com.dravitix.photoview.DisplayImageAdapter;
import com.dravitix.photoview.ImgCropActivity;
import com.dravitix.photoview.PhotoView;
import com.dravitix.screen.ScreenParamActivity;
import com.dravitix.screen.ScreenToolsPanel;
import com.isseiaoki.simplecropview.CropImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** Issue 15: the image viewer and crop, and the screen capture panel. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ViewerScreenTest.Mirror.class, ViewerScreenTest.Pixels.class })
public class ViewerScreenTest {

    // ---------------- image viewer ----------------

    private static String picture(String name, int width, int height) throws Exception {
        // Writes into AppState.folderPaths[2]. A fresh TYPE_INT_RGB image is all zero, so each
        // picture is a black JPEG of the given size, which is enough for the size checks.
        File f = new File(AppState.folderPaths[2], name);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f.getPath();
    }

    private static String size(String path) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        return o.outWidth + "x" + o.outHeight;
    }

    private static MotionEvent touch(long down, long at, int action, float x, float y) {
        // Builds a single-pointer event whose time is `at` ms after the gesture's down time, with
        // meta state 0.
        return MotionEvent.obtain(down, down + at, action, x, y, 0);
    }

    /** One finger from (x0,y0) to (x1,y1) in ten steps of 10 ms. */
    private static void drag(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(touch(t, 0, MotionEvent.ACTION_DOWN, x0, y0));
        for (int i = 1; i <= 10; i++) {
            // Step i moves i tenths of the way, so the tenth move lands on the end point. The up
            // event follows at 110 ms.
            v.dispatchTouchEvent(touch(t, 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10));
        }
        v.dispatchTouchEvent(touch(t, 110, MotionEvent.ACTION_UP, x1, y1));
    }

    // A 50 ms tap at the view's centre. Two of these taps 150 ms apart make up the double tap used
    // below.
    private static void tap(View v, long t) {
        v.dispatchTouchEvent(touch(t, 0, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f));
        v.dispatchTouchEvent(touch(t, 50, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f));
    }

    // Finger 0 sits span/2 left of (cx, cy) and every other finger sits span/2 right of it, all at
    // height cy. With count 1, only the left finger is present.
    private static MotionEvent fingers(long down, long at, int action, int count, float cx, float cy, float span) {
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[count];
        for (int k = 0; k < count; k++) {
            p[k] = new MotionEvent.PointerProperties();
            p[k].id = k;
            p[k].toolType = MotionEvent.TOOL_TYPE_FINGER;
            c[k] = new MotionEvent.PointerCoords();
            c[k].x = cx + (k == 0 ? -span / 2 : span / 2);
            c[k].y = cy;
        }
        // After the pointer arrays come meta state 0, button state 0, x and y precision 1, device
        // id 0, edge flags 0, the touchscreen source and flags 0.
        return MotionEvent.obtain(down, down + at, action, count, p, c, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** Two fingers level with the view's centre, their distance going from `from` to `to`. */
    private static void pinch(View v, float from, float to) {
        long t = SystemClock.uptimeMillis();
        float cx = v.getWidth() / 2f, cy = v.getHeight() / 2f;
        // Pointer index 1 shifted into the action's index bits, marking the second finger in
        // POINTER_DOWN and POINTER_UP.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // One finger goes down, and the second joins at 10 ms. Ten moves then change the span
        // evenly, and the second and first fingers lift at 130 and 140 ms.
        v.dispatchTouchEvent(fingers(t, 0, MotionEvent.ACTION_DOWN, 1, cx, cy, from));
        v.dispatchTouchEvent(fingers(t, 10, MotionEvent.ACTION_POINTER_DOWN | second, 2, cx, cy, from));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(fingers(t, 10 + 10 * i, MotionEvent.ACTION_MOVE, 2, cx, cy, from + (to - from) * i / 10));
        }
        v.dispatchTouchEvent(fingers(t, 130, MotionEvent.ACTION_POINTER_UP | second, 2, cx, cy, to));
        v.dispatchTouchEvent(fingers(t, 140, MotionEvent.ACTION_UP, 1, cx, cy, to));
    }

    private static float scaleOf(ImageView v) {
        float[] m = new float[9];
        v.getImageMatrix().getValues(m);
        // Horizontal scale of the drawn image, read from the view's image matrix.
        return m[Matrix.MSCALE_X];
    }

    private static DisplayImageActivity view(Intent intent) {
        return Robolectric.buildActivity(DisplayImageActivity.class, intent).setup().get();
    }

    private static PhotoView shown(DisplayImageActivity view) {
        ViewPager pager = view.findViewById(R.id.dsimage_viewpage);
        // The page for the current item. Its bitmap is set after setup returns, hence the wait for
        // a BitmapDrawable.
        PhotoView photo = (PhotoView) ((DisplayImageAdapter) pager.getAdapter()).getCurrentView();
        TestSupport.idleUntil(() -> photo.getDrawable() instanceof BitmapDrawable);
        return photo;
    }

    @Test
    public void viewerSwipesZoomsCropsAndReturnsTheCropToTheSelectingScreen() throws Exception {
        MainActivity main = TestSupport.start();
        String a = picture("a.jpg", 200, 100), b = picture("b.jpg", 160, 120);
        // 本地图片选择界面打开查看器的方式
        Intent intent = new Intent(main, DisplayImageActivity.class)
                .putStringArrayListExtra("FILELIST", new ArrayList<>(Arrays.asList("file://" + a, "file://" + b)))
                .putExtra("CURINDEX", 1).putExtra("PARENTTYPE", "select");
        DisplayImageActivity view = view(intent);
        ViewPager pager = view.findViewById(R.id.dsimage_viewpage);
        // CURINDEX 1 opens the viewer on b.jpg, and PARENTTYPE select shows the confirm button.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, view.findViewById(R.id.dsimage_yes).getVisibility());
        shown(view);
        // A 250 px drag to the right pages back to a.jpg. The one-second idle lets the page scroll
        // settle before the zoom checks.
        drag(pager, 50, 200, 300, 200);
        assertEquals(0, pager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        PhotoView photo = shown(view);
        // fit is the scale at which the 200x100 picture is first shown.
        float fit = scaleOf(photo);
        long t = SystemClock.uptimeMillis();
        // Two taps 150 ms apart form a double tap, which zooms to 2.5 times the fit scale.
        tap(photo, t);
        tap(photo, t + 150);
        assertEquals(fit * 2.5f, scaleOf(photo), 0.01f);
        // Moving the fingers from 300 px to 200 px apart zooms out, and the scale must land
        // between fit and 2.3 times fit.
        pinch(photo, 300, 200);
        assertTrue(scaleOf(photo) + " after pinching in from " + fit * 2.5f, scaleOf(photo) > fit && scaleOf(photo) < fit * 2.3f);

        // The crop is requested for the page now shown, a.jpg, not the page the viewer opened on.
        view.findViewById(R.id.dsimage_cut).performClick();
        Intent cropIntent = shadowOf(view).getNextStartedActivityForResult().intent;
        assertEquals("file://" + a, cropIntent.getStringExtra("FILEPATH"));
        ImgCropActivity crop = Robolectric.buildActivity(ImgCropActivity.class, cropIntent).setup().get();
        CropImageView frame = crop.findViewById(R.id.imgcrop_view);
        TestSupport.idleUntil(() -> frame.getDrawable() instanceof BitmapDrawable);
        float[] m = new float[9];
        frame.getImageMatrix().getValues(m);
        // 把框的右下角往左上拖：框成为图片的一半大小
        float right = m[Matrix.MTRANS_X] + 200 * m[Matrix.MSCALE_X] + frame.getPaddingLeft();
        float bottom = m[Matrix.MTRANS_Y] + 100 * m[Matrix.MSCALE_Y] + frame.getPaddingTop();
        // Dragging that corner 120x60 image pixels up and to the left should leave an 80x40 frame,
        // the size the saved crop must have.
        drag(frame, right, bottom, right - 120 * m[Matrix.MSCALE_X], bottom - 60 * m[Matrix.MSCALE_Y]);
        crop.findViewById(R.id.imgcrop_cut).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        String cropped = shadowOf(crop).getResultIntent().getStringExtra("NEWPATH");
        assertEquals("80x40", size(cropped));

        // Hands the crop result back. Confirming then returns the cropped file's path, with
        // AppState.requestCodeOther as the result code.
        shadowOf(view).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        view.findViewById(R.id.dsimage_yes).performClick();
        assertEquals(AppState.requestCodeOther, shadowOf(view).getResultCode());
        assertEquals(cropped, shadowOf(view).getResultIntent().getStringExtra("NEWPATH"));
    }

    @Test
    public void aCropBelongsToItsPageAFailedCropIsNoResultAndANewListRebuildsThePages() throws Exception {
        MainActivity main = TestSupport.start();
        String a = picture("a.jpg", 200, 100), b = picture("b.jpg", 160, 120), c = picture("c.jpg", 120, 90);
        ArrayList<String> files = new ArrayList<>(Arrays.asList("file://" + a, "file://" + b, "file://" + c));
        DisplayImageActivity view = view(new Intent(main, DisplayImageActivity.class)
                .putStringArrayListExtra("FILELIST", files).putExtra("PARENTTYPE", "select"));
        ViewPager pager = view.findViewById(R.id.dsimage_viewpage);
        shown(view);
        // 裁剪第一张，翻到第二张再确定：选中的是第二张
        view.findViewById(R.id.dsimage_cut).performClick();
        Intent cropIntent = shadowOf(view).getNextStartedActivityForResult().intent;
        ImgCropActivity crop = Robolectric.buildActivity(ImgCropActivity.class, cropIntent).setup().get();
        TestSupport.idleUntil(() -> ((CropImageView) crop.findViewById(R.id.imgcrop_view)).getDrawable() instanceof BitmapDrawable);
        // Crops page 0 with the frame left as it is.
        crop.findViewById(R.id.imgcrop_cut).performClick();
        shadowOf(view).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        // A leftward drag moves to page 1. Confirming then returns b's plain path, not page 0's
        // crop, because a crop stays with the page it was made on.
        drag(pager, 300, 200, 50, 200);
        assertEquals(1, pager.getCurrentItem());
        view.findViewById(R.id.dsimage_yes).performClick();
        assertEquals(b, shadowOf(view).getResultIntent().getStringExtra("NEWPATH"));

        // 图片读不出来时裁剪：没有裁剪结果
        ImgCropActivity early = Robolectric.buildActivity(ImgCropActivity.class,
                new Intent(cropIntent).putExtra("FILEPATH", "file://" + a + ".gone")).setup().get();
        // The path does not exist, so no image loads and clicking crop gives RESULT_CANCELED.
        early.findViewById(R.id.imgcrop_cut).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(early).getResultCode());

        // 正在看第二张时列表去掉了它：这一页换成第三张
        view = view(new Intent(main, DisplayImageActivity.class).putStringArrayListExtra("FILELIST", files).putExtra("CURINDEX", 1));
        pager = view.findViewById(R.id.dsimage_viewpage);
        shown(view);
        ((DisplayImageAdapter) pager.getAdapter()).updateData(new ArrayList<>(Arrays.asList("file://" + a, "file://" + c)));
        // updateData swaps the list. After idling, index 1 now shows c.jpg, whose width is 120.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(120, ((BitmapDrawable) shown(view).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void rotatingLeftThenRightRestoresThePictureAndATapClosesWithResultOk() throws Exception {
        MainActivity main = TestSupport.start();
        String a = picture("a.jpg", 200, 100);
        Intent intent = new Intent(main, DisplayImageActivity.class)
                .putStringArrayListExtra("FILELIST", new ArrayList<>(Arrays.asList("file://" + a)));
        DisplayImageActivity untouched = view(intent);
        // Without PARENTTYPE select, the confirm button is hidden.
        assertEquals(View.INVISIBLE, untouched.findViewById(R.id.dsimage_yes).getVisibility());
        // A single tap closes the viewer once the double-tap window has passed, hence the 400 ms
        // idle. With nothing changed, the result is RESULT_CANCELED.
        tap(shown(untouched), SystemClock.uptimeMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(untouched.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(untouched).getResultCode());

        DisplayImageActivity view = view(intent);
        // Rotation rewrites the file on disk: left turns 200x100 into 100x200, and right turns it
        // back.
        view.findViewById(R.id.dsimage_left).performClick();
        assertEquals("100x200", size(a));
        view.findViewById(R.id.dsimage_right).performClick();
        assertEquals("200x100", size(a));
        tap(shown(view), SystemClock.uptimeMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(view.isFinishing());
        // After a rotation, the same tap-to-close reports RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
    }

    // ---------------- screen capture panel ----------------

    /**
     * The host's projection: a virtual display from the DisplayManager that mirrors one frame of the
     * screen into the surface it is given (Robolectric's MediaProjection would ask this targetSdk-25 app
     * for the callback that only apps targeting Android 14 must register).
     */
    @Implements(MediaProjection.class)
    public static class Mirror {
        /** How late (ms) the frame reaches an ImageReader; 0: at once. */
        static long frameDelay;

        /**
         * Only a surface whose class name contains ImageReader receives a painted frame. In every
         * case the display itself comes from the DisplayManager.
         */
        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags, Surface surface,
                VirtualDisplay.Callback callback, Handler handler) {
            if (surface != null && surface.getClass().getName().contains("ImageReader")) {
                // The delay is copied before the lambda runs, so resetting frameDelay later cannot
                // change a frame that is already scheduled.
                long delay = frameDelay;
                Runnable frame = () -> {
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    // Paints the whole surface blue once and posts it, which makes one image
                    // available to the reader.
                    Canvas canvas = surface.lockCanvas(null);
                    canvas.drawColor(Color.BLUE);
                    surface.unlockCanvasAndPost(canvas);
                };
                // With no delay, the frame is drawn before createVirtualDisplay returns; otherwise
                // a new thread draws it after the delay.
                if (delay == 0) frame.run();
                else new Thread(frame).start();
            }
            return RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class)
                    .createVirtualDisplay(name, width, height, dpi, surface, flags, callback, handler);
        }
    }

    /** The frame's pixels: one RGBA plane (Robolectric's image has size but no planes). */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class Pixels extends ShadowImageReader.ShadowSurfaceImage {
        /**
         * The SurfaceImage that this shadow stands behind.
         */
        @RealObject Image image;

        @Implementation
        protected Image.Plane[] getPlanes() throws Exception {
            int w = image.getWidth(), h = image.getHeight();
            // A direct buffer of w*h*4 bytes holds one 4-byte int per pixel; for example, 320x470
            // gives 601600 bytes.
            ByteBuffer rgba = ByteBuffer.allocateDirect(w * h * 4);
            while (rgba.hasRemaining()) rgba.putInt(0x0000FFFF);
            // Rewound so that readers start at the first pixel.
            rgba.rewind();
            // SurfacePlane is a hidden nested class, so it is built by reflection from the image,
            // row stride w*4, pixel stride 4 and the buffer.
            Class<?> plane = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            return new Image.Plane[] { (Image.Plane) ReflectionHelpers.callConstructor(plane,
                    ClassParameter.from(image.getClass(), image), ClassParameter.from(int.class, w * 4),
                    ClassParameter.from(int.class, 4), ClassParameter.from(ByteBuffer.class, rgba)) };
        }
    }

    /** The system's consent answer: a projection token (every call on it returns a default). */
    private static Intent consent() {
        Binder binder = new Binder();
        // The dynamic proxy answers asBinder with the binder, boolean methods with true, int
        // methods with 0 and every other method with null.
        IMediaProjection token = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] { IMediaProjection.class }, (p, method, args) -> method.getName().equals("asBinder") ? binder
                        : method.getReturnType() == boolean.class ? Boolean.TRUE
                        : method.getReturnType() == int.class ? Integer.valueOf(0) : null);
        // Attaching the proxy as the binder's local interface lets code that reads the binder from
        // the intent get the proxy back without IPC.
        binder.attachInterface(token, "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent().putExtras(extras);
    }

    /** The windows added to the application's window manager (the overlays). */
    private static List<View> overlays() {
        // The window manager shadow keeps each added view in order, so the last entry is the
        // newest overlay.
        return ((ShadowWindowManagerImpl) shadowOf((android.view.WindowManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private static View panelView() {
        // The panel is the overlay whose tree contains screen_panel. The method returns null while
        // the panel is not attached.
        for (View v : overlays()) {
            if (v.findViewById(R.id.screen_panel) != null) return v;
        }
        return null;
    }

    @Before
    public void noPanelYet() {
        // 新进程里还没有浮窗实例（静态字段在测试之间保留）
        ReflectionHelpers.setStaticField(ScreenToolsPanel.class, "instance", null);
    }

    /** Tools tab -> screen record -> consent -> notice: the floating panel, and the recording it starts. */
    private static ScreenToolsPanel openPanel(MainActivity main) {
        main.findViewById(R.id.tab03_panel_screen).performClick();
        // The screen tile asks for consent through startActivityForResult. Answering with
        // consent() and confirming the notice dialog brings up the panel.
        Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, consent());
        ShadowDialog.getLatestDialog().findViewById(R.id.mydlog_positiveButton).performClick();
        assertNotNull("the floating panel shows", panelView());
        return ScreenToolsPanel.getInstance(main);
    }

    private static Sensor shaker() {
        // Registered before MainActivity starts in each test, so an accelerometer exists when the
        // app looks for one.
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors()).addSensor(accel);
        return accel;
    }

    private static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /** A hard shake stops the recording and the panel comes back. */
    private static void shake(Sensor accel) {
        // 30 on x, with gravity 9.8 on z, is the hard shake that must stop recording and bring the
        // panel back.
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel)
                .setValues(new float[] { 30, 0, 9.8f }).setTimestamp(1).build());
        assertEquals("已经停止录制!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, panelView().getVisibility());
    }

    private static ShadowMediaRecorder recorder(ScreenToolsPanel panel) {
        // Reads the panel's private mediaRecorder field on each call, so a recorder that has been
        // replaced is still seen.
        return shadowOf((MediaRecorder) ReflectionHelpers.getField(panel, "mediaRecorder"));
    }

    @Test
    @Config(qualifiers = "w650dp-h1000dp")
    public void screenPanelRecordsWithTheDefaultBitrateShootsAndGoesHome() throws Exception {
        Sensor accel = shaker();
        MainActivity main = TestSupport.start();
        ScreenToolsPanel panel = openPanel(main);
        View panelView = panelView();
        // Opening the panel starts recording at once, and the panel stays hidden until a shake
        // stops it.
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder(panel).getState());
        // 650x1000 的屏幕：ResolutionTable 中 (1024X768) 一行的中间码率
        assertEquals((1489 + 2979) / 2 * 1024, recorder(panel).getVideoEncodingBitRate());
        assertEquals(View.INVISIBLE, panelView.getVisibility());
        shake(accel);

        // Cleared so that the check sees only the screenshot's scanned path.
        ShadowMediaScannerConnection.reset();
        panelView.findViewById(R.id.screen_photo).performClick();
        // Waits for a .jpg to be scanned. The shot must have the size in AppState.screenMetrics,
        // and a preview ImageView must be the newest overlay.
        TestSupport.idleUntil(() -> ShadowMediaScannerConnection.getSavedPaths().size() > 0
                && ShadowMediaScannerConnection.getSavedPaths().iterator().next().endsWith(".jpg"));
        String shot = ShadowMediaScannerConnection.getSavedPaths().iterator().next();
        assertEquals(AppState.screenMetrics[0] + "x" + AppState.screenMetrics[1], size(shot));
        assertTrue(overlays().get(overlays().size() - 1) instanceof ImageView);

        // Recording can be restarted from the panel and stopped again by a shake.
        panelView.findViewById(R.id.screen_record).performClick();
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder(panel).getState());
        shake(accel);

        panelView.findViewById(R.id.screen_home).performClick();
        // The home button starts MainActivity from the application context, so the start is
        // recorded on the application's shadow.
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        panel.release();
    }

    @Test
    public void recordingUsesTheBitrateChosenInScreenSettings() throws Exception {
        Sensor accel = shaker();
        MainActivity main = TestSupport.start();
        ScreenToolsPanel panel = openPanel(main);
        shake(accel);
        // Settings removes the panel overlay and opens ScreenParamActivity from the application
        // context.
        panelView().findViewById(R.id.screen_sysset).performClick();
        assertNull(panelView());
        ScreenParamActivity param = Robolectric.buildActivity(ScreenParamActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        ListView list = param.findViewById(R.id.screen_param_listView);
        shadowOf(list).populateItems();
        // Choosing QUALITY_NAMES[4] stores a bitrate under screen_bitsize in PreferenceStore.
        shadowOf(list).clickFirstItemContainingText(ScreenToolsPanel.QUALITY_NAMES[4]);
        int chosen = new PreferenceStore(param).getInt("screen_bitsize");
        // 再从工具页进入：已有的录屏授权直接用，浮窗重新出现并开始录制
        main.findViewById(R.id.tab03_panel_screen).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.mydlog_positiveButton).performClick();
        assertNotNull(panelView());
        // The recorder uses the stored value times 1024; for example, 582 * 1024 = 595968.
        assertEquals(chosen * 1024, recorder(panel).getVideoEncodingBitRate());
        // 默认屏幕 320x470：(480X320) 一行的最高码率
        assertEquals(582, chosen);
        panel.release();
    }

    /** The encoder as on a device: stop() throws unless it is recording. */
    @Implements(MediaRecorder.class)
    public static class StrictRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            // Any stop outside the recording state throws, so the test fails if stop is called on
            // a recorder that is not recording.
            if (getState() != STATE_RECORDING) throw new IllegalStateException("stop called in state " + getState());
            super.stop();
        }
    }

    @Test
    @Config(shadows = StrictRecorder.class)
    public void aRecorderResetByItsErrorListenerStillStopsAndAShotWaitsForALateFrame() throws Exception {
        Sensor accel = shaker();
        MainActivity main = TestSupport.start();
        ScreenToolsPanel panel = openPanel(main);
        // 编码器出错，错误监听器把它复位；摇动停止时仍放掉录像器和虚拟显示
        MediaRecorder mediaRecorder = ReflectionHelpers.getField(panel, "mediaRecorder");
        // Calls the error listener the panel registered on its recorder.
        shadowOf(mediaRecorder).getErrorListener().onError(mediaRecorder, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
        shake(accel);
        // Only STATE_RELEASED passes here, so the shake path must release the recorder even after
        // the reset.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(mediaRecorder).getState());
        assertNull(ReflectionHelpers.getField(panel, "virtualDisplay"));

        // 虚拟显示的第一帧晚到
        Mirror.frameDelay = 1500;
        // The frame arrives 1.5 s after the capture display is created, and the shot must still be
        // saved. frameDelay is restored in finally because the static field outlives this test.
        try {
            ShadowMediaScannerConnection.reset();
            panelView().findViewById(R.id.screen_photo).performClick();
            TestSupport.idleUntil(() -> ShadowMediaScannerConnection.getSavedPaths().stream().anyMatch(p -> p.endsWith(".jpg")));
        } finally {
            Mirror.frameDelay = 0;
        }
        panel.release();
    }
}
