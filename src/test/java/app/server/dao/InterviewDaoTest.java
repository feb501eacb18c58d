/*
 * Walks AppProfileDao and InterviewDao through one stored interview. It saves two interviews and
 * the profile, updates one question, then runs the same reads twice, the second time after
 * RootApplication.onCreate has opened the store again. Both DAOs come from companion getInstance
 * calls, so the test depends on the application having set up the store before it runs.
 */
package app.server.dao;

import android.app.Application;

import com.bramelor.newlassov2.core.api.model.Interview;
import com.bramelor.newlassov2.core.api.model.InterviewInfo;
import com.bramelor.newlassov2.core.api.model.Question;
import com.bramelor.newlassov2.core.api.model.VideoFile;
import com.bramelor.newlassov2.model.AppProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The DAO path: the profile, an interview saved with its questions, a question saved again, read
 * back through the profile and the finders, and still there after the store is opened again from
 * the same files dir by a new start of the app.
 */
@RunWith(RobolectricTestRunner.class)
public class InterviewDaoTest {

    /**
     * Only the id and content are set, so the answer status and the video file start at their
     * defaults.
     */
    private static Question question(String id) {
        Question question = new Question();
        question.setQuestionId(id);
        question.setQuestionContent("Question " + id);
        return question;
    }

    /**
     * The status goes into InterviewInfo, which decides what listActiveInterviews returns. The
     * invitation code sits on the Interview itself.
     */
    private static Interview interview(String interviewId, int status, String code) {
        Interview interview = new Interview();
        InterviewInfo info = new InterviewInfo();
        info.setInterviewId(interviewId);
        info.setStatus(status);
        interview.setInterviewInfo(info);
        interview.setInvitationCode(code);
        return interview;
    }

    @Test
    public void interviewIsStoredReadBackAndKeptAfterRestart() throws Exception {
        // RootApplication (from the manifest) has set up the store in its onCreate.
        Application app = RuntimeEnvironment.getApplication();
        AppProfileDao profiles = AppProfileDao.companion.getInstance();
        InterviewDao interviews = InterviewDao.companion.getInstance();

        // A fresh store must already hold the profile with raw id SingleOne and no current
        // interview.
        AppProfile profile = profiles.loadAppProfile();
        assertEquals("SingleOne", profile.getRawId());
        assertNull(profile.getCurrentInterview());

        Interview interview = interview("IV-1", 1, "CODE1");
        interview.getQuestions().add(question("1"));
        interview.getQuestions().add(question("2"));
        interviews.saveInterview(interview);
        // IV-2 has status 3 and IV-1 has status 1. The loop expects only IV-1 in
        // listActiveInterviews.
        interviews.saveInterview(interview("IV-2", 3, "CODE2"));
        profile.setCurrentInterview(interview);
        profiles.saveAppProfile(profile);

        Question answered = interview.getQuestions().get(1);
        answered.setAnswerStatus(2);
        VideoFile video = new VideoFile();
        video.setFilePath("/videos/IV-1_2.mp4");
        answered.setVideoFile(video);
        // Only the question is saved again. The reads below still expect its new status and video
        // through the profile's current interview and through findQuestion.
        interviews.saveQuestion(answered);

        // Pass 0 reads the store as the test left it. Pass 1 first reruns onCreate and requires
        // db.realm in the files dir, and then the same assertions must hold.
        for (int start = 0; start < 2; start++) {
            if (start == 1) {
                app.onCreate();
                assertTrue(new File(app.getFilesDir(), "db.realm").isFile());
            }
            Interview current = profiles.loadAppProfile().getCurrentInterview();
            assertNotNull(current);
            assertEquals(interview.getRawId(), current.getRawId());
            // Question order is kept: id 1 comes first, and the answered id 2 comes second.
            assertEquals(2, current.getQuestions().size());
            assertEquals("1", current.getQuestions().get(0).getQuestionId());
            assertEquals(2, current.getQuestions().get(1).getAnswerStatus());
            assertEquals("/videos/IV-1_2.mp4", current.getQuestions().get(1).getVideoFile().getFilePath());

            Interview found = interviews.findInterviewById("IV-1");
            assertEquals(interview.getRawId(), found.getRawId());
            assertEquals("CODE1", found.getInvitationCode());
            Question question = interviews.findQuestion(interview.getRawId(), "2");
            assertEquals(2, question.getAnswerStatus());
            // Only ids 1 and 2 were saved, so a lookup for 3 must return null rather than throw.
            assertNull(interviews.findQuestion(interview.getRawId(), "3"));

            List<Interview> active = interviews.listActiveInterviews();
            assertEquals(1, active.size());
            assertEquals("IV-1", active.get(0).getInterviewInfo().getInterviewId());
        }
    }
}
