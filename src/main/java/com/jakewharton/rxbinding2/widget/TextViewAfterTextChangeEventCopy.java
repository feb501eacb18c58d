/*
 * Immutable event for text that has just changed in a TextView, holding the view and its Editable.
 * The constructor insists only on the view; equals, hashCode and toString all use both fields, so
 * events with the same view and equal editables compare equal and hash alike.
 */
package com.jakewharton.rxbinding2.widget;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.text.Editable;
import android.widget.TextView;

import app.util.StringUtils;

/**
 * Equality and hashing cover both the view and the editable, which may be null.
 */
public final class TextViewAfterTextChangeEventCopy extends TextViewAfterTextChangeEvent {
    public final TextView view;
    /**
     * Nullable, unlike the view; equals and hashCode handle the null case explicitly.
     */
    public final Editable editable;

    /**
     * Only the view must be non-null. A null editable is stored as given.
     */
    public TextViewAfterTextChangeEventCopy(TextView view, @Nullable Editable editable) {
        if (view == null) {
            throw new NullPointerException("Null view");
        } else {
            this.view = view;
            this.editable = editable;
        }
    }

    @Override
    @Nullable
    public Editable editable() {
        // The stored reference is returned as is, so later edits to the Editable show through this
        // event.
        return this.editable;
    }

    @Override
    @NonNull
    public TextView view() {
        return this.view;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else {
            boolean result;
            // Matches any TextViewChangeEventBase whose view and editable both match.
            if (o instanceof TextViewAfterTextChangeEvent) {
                TextViewAfterTextChangeEvent other = (TextViewAfterTextChangeEvent)o;
                // The views are compared first; different views end in false without looking at
                // the editables.
                if (this.view.equals(other.view())) {
                    // Breaking out of this block means the editables match: both null, or equal.
                    // Falling through to its end means they differ.
                    editablesMatch: {
                        // A null editable matches only another null; a non-null one is compared
                        // with its own equals.
                        if (this.editable == null) {
                            if (other.editable() == null) {
                                break editablesMatch;
                            }
                        } else if (this.editable.equals(other.editable())) {
                            break editablesMatch;
                        }

                        result = false;
                        return result;
                    }

                    // Reached only through a break above, that is, when view and editable both
                    // match.
                    result = true;
                    return result;
                }
            }

            result = false;
            return result;
        }
    }

    @Override
    public int hashCode() {
        // Example: a view hash of 1000003 XORs to 0, and the multiply keeps it 0. The result is
        // then just the editable's hash, or 0 when it is null. The int multiply wraps silently on
        // overflow.
        int h = this.view.hashCode() ^ 1000003;
        // For a view hash of 1, the XOR gives 1000002 and the multiply gives 1000005000006, which
        // wraps to -722379962 before the editable's hash is XORed in.
        h *= 1000003;
        return h ^ (this.editable == null ? 0 : this.editable.hashCode());
    }

    @Override
    public String toString() {
        // The cast makes the builder's Object overload of append take the editable.
        return StringUtils.newBuilderWith("TextViewAfterTextChangeEvent")
                .append("{")
                .append("view=")
                .append(this.view)
                .append(", ")
                .append("editable=")
                .append((Object) this.editable)
                .append("}")
                .toString();
    }
}
