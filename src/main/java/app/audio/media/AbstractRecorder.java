/*
 * Keeps one MediaRecorder and a RecorderStatus per instance, and start, stop and release change
 * both while holding the shared lock object. A subclass configures the recorder in prepare, given
 * a file path and a pair of integers as size, before start is called. start begins capture, waits
 * 200 ms, then marks RECORDING. stop acts only while RECORDING, then stops and resets the
 * recorder. release stops if needed and drops the recorder. getMaxAmplitude reads without the
 * lock.
 */
package app.audio.media;

import android.media.MediaRecorder;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

/**
 * 相機錄影
 * @property mediaRecorder MediaRecorder?
 * @property status RecorderStatus
 * @property lock Any
 */
public abstract class AbstractRecorder {

    /**
     * Created in the constructor and set to null by release; each method reads it into a local and
     * null-checks it, so after release the recorder calls are skipped.
     */
    @Nullable
    public MediaRecorder mediaRecorder;
    @NonNull
    public RecorderStatus status;
    @NonNull
    public final Object lock;

    /**
     * Subclasses set up mediaRecorder for the given path and size pair; an IOException from that
     * setup reaches the caller.
     */
    abstract public void prepare( @NonNull String filePath, @NonNull Pair<Integer,Integer> size) throws IOException;

    @Nullable
    public final MediaRecorder getMediaRecorder() {
        return this.mediaRecorder;
    }

    public final void setMediaRecorder(@Nullable MediaRecorder mediaRecorder) {
        this.mediaRecorder = mediaRecorder;
    }

    @NonNull
    public final RecorderStatus getStatus() {
        return this.status;
    }

    public final void setStatus(@NonNull RecorderStatus status) {
        this.status = status;
    }

    @NonNull
    public final Object getLock() {
        return this.lock;
    }

    /**
     * 開始拍攝
     */
    public final void start() {

        // The lock is held through the 200 ms sleep, so a stop or release on another thread waits
        // at least that long before it can act.
        synchronized(this.lock) {

            MediaRecorder recorder = this.mediaRecorder;
            if (recorder != null) {
                recorder.start();
            }

            try {
                Thread.sleep(200L);
            } catch (Exception ignored) {
            }

            // RECORDING is set even when mediaRecorder was null, because the null check guards
            // only the start call.
            this.status = RecorderStatus.RECORDING;
        }
    }

    /**
     * 停止拍攝
     */
    public void stop() {

        synchronized(this.lock) {

            // Returns early unless RECORDING, so stop before start, or a second stop, does
            // nothing.
            if( this.status != RecorderStatus.RECORDING ) {
                return;
            }

            // Status changes before recorder.stop runs, so if that call throws, a later stop still
            // returns early.
            this.status = RecorderStatus.STOP;
            MediaRecorder recorder = this.mediaRecorder;
            if (recorder != null) {
                recorder.stop();
            }

            MediaRecorder recorderToReset = this.mediaRecorder;
            if (recorderToReset != null) {
                // reset returns the MediaRecorder to its initial state, so prepare can configure
                // it again for the next recording.
                recorderToReset.reset();
            }
        }
    }

    /**
     * 取得振幅
     * @return Int
     */
    public final int getMaxAmplitude() {
        // Stays 0 when there is no recorder or when the call throws, for example on a recorder
        // that is not yet configured.
        int amplitude = 0;

        try {
            MediaRecorder recorder = this.mediaRecorder;
            if (recorder != null) {
                amplitude = recorder.getMaxAmplitude();
            }
        } catch (Exception exception) {
        }
        return amplitude;
    }

    /**
     * 釋放資源
     */
    public void release() {

        synchronized(this.lock) {

            if( this.status == RecorderStatus.RECORDING ) {
                // Calling stop while holding the lock is allowed because Java monitors are
                // reentrant for the same thread.
                this.stop();
            }

            this.status = RecorderStatus.STOP;
            MediaRecorder recorder = this.mediaRecorder;
            if (recorder != null) {
                recorder.release();
            }

            // Once null, start, stop and getMaxAmplitude skip the recorder until setMediaRecorder
            // supplies a new one.
            this.mediaRecorder = null;
        }
    }

    public AbstractRecorder() {
        super();
        this.lock = new Object();
        this.mediaRecorder = new MediaRecorder();
        this.status = RecorderStatus.STOP;
    }

    /**
     * 擷取狀態
     */
    public enum RecorderStatus {
        /**
         * Only RECORDING and STOP are assigned in this class; PREPARED and PAUSE are left to
         * subclasses.
         */
        PREPARED, RECORDING, PAUSE, STOP
    }
}
