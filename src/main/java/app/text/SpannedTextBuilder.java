/*
 * Builds styled text in chainable steps: appendText adds a segment and records where it starts,
 * and applyColor or applyAbsoluteSize then style only that latest segment. Call a style method
 * after the appendText it should affect; each append moves segmentStart, so earlier segments can
 * no longer be styled.
 */
package app.text;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class SpannedTextBuilder {

    public SpannableStringBuilder builder;
    /**
     * Start offset of the latest appended segment; for example, after appending "Hi" then " there"
     * it is 2, so styles span offsets 2 to 8. Before any append it is 0.
     */
    public int segmentStart;

    public SpannedTextBuilder() {
        builder = new SpannableStringBuilder();
    }

    @NotNull
    public final SpannableStringBuilder getBuilder() {
        return builder;
    }

    @NotNull
    public final SpannedTextBuilder appendText(@NotNull String text) {
        Intrinsics.checkParameterIsNotNull(text, "text");
        segmentStart = builder.length();
        builder.append(text);
        return this;
    }

    @NotNull
    public final SpannedTextBuilder applyColor(int color) {
        // The exclusive end keeps text inserted later at this end, including the next appendText,
        // out of this color.
        builder.setSpan(new ForegroundColorSpan(color), segmentStart, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    @NotNull
    public final SpannedTextBuilder applyAbsoluteSize(int size, @NotNull Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Resources resources = context.getResources();
        Intrinsics.checkExpressionValueIsNotNull(resources, "context.resources");
        // size is given in sp and converted to pixels
        int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, resources.getDisplayMetrics());
        builder.setSpan(new AbsoluteSizeSpan(pixels), segmentStart, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }
}
