/*
 * Shows one interview question as a FrameLayout built from the ui_question_view layout, with the
 * question text, an info description, a start button, a progress view and a styled "index / count"
 * title. Each constructor inflates the layout and binds the child views to fields, so the setters
 * can be used right after construction. setQuestionIndex and setQuestionCount each store their
 * number, pass it to the progress view and rebuild the title from both stored numbers, so either
 * may be called first. findCachedViewById and clearCache keep an id-to-view map alongside the
 * bound fields.
 */
package app.ui.interview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.text.SpannedTextBuilder;

import com.bramelor.newlassov2.R;
import com.bramelor.newlassov2.view.interview.UIAnsweringProgressView;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class QuestionView extends FrameLayout {
    /**
     * Created on first use by findCachedViewById and keyed by the boxed view id; a value may be
     * null when no view matched.
     */
    public HashMap viewCache;
    public TextView contentText;
    public TextView answeringDesc;
    @NotNull
    public Button btnStartAns;
    public TextView normalCountTitle;
    public TextView normalTitle;
    public UIAnsweringProgressView progressAnswering;
    /**
     * Both counters start at 0, and each setter reuses the other stored value to rebuild the
     * title, so setting only the index to 3 shows "03 / 00".
     */
    public int questionIndex;
    public int questionCount;

    public final void setQuestionContent(@NotNull String content) {
        this.contentText.setText(content);
    }

    /**
     * Only false changes anything: the content is replaced by the not-visible string resource.
     * True leaves whatever text is shown now.
     */
    public final void setQuestionContentVisible(boolean v) {
        if (!v) {
            this.contentText.setText(this.getResources().getString(R.string.ui_interview_questionContentNotVisible));
        }
    }

    @NotNull
    public final Button getBtnStartAns() {
        return this.btnStartAns;
    }

    public final void setBtnStartAns(@NotNull Button button) {
        btnStartAns = button;
    }

    public final void setButtonTitle(@NotNull String title) {
        this.btnStartAns.setText(title);
    }

    public final void setQuestionIndex(int index) {
        this.questionIndex = index;
        this.progressAnswering.setProgress(index);
        this.updateCountText(index, questionCount);
    }

    public final void setQuestionCount(int count) {
        this.questionCount = count;
        this.progressAnswering.setMax(count);
        this.updateCountText(questionIndex, count);
    }

    // Shows "index / count", the index large and dark, the count small and light.
    private void updateCountText(int questionIndex, int questionCount) {
        // Both spans go into one builder, and the whole builder is then set on the title. With
        // index 3 and count 12 the text reads "03 / 12". %02d only pads to two digits, so 120
        // prints as "120".
        SpannedTextBuilder spannedTextBuilder = new SpannedTextBuilder();
        String indexText = String.format("%02d", questionIndex);
        SpannedTextBuilder indexPart = spannedTextBuilder.appendText(indexText)
                .applyAbsoluteSize(36, this.getContext())
                .applyColor(Color.parseColor("#282828"));
        String countText = String.format("%02d", questionCount);
        indexPart.appendText(new StringBuilder(" / ").append(countText).toString())
                .applyAbsoluteSize(18, this.getContext())
                .applyColor(Color.parseColor("#d5d5d5"));
        this.normalCountTitle.setText(spannedTextBuilder.getBuilder());
    }

    public final void setAnswerAlertInfo(@NotNull SpannedTextBuilder infoText) {
        this.answeringDesc.setText(infoText.getBuilder());
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(this.getContext());
        // attachToRoot is false, so inflate returns the layout's own root, and addView then makes
        // it this view's child. The findViewById calls below only find views after this addView.
        View layout = inflater.inflate(R.layout.ui_question_view, this, false);
        this.addView(layout);
        View infoTitle = this.findViewById(R.id.tvNormalCountTitle);
        this.normalCountTitle = (TextView)infoTitle;
        View view = this.findViewById(R.id.tvNormalTitle);
        this.normalTitle = (TextView)view;
        view = this.findViewById(R.id.tvContent);
        this.contentText = (TextView)view;
        view = this.findViewById(R.id.tvAnsweringDesc);
        this.answeringDesc = (TextView)view;
        view = this.findViewById(R.id.btnStartAns);
        this.btnStartAns = (Button)view;
        view = this.findViewById(R.id.progressAnswering);
        this.progressAnswering = (UIAnsweringProgressView)view;
    }

    public void clearCache() {
        // Only the map is emptied; the fields bound in initViews stay set.
        HashMap cache = this.viewCache;
        if (cache != null) {
            cache.clear();
        }

    }

    // Looks a view up by id once and keeps it for later calls.
    public View findCachedViewById(int Id) {
        if(this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        // A stored null counts as a miss, so an id that matched no view is searched again on every
        // call.
        View view = (View) this.viewCache.get(Id);
        if(view == null) {
            view = this.findViewById(Id);
            this.viewCache.put(Id, view);
        }
        return view;
    }

    public QuestionView(@Nullable Context context) {
        super(context);
        this.initViews();
    }

    public QuestionView(@Nullable Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.initViews();
    }

    public QuestionView(@Nullable Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initViews();
    }
}
