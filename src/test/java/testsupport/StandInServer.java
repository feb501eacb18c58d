/*
 * JUnit rule that runs InterviewStubServer on a free port for each test and removes it afterwards.
 * The port is remembered so restart can bring the server back on the same address. load runs
 * InviteViewModel against it and runs the main looper until a success callback arrives.
 */
package testsupport;

import app.interview.api.InterviewService;

import com.bramelor.newlassov2.core.api.model.Interview;
import com.bramelor.newlassov2.viewModel.InviteViewModel;

import interviewstub.InterviewStubServer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Paths;

import app.server.RetrofitFactory;

/**
 * Starts the interview server stand-in on its sample data for one test and points the app at it
 * (interview.api.baseUrl); stop() and restart() let a test take it away and bring it back on the
 * same address; load() brings in an interview as the Invite screen does.
 */
public class StandInServer extends ExternalResource {
    public InterviewStubServer server;
    private int port;

    @Override
    protected void before() throws IOException {
        // The path is relative to the working directory the tests run in.
        server = InterviewStubServer.fromFile(Paths.get("stubs/server/sample-interviews.json"));
        // Port 0 lets the system pick a free port; the returned base URL contains it.
        String baseUrl = server.start(0);
        // Kept so restart can reopen on the same address the app already has.
        port = java.net.URI.create(baseUrl).getPort();
        System.setProperty("interview.api.baseUrl", baseUrl);
    }

    @Override
    protected void after() {
        // Cleared so a later test does not point at this test's stopped server.
        System.clearProperty("interview.api.baseUrl");
        server.stop();
    }

    /** Loads an interview by its invitation code as InviteActivity does, through InviteViewModel. */
    public void load(String code) {
        InviteViewModel invite = new InviteViewModel();
        invite.setRemoteRepository(RetrofitFactory.createRetrofit().create(InterviewService.class));
        // A one-element array, because the anonymous listener can only change a captured value
        // through an object.
        boolean[] loaded = {false};
        invite.setListener(new InviteViewModel.InviteNavigator() {
            public void onInterviewLoaded(Interview interview) { loaded[0] = true; }
            public void onInviteSuccess() { loaded[0] = true; }
            // Errors are ignored, so a failed load shows up as Waiting's timeout naming the code.
            public void onInviteError(String error) { }
        });
        invite.loadInterview(code, RuntimeEnvironment.getApplication());
        // Callbacks posted to the main looper run here, because Waiting idles it on each poll.
        Waiting.until("interview " + code + " to load", () -> loaded[0]);
    }

    public void stop() {
        server.stop();
    }

    public void restart() throws IOException {
        // Same port as before, so the base URL property still matches.
        server.start(port);
    }
}
