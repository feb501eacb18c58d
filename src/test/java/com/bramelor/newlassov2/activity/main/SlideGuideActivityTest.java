/*
 * Drives the seven-page slide guide under Robolectric. It checks the first page's title and dot,
 * then scrolls to the last page, where the complete button appears, and follows that button to
 * EnvironmentActivity. After the first-use flag in AppConfig is cleared, a second guide's skip
 * button only finishes the activity and starts nothing. The main looper is idled after every
 * action so posted layout and scroll work lands before the assertions. The helpers read a page
 * title through the layout manager and find the one dot whose drawable shares the active image's
 * constant state.
 */
package com.bramelor.newlassov2.activity.main;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bramelor.newlassov2.R;

import app.config.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SlideGuideActivityTest {

    @Test
    public void guideOfSevenPagesContinuesToTheEnvironmentCheckOnFirstUseAndJustClosesAfter() {
        // setup() runs create, start and resume, so the views exist and the adapter is bound
        // before the looper is idled.
        SlideGuideActivity guide = Robolectric.buildActivity(SlideGuideActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        RecyclerView pages = guide.findViewById(R.id.pageTable);
        LinearLayout dots = guide.findViewById(R.id.pageControl);
        View complete = guide.findViewById(R.id.btnComplete);

        assertEquals(7, pages.getAdapter().getItemCount());
        assertEquals(guide.getString(R.string.ui_guide_guide1_title), titleOfPage(pages, 0));
        assertEquals(0, activeDot(dots));
        // On the first page the complete button is hidden; it only becomes visible on the last
        // page.
        assertEquals(View.GONE, complete.getVisibility());

        // Scrolling by six widths moves from page 0 to page 6, the last of seven, which assumes
        // each page is exactly as wide as the RecyclerView.
        pages.scrollBy(pages.getWidth() * 6, 0);
        shadowOf(getMainLooper()).idle();
        assertEquals(guide.getString(R.string.ui_guide_guide7_title), titleOfPage(pages, 6));
        assertEquals(6, activeDot(dots));
        assertEquals(View.VISIBLE, complete.getVisibility());

        // On first use, complete starts the environment check instead of only closing the guide.
        complete.performClick();
        shadowOf(getMainLooper()).idle();
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(EnvironmentActivity.class.getName(), next.getComponent().getClassName());
        // The navigation back button then finishes the guide itself.
        guide.findViewById(R.id.btnNavBack).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(guide.isFinishing());

        ((AppConfig) AppConfig.getInstanceHolder().getValue()).clearFirstUse();
        // With first use cleared just above, this guide opens as a re-read, so skip finishes it
        // and no next activity is queued.
        SlideGuideActivity again = Robolectric.buildActivity(SlideGuideActivity.class).setup().get();
        again.findViewById(R.id.btnSkip).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    /**
     * findViewByPosition only returns laid-out views, so the page must be on screen; a position
     * off screen gives null and the lookup throws.
     */
    private static String titleOfPage(RecyclerView pages, int position) {
        View page = pages.getLayoutManager().findViewByPosition(position);
        return ((TextView) page.findViewById(R.id.tvTitle)).getText().toString();
    }

    /** The one dot showing the active image; fails when none or several do. */
    private static int activeDot(LinearLayout dots) {
        // Drawables loaded from the same resource share one ConstantState, so a reference
        // comparison tells whether a dot shows the active image without comparing pixels.
        Object active = ContextCompat.getDrawable(dots.getContext(), R.mipmap.dot_gold_active).getConstantState();
        int found = -1;
        for (int i = 0; i < dots.getChildCount(); i++) {
            if (((ImageView) dots.getChildAt(i)).getDrawable().getConstantState() == active) {
                // A second match fails at once; with no match the method returns -1, which fails
                // the callers' index checks.
                assertEquals("a second active dot", -1, found);
                found = i;
            }
        }
        return found;
    }
}
