/*
 * Robolectric tests that drive the app's photo, video and audio capture screens through clicks,
 * with shadows playing the camera, video encoder, drawing surface and microphone. JpegCamera
 * answers takePicture with a real JPEG, so saved pictures can be measured. Encoder writes AAC-only
 * MP4 segments whose length depends on start order, so a merged file's duration shows which
 * segments went into it. Screen keeps the last canvas drawn on. Results are found through the
 * media scanner's saved paths. Shadow statics are cleared before each test in reset, and the
 * microphone source after each test in noMic.
 */
package com.dravitix.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.share.AppState;
import com.app.share.DataBean;
import com.app.share.PreferenceStore;
import com.dravitix.MainActivity;
import com.dravitix.R;
import com.dravitix.TestSupport;
import com.dravitix.audio.AudioActivity;
import com.dravitix.brows.FileImgActivity;
import com.dravitix.mycenter.HeaderMainActivity;
import com.dravitix.mycenter.header.ClippingPageActivity;
import com.dravitix.video.CameraController;
import com.dravitix.video.SelectVideoActivity;
import com.dravitix.video.VideoActivity;
import com.dravitix.video.VideoParamActivity;
import com.googlecode.mp4parser.MemoryDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/** Issue 14: photo, video and audio capture. The device parts are the shadows below. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { CaptureTest.JpegCamera.class, CaptureTest.Encoder.class, CaptureTest.Screen.class })
public class CaptureTest {

    /** The camera sensor: the JPEG callback gets a real picture of the set picture size. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * The Camera being shadowed, so the parameters the app set on it are the ones read when a
         * picture is taken.
         */
        @RealObject Camera camera;

        /**
         * Ignores the shutter and raw callbacks and calls the JPEG callback at once, on the
         * caller's thread, with a blank image at the picture size currently in the parameters.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            Camera.Size size = camera.getParameters().getPictureSize();
            jpeg.onPictureTaken(jpeg(size.width, size.height), camera);
        }
    }

    /**
     * The video encoder: stop() leaves at the output path an MP4 segment of 10 x n AAC frames (n-th start).
     * fail names the next call ("prepare" or "stop") that throws, as the device's encoder does when it
     * cannot prepare or is stopped before any data; failed is the encoder it threw in.
     */
    @Implements(MediaRecorder.class)
    public static class Encoder extends ShadowMediaRecorder {
        /**
         * Encoders in the order start() was called on them; cleared in reset. A position in this
         * list sets the length of the segment stop() writes.
         */
        static List<Encoder> started = new ArrayList<>();
        /**
         * Cleared by failIf once it fires, so exactly one call fails per setting.
         */
        static String fail;
        static Encoder failed;

        /**
         * Throws only when this call matches fail, recording this encoder first so a test can
         * check its state after the app has handled the exception.
         */
        private void failIf(String call) {
            if (call.equals(fail)) {
                fail = null;
                failed = this;
                throw new IllegalStateException(call + " failed.");
            }
        }

        @Implementation
        @Override
        protected void prepare() {
            // Checked before the real prepare, so a failing prepare leaves the shadow unprepared.
            failIf("prepare");
            super.prepare();
        }

        @Implementation
        @Override
        protected void start() {
            // Added only after super.start() returns, so an encoder whose prepare failed never
            // enters started.
            super.start();
            started.add(this);
        }

        @Implementation
        @Override
        protected void stop() {
            // Checked before super.stop(), so a failing stop writes no segment at all.
            failIf("stop");
            super.stop();
            try {
                // The first encoder started gets 10 frames and the second 20, so a merge of both
                // holds (10 + 20) x 1024 samples.
                writeSegment(getOutputPath(), 10 * (started.indexOf(this) + 1));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The display surface: hands out a canvas that keeps what was drawn on it. */
    @Implements(SurfaceView.class)
    public static class Screen extends ShadowSurfaceView {
        /**
         * Static, so a test can reach the newest canvas without a handle on the shadow; set on
         * every lockCanvas call and cleared in reset.
         */
        static Canvas lastFrame;
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas(Rect dirty) {
                // Each lock gets a fresh Canvas, so lastFrame holds only what was drawn in the
                // newest frame.
                return lastFrame = new Canvas();
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    // Encodes an all-black RGB image of the given size with ImageIO, so decoding the saved file
    // gives back exactly width and height.
    static byte[] jpeg(int width, int height) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** An MP4 with one AAC track of the given number of (empty) 1024-sample frames at 44.1 kHz. */
    static void writeSegment(String path, int frames) throws IOException {
        // The loop appends the same 11-byte array frames times; len is the byte count of that
        // array, packed into it by the shifts.
        ByteArrayOutputStream adts = new ByteArrayOutputStream();
        int len = 11;
        for (int i = 0; i < frames; i++) {
            adts.write(new byte[] { (byte) 0xFF, (byte) 0xF1, 0x50, (byte) (0x40 | (len >> 11)), (byte) (len >> 3),
                    (byte) ((len & 7) << 5 | 0x1F), (byte) 0xFC, 0, 0, 0, 0 });
        }
        Movie movie = new Movie();
        // The AAC track is parsed from memory, and DefaultMp4Builder wraps it in an MP4 container
        // written to path, replacing any file already there.
        movie.addTrack(new AACTrackImpl(new MemoryDataSourceImpl(adts.toByteArray())));
        try (FileOutputStream out = new FileOutputStream(path)) {
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        }
    }

    // inJustDecodeBounds makes decodeFile read only the dimensions; the result is {width, height}.
    private static int[] imageSize(String path) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        return new int[] { o.outWidth, o.outHeight };
    }

    /** The newest file of this extension handed to the media scanner (names are times). */
    private static String scanned(String ext) {
        // Sorting the names as strings and keeping the last one gives the newest, because names
        // are made from times; null when nothing with this extension was scanned.
        return ShadowMediaScannerConnection.getSavedPaths().stream().filter(p -> p.endsWith(ext)).sorted()
                .reduce((x, y) -> y).orElse(null);
    }

    /** Recording goes on into the next second of the clock (file names are made to the second). */
    private static void nextSecond() throws InterruptedException {
        // Sleeps until 10 ms past the next wall-clock second: at a clock ending in 234 ms it
        // sleeps 1000 - 234 + 10 = 776 ms, then runs a second of main-looper time so timer
        // callbacks fire.
        long now = System.currentTimeMillis();
        Thread.sleep(1000 - now % 1000 + 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    // The shadow fields are static and outlive a test, so they are cleared here before each test.
    @Before
    public void reset() {
        Encoder.started.clear();
        Encoder.fail = null;
        Screen.lastFrame = null;
        ShadowMediaScannerConnection.reset();
        // 本机摄像头报告的录像尺寸
        Camera camera = Camera.open(0);
        // Set before any activity opens the camera, so the app sees these three sizes as the ones
        // supported for video.
        camera.getParameters().set("video-size-values", "320x240,640x480,1280x720");
        camera.release();
    }

    // Opens the main screen, taps the video tab and builds the activity it started from that
    // intent.
    private static VideoActivity openVideo() throws Exception {
        MainActivity main = TestSupport.start();
        main.findViewById(R.id.tab03_panel_video).performClick();
        return Robolectric.buildActivity(VideoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void photoIsSavedScannedThumbnailedAndPreviewed() throws Exception {
        VideoActivity video = openVideo();
        video.findViewById(R.id.video_photo).performClick();
        // The photo is expected to be saved and scanned during the click itself, since JpegCamera
        // calls back synchronously.
        String path = scanned(".jpg");
        assertEquals(new File(AppState.folderPaths[2]), new File(path).getParentFile());
        // The saved width equals screenMetrics[1] and the height screenMetrics[0], which is the
        // swapped order.
        assertEquals(Arrays.toString(new int[] { AppState.screenMetrics[1], AppState.screenMetrics[0] }),
                Arrays.toString(imageSize(path)));
        ImageView thumb = video.findViewById(R.id.video_preview);
        // The thumbnail is loaded later, so the test waits for a BitmapDrawable instead of
        // checking right after the click.
        TestSupport.idleUntil(() -> thumb.getDrawable() instanceof BitmapDrawable);

        thumb.performClick();
        Intent preview = shadowOf(video).getNextStartedActivity();
        assertEquals(FileImgActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(AppState.folderPaths[2], preview.getStringExtra("path"));
        assertEquals("picture", preview.getStringExtra("type"));
    }

    // Switches to a settings tab, has the list build its rows, then taps the first row whose text
    // contains text.
    private static void pick(VideoParamActivity param, int tab, String text) {
        param.findViewById(tab).performClick();
        ListView list = param.findViewById(R.id.video_param_listView);
        shadowOf(list).populateItems();
        shadowOf(list).clickFirstItemContainingText(text);
    }

    @Test
    public void settingsApplyAndPausedVideoSegmentsAreMergedIntoOneMp4() throws Exception {
        VideoActivity video = openVideo();
        video.findViewById(R.id.video_sysset).performClick();
        Intent paramIntent = shadowOf(video).getNextStartedActivity();
        VideoParamActivity param = Robolectric.buildActivity(VideoParamActivity.class, paramIntent).setup().get();
        pick(param, R.id.video_param_vbyte, "2M");
        pick(param, R.id.video_param_vsize, "1280 X 720");
        pick(param, R.id.video_param_psize, "640 X 480");
        PreferenceStore prefs = new PreferenceStore(param);
        // The chosen labels are stored as numbers: "2M" as 2000, and each size as its width and
        // height.
        assertEquals(Arrays.asList(2000, 1280, 720, 640, 480), Arrays.asList(prefs.getInt("byte_size"),
                prefs.getInt("video_size_width"), prefs.getInt("video_size_height"),
                prefs.getInt("picture_size_width"), prefs.getInt("picture_size_height")));
        param.finish();
        // The settings screen is closed with a cancel result, so whatever the video screen applies
        // comes from the stored preferences and not from the intent.
        shadowOf(video).receiveResult(paramIntent, Activity.RESULT_CANCELED, null);

        video.findViewById(R.id.video_photo).performClick();
        // JpegCamera sizes the image from the camera parameters, so 640 x 480 here shows the
        // picture size was applied.
        assertEquals("[640, 480]", Arrays.toString(imageSize(scanned(".jpg"))));

        video.findViewById(R.id.video_bt_select).performClick();
        video.findViewById(R.id.video_record).performClick();
        Encoder first = Encoder.started.get(0);
        // The stored 2000 reaches the encoder as a bit rate of 2000 x 1024.
        assertEquals(Arrays.asList(1280, 720, 2000 * 1024),
                Arrays.asList(first.getVideoWidth(), first.getVideoHeight(), first.getVideoEncodingBitRate()));
        nextSecond();
        // The first tap pauses and stops the first encoder, which writes its 10-frame segment; the
        // second tap resumes and starts another.
        video.findViewById(R.id.video_pause).performClick();
        video.findViewById(R.id.video_pause).performClick();
        nextSecond();
        // Stopping the recording stops the second encoder, whose 20-frame segment makes the two
        // started encoders counted next.
        video.findViewById(R.id.video_record).performClick();
        assertEquals(2, Encoder.started.size());
        String[] segments = { first.getOutputPath(), Encoder.started.get(1).getOutputPath() };
        // Merging runs off the main thread; the wait ends once both segment files are gone and a
        // merged MP4 has been scanned.
        TestSupport.idleUntil(() -> !new File(segments[0]).exists() && !new File(segments[1]).exists()
                && scanned(".mp4") != null);
        String merged = scanned(".mp4");
        assertFalse(Arrays.asList(segments).contains(merged));
        Track track = MovieCreator.build(merged).getTracks().get(0);
        assertEquals("soun", track.getHandler());
        // Only the 10 + 20 frame total, 30720 samples, shows that both segments were merged.
        assertEquals((10 + 20) * 1024, track.getDuration());
    }

    @Test
    public void captureForACallerReturnsPathAndName() throws Exception {
        MainActivity main = TestSupport.start();
        // 个人资料界面打开头像界面的方式
        HeaderMainActivity header = Robolectric.buildActivity(HeaderMainActivity.class, new Intent(main, HeaderMainActivity.class)).setup().get();
        header.findViewById(R.id.header_camera).performClick();
        Intent select = shadowOf(header).getNextStartedActivity();
        SelectVideoActivity photo = Robolectric.buildActivity(SelectVideoActivity.class, select).setup().get();
        photo.findViewById(R.id.selectvideo_photo).performClick();
        photo.findViewById(R.id.selectvideo_yes).performClick();
        // Tapping yes ends the screen with a result that carries the picture's path and its file
        // name.
        Intent result = shadowOf(photo).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(photo).getResultCode());
        String path = result.getStringExtra("path");
        assertEquals(new File(path).getName(), result.getStringExtra("name"));
        assertTrue(imageSize(path)[0] > 0);
        // Feeding that result back to the header screen makes it start the clipping screen for the
        // same path.
        shadowOf(header).receiveResult(select, Activity.RESULT_OK, result);
        Intent clip = shadowOf(header).getNextStartedActivity();
        assertEquals(ClippingPageActivity.class.getName(), clip.getComponent().getClassName());
        assertEquals(path, clip.getStringExtra("path"));

        // 网页桥接口以 ActionType 2 录像
        SelectVideoActivity rec = Robolectric.buildActivity(SelectVideoActivity.class,
                new Intent(header, SelectVideoActivity.class).putExtra("ActionType", 2)).setup().get();
        rec.findViewById(R.id.selectvideo_record).performClick();
        nextSecond();
        rec.findViewById(R.id.selectvideo_stop).performClick();
        rec.findViewById(R.id.selectvideo_yes).performClick();
        String video = shadowOf(rec).getResultIntent().getStringExtra("path");
        // The path is used as the failure message, so a failed check shows which file was
        // returned.
        assertTrue(video, video.endsWith(".mp4") && new File(video).length() > 0);
    }

    @Test
    public void recorderFailuresReleaseTheRecorderAndLeaveTheRightControls() throws Exception {
        // 本机摄像头不另报录像尺寸：按预览尺寸录
        Camera open = Camera.open(0);
        open.getParameters().remove("video-size-values");
        open.release();
        MainActivity main = TestSupport.start();
        main.findViewById(R.id.tab03_panel_video).performClick();
        ActivityController<VideoActivity> screen = Robolectric.buildActivity(VideoActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        VideoActivity video = screen.get();
        // Private fields are read by name through reflection; a rename in the activity or
        // controller breaks these lookups.
        CameraController camera = ReflectionHelpers.getField(video, "recorder");
        // The camera is expected to turn its display by 90 degrees.
        assertEquals(90, shadowOf((Camera) ReflectionHelpers.getField(camera, "camera")).getDisplayOrientation());
        View record = video.findViewById(R.id.video_record), pause = video.findViewById(R.id.video_pause);
        video.findViewById(R.id.video_bt_select).performClick();

        // 准备失败：录像器放掉，仍是停止状态，再按一次照常录
        Encoder.fail = "prepare";
        record.performClick();
        // Encoder.failed is the encoder that threw, so its released state shows the app let go of
        // it after the exception.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, Encoder.failed.getState());
        assertNull(ReflectionHelpers.getField(camera, "recorder"));
        assertEquals(View.INVISIBLE, pause.getVisibility());
        record.performClick();
        // started.get(0) is the retry, because the encoder whose prepare failed never reached
        // start; with no video sizes reported, it records at 640 x 480.
        assertEquals(Arrays.asList(640, 480), Arrays.asList(Encoder.started.get(0).getVideoWidth(), Encoder.started.get(0).getVideoHeight()));

        // 刚开始就暂停：stop 抛出，录像器仍放掉，没有数据的片段不进合并
        Encoder.fail = "stop";
        pause.performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, Encoder.failed.getState());
        assertNull(ReflectionHelpers.getField(camera, "recorder"));
        // The stop that threw wrote no file, and no path was kept for merging.
        assertEquals(0, ((List<?>) ReflectionHelpers.getField(camera, "recordedPaths")).size());

        // 暂停着离开界面：暂停按钮和暂停标志跟着复位
        screen.pause();
        assertEquals(View.INVISIBLE, pause.getVisibility());
        assertFalse(ReflectionHelpers.getField(video, "paused"));
        screen.resume();

        // 一个片段是空文件：合并失败，不把没写出的合并文件当结果
        record.performClick();
        nextSecond();
        pause.performClick();
        // The segment written by the pause just before is replaced by an empty file, so the merge
        // that follows fails.
        Files.write(new File(Encoder.started.get(Encoder.started.size() - 1).getOutputPath()).toPath(), new byte[0]);
        pause.performClick();
        nextSecond();
        // Cleared so that only paths scanned from here on are checked.
        ShadowMediaScannerConnection.reset();
        record.performClick();
        // The newest dialog is taken to be the loading dialog shown while merging; its closing
        // marks the end of the merge.
        Dialog loading = ShadowDialog.getLatestDialog();
        TestSupport.idleUntil(() -> !loading.isShowing());
        // Every scanned path must exist, so a merged file that was never written must not be
        // scanned.
        for (String path : ShadowMediaScannerConnection.getSavedPaths()) {
            assertTrue(path, new File(path).exists());
        }
    }

    @Test
    public void checkingAVisibleRowUnchecksTheSavedRowBelowTheVisibleOnes() throws Exception {
        VideoActivity video = openVideo();
        // Stored before the settings screen opens, so its list starts with this bit rate checked.
        new PreferenceStore(video).putInt("byte_size", 4000);
        video.findViewById(R.id.video_sysset).performClick();
        VideoParamActivity param = Robolectric.buildActivity(VideoParamActivity.class, shadowOf(video).getNextStartedActivity()).setup().get();
        ListView list = param.findViewById(R.id.video_param_listView);
        // Lets the list lay out its rows, so the visible positions are known.
        shadowOf(Looper.getMainLooper()).idle();
        // The list must be longer than what is visible; otherwise the test would not cover rows
        // that are off screen.
        assertTrue(list.getLastVisiblePosition() + " visible", list.getLastVisiblePosition() < list.getCount() - 1);
        ((CheckBox) list.getChildAt(0).getTag()).performClick();
        int checked = 0;
        for (int i = 0; i < list.getCount(); i++) {
            // Counts over the adapter's items and not the row views, so rows off screen are
            // counted too.
            if (((DataBean.ParamInfo) list.getItemAtPosition(i)).check) checked++;
        }
        assertEquals(1, checked);
    }

    @Test
    public void selectVideoTimerTicksOnceASecondAfterAQuickRestartAndAFailedStartStaysIdle() throws Exception {
        MainActivity main = TestSupport.start();
        SelectVideoActivity rec = Robolectric.buildActivity(SelectVideoActivity.class,
                new Intent(main, SelectVideoActivity.class).putExtra("ActionType", 2)).setup().get();
        View record = rec.findViewById(R.id.selectvideo_record);
        // Only the first record tap fails; the next one prepares normally.
        Encoder.fail = "prepare";
        record.performClick();
        assertEquals(View.VISIBLE, record.getVisibility());
        assertEquals(View.INVISIBLE, rec.findViewById(R.id.selectvideo_stop).getVisibility());

        // 停止后一秒内重新录：计时每秒只走一格
        record.performClick();
        rec.findViewById(R.id.selectvideo_stop).performClick();
        // Drops the clip, leaving the screen ready to record again at once.
        rec.findViewById(R.id.selectvideo_no).performClick();
        record.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After one second of looper time the display reads one second; a timer left from the
        // earlier recording would have ticked it further.
        assertEquals("00:00:01", ((TextView) rec.findViewById(R.id.selectvideo_time_text)).getText().toString());
    }

    /** The microphone: one buffer of a loud tone (low byte 0xC0) per permit the test gives. */
    static class Mic implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Each permit lets one blocked read fill a buffer; the test hands them out through feed.
         */
        final Semaphore permits = new Semaphore(0);
        /**
         * Counts the buffers filled so far; feed waits on it.
         */
        final AtomicInteger served = new AtomicInteger();
        /**
         * waiting is true while a read blocks for a permit. Once open is set, each read returns 0
         * without filling anything, including one woken from the wait.
         */
        volatile boolean waiting, open;
        volatile int bufferSize;

        @Override
        public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
            // Checked before blocking so that, once open is set, reads return at once instead of
            // waiting for permits that will not come.
            if (open) return 0;
            waiting = true;
            permits.acquireUninterruptibly();
            waiting = false;
            // Checked again after the wait, because the test wakes a blocked read by setting open
            // and then releasing a permit.
            if (open) return 0;
            Arrays.fill(buf, off, off + size, (short) 0x7FC0);
            // Keeps the read size, which the final test uses to work out how many samples were
            // kept.
            bufferSize = size;
            served.incrementAndGet();
            return size;
        }

        /**
         * Returns only when the reads have been served and the reader is blocked again, so no read
         * is still under way when the test taps a button next.
         */
        void feed(int reads) {
            int target = served.get() + reads;
            permits.release(reads);
            TestSupport.idleUntil(() -> served.get() == target && waiting);
        }
    }

    /** Counts MPEG-1 Layer III frames (44.1 kHz), failing on anything that is not a frame. */
    private static int mp3Frames(byte[] mp3) {
        // Bit rates by the four-bit index in the third header byte; index 15 is outside the table,
        // so it would raise an exception.
        int[] kbps = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 };
        int pos = 0, frames = 0;
        while (pos < mp3.length) {
            // The mask drops the protection bit; the remaining bits must be the frame sync with
            // MPEG-1 Layer III.
            assertEquals("frame header at " + pos, 0xFFFA, ((mp3[pos] & 0xff) << 8 | (mp3[pos + 1] & 0xfe)));
            // Sample-rate index 0, the 44.1 kHz rate the length formula below assumes.
            assertEquals(0, (mp3[pos + 2] >> 2) & 3);
            // Frame length is 144000 x kbps / 44100 plus the padding bit: at 128 kbps, 18432000 /
            // 44100 = 417 bytes, or 418 with padding.
            pos += 144000 * kbps[(mp3[pos + 2] >> 4) & 15] / 44100 + ((mp3[pos + 2] >> 1) & 1);
            frames++;
        }
        // The last frame must end exactly at the end of the file, with no trailing bytes.
        assertEquals(mp3.length, pos);
        return frames;
    }

    // Removes the microphone source so a later test does not read from this test's Mic.
    @After
    public void noMic() {
        ShadowAudioRecord.clearSource();
    }

    /** A microphone the app may not use (permission denied or busy): the recorder comes up uninitialized. */
    @Implements(AudioRecord.class)
    public static class BusyMic {
        static boolean busy;

        @Implementation
        protected int getState() {
            // A busy microphone reports an uninitialized recorder.
            return busy ? AudioRecord.STATE_UNINITIALIZED : AudioRecord.STATE_INITIALIZED;
        }

        @Implementation
        protected void startRecording() {
            if (busy) throw new IllegalStateException("startRecording() called on an uninitialized AudioRecord.");
        }
    }

    @Test
    @Config(shadows = BusyMic.class)
    public void audioThatCannotStartLeavesTheScreenIdle() throws Exception {
        MainActivity main = TestSupport.start();
        main.findViewById(R.id.tab03_panel_sound).performClick();
        AudioActivity audio = Robolectric.buildActivity(AudioActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        View record = audio.findViewById(R.id.audio_record);
        File folder = new File(AppState.folderPaths[1]);
        // Two rounds: first the microphone is busy, then it works but the voice folder is missing.
        for (boolean busy : new boolean[] { true, false }) {
            // 先是麦克风不能用，再是语音目录不在、文件建不成
            BusyMic.busy = busy;
            // File.delete removes only an empty directory, so the assert also requires the folder
            // to hold no files.
            if (!busy) assertTrue(folder.delete());
            record.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Each failed start must leave only the record button visible.
            assertEquals(Arrays.asList(View.VISIBLE, View.INVISIBLE, View.INVISIBLE), Arrays.asList(record.getVisibility(),
                    audio.findViewById(R.id.audio_finish).getVisibility(), audio.findViewById(R.id.audio_pause).getVisibility()));
        }
        // Restores the folder so later tests can save recordings there.
        folder.mkdirs();
    }

    @Test
    public void audioRecordsToMp3DroppingPausedSamplesAndDrawsTheWave() throws Exception {
        Mic mic = new Mic();
        ShadowAudioRecord.setSource(mic);
        MainActivity main = TestSupport.start();
        main.findViewById(R.id.tab03_panel_sound).performClick();
        AudioActivity audio = Robolectric.buildActivity(AudioActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        SurfaceView wave = audio.findViewById(R.id.audio_wavesfv);

        audio.findViewById(R.id.audio_record).performClick();
        // Two buffers are recorded before the wave is checked.
        mic.feed(2);
        // 波形：满幅的采样画成从上边线到下边线的竖线
        TestSupport.idleUntil(() -> Screen.lastFrame != null && shadowOf(Screen.lastFrame).getLinePaintHistoryCount() > 5);
        ShadowCanvas frame = shadowOf(Screen.lastFrame);
        ShadowCanvas.LinePaintHistoryEvent bar = frame.getDrawnLine(frame.getLinePaintHistoryCount() - 1);
        // Works out to 21, so the bar is expected to run from 22 pixels above the surface's bottom
        // up to 21 pixels below its top.
        int margin = 42 / 2;
        assertEquals(wave.getHeight() - margin - 1, bar.startY, 0.5f);
        assertEquals(margin, bar.stopY, 0.5f);

        audio.findViewById(R.id.audio_pause).performClick();
        // These four buffers are read while paused and must be left out of the file.
        mic.feed(4);
        audio.findViewById(R.id.audio_pause).performClick();
        // Two more buffers after resuming, so four buffers are kept in all.
        mic.feed(2);
        // Setting open before the permit makes the woken read return 0, so finishing does not wait
        // on a blocked read.
        mic.open = true;
        mic.permits.release();
        audio.findViewById(R.id.audio_finish).performClick();

        String path = scanned(".mp3");
        assertEquals(new File(AppState.folderPaths[1]), new File(path).getParentFile());
        // Parses the whole file frame by frame, so anything other than MP3 frames fails the test.
        int frames = mp3Frames(Files.readAllBytes(new File(path).toPath()));
        // Kept samples are the two buffers before the pause plus the two after; the four read
        // while paused are not counted.
        int kept = 4 * mic.bufferSize;
        // 编码器前后补的静音不到4帧；暂停时读到的4块若也编进去则远超此数
        assertTrue(frames + " frames for " + kept + " samples", frames * 1152 >= kept && frames * 1152 < kept + 4 * 1152);
    }
}
