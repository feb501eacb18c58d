/*
 * Declares what a recorder offers its callers: preparing, starting a preview or a recording
 * against a UICameraPreviewView with the outcome delivered as an Observable of Boolean, releasing
 * with a blocking variant, and publishing its state through a BehaviorRelay of Integer that
 * replays the latest value to new subscribers.
 */
package app.audio.media;

import com.jakewharton.rxrelay2.BehaviorRelay;
import com.bramelor.newlassov2.core.view.UICameraPreviewView;

import io.reactivex.Observable;

import java.io.IOException;

public interface RecorderController {
    void release();

    boolean isRecording();

    void prepare() throws IOException;


    void awaitRelease() throws InterruptedException;

    @org.jetbrains.annotations.NotNull
    BehaviorRelay<Integer> getStateRelay();


    @org.jetbrains.annotations.NotNull
    FaceRegion getLastFace();


    @org.jetbrains.annotations.NotNull
    Observable<Boolean> startRecording(@org.jetbrains.annotations.NotNull String videoAbsolutePath, @org.jetbrains.annotations.NotNull UICameraPreviewView view) throws IOException;


    @org.jetbrains.annotations.NotNull
    Observable<Boolean> startPreview(@org.jetbrains.annotations.NotNull UICameraPreviewView view, boolean checkPermission);
}
