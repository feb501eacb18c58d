/*
 * Records from a legacy Camera through the inherited MediaRecorder. Under the inherited lock,
 * prepareWithCamera unlocks the camera, sets the orientation hint from Orientation by camera angle
 * and rotation index, and hands the camera to the recorder. prepare then sets the sources, format,
 * file, size, bitrate and encoders and marks the recorder PREPARED. The returned Observable emits
 * true once these steps return, even when there is no recorder.
 */
package app.lasso.camera;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.util.Pair;
import android.view.Surface;

import app.audio.media.AbstractRecorder;
import app.audio.media.Orientation;

import kotlin.jvm.internal.Intrinsics;

import io.reactivex.Observable;

import java.io.IOException;

public final class CameraVideoRecorder extends AbstractRecorder {
    public Surface surface;

    public CameraVideoRecorder() {
    }


    @org.jetbrains.annotations.NotNull
    public final Observable<Boolean> prepareWithCamera(@org.jetbrains.annotations.NotNull CameraConfig config) throws IOException {
        Intrinsics.checkParameterIsNotNull(config, "config");

        synchronized(this.getLock()) {
            Camera camera = config.getCamera();
            if(null != camera) {
                // Camera.unlock must come before MediaRecorder.setCamera for the recorder to use
                // the camera; with a null camera this step is skipped and setCamera below receives
                // null.
                camera.unlock();
            }

            // Same choice as in SurfaceRecorder, e.g. orientation 270 with ROTATION_0 gives hint
            // 270 from the back table.
            if(config.getOrientation() == Orientation.Companion.getFrontAngle()) {
                MediaRecorder recorder = getMediaRecorder();
                if(recorder != null) {
                    recorder.setOrientationHint(Orientation.Companion.getFrontOrientations().get(config.getRotationIndex()));
                }
            } else if(config.getOrientation() == Orientation.Companion.getBackAngle()) {
                MediaRecorder recorder = getMediaRecorder();
                if(recorder != null) {
                    recorder.setOrientationHint(Orientation.Companion.getBackOrientations().get(config.getRotationIndex()));
                }
            }

            // Both halves are null when there is no preview size, and prepare turns that into
            // 640x480.
            Pair size = new Pair(null != config.getPreviewSize() ? Integer.valueOf(config.getPreviewSize().width) : null, null != config.getPreviewSize() ? Integer.valueOf(config.getPreviewSize().height) : null);
            MediaRecorder cameraRecorder = this.getMediaRecorder();
            if(cameraRecorder != null) {
                cameraRecorder.setCamera(config.getCamera());
            }

            this.surface = config.getSurface();
            prepare(config.getOutputPath(), size);
            Observable observable = Observable.just(true);
            Intrinsics.checkExpressionValueIsNotNull(observable, "Observable.just(true)");
            return observable;
        }
    }


    @Override
    public void prepare(@org.jetbrains.annotations.NotNull String path, @org.jetbrains.annotations.NotNull Pair<Integer, Integer> size) throws IOException {
        Intrinsics.checkParameterIsNotNull(path, "path");
        Intrinsics.checkParameterIsNotNull(size, "size");
        MediaRecorder mediaRecroder = getMediaRecorder();
        if(mediaRecroder != null) {
            // MediaRecorder needs the sources set before the output format, and the format before
            // the file, size, bitrate and encoders, with prepare() last.
            mediaRecroder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecroder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecroder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecroder.setOutputFile(path);
             Object it = null != size.first ? size.first : 640;
            Intrinsics.checkExpressionValueIsNotNull(it, "size.first");
            // As in SurfaceRecorder, a null size value falls back to 640x480.
            int width = ((Number)it).intValue();
             it = null != size.second ? size.second : 480;
            Intrinsics.checkExpressionValueIsNotNull(it, "size.second");
            mediaRecroder.setVideoSize(width, ((Number)it).intValue());
            // 5*1024*1024 = 5,242,880 bits per second, as in SurfaceRecorder; no frame rate is set
            // here.
            mediaRecroder.setVideoEncodingBitRate(5*1024*1024);
            mediaRecroder.setVideoEncoder(2);
            mediaRecroder.setAudioEncoder(3);
            mediaRecroder.prepare();
            // Skipped, along with all configuration, when getMediaRecorder returns null.
            setStatus(RecorderStatus.PREPARED);
        }
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void release() {
        super.release();

     }



}
