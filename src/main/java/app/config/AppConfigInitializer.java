/*
 * Factory that AppConfig's lazy instanceHolder invokes on first access. The 0 passed to Lambda is
 * its arity, and invoke builds an AppConfig with no preferences until init is called.
 */
package app.config;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;

public final class AppConfigInitializer extends Lambda<AppConfig> implements Function0<AppConfig> {
    public static final AppConfigInitializer INSTANCE = new AppConfigInitializer();

    public AppConfigInitializer() {
        super(0);
    }

    @Override
    @NotNull
    public final AppConfig invoke() {
        return new AppConfig((DefaultConstructorMarker)null);
    }
}
