/*
 * Records a video with the camera into DataProvider.getFileForVideo(). The first tap of the button
 * starts recording, the second stops it and returns RESULT_OK with the file in the "filePath"
 * extra; back returns nothing.
 */
package com.quaririx.telexapp.ui.activity;

import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.quaririx.telexapp.R;
import com.quaririx.telexapp.ToastManager;
import com.quaririx.telexapp.database.DataProvider;

public class VideoRecorderActivity extends ActionBarActivity implements View.OnClickListener {

    private SurfaceView surface;
    private Button recordButton;
    /**
     * Doubles as the state: null means idle and the next tap starts a recording, non-null means
     * recording and the next tap stops it.
     */
    private MediaRecorder recorder;
    private String filePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_recorder);
        surface = (SurfaceView) findViewById(R.id.surface);
        recordButton = (Button) findViewById(R.id.recordButton);
        recordButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        try {
            if (recorder == null) {
                startRecording();
            } else {
                stopRecording();
                setResult(RESULT_OK, new Intent().putExtra("filePath", filePath));
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            releaseRecorder();
            ToastManager.showImpossibleToRecord(this);
            finish();
        }
    }

    private void startRecording() throws Exception {
        filePath = DataProvider.getFileForVideo();
        recorder = new MediaRecorder();
        // MediaRecorder needs this order: sources, then output format, then file and encoders,
        // then preview, prepare and start; calling them out of order throws IllegalStateException.
        recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(filePath);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setPreviewDisplay(surface.getHolder().getSurface());
        recorder.prepare();
        recorder.start();
        // The label changes only after start succeeded, so a failed start leaves the button as it
        // was.
        recordButton.setText(R.string.stop);
    }

    private void stopRecording() {
        // stop throws a RuntimeException when nothing valid was recorded, which lands in the catch
        // of onClick.
        recorder.stop();
        releaseRecorder();
    }

    private void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            // Clearing the field makes release run once and lets a later tap start afresh.
            recorder = null;
        }
    }

    @Override
    protected void onPause() {
        // Leaving the screen discards a running recording; no result is set here.
        releaseRecorder();
        super.onPause();
    }
}
