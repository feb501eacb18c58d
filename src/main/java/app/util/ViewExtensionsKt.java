package app.util;

import android.view.View;

import com.jakewharton.rxbinding2.view.RxView;

import io.reactivex.Observable;

import org.jetbrains.annotations.NotNull;

import java.util.concurrent.TimeUnit;

public final class ViewExtensionsKt {
    @NotNull
    public static final Observable<Object> clicks(@NotNull View $this$clicks) {
        Observable<Object> observable = RxView.clicks($this$clicks);
        return observable;
    }

    @NotNull
    public static final Observable<Object> clicksThrottled(@NotNull View $this$clicksThrottled) {
        // The interval is fixed at 500 ms.
        Observable<Object> observable = RxView.clicks($this$clicksThrottled).throttleFirst(500L, TimeUnit.MILLISECONDS);
        return observable;
    }

    @NotNull
    public static final Observable<Object> clicksThrottledWithInterval(@NotNull View $this$clicksThrottledWithInterval, long interval) {
        // interval is in milliseconds.
        Observable<Object> observable = RxView.clicks($this$clicksThrottledWithInterval).throttleFirst(interval, TimeUnit.MILLISECONDS);
        return observable;
    }


    public static final void show(@NotNull View $this$show) {
        // 0 is View.VISIBLE.
        $this$show.setVisibility(0);
    }

    public static final void hide(@NotNull View $this$hide) {
        // GONE also frees the view's layout space, unlike INVISIBLE.
        $this$hide.setVisibility(View.GONE);
    }
}
