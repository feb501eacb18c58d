/*
 * Builds a tiny MP4 in code, stores a question pointing at it and opens ResultReplayActivity with
 * the interview's raw id and the question id as extras. The test checks that the player loads that
 * exact file path and plays it, and that the controller's action image toggles playWhenReady. It
 * also checks that calls after releasePlayer leave playerLock with its one permit, and that an
 * unknown question id finishes the screen during create. box and ints produce the big-endian byte
 * layout MP4 uses, and tenSecondMp4 nests them into a file with one timed-text sample.
 */
package com.bramelor.newlassov2.activity.interview;

import android.content.Intent;

import app.server.dao.InterviewDao;
import app.video.VideoPlayerView;

import com.bramelor.newlassov2.R;
import com.bramelor.newlassov2.core.api.model.Interview;
import com.bramelor.newlassov2.core.api.model.Question;
import com.bramelor.newlassov2.core.api.model.VideoFile;
import com.bramelor.newlassov2.view.UIMediaControlView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import testsupport.Waiting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Replaying one recorded answer: the stored question's file plays, play/pause toggles it; no question closes the screen. */
@RunWith(RobolectricTestRunner.class)
public class ResultReplayActivityTest {

    /**
     * Writes one MP4 box: a 4-byte big-endian size that counts the 8-byte header, then the
     * 4-character ASCII type, then the parts in order. For example, mdat with a 2-byte body comes
     * out as 10 bytes. A type longer than four characters would not fit the allocated buffer.
     */
    private static byte[] box(String type, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) body.write(part, 0, part.length);
        return ByteBuffer.allocate(8 + body.size()).putInt(8 + body.size())
                .put(type.getBytes(StandardCharsets.US_ASCII)).put(body.toByteArray()).array();
    }

    /**
     * Packs each value as 4 big-endian bytes, ByteBuffer's default order.
     */
    private static byte[] ints(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(4 * values.length);
        for (int value : values) buffer.putInt(value);
        return buffer.array();
    }

    /** A 10 s MP4 (one empty timed-text sample) that the player can open without codecs. */
    private static byte[] tenSecondMp4() {
        // ftyp comes to 8 + 4 + 4 + 4 = 20 bytes: the header, then two brands around a zero minor
        // version.
        byte[] ftyp = box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII), ints(0), "isom".getBytes(StandardCharsets.US_ASCII));
        // mdat's 2 zero bytes are the file's only sample.
        byte[] mdat = box("mdat", new byte[2]);
        byte[] matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000);
        // With a timescale of 1000 and a duration of 10000 the movie lasts 10 s, and mdhd repeats
        // the same pair for the track.
        byte[] mvhd = box("mvhd", ints(0, 0, 0, 1000, 10000, 0x10000, 0x01000000, 0, 0), matrix, new byte[24], ints(2));
        byte[] tkhd = box("tkhd", ints(7, 0, 0, 1, 0, 10000, 0, 0, 0, 0), matrix, ints(0, 0));
        byte[] mdhd = box("mdhd", ints(0, 0, 0, 1000, 10000, 0x55C40000));
        // The text handler together with the tx3g sample entry below makes a timed-text track, so
        // no audio or video decoder is involved.
        byte[] hdlr = box("hdlr", ints(0, 0), "text".getBytes(StandardCharsets.US_ASCII), new byte[13]);
        // The sample tables describe one sample lasting 10000 ticks (10 s at 1000 per second), one
        // chunk holding it and a size of 2 bytes. The chunk offset is ftyp.length + 8 = 28, the
        // first byte after mdat's header.
        byte[] stbl = box("stbl",
                box("stsd", ints(0, 1), box("tx3g", ints(0), ints(1))),
                box("stts", ints(0, 1, 1, 10000)),
                box("stsc", ints(0, 1, 1, 1, 1)),
                box("stsz", ints(0, 2, 1)),
                box("stco", ints(0, 1, ftyp.length + 8)));
        byte[] moov = box("moov", mvhd, box("trak", tkhd, box("mdia", mdhd, hdlr, box("minf", stbl))));
        // The order is ftyp, mdat, moov. The chunk offset above relies on mdat following ftyp
        // directly.
        return ByteBuffer.allocate(ftyp.length + mdat.length + moov.length).put(ftyp).put(mdat).put(moov).array();
    }

    @Test
    public void playsTheStoredAnswerAndTogglesIt() throws Exception {
        File video = new File(RuntimeEnvironment.getApplication().getFilesDir(), "IV-R_q2.mp4");
        Files.write(video.toPath(), tenSecondMp4());
        Question question = new Question();
        question.setQuestionId("q2");
        VideoFile videoFile = new VideoFile();
        videoFile.setFilePath(video.getAbsolutePath());
        question.setVideoFile(videoFile);
        Interview interview = new Interview();
        interview.getQuestions().add(question);
        // The interview is saved so the activity can find it by its raw id.
        InterviewDao.companion.getInstance().saveInterview(interview);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultReplayActivity.class)
                .putExtra("ARG_INTERVIEW_RAW_ID", interview.getRawId())
                .putExtra("ARG_QUESTION_ID", "q2");
        ResultReplayActivity activity = Robolectric.buildActivity(ResultReplayActivity.class, intent).setup().get();
        // The player inside the control view must have loaded the stored file path unchanged.
        VideoPlayerView player = activity.getUiVideoControlView().getSubView();
        assertEquals(video.getAbsolutePath(),
                player.player.getCurrentMediaItem().playbackProperties.uri.toString());
        Waiting.until("the answer playing", player::isPlaying);

        UIMediaControlView controller = activity.findViewById(R.id.controller);
        // One tap clears playWhenReady and the next sets it again, after which playback has to
        // resume.
        controller.getImgAction().performClick();
        assertFalse(player.player.getPlayWhenReady());
        controller.getImgAction().performClick();
        assertTrue(player.player.getPlayWhenReady());
        Waiting.until("the answer playing again", player::isPlaying);

        // Once released, the player's calls do nothing and leave its lock free.
        player.releasePlayer();
        player.pauseForSeeking();
        player.pausePlayback();
        player.playUrl(video.getAbsolutePath());
        // One available permit means none of the calls after release left playerLock held.
        assertEquals(1, player.playerLock.availablePermits());

        // The copied intent keeps the raw id but asks for q9, which the stored interview lacks.
        // Only create runs, and that alone must finish the activity.
        ResultReplayActivity missing = Robolectric.buildActivity(ResultReplayActivity.class,
                new Intent(intent).putExtra("ARG_QUESTION_ID", "q9")).create().get();
        assertTrue(missing.isFinishing());
    }
}
