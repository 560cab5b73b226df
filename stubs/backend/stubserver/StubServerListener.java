package stubserver;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/** Starts the stub server and the printer stand-in (PrinterStub) before the first test (surefire: property "listener" = stubserver.StubServerListener). */
public class StubServerListener extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        StubServer.start();
        PrinterStub.start();
    }
}
