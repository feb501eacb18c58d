/*
 * Wraps one lazily created, mutable GregorianCalendar that every method shares. The methods step
 * the date by days, set it to 9:00:00, add a minute, and read its fields or instant.
 */
package app.config;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import kotlin.Lazy;
import kotlin.LazyKt;

import org.jetbrains.annotations.NotNull;

public final class DateCalendar {
    // The calendar is only created on first access
    public final Lazy calendarLazy = LazyKt.lazy(CalendarInitializer.INSTANCE);

    private GregorianCalendar getCalendar() {
        return (GregorianCalendar)this.calendarLazy.getValue();
    }

    /**
     * Field 5 is Calendar.DAY_OF_MONTH. The lenient calendar normalizes days that fall out of
     * range, so January 31 plus one reads back as February 1.
     */
    public final void nextDay() {
        this.getCalendar().set(5, this.getDayOfMonth() + 1);
    }

    public final void previousDay() {
        this.getCalendar().set(5, this.getDayOfMonth() - 1);
    }

    public final int getDayOfMonth() {
        return this.getCalendar().get(5);
    }

    /**
     * Calendar.MONTH is zero-based, so January returns 0.
     */
    public final int getMonth() {
        return this.getCalendar().get(2);
    }

    public final long getTimeMillis() {
        Date time = this.getCalendar().getTime();
        return time.getTime();
    }

    public final int getYear() {
        return this.getCalendar().get(1);
    }

    /**
     * Fields 11, 12 and 13 are HOUR_OF_DAY, MINUTE and SECOND; milliseconds keep their earlier
     * value.
     */
    public final void setNineAm() {
        this.getCalendar().set(11, 9);
        this.getCalendar().set(12, 0);
        this.getCalendar().set(13, 0);
    }

    public final void addMinute() {
        this.getCalendar().add(Calendar.MINUTE, 1);
    }

    @NotNull
    public final Date getDate() {
        return this.getCalendar().getTime();
    }

    public final void setDate(@NotNull Date date) {
        this.getCalendar().setTime(date);
    }
}
