/*
 * Supplies the factory that AppProfileDao's lazy singleton calls; each invoke creates a new
 * AppProfileDao, and the lazy wrapper runs it only once.
 */
package app.server.dao;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;

public final class AppProfileDaoInitializer extends Lambda<AppProfileDao> implements Function0<AppProfileDao> {
    public static final AppProfileDaoInitializer INSTANCE = new AppProfileDaoInitializer();

    public AppProfileDaoInitializer() {
        super(0);
    }

    @Override
    @NotNull
    public final AppProfileDao invoke() {
        return new AppProfileDao();
    }
}
