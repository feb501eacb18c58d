package testsupport;

import interviewstub.InterviewStubServer;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.nio.file.Paths;

/**
 * Starts the interview server stand-in on its sample data for one test and points the app at it
 * (interview.api.baseUrl); stop() and restart() let a test take it away and bring it back on the
 * same address.
 */
public class StandInServer extends ExternalResource {
    public InterviewStubServer server;
    private int port;

    @Override
    protected void before() throws IOException {
        server = InterviewStubServer.fromFile(Paths.get("stubs/server/sample-interviews.json"));
        String baseUrl = server.start(0);
        port = java.net.URI.create(baseUrl).getPort();
        System.setProperty("interview.api.baseUrl", baseUrl);
    }

    @Override
    protected void after() {
        System.clearProperty("interview.api.baseUrl");
        server.stop();
    }

    public void stop() {
        server.stop();
    }

    public void restart() throws IOException {
        server.start(port);
    }
}
