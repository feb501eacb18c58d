package app.audio.media;

import com.jakewharton.rxrelay2.BehaviorRelay;
import com.bramelor.newlassov2.core.view.UICameraPreviewView;

import io.reactivex.Observable;

import java.io.IOException;

/**
 * Shared contract for camera recorders. getStateRelay is a BehaviorRelay, so a new subscriber
 * first receives the latest state.
 */
public interface RecorderController {
    void init();

    boolean isRecording();

    void prepare() throws IOException;


    void awaitRelease() throws InterruptedException;

    @l.b.a.d_2
    BehaviorRelay<Integer> getStateRelay();


    @l.b.a.d_2
    FaceRegion getRecorderState();


    @l.b.a.d_2
    Observable<Boolean> startRecording(@l.b.a.d_2 String videoAbsolutePath, @l.b.a.d_2 UICameraPreviewView view) throws IOException;


    @l.b.a.d_2
    Observable<Boolean> startPreview(@l.b.a.d_2 UICameraPreviewView view, boolean checkPermission);
}
