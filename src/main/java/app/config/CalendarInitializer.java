/*
 * Factory that DateCalendar's calendarLazy invokes on first access; it returns a GregorianCalendar
 * set to the current time in the default time zone and locale.
 */
package app.config;

import java.util.GregorianCalendar;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;

public final class CalendarInitializer extends Lambda<GregorianCalendar> implements Function0<GregorianCalendar> {
    public static final CalendarInitializer INSTANCE = new CalendarInitializer();

    public CalendarInitializer() {
        super(0);
    }

    @Override
    @NotNull
    public final GregorianCalendar invoke() {
        return new GregorianCalendar();
    }
}
