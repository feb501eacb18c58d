/*
 * RxJava Consumer that formats each Float progress value as text ending in a percent sign.
 */
package app.progress;

import io.reactivex.functions.Consumer;

public final class PercentConsumer<T> implements Consumer<Float> {
    public static final PercentConsumer INSTANCE = new PercentConsumer<>();

    @Override
    public final void accept(Float percent) {
        String text = percent + "%";
    }
}
