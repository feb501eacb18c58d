/*
 * Records microphone PCM with AudioRecord on a background worker thread, optionally writes the
 * samples to a file and reports a volume figure per buffer. The caller and the worker share a
 * volatile state field. start launches the worker when the state is DESTORY, builds the
 * AudioRecord, sets START and signals stateChanged. The worker then runs recordLoop until the
 * state leaves START, stops and releases the AudioRecord, and signals stopped. stop sets STOP,
 * waits up to 2 s for that signal, then wakes the worker to turn STOP into IDLE. The locks are
 * static, and getInstance returns one lazily built instance.
 */
package app.audio.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.Lazy;
import kotlin.LazyKt;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 录音机
 *
 * @property worker RecordWorker
 */
public final class AudioRecorder {

    public static final String TAG = "TAIAudioRecoder";

    /**
     * These static settings are read each time start builds an AudioRecord, so a change applies
     * from the next start.
     */
    public static int audioSource = MediaRecorder.AudioSource.MIC;

    //设置录音的声道，CHANNEL_IN_STEREO为双声道，CHANNEL_IN_MONO为单声道
    public static int channelConfig = AudioFormat.CHANNEL_IN_STEREO;

    //录音的采样频率
    public static int sampleRate = 16000;

    //录音的格式
    public static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

    //多线程锁
    public static final Semaphore startSemaphore = new Semaphore(1);
    /**
     * stateLock with stateChanged is where the worker parks between states; waitLock with stopped
     * lets stop wait for the worker to finish recording.
     */
    public static final ReentrantLock stateLock = new ReentrantLock();
    public static final ReentrantLock waitLock = new ReentrantLock();
    public static final Condition stateChanged = stateLock.newCondition();
    public static final Condition stopped = waitLock.newCondition();

    /**
     * There is one worker per recorder. Its state starts as DESTORY, so the first start call
     * launches its thread.
     */
    public RecordWorker worker = new RecordWorker();

    public enum RecorderState {
      /**
       * DESTORY means no worker thread is running; READY and PAUSE are never assigned in this
       * class.
       */
      IDLE, READY, START, PAUSE, STOP, DESTORY
    }

    /**
     * 重置
     */
    public void reset() {

    }

    /**
     * 销毁
     */
    public void destroy() {

        // Recording ends first, so the worker is idle and waiting when DESTORY is set.
        if( worker.getState() == RecorderState.START )
            this.stop();

        // Set under stateLock, so the worker cannot turn it back into IDLE.
        stateLock.lock();
        worker.setState(RecorderState.DESTORY);
        // The signal wakes the waiting worker, which skips the await on DESTORY and leaves its run
        // loop; the next start launches a new thread.
        worker.notifyState();
        stateLock.unlock();
    }

    /**
     * The listener is stored on the worker, which reads it again for every buffer.
     */
    public void setListener( @Nullable VolumeListener listener ) {
        this.worker.setListener(listener);
    }

    @Nullable
    public final VolumeListener getListener() {
        return this.worker.getListener();
    }

    /**
     * 开始录音
     * @param savePath String
     * @return Boolean
     */
    public boolean start(@NonNull String savePath) {
        try {

            if (worker.getState() == RecorderState.START)
                return false;

            // A single permit serializes concurrent start calls; if it is not obtained within 2 s,
            // start returns false.
            var isAcquire = startSemaphore.tryAcquire(2, TimeUnit.SECONDS);
            if (!isAcquire) return false;

            try {

                if (worker.getState() == RecorderState.DESTORY) {
                    worker.setState(RecorderState.IDLE);
                    // The new thread locks stateLock, sees IDLE and waits on stateChanged for a
                    // notifyState.
                    Thread thread = new Thread(worker);
                    thread.start();
                }

                switch (worker.getState()) {
                    case IDLE:
                        // If getMinBufferSize returns an error code, the AudioRecord constructor
                        // throws; the finally block still releases the permit.
                        worker.setBufferSize( AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat) );
                        worker.setRecorder(new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, worker.getBufferSize()));
                        worker.setSavePath(savePath);

                        var r  = worker.getRecorder();
                        // An uninitialized AudioRecord is released and the state stays IDLE, so
                        // start returns false; the released object stays in the field until the
                        // next start replaces it.
                        if( r != null && r.getState() == AudioRecord.STATE_UNINITIALIZED ){
                            r.release();
                        } else{
                            worker.setState(RecorderState.START);
                        }
                        break;
                    default:
                        // Any state other than IDLE, such as STOP before the worker has reset it,
                        // leaves everything unchanged, so start returns false.
                        var errorMessage = "not in idle , please check! " + worker.getState();
                        break;
                }

            } finally {
                startSemaphore.release();
                // This wakes the worker, which sees START and enters recordLoop.
                worker.notifyState();
            }

