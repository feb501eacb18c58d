/*
 * Immutable event for the end of a touch on a seek bar, holding only the view, with value
 * equality, a matching hash and a readable string.
 */
package com.jakewharton.rxbinding2.widget;

import androidx.annotation.NonNull;
import android.widget.SeekBar;

import app.util.StringUtils;

/**
 * Event carrying only the seek bar; its equality and hash rest entirely on the view.
 */
public final class SeekBarStopChangeEventCopy extends SeekBarStopChangeEvent {
    /**
     * Public and final, so the field and view() always hand out the same reference.
     */
    public final SeekBar view;

    /**
     * A null view is rejected here, so view(), equals and hashCode never see null.
     */
    public SeekBarStopChangeEventCopy(SeekBar view) {
        if (view == null) {
            throw new NullPointerException("Null view");
        } else {
            this.view = view;
        }
    }

    @Override
    @NonNull
    public SeekBar view() {
        return this.view;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else {
            boolean result;
            // Any SeekBarStopChangeEventBase with an equal view matches, not just this class.
            if (o instanceof SeekBarStopChangeEvent) {
                SeekBarStopChangeEvent other = (SeekBarStopChangeEvent)o;
                // Views are compared with equals, which for views is normally identity, so events
                // match when they come from the same seek bar.
                if (this.view.equals(other.view())) {
                    result = true;
                    return result;
                }
            }

            result = false;
            return result;
        }
    }

    /**
     * The hash is the view's hash XOR 1000003; a view hash of 1000003 gives 0.
     */
    @Override
    public int hashCode() {
        // Must stay consistent with equals, which compares only the view.
        return this.view.hashCode() ^ 1000003;
    }

    @Override
    public String toString() {
        // The string is labelled SeekBarStopChangeEvent and ends with the view's own toString.
        return StringUtils.newBuilderWith("SeekBarStopChangeEvent")
                .append("{")
                .append("view=")
                .append(this.view)
                .append("}")
                .toString();
    }
}
