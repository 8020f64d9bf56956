/*
 * Records 44.1 kHz mono 16-bit PCM from the microphone and encodes it to an MP3 file through
 * LameUtil, using two threads besides the caller's. RecordTask runs on a shared pool: it reads
 * into a reused array, queues copies in pendingChunks and feeds decimated samples to WaveDrawer.
 * EncodeThread removes those chunks and writes encoded bytes whenever AudioRecord's periodic
 * notifications reach its handler. Stopping is a relay: clearing recording ends the read loop, the
 * loop releases the AudioRecord and asks the encoder to drain and quit, and stopRecording waits
 * for the encoder's handler to become null.
 */
package com.dravitix.audio;

import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.czt.mp3recorder.util.LameUtil;
import com.app.share.BackgroundTask;
import com.app.share.FileUtils2;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AudioRecorder {

    private String filePath = "";
    private Context context;                // 记录上下文
    private Handler handler;                //录制界面handler
    AudioRecord audioRecord = null;
    RecordTask recordTask;
    EncodeThread encodeThread;
    private int bufferSize;
    private short[] audioBuffer;
    private boolean recording = false;
    private boolean paused = false;       //录音暂停
    private WaveDrawer waveDrawer;
    /**
     * RecordTask appends from the pool thread, and only the encoding thread removes.
     */
    private List<AudioChunk> pendingChunks = Collections.synchronizedList(new ArrayList());


    public AudioRecorder(Context context, Handler handler, WaveDrawer waveDrawer) {
        this.context = context;
        this.handler = handler;
        this.waveDrawer = waveDrawer;
        initEncoder();
    }

    private void initEncoder() {
        try {
            bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // getMinBufferSize returns bytes, and halving gives 16-bit frames. These are rounded
            // up to a multiple of 160, the notification period. For example, 3584 bytes is 1792
            // frames, and 1792 % 160 = 32, so 128 frames are added to reach 1920 and bufferSize
            // becomes 3840.
            int frameCount = bufferSize / 2;
            if (frameCount % 160 != 0) {
                frameCount += (160 - frameCount % 160);
                bufferSize = frameCount * 2;
            }
            LameUtil.init(44100, 2, 44100, 320, 0);
            recordTask = new RecordTask();
        } catch (Exception e) {
        }
    }

    public boolean startRecording() {
        try {
            // A second call while recording returns true without opening another file or recorder.
            if (recording) return recording;

            recording = true;
            paused = false;
            // Drops chunks left from an earlier session so they do not reach the new file.
            pendingChunks.clear();

            filePath = FileUtils2.generateFileName(1);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    44100, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize);
            // 麦克风权限被拒绝或被占用时录音器没有初始化，不能开始录音
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
                throw new IllegalStateException("AudioRecord not initialized");
            audioBuffer = new short[bufferSize];
            waveDrawer.start();
            // The constructor opens the output file and throws if it cannot, which sends control
            // to the catch below before capture starts. The field is assigned before start(), so
            // the callback's encodeThread reference is already set.
            encodeThread = new EncodeThread(filePath, bufferSize) {
                @Override
                protected void onHandlerReady(Handler handler) {
                    if (audioRecord == null) return;
                    audioRecord.setRecordPositionUpdateListener(encodeThread, handler);
                    audioRecord.setPositionNotificationPeriod(160);
                    audioRecord.startRecording();
                    BackgroundTask.threadPool.execute(recordTask);
                }
            };
            encodeThread.start();
        } catch (Exception e) {
            e.printStackTrace();
            // 启动失败：放开录音器，返回 false 让界面保持空闲
            recording = false;
            // Undoes the drawer start and frees the microphone. recording stays false, which keeps
            // the activity in its idle layout.
            waveDrawer.stop();
            if (audioRecord != null) {
                audioRecord.release();
                audioRecord = null;
            }
        }
        return recording;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Clearing recording lets RecordTask's loop end after its current read, and then the task
     * calls requestStop. The loop here polls every 100 ms until the encoding thread sets its
     * handler to null after flushing. The media scan is skipped when the activity is finishing.
     */
    public boolean stopRecording() {
        recording = false;
        paused = false;
        waveDrawer.stop();
        try {
            while (encodeThread.getHandler() != null)
                Thread.sleep(100);
            if (!((Activity) context).isFinishing()) {
                FileUtils2.scanMediaFile(context, filePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return recording;
    }

    public void release() {
        try {
            if (recording)
                stopRecording();
            LameUtil.close();
        } catch (Exception e) {
        }
    }

    private void enqueueChunk(short[] buffer, int n) {
        pendingChunks.add(new AudioChunk(buffer, n));
    }

    class EncodeThread extends HandlerThread implements AudioRecord.OnRecordPositionUpdateListener {
        private Handler handler = null;
        private FileOutputStream outputStream = null;
        private byte[] mp3Buffer;

        public EncodeThread(String fileName, int bufferSize) throws IOException {
            super("编码线程");
            try {
                outputStream = new FileOutputStream(fileName);
            } catch (Exception e) {
                // 文件建不成时录音不能开始，交给 startRecording 处理
                e.printStackTrace();
                throw e;
            }
            try {
                // With bufferSize 3840 this is 7200 + 3840 * 2 * 1.25 = 16800 bytes.
                mp3Buffer = new byte[(int) (7200 + (bufferSize * 2 * 1.25))];
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }

        @Override
        protected void onLooperPrepared() {
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // requestStop sends message 1 after capture ends. The handler encodes queued
                    // chunks until encodePending returns 0, drops pending notifications, flushes
                    // and quits the looper. Nulling the handler is the signal stopRecording waits
                    // for.
                    if (msg.what == 1) {
                        while (true) {
                            if ((encodePending() <= 0))
                                break;
                        }
                        handler.removeCallbacksAndMessages(null);
                        flushEncoder();
                        getLooper().quit();
                        handler = null;
                    }
                }
            };
            onHandlerReady(handler);
        }

        protected void onHandlerReady(Handler handler) {

        }

        @Override
        public void onMarkerReached(AudioRecord recorder) {
            // Do nothing
        }

        @Override
        public void onPeriodicNotification(AudioRecord recorder) {
            encodePending();
        }

        public Handler getHandler() {
            return handler;
        }

        public void requestStop() {
            if (handler != null)
                handler.sendEmptyMessage(1);
        }

        /**
         * Encodes at most one chunk, passing the same samples as left and right, and returns its
         * sample count. It returns 0 when the queue is empty or encoding throws, and a failed
         * write still counts the chunk as consumed.
         */
        private int encodePending() {
            int ret = 0;
            try {
                if (pendingChunks.size() > 0) {
                    AudioChunk data = pendingChunks.remove(0);
                    short[] buffer = data.getSamples();
                    int n = data.getSampleCount();
                    int mp3Size = LameUtil.encode(buffer, buffer, n, mp3Buffer);
                    if (mp3Size > 0) {
                        try {
                            outputStream.write(mp3Buffer, 0, mp3Size);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    ret = n;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ret;
        }

        /**
         * The flushed bytes are written, and the stream closed, only when the flush returned data.
         */
        private void flushEncoder() {
            try {
                int flushResult = LameUtil.flush(mp3Buffer);
                if (flushResult > 0) {
                    try {
                        outputStream.write(mp3Buffer, 0, flushResult);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class RecordTask implements Runnable {
        private RecordTask() {
        }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            while (recording) {
                try {
                    int samples = audioRecord.read(audioBuffer, 0, bufferSize);
                    // While paused, buffers are still read but discarded, so paused audio is left
                    // out of both the file and the waveform.
                    if ((samples > 0) && (!paused)) {
                        enqueueChunk(audioBuffer, samples);

                        // With 1920 samples and decimation 100, this keeps indices 0, 100, … 1900,
                        // which is 20 points per buffer.
                        synchronized (waveDrawer.samples) {
                            for (int i = 0; i < samples; i += waveDrawer.decimation)
                                waveDrawer.samples.add(Short.valueOf(audioBuffer[i]));
                        }
                        Message msg = handler.obtainMessage(30);
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Capture is torn down before the encoder is asked to drain, so no chunk is queued
            // after draining begins.
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
            audioBuffer = null;
            encodeThread.requestStop();
        }

    }

    private class AudioChunk {
        private short[] samples;
        private int sampleCount;

        public AudioChunk(short[] samples, int sampleCount) {
            super();
            // Copies the samples because RecordTask reuses audioBuffer for every read; sampleCount
            // marks how many leading entries are valid.
            this.samples = samples.clone();
            this.sampleCount = sampleCount;
        }

        public short[] getSamples() {
            return samples;
        }

        public int getSampleCount() {
            return sampleCount;
        }
    }
}
