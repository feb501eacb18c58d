/*
 * Helpers that turn a view's clicks into RxJava observables through RxBinding and switch its
 * visibility. The throttled variants use throttleFirst, so the first click in each window is
 * emitted and later clicks in that window are dropped.
 */
package app.util;

import android.view.View;

import com.jakewharton.rxbinding2.view.RxView;

import io.reactivex.Observable;

import org.jetbrains.annotations.NotNull;

import java.util.concurrent.TimeUnit;

public final class ViewExtensionsKt {
    @NotNull
    public static final Observable<Object> clicks(@NotNull View view) {
        // RxBinding click observables must be subscribed on the main thread.
        Observable<Object> observable = RxView.clicks(view);
        return observable;
    }

    @NotNull
    public static final Observable<Object> clicksThrottled(@NotNull View view) {
        // The interval is fixed at 500 ms.
        Observable<Object> observable = RxView.clicks(view).throttleFirst(500L, TimeUnit.MILLISECONDS);
        return observable;
    }

    @NotNull
    public static final Observable<Object> clicksThrottledWithInterval(@NotNull View view, long interval) {
        // interval is in milliseconds.
        Observable<Object> observable = RxView.clicks(view).throttleFirst(interval, TimeUnit.MILLISECONDS);
        return observable;
    }


    public static final void show(@NotNull View view) {
        // 0 is View.VISIBLE.
        view.setVisibility(0);
    }

    public static final void hide(@NotNull View view) {
        // GONE also frees the view's layout space, unlike INVISIBLE.
        view.setVisibility(View.GONE);
    }
}
