package app.progress;

import g.b.f.g_2;

public final class PercentConsumer<T> implements g_2<Float> {
    /**
     * Shared instance; the class keeps no state, so one serves every caller.
     */
    public static final PercentConsumer INSTANCE = new PercentConsumer<>();

    @Override
    public final void c(Float percent) {
        String text = percent + "%";
    }
}
