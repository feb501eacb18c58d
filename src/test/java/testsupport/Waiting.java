/*
 * Polls a condition between idle passes of Robolectric's main looper and fails after 20 s of wall
 * time.
 */
package testsupport;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Runs the main looper until a condition holds: the app's work on Rx io threads posts back to it. */
public final class Waiting {
    private Waiting() {
    }

    public static void until(String what, BooleanSupplier condition) {
        // Wall-clock time, not a test's TestScheduler, so advancing a virtual clock never hastens
        // the timeout.
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            // Runs posted work before each check, so the condition sees results that background
            // threads posted back.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                // The pause gives background threads time to finish work that the next idle pass
                // will pick up.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
