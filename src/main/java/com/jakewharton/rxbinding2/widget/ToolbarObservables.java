/*
 * Static factories that bind an android.widget.Toolbar to RxJava: two observables for menu-item
 * and navigation clicks, and four consumers that set the title or subtitle from text or a string
 * resource id. Every factory rejects a null view with the message "view == null" before building
 * anything. The consumers keep the view and call its setter on each item, so they belong on the
 * main thread.
 */
package com.jakewharton.rxbinding2.widget;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import android.view.MenuItem;
import android.widget.Toolbar;

import com.jakewharton.rxbinding2.internal.Preconditions;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

/**
 * android.widget.Toolbar first exists at API 21.
 */
@RequiresApi(21)
public final class ToolbarObservables {
    /**
     * Nothing listens until the returned observable is subscribed, which is why the result must be
     * used.
     */
    @NonNull
    @CheckResult
    public static Observable<MenuItem> menuItemClicks(@NonNull Toolbar view) {
        Preconditions.checkNotNull(view, "view == null");
        return new ToolbarItemClickObservable(view);
    }

    @NonNull
    @CheckResult
    public static Observable<Object> navigationClicks(@NonNull Toolbar view) {
        Preconditions.checkNotNull(view, "view == null");
        return new ToolbarNavigationClickObservable(view);
    }

    @NonNull
    @CheckResult
    public static Consumer<? super CharSequence> subtitleConsumer(@NonNull final Toolbar view) {
        Preconditions.checkNotNull(view, "view == null");
        return new Consumer<CharSequence>() {
            @Override
            public void accept(CharSequence subtitle) {
                view.setSubtitle(subtitle);
            }
        };
    }

    /**
     * Unboxing the Integer selects the int overload of setSubtitle, which loads the string
     * resource rather than showing the number as text.
     */
    @NonNull
    @CheckResult
    public static Consumer<? super Integer> subtitleResConsumer(@NonNull final Toolbar view) {
        Preconditions.checkNotNull(view, "view == null");
        return new Consumer<Integer>() {
            @Override
            public void accept(Integer subtitleRes) {
                view.setSubtitle(subtitleRes);
            }
        };
    }

    @NonNull
    @CheckResult
    public static Consumer<? super CharSequence> titleConsumer(@NonNull final Toolbar view) {
        Preconditions.checkNotNull(view, "view == null");
        return new Consumer<CharSequence>() {
            @Override
            public void accept(CharSequence title) {
                view.setTitle(title);
            }
        };
    }

    @NonNull
    @CheckResult
    public static Consumer<? super Integer> titleResConsumer(@NonNull final Toolbar view) {
        Preconditions.checkNotNull(view, "view == null");
        return new Consumer<Integer>() {
            @Override
            public void accept(Integer titleRes) {
                view.setTitle(titleRes);
            }
        };
    }

    /**
     * Throws so that the class is never instantiated, not even through reflection.
     */
    public ToolbarObservables() {
        throw new AssertionError("No instances.");
    }
}
