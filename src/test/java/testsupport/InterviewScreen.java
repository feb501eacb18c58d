/*
 * Assertion helpers that find the single answer view in parentContent and wait, while running the
 * looper, for an alert with a given title.
 */
package testsupport;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bramelor.newlassov2.R;
import com.bramelor.newlassov2.activity.interview.InterviewActivity;

import static org.junit.Assert.assertEquals;

/** What InterviewActivity shows: the one answer view in parentContent, and its alert dialog. */
public final class InterviewScreen {
    private InterviewScreen() {
    }

    public static View shown(InterviewActivity activity) {
        ViewGroup parent = activity.findViewById(R.id.parentContent);
        // Fails when no view or more than one is shown, which catches a view left behind by the
        // previous question.
        assertEquals(1, parent.getChildCount());
        return parent.getChildAt(0);
    }

    /** The alert with this title, once its posted show has run. */
    public static View dialog(InterviewActivity activity, String title) {
        Waiting.until("dialog " + title, () -> {
            TextView shownTitle = activity.getWindow().getDecorView().findViewById(R.id.tvAlertTitle);
            // isShown as well as the title, so a dialog that is built but hidden does not count.
            return shownTitle != null && shownTitle.isShown() && title.equals(shownTitle.getText().toString());
        });
        return activity.getWindow().getDecorView().findViewById(R.id.alertView);
    }
}
