/*
 * Factory called by InterviewDao's lazy singleton; each invoke returns a new InterviewDao, and the
 * lazy wrapper calls it only once.
 */
package app.server.dao;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;

public final class InterviewDaoInitializer extends Lambda<InterviewDao> implements Function0<InterviewDao> {
    public static final InterviewDaoInitializer INSTANCE = new InterviewDaoInitializer();

    public InterviewDaoInitializer() {
        super(0);
    }

    @Override
    @NotNull
    public final InterviewDao invoke() {
        return new InterviewDao();
    }
}
