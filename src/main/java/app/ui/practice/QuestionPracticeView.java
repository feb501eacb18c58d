/*
 * Shows one practice question. Each constructor inflates a fixed layout and stores its text,
 * button and image children in fields, and the setters then write into those views. Each setter
 * rejects null input and throws if its field was never set. A separate, lazily built map caches
 * findViewById results by id until it is cleared.
 */
package app.ui.practice;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelor.newlassov2.R;

import app.text.SpannedTextBuilder;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class QuestionPracticeView extends FrameLayout {
    public TextView questionText;

    public TextView answeringDesc;
    public TextView practiceTitle;

    @NotNull
    public Button startAnswerButton;

    public ImageView baselineImage;

    /**
     * Raw map from a boxed view id to the View found for it; it stays null until the first
     * findCachedView call.
     */
    public HashMap viewCache;

    public final void setQuestionContent(@NotNull String content) {
        Intrinsics.checkParameterIsNotNull(content, "content");
        TextView textView = this.questionText;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvContent");
        }

        textView.setText(content);
    }

    public final void setAnswerAlertInfo(@NotNull SpannedTextBuilder infoText) {
        Intrinsics.checkParameterIsNotNull(infoText, "infoText");
        TextView textView = this.answeringDesc;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvAnsweringDesc");
        }

        textView.setText(infoText.getBuilder());
    }

    private final void initViews() {
        LayoutInflater inflater = LayoutInflater.from(this.getContext());
        // The layout is inflated without attaching and then added explicitly; the child lookups
        // below search this view's tree, so they must come after this add.
        this.addView(inflater.inflate(R.layout.ui_question_practice_view, this, false));

        View view = this.findViewById(R.id.tvContent);
        // Each check throws if the layout lacks the id, so construction fails rather than leaving
        // a null field.
        Intrinsics.checkExpressionValueIsNotNull(view, "findViewById(R.id.tvContent)");
        this.questionText = (TextView) view;

        view = this.findViewById(R.id.tvAnsweringDesc);
        Intrinsics.checkExpressionValueIsNotNull(view, "findViewById(R.id.tvAnsweringDesc)");
        this.answeringDesc = (TextView) view;

        view = this.findViewById(R.id.btnStartAns);
        Intrinsics.checkExpressionValueIsNotNull(view, "findViewById(R.id.btnStartAns)");
        this.startAnswerButton = (Button) view;

        view = this.findViewById(R.id.imgBaseline);
        Intrinsics.checkExpressionValueIsNotNull(view, "findViewById(R.id.imgBaseline)");
        this.baselineImage = (ImageView) view;

        view = this.findViewById(R.id.tvPracticeTitle);
        Intrinsics.checkExpressionValueIsNotNull(view, "findViewById(R.id.tvPracticeTitle)");

        this.practiceTitle = (TextView) view;
    }

    @NotNull
    public final Button getBtnStartAns() {
        Button button = this.startAnswerButton;
        if (button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnStartAns");
        }

        return button;
    }

    /**
     * Only replaces the stored reference; the new button is not added to this layout, but later
     * setButtonTitle and getBtnStartAns calls use it.
     */
    public final void setBtnStartAns(@NotNull Button button) {
        Intrinsics.checkParameterIsNotNull(button, "<set-?>");
        this.startAnswerButton = button;
    }

    public void clearViewCache() {
        // Does nothing when no lookup has created the map yet; afterwards, the next lookup of each
        // id searches the tree again.
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }

    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = (new HashMap());
        }

        View found;
        View cached = (View) this.viewCache.get(id);
        if (cached == null) {
            found = this.findViewById(id);
            // A miss stores even a null result, but get returns null for it too, so an id with no
            // view is searched again on every call.
            this.viewCache.put(id, found);
            cached = found;
        }

        return cached;
    }

    /**
     * Every constructor runs initViews after super, so the fields are set before any setter can be
     * called.
     */
    public QuestionPracticeView(@Nullable Context context) {
        super(context);
        initViews();
    }

    public QuestionPracticeView(@Nullable Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public QuestionPracticeView(@Nullable Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public final void setQuestionContentVisible(boolean visible) {
        // Passing true does nothing, so the placeholder stays until setQuestionContent writes new
        // text.
        if (!visible) {
            TextView textView = this.questionText;
            if (textView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvContent");
            }
            textView.setText(this.getResources().getString(R.string.ui_interview_questionContentNotVisible));
        }

    }

    public final void setButtonTitle(@NotNull String title) {
        Intrinsics.checkParameterIsNotNull(title, "title");
        Button button = this.startAnswerButton;
        if (button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnStartAns");
        }

        button.setText(title);
    }
}
