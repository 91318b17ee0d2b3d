/*
 * Manages a camera preview and a MediaRecorder tied to a SurfaceView. setSurfaceView registers the
 * surface callbacks; surfaceCreated opens the camera, picks the supported size nearest 640x480 and
 * starts the preview; surfaceDestroyed stops any recording and releases the camera. Target
 * directory, name and recorder type must be set before record, which builds the output file from
 * them. While recording, the camera is unlocked and lent to the recorder, and releaseRecorder
 * locks it back. isRecording guards record and stopRecordSave, so repeated calls do nothing.
 */
package com.calmevel.kouqiang.utils.media;

import android.app.Activity;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;
import java.util.List;

/**
 * Camera preview on a SurfaceView (double tap zooms) and recording with MediaRecorder into
 * targetDir/targetName. Recorder type 1 records video with sound, any other type sound only.
 */
public class MediaUtils implements SurfaceHolder.Callback {
    private Activity activity;
    private int recorderType;
    private File targetDir;
    private String targetName;
    private File targetFile;
    private SurfaceHolder surfaceHolder;
    private Camera camera;
    private MediaRecorder mediaRecorder;
    private boolean isRecording;
    private int videoWidth = 640;
    private int videoHeight = 480;

    public MediaUtils(Activity activity) {
        this.activity = activity;
    }

    public void setRecorderType(int type) {
        recorderType = type;
    }

    public void setTargetDir(File dir) {
        targetDir = dir;
    }

    public void setTargetName(String name) {
        targetName = name;
    }

    public String getTargetName() {
        return targetName;
    }

    public String getTargetDirPath() {
        return targetDir.getPath();
    }

    /**
     * Builds the same path that record writes to, whether or not a recording exists.
     */
    public String getTargetFilePath() {
        return new File(targetDir, targetName).getPath();
    }

    public boolean isRecording() {
        return isRecording;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void setSurfaceView(SurfaceView view) {
        surfaceHolder = view.getHolder();
        surfaceHolder.addCallback(this);
        final GestureDetector detector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (camera != null && camera.getParameters().isZoomSupported()) {
                    Camera.Parameters parameters = camera.getParameters();
                    // A double tap toggles between no zoom and half the maximum. With a maximum of
                    // 60 it goes to 30, and a second tap returns it to 0.
                    parameters.setZoom(parameters.getZoom() == 0 ? parameters.getMaxZoom() / 2 : 0);
                    camera.setParameters(parameters);
                }
                return true;
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            // Portrait preview; the recording gets the same rotation as a hint.
            camera.setDisplayOrientation(90);
            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Size> sizes = parameters.getSupportedVideoSizes();
            // Null means video is recorded at the preview sizes, so those are searched instead.
            if (sizes == null) sizes = parameters.getSupportedPreviewSizes();
            if (sizes != null) {
                // The size closest to 640x480 keeps the file small.
                int best = Integer.MAX_VALUE;
                for (Camera.Size size : sizes) {
                    // Sizes are compared by pixel count against 307200. 720x480 (345600, off by
                    // 38400) beats 1280x720 (921600, off by 614400). Only a strictly smaller
                    // difference replaces the choice, so ties keep the earlier size.
                    int diff = Math.abs(size.width * size.height - 640 * 480);
                    if (diff < best) {
                        best = diff;
                        videoWidth = size.width;
                        videoHeight = size.height;
                    }
                }
            }
            if (parameters.getSupportedFocusModes() != null
                    && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                camera.setParameters(parameters);
            }
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            // If Camera.open fails, camera stays null and record then runs without a camera
            // attached.
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // A recording in progress is stopped and kept before the camera it uses is released.
        stopRecordSave();
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void record() {
        // A second call while recording is ignored, so the running recorder is not replaced.
        if (isRecording) return;
        mediaRecorder = new MediaRecorder();
        targetFile = new File(targetDir, targetName);
        try {
            if (camera != null) {
                // MediaRecorder can use the camera only after it is unlocked; releaseRecorder
                // locks it back.
                camera.unlock();
                mediaRecorder.setCamera(camera);
            }
            // MediaRecorder needs its sources set before the output format and its encoders after
            // it, so this order is fixed.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            if (recorderType == 1) {
                mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            }
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            if (recorderType == 1) {
                mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                mediaRecorder.setVideoSize(videoWidth, videoHeight);
                mediaRecorder.setVideoEncodingBitRate(1024 * 1024);
                mediaRecorder.setOrientationHint(90);
                mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
            }
            mediaRecorder.setOutputFile(targetFile.getPath());
            mediaRecorder.prepare();
            mediaRecorder.start();
            isRecording = true;
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the recorder is released and isRecording stays false, so the next record
            // call starts over.
            releaseRecorder();
        }
    }

    /**
     * Stops and keeps the file; does nothing when not recording.
     */
    public void stopRecordSave() {
        if (!isRecording) return;
        // The flag is cleared first so a failing stop does not leave the object marked as
        // recording.
        isRecording = false;
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // Stopped right after starting: no valid file was written.
            deleteTargetFile();
        }
        releaseRecorder();
    }

    public void stopRecordUnSave() {
        stopRecordSave();
        // The file is deleted after stopping; if a failed stop already removed it, the exists
        // check skips the delete.
        deleteTargetFile();
    }

    public void deleteTargetFile() {
        if (targetFile != null && targetFile.exists()) {
            targetFile.delete();
        }
    }

    private void releaseRecorder() {
        mediaRecorder.release();
        mediaRecorder = null;
        if (camera != null) {
            // Relocking takes the camera back from the recorder so this object can change its
            // parameters again.
            camera.lock();
        }
    }
}
