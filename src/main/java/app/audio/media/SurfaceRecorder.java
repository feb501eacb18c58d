/*
 * Records video from a persistent MediaCodec input surface rather than a camera:
 * startSurfaceRecording stores the size and the orientation hint under the inherited lock,
 * prepareInputSurface creates the surface, and prepare hands it to the inherited MediaRecorder and
 * readies it. The caller gets an Observable that emits the surface to render frames into, and stop
 * releases that surface after the inherited stop.
 */
package app.audio.media;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Pair;
import android.util.Size;
import android.view.Surface;

import kotlin.jvm.internal.Intrinsics;

import io.reactivex.Observable;

import java.io.IOException;

@TargetApi
(Build.VERSION_CODES.M)
public final class SurfaceRecorder extends AbstractRecorder {

    // Replaced by each prepareInputSurface call; the same object goes to the recorder and to the
    // caller.
    public Surface inputSurface;


    public Size videoSize;


    // The hint is chosen by comparing cameraAngle with the two Orientation angles, e.g. angle 90
    // with Surface.ROTATION_90 gives 0 from the front table; an angle matching neither sets no
    // hint, and it is set here because MediaRecorder takes it only before prepare().
    @org.jetbrains.annotations.NotNull
    public final Observable<Surface> startSurfaceRecording(@org.jetbrains.annotations.NotNull String videoAbsolutePath, @org.jetbrains.annotations.NotNull Size videoSize,
                                                           int cameraAngle, int rotationIndex) throws IOException {
                Intrinsics.checkParameterIsNotNull(videoAbsolutePath, "videoAbsolutePath");
                Intrinsics.checkParameterIsNotNull(videoSize, "videoSize");
                synchronized (this.getLock()) {
                    this.videoSize = videoSize;
                    if (cameraAngle == Orientation.Companion.getFrontAngle()) {
                        MediaRecorder recorder = getMediaRecorder();
                        if (recorder != null) {
                            recorder.setOrientationHint(Orientation.Companion.getFrontOrientations().get(rotationIndex));
                        }

                    } else if (cameraAngle == Orientation.Companion.getBackAngle()) {
                        MediaRecorder recorder = getMediaRecorder();
                        if (recorder != null) {
                            recorder.setOrientationHint(Orientation.Companion.getBackOrientations().get(rotationIndex));
                        }

                    }
                   return prepareInputSurface(videoAbsolutePath);
                }
    }


    private final Observable<Surface> prepareInputSurface(String videoAbsolutePath) throws IOException {
        // Falls back to 640x480 when no size has been stored.
        Pair videoSize = new Pair<Integer,Integer>(null!=this.videoSize?this.videoSize.getWidth():640,null!=this.videoSize?this.videoSize.getHeight():480);
        inputSurface=MediaCodec.createPersistentInputSurface();
        new StringBuilder("0:width=").append((Integer)videoSize.first).append(",height=").append((Integer)videoSize.second).toString();
        this.prepare(videoAbsolutePath, videoSize);
        Observable<Surface> observable = Observable.just(inputSurface);
        Intrinsics.checkExpressionValueIsNotNull(observable, "Observable.just(input)");
        return observable;

    }


    @Override
    public void  prepare(@org.jetbrains.annotations.NotNull String path, @org.jetbrains.annotations.NotNull final Pair<Integer, Integer> size) throws IOException {
        Intrinsics.checkParameterIsNotNull(path, "path");
        Intrinsics.checkParameterIsNotNull(size, "size");
        // With a null recorder nothing is configured and the status is unchanged, but
        // prepareInputSurface still emits the new surface.
        MediaRecorder recorder = getMediaRecorder();
        if (recorder != null) {
            // MediaRecorder needs the sources set before the output format, and the format before
            // the file, size, rate and encoders, with prepare() last.
            recorder.setAudioSource(1);
            recorder.setVideoSource(2);
            recorder.setInputSurface(inputSurface);
            recorder.setOutputFormat(2);
            recorder.setOutputFile(path);
            // 5*1024*1024 = 5,242,880 bits per second.
            recorder.setVideoEncodingBitRate(5*1024 * 1024);
            recorder.setVideoFrameRate(32);
            recorder.setVideoSize(null==size.first?640:size.first, null==size.second?480:size.second);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.prepare();
           this.setStatus(AbstractRecorder.RecorderStatus.PREPARED);
        }

    }

    @Override
    public void stop(){
        super.stop();
        Surface inputSurface = this.inputSurface;
        if (null!=inputSurface) {
            inputSurface.release();
        }

    }
}
