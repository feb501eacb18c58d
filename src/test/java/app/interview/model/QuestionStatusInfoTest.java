/*
 * Checks that Gson fills all three QuestionStatusInfo fields from the server's JSON, where status
 * 3 must equal STATUS_COMPLETED. Gson ignores keys it cannot map, so a renamed field would show up
 * here as null or 0.
 */
package app.interview.model;

import com.google.gson.Gson;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** A question's status as the server sends it. */
public class QuestionStatusInfoTest {

    @Test
    public void readsEveryField() {
        QuestionStatusInfo info = new Gson().fromJson(
                "{\"interviewId\":\"iv-1001\",\"questionId\":\"q2\",\"status\":3}", QuestionStatusInfo.class);
        assertEquals("iv-1001", info.getInterviewId());
        assertEquals("q2", info.getQuestionId());
        assertEquals(QuestionStatusInfo.STATUS_COMPLETED, info.getStatus());
    }
}
