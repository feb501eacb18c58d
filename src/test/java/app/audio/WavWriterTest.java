/*
 * Checks that converting a raw PCM file to WAV copies the sample bytes unchanged behind the
 * header.
 */
package app.audio;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;

@RunWith(RobolectricTestRunner.class)
public class WavWriterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void rawPcmKeepsItsLittleEndianSamplesInTheWav() throws IOException {
        byte[] raw = {0x01, 0x02, 0x03, 0x04, (byte) 0xff, 0x7f};
        File rawFile = folder.newFile("answer.raw");
        Files.write(rawFile.toPath(), raw);
        File wav = folder.newFile("answer.wav");

        WavWriter.companion.convertRawToWav(rawFile, wav);

        byte[] out = Files.readAllBytes(wav.toPath());
        // The data is expected to start at byte 44, the size of a canonical PCM WAV header. Every
        // raw byte must then follow in the same order, so any byte swapping, padding or resampling
        // fails the test.
        assertArrayEquals(raw, Arrays.copyOfRange(out, 44, out.length));
    }
}
