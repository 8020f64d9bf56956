/*
 * Joins MP4 clips end to end into one file with the mp4parser library, either on the calling
 * thread or in a background task behind a loading dialog. mergeFiles reads each input that exists,
 * gathers its audio and video tracks, joins each kind into one track in list order, writes the
 * result and then deletes the inputs. mergeFilesAsync wraps mergeFiles and calls the callback only
 * after a merge that did not throw.
 */
package com.dravitix.video;

import android.app.AlertDialog;
import android.content.Context;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.app.share.AppState;
import com.app.share.BackgroundTask;
import com.app.share.Loading;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.LinkedList;
import java.util.List;

public class VideoMerger {

    /**
     * 视频合并，失败时抛出异常
     */
    public static void mergeFiles(List<String> videoList, String outputFile) throws Exception {
        // Declared outside the try so the catch block can close it.
        FileChannel fc = null;
        try {
            List<Movie> movieList = new LinkedList<Movie>();
            for (String input : videoList) {
                File file = new File(input);
                // Paths that do not exist are skipped without error.
                if (file.exists()) {
                    movieList.add(MovieCreator.build(input));
                }
            }
            List<Track> videoTracks = new LinkedList<Track>();
            List<Track> audioTracks = new LinkedList<Track>();
            for (Movie m : movieList) {
                for (Track t : m.getTracks()) {
                    // "soun" and "vide" are the MP4 handler types for audio and video; tracks of
                    // any other type are dropped.
                    if (t.getHandler().equals("soun")) {
                        audioTracks.add(t);
                    }
                    if (t.getHandler().equals("vide")) {
                        videoTracks.add(t);
                    }
                }
            }
            Movie merged = new Movie();
            if (audioTracks.size() > 0) {
                // AppendTrack joins tracks in array order, which follows videoList, so the clips
                // play in list order; a kind gets a track only if at least one clip had one.
                merged.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
            }
            if (videoTracks.size() > 0) {
                merged.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
            }
            Container out = new DefaultMp4Builder().build(merged);
            // "rw" opens the output for writing and creates it if absent.
            fc = new RandomAccessFile(outputFile, "rw").getChannel();
            out.writeContainer(fc);
            fc.close();
            movieList.clear();
            // 删除临时文件
            for (String input : videoList) {
                File file = new File(input);
                if (file.exists()) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            try {
                if (fc != null) {
                    fc.close();
                }
            } catch (Exception e1) {
            }
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 在后台合并视频文件，完成后通知回调
     */
    public static void mergeFilesAsync(Context ctx, List<String> videoList, String outputFile, final AppState.DownloadCompleteCallback callback) {
        // Touches outside the dialog do not dismiss it; onComplete cancels it.
        final Loading loading = new Loading(ctx, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        loading.setCanceledOnTouchOutside(false);
        loading.show();
        BackgroundTask task = new BackgroundTask() {

            public Object call() throws Exception {
                // The returned empty string reaches finish, which ignores it.
                return merge();
            }

            protected void onSuccess(Object result) {
                finish((String) result);
            }

            protected void onComplete() {
                loading.cancel();
            }

            /**
             * 视频合成
             */
            public String merge() throws Exception {
                // A failed merge throws, so onSuccess and the callback run only when the output
                // was written.
                mergeFiles(videoList, outputFile);
                return "";
            }

            /**
             * 合并完成
             */
            protected void finish(String result) {
                // The callback may be null, and then nothing is reported.
                if (callback != null) {
                    callback.onDownloadComplete();
                }
            }
        };
        task.execute();
    }
}