            return worker.getState() == RecorderState.START;
        } catch (InterruptedException e) {
            // Rethrows the InterruptedException unchanged without declaring it.
            throw sneakyThrow(e);
        }
    }

    /**
     * 录音结束
     */
    public void stop() {

        try {

            if (worker.getState() != RecorderState.START)
                return;

            // The volatile write ends recordLoop's while loop at its next check.
            worker.setState(RecorderState.STOP);
            waitLock.lock();

            try {
                // Waits up to 2 s for the worker's stopped signal and goes on either way, so stop
                // can return while the worker is still releasing.
                stopped.await(2, TimeUnit.SECONDS);
            } finally {
                waitLock.unlock();
            }
            // Wakes the worker again so it turns STOP into IDLE, which the next start requires.
            worker.notifyState();

        } catch (InterruptedException e) {
            throw sneakyThrow(e);
        }
    }

    // 原樣拋出受檢例外，不需在方法簽名中宣告
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the checked exception passes unchanged; the return type lets
        // callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

    public static final class RecordWorker implements Runnable {

        public final String serviceName = "LassoAudioRecordService";
        /**
         * Number of shorts read per call, taken from getMinBufferSize in start.
         */
        public int bufferSize;

        @NonNull
        public volatile RecorderState state = RecorderState.DESTORY;

        @NonNull
        public String savePath = "";

        @Nullable
        public AudioRecord recorder = null;

        @Nullable
        public VolumeListener listener;



        @NonNull
        public final String getSavePath() {
            return savePath;
        }

        public final void setSavePath(@NonNull String savePath) {
            this.savePath = savePath;
        }

        @Nullable
        public final AudioRecord getRecorder() {
            return this.recorder;
        }

        /**
         * @see RecordWorker.recorder
         */
        public final void setRecorder(@Nullable AudioRecord recorder) {
            this.recorder = recorder;
        }

        @Nullable
        public final VolumeListener getListener() {
            return this.listener;
        }

        public final void setListener(@Nullable VolumeListener listener) {
            this.listener = listener;
        }

        @NonNull
        public final RecorderState getState() {
            return this.state;
        }

        public final void setState(@NonNull RecorderState state) {
            this.state = state;
        }

        public final int getBufferSize() {
            return this.bufferSize;
        }

        /**
         * @see RecordWorker.bufferSize
         */
        public final void setBufferSize(int bufferSize) {
            this.bufferSize = bufferSize;
        }

        /**
         *
         * @throws IOException
         */
        private void recordLoop() throws IOException {

            var  recorder = this.recorder;
            if( recorder == null ) return;

            var buffer = new short[bufferSize];
            // Recording starts before the file is opened; if opening fails the state becomes IDLE
            // and run stops and releases the recorder.
            recorder.startRecording();

            DataOutputStream stream = null;
            if( !savePath.isEmpty() ) {
                try {
                    stream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(savePath))));
                } catch (FileNotFoundException e) {
                    // The capture ends as if stopped: run stops and releases the AudioRecord.
                    state = RecorderState.IDLE;
                    return;
                }
            }

            try {

                // Exits when another thread changes the state, normally to STOP from stop().
                while (state == RecorderState.START) {

                    var readLen = recorder.read(buffer, 0, buffer.length);
                    // ERROR_INVALID_OPERATION retries at once; other negative codes skip both the
                    // write loop and the volume step.
                    if (readLen == AudioRecord.ERROR_INVALID_OPERATION) {
                        continue;
                    }

                    //計算音量
                    var ampSum = 0.0;
                    // writeShort stores each sample big-endian as raw PCM with no header; stereo
                    // samples stay interleaved.
                    for (int i = 0; i < readLen; i++) {
                        if (stream != null) {
                            stream.writeShort(buffer[i]);
                        }
                        ampSum += Math.abs((double) buffer[i]);
                    }

                    if( readLen > 0 ) {

                        // Mean absolute sample value, scaled by 0.04; for example a mean of 5000
                        // gives onVolume(200).
                        var amp = ampSum / readLen;
                        var listener = this.listener;
                        if (listener != null) {
                            Math.log10(amp);
                            listener.onVolume((int) (amp * 0.04));
                        }
                    }
                }

            } finally {
                if (stream != null) {
                    // Closing flushes the buffered output to the file.
                    stream.close();
                }
            }
        }

        /**
         * Only the worker waits on stateChanged, so a single signal is enough. While recordLoop
         * runs the worker holds stateLock, so this call blocks until recording ends.
         */
        public final void notifyState() {
            stateLock.lock();
            try {
                stateChanged.signal();
            } finally {
                stateLock.unlock();
            }
        }

        @Override
        public void run() {

            try {
                // stateLock stays held during recordLoop; only stateChanged.await releases it.
                while (state != RecorderState.DESTORY) {
                    stateLock.lock();
                    try {
                       switch (state) {
                           case START:

                               this.recordLoop();
                               Thread.sleep(200);

                               AudioRecord stoppedRecorder = this.recorder;
                               if (stoppedRecorder != null) {
                                   stoppedRecorder.stop();
                               }
                               AudioRecord releasedRecorder = this.recorder;
                               if (releasedRecorder != null) {
                                   releasedRecorder.release();
                               }
                               // This signal lets stop's timed await return early.
                               waitLock.lock();
                               AudioRecorder.stopped.signal();
                               waitLock.unlock();
                               break;
                           case STOP:
                               // Resetting to IDLE lets the next start build a new AudioRecord.
                               state = RecorderState.IDLE;
                               break;
                           default:
                               break;
                       }

                        // Waits for the next notifyState; DESTORY skips the wait, so the loop
                        // ends.
                        if (state != RecorderState.DESTORY) stateChanged.await();
                    } finally {
                        stateLock.unlock();
                    }
                }
            } catch (IOException | InterruptedException e) {
                // An IO or interrupt failure is rethrown unchanged and ends the worker thread.
                throw sneakyThrow(e);
            }
        }
    }

    /**
     * 录音音量
     */
    public interface VolumeListener {
        void onVolume(int volume);
    }

    @NonNull
    public static final Lazy<AudioRecorder> instanceLazy = LazyKt.lazy(() -> new AudioRecorder());
    public static AudioRecorder getInstance() { return Companion.getInstance(); }

    public static final Companion Companion = new Companion();

    public static final class Companion {

        public final int getChannelConfig() {
            return channelConfig;
        }

        public final int getAudioFormat() {
            return audioFormat;
        }

        public final int getAudioSource() {
            return audioSource;
        }

        public final int getSampleRate() {
            return sampleRate;
        }

        @NonNull
        public final AudioRecorder getInstance() {
            var lazy = instanceLazy;
            return lazy.getValue();
        }
    }

}
