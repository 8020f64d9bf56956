/*
 * Runs a one-screen voice recorder. Its buttons start, pause, resume and finish an AudioRecorder,
 * and a preview button opens a file browser on a voice folder. timerHandler runs on the main
 * thread and serves two codes: 10 is a self-rescheduling one-second tick that advances the
 * elapsed-time label, and 30 is posted by the recorder's read loop to repaint the waveform.
 * initViews builds the views, then the handler, the drawer and the recorder, in that order,
 * because the recorder takes both the handler and the drawer.
 */
package com.dravitix.audio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravitix.R;
import com.dravitix.brows.FileMainActivity;
import com.dravitix.newmain.LaunchChecker;
import com.app.share.AppState;
import com.app.share.StatusBarUtil;
import com.app.share.ViewTitle;

public class AudioActivity extends Activity implements View.OnClickListener {
    private WaveSurfaceView waveView;
    private ImageView recordButton, pauseButton, previewButton, finishButton;
    private TextView timeText;

    private Handler timerHandler;
    private WaveDrawer waveDrawer;
    private boolean recording = false;
    private boolean paused = false;
    private int seconds = 0;
    private AudioRecorder recorder = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LaunchChecker.getInstance().checkLaunch(this);
        setContentView(R.layout.activity_audio);
        StatusBarUtil.setStatusBarColor(this, Color.BLACK);
        StatusBarUtil.setStatusBarDarkMode(this, false);
        initViews();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.audio_preview:
                // Opens the browser on AppState.folderPaths[1], passing the folder's path, a
                // display name and the "sound" type as extras.
                Intent intent = new Intent(this, FileMainActivity.class);
                String[] folderInfo = new String[3];
                folderInfo[0] = AppState.folderPaths[1];
                folderInfo[1] = "我的语音";
                folderInfo[2] = "sound";
                intent.putExtra("path", folderInfo[0]);
                intent.putExtra("name", folderInfo[1]);
                intent.putExtra("type", folderInfo[2]);
                startActivity(intent);
                break;
            case R.id.audio_finish:
                // stopRecording makes this thread wait until the encoding thread has drained its
                // queue and quit. It always returns false, so the screen returns to the idle
                // layout with the pause button hidden.
                recording = recorder.stopRecording();
                setPauseUi(0);
                setRecordingUi(recording);
                break;
            case R.id.audio_pause:
                // Pausing only gates the recorder's read loop, and the microphone stays open.
                // State 1 restores the pause drawable and state 2 shows the other one.
                if (recorder.isPaused()) {
                    recorder.setPaused(false);
                    setPauseUi(1);
                } else {
                    recorder.setPaused(true);
                    setPauseUi(2);
                }
                break;
            case R.id.audio_record:
                // The recorder's flag decides whether the UI switches to the recording layout, shows
                // the pause button and starts the tick.
                recording = recorder.startRecording();
                setPauseUi(recording ? 1 : 0);
                setRecordingUi(recording);
                break;
        }
    }

    @Override
    public void onDestroy() {
        recorder.release();
        super.onDestroy();
    }

    private void initViews() {
        ViewTitle title = findViewById(R.id.audio_title);
        title.setText("录制语音");
        title.setTxtColor(Color.WHITE);
        title.setTitleBack(0);

        waveView = findViewById(R.id.audio_wavesfv);
        // WaveSurfaceView's idle background and WaveDrawer both use this 42 px band offset. It
        // must be set before recording starts, because WaveDrawer.start copies it.
        waveView.setLineOff(42);
        // Draws the surface above the window and gives it translucent pixels, so the window
        // content does not hide it.
        waveView.setZOrderOnTop(true);
        waveView.getHolder().setFormat(PixelFormat.TRANSLUCENT);

        recordButton = findViewById(R.id.audio_record);
        pauseButton = findViewById(R.id.audio_pause);
        previewButton = findViewById(R.id.audio_preview);
        finishButton = findViewById(R.id.audio_finish);
        timeText = findViewById(R.id.audio_time_text);

        recordButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        previewButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);

        timerHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // The recorder's read loop posts this after each captured buffer, and
                    // WaveDrawer skips draws less than 5 ms apart.
                    case 30:
                        waveDrawer.refresh();
                        break;
                    case 10:
                        // The tick chain ends once recording stops. While the recorder is paused,
                        // the tick keeps rescheduling itself but the counter holds still.
                        if (!paused && recording) {
                            if (!recorder.isPaused()) {
                                seconds++;
                                timeText.setText(formatTime(seconds));
                            }
                            timerHandler.sendEmptyMessageDelayed(10, 1000);
                        }
                }
            }
        };

        waveDrawer = new WaveDrawer(waveView);
        recorder = new AudioRecorder(this, timerHandler, waveDrawer);
        setRecordingUi(false);
        setPauseUi(0);
    }

    /**
     * Both branches reset the label to zero. Starting schedules the first tick one second out, and
     * stopping clears every pending message, including queued repaints.
     */
    private void setRecordingUi(boolean started) {
        seconds = 0;
        timeText.setText("00:00:00");
        if (started) {
            recordButton.setVisibility(View.INVISIBLE);
            finishButton.setVisibility(View.VISIBLE);
            previewButton.setVisibility(View.INVISIBLE);
            timerHandler.sendEmptyMessageDelayed(10, 1000);
        } else {
            recordButton.setVisibility(View.VISIBLE);
            finishButton.setVisibility(View.INVISIBLE);
            previewButton.setVisibility(View.VISIBLE);
            timerHandler.removeCallbacksAndMessages(null);
        }
    }

    private void setPauseUi(int state) {
        if (state == 0) {
            pauseButton.setVisibility(View.INVISIBLE);
        } else if (state == 1) {
            pauseButton.setVisibility(View.VISIBLE);
            pauseButton.setImageDrawable(getResources().getDrawable(R.mipmap.sound_pause));
        } else if (state == 2) {
            pauseButton.setImageDrawable(getResources().getDrawable(R.mipmap.sound_contiu));
        }
    }

    /**
     * For 3725 seconds this gives 1 hour, (3725 - 3600) / 60 = 2 minutes and 3725 - 3600 - 120 = 5
     * seconds, so "01:02:05". Hours above 99 print with more digits.
     */
    private String formatTime(int totalSeconds) {
        int[] time = new int[3];
        time[0] = totalSeconds / 3600;
        time[1] = (totalSeconds - (time[0] * 3600)) / 60;
        time[2] = totalSeconds - (time[0] * 3600) - (time[1] * 60);
        return String.format("%02d:%02d:%02d", time[0], time[1], time[2]);
    }

}
