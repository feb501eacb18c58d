/*
 * Checks that export from a source whose first track is subtitles writes the bytes of the video
 * track.
 */
package app.audio.media;

import android.media.MediaFormat;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertArrayEquals;

@RunWith(RobolectricTestRunner.class)
public class VideoClipperTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aSourceWithASubtitleTrackExportsItsVideo() throws Exception {
        // newFile creates an empty file. ShadowMediaExtractor serves the tracks added below for
        // this path's DataSource, in the order they are added.
        String source = folder.newFile("answer.mp4").getPath();
        byte[] video = {1, 2, 3, 4};
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(source), MediaFormat.createSubtitleFormat("text/vtt", "en"), new byte[]{9});
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(source), MediaFormat.createVideoFormat("video/avc", 640, 480), video);
        File clip = new File(folder.getRoot(), "clip.mp4");

        VideoClipper clipper = new VideoClipper(source);
        clipper.openSource();
        clipper.export(0, 0, clip.getPath());

        // The clip must hold exactly the four video bytes. The subtitle sample must not appear,
        // and the video track at index 1 must be the one chosen.
        assertArrayEquals(video, Files.readAllBytes(clip.toPath()));
    }
}
