/*
 * Adapts RecordView for practice. After the base constructor runs, it swaps the header for a
 * practice header with a fixed title, shows the frame bubble, and routes question content into the
 * header's text view. View lookups are cached in this class's own map.
 */
package app.ui.practice;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.ui.interview.RecordView;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RecordPracticeView extends RecordView {
    public TextView practiceTitle;
    public TextView practiceContent;
    public HashMap viewCache5;

    private final void initViews() {
        // Clearing first makes the practice header the only child of the header layout.
        this.getHeaderLayout().removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this.getContext());
        View header = inflater.inflate(com.bramelor.newlassov2.R.layout.ui_record_practice_header, this, false);
        this.getHeaderLayout().addView(header);
        // These lookups must follow the addView above, since they search this view's tree.
        View view = this.findViewById(com.bramelor.newlassov2.R.id.tvPracticeTitle);
        Intrinsics.checkExpressionValueIsNotNull(view, "findViewById(R.id.tvPracticeTitle)");
        this.practiceTitle = (TextView) view;
        view = this.findViewById(com.bramelor.newlassov2.R.id.tvPracticeContent);
        Intrinsics.checkExpressionValueIsNotNull(view, "findViewById(R.id.tvPracticeContent)");
        this.practiceContent = (TextView) view;
        TextView titleView = this.practiceTitle;
        if (titleView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvPracticeQuestionTitle");
        }

        titleView.setText(this.getContext().getString(com.bramelor.newlassov2.R.string.ui_interview_practiceTitle));
        // Visibility 0 is View.VISIBLE, so the bubble is shown whenever this view is built.
        this.getFrameBubble().setVisibility(0);
    }

    @Override
    public void clearCache() {
        if (this.viewCache5 != null) {
            this.viewCache5.clear();
        }

    }

    @Override
    public View findCachedViewById(int id) {
        if (this.viewCache5 == null) {
            // The map is created on the first lookup; clearCache does nothing before that.
            this.viewCache5 = (new HashMap());
        }

        View found;
        View cached = (View) this.viewCache5.get(id);
        // A null result is stored as well, and since get returns null for it, a missing id is
        // searched again on each call.
        if (cached == null) {
            found = this.findViewById(id);
            this.viewCache5.put(id, found);
            cached = found;
        }

        return cached;
    }

    /**
     * Left empty, so an index passed here changes nothing on screen.
     */
    @Override
    public void setQuestionIndex(int index) {

    }

    @Override
    public void setQuestionContent(@NotNull String content) {
        Intrinsics.checkParameterIsNotNull(content, "content");
        TextView contentView = this.practiceContent;
        if (contentView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvPracticeQuestionContent");
        }

        contentView.setText(content);
    }

    public RecordPracticeView(@Nullable Context context) {
        super(context);
        // initViews runs only after the RecordView constructor has finished, so getHeaderLayout
        // and getFrameBubble are called on the constructed base.
        this.initViews();
    }

    public RecordPracticeView(@Nullable Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.initViews();
    }

    public RecordPracticeView(@Nullable Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initViews();
    }
}
