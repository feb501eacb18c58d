/*
 * Runs RetrofitFactory's InterviewService against an InterviewStubServer loaded from sample JSON.
 * The test loads an interview, changes its status and reads the change back, then checks that
 * handleResult turns an error reply into ApiException. The factory finds the server through the
 * interview.api.baseUrl system property, which setUp sets and tearDown clears.
 */
package app.server;

import com.bramelor.newlassov2.core.api.model.Interview;
import com.bramelor.newlassov2.core.api.service.InterviewStatusRequest;

import app.errors.api.ApiException;
import app.interview.api.InterviewService;
import app.interview.model.ApiResponse;

import interviewstub.InterviewStubServer;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

/** RetrofitFactory's InterviewService against the interview server stand-in, through interview.api.baseUrl. */
@RunWith(RobolectricTestRunner.class)
public class RetrofitFactoryTest {
    private InterviewStubServer server;

    @Before
    public void setUp() throws Exception {
        server = InterviewStubServer.fromFile(Paths.get("stubs/server/sample-interviews.json"));
        // start(0) returns the base URL, and it is published as the system property before any
        // service is built.
        System.setProperty("interview.api.baseUrl", server.start(0));
    }

    @After
    public void tearDown() {
        // Clearing the property keeps later tests in the same JVM from reaching a server that has
        // stopped.
        System.clearProperty("interview.api.baseUrl");
        server.stop();
    }

    @Test
    public void interviewServiceTalksToTheStandIn() {
        InterviewService service = RetrofitFactory.createRetrofit(15L).create(InterviewService.class);

        ApiResponse<Interview> loaded = service.getInterview("en", "GMIXED21").blockingFirst();
        assertEquals(200, loaded.getCode());
        assertNotNull(loaded.getResult());
        assertEquals("iv-1001", loaded.getResult().getInterviewInfo().getInterviewId());
        assertEquals(0, loaded.getResult().getInterviewInfo().getStatus());

        assertEquals(200, service.setInterviewStatus("en", new InterviewStatusRequest("iv-1001", 2)).blockingFirst().getCode());
        // The new status is checked both through the API and in the server's own map, so a reply
        // that only echoed the request would not pass.
        assertEquals(2, service.getInterview("en", "GMIXED21").blockingFirst().getResult().getInterviewInfo().getStatus());
        assertEquals(Integer.valueOf(2), server.getStatuses().get("iv-1001"));

        try {
            // handleResult must raise ApiException carrying the server's error code. Reaching fail
            // means the error reply came through as ordinary data.
            RetrofitFactory.handleResult(service.getInterview("en", "GENDED77")).blockingFirst();
            fail("an ended interview must not load");
        } catch (ApiException e) {
            assertEquals(99206, e.getErrorCode());
        }
    }
}
