/*
 * Checks that AudioRecorder starts, and that it recovers when its save file cannot be opened. The
 * microphone is replaced through ShadowAudioRecord, and every test calls destroy in finally so the
 * recorder is torn down even when an assertion fails.
 */
package app.audio.recorder;

import android.media.AudioRecord;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import testsupport.Waiting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The microphone: each read takes 10 ms. */
    @Before
    public void microphone() {
        // Each read sleeps 10 ms and reports the full requested size, so the recording loop gets
        // steady data without spinning. An interrupt during the sleep returns 0 samples.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
    }

    @Test
    public void startReportsTheRecordingItStarted() {
        AudioRecorder recorder = new AudioRecorder();
        try {
            assertTrue(recorder.start(""));
        } finally {
            recorder.destroy();
        }
    }

    @Test
    public void aSavePathThatCannotBeOpenedEndsTheRecordingAndFreesTheMicrophone() {
        AudioRecorder recorder = new AudioRecorder();
        try {
            // The directory missing does not exist inside the temporary folder, so opening this
            // save path fails.
            recorder.start(new File(folder.getRoot(), "missing/answer.pcm").getPath());
            AudioRecord microphone = recorder.worker.getRecorder();

            // STATE_UNINITIALIZED is what an AudioRecord reports once released. After that the
            // worker must be IDLE, and a fresh start must succeed on the freed microphone.
            Waiting.until("the microphone's release", () -> microphone.getState() == AudioRecord.STATE_UNINITIALIZED);
            assertEquals(AudioRecorder.RecorderState.IDLE, recorder.worker.getState());
            assertTrue(recorder.start(""));
        } finally {
            recorder.destroy();
        }
    }
}
