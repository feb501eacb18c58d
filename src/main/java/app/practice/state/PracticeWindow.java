/*
 * Holds a practice window as a plain active flag with start and end days, each exposed both as a
 * public field and through a getter and setter.
 */
package app.practice.state;

public final class PracticeWindow {
    public boolean active;
    public int startDay;
    public int endDay;

    public final boolean isActive() {
        return this.active;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final int getStartDay() {
        return this.startDay;
    }

    public final void setStartDay(int startDay) {
        this.startDay = startDay;
    }

    public final int getEndDay() {
        return this.endDay;
    }

    public final void setEndDay(int endDay) {
        this.endDay = endDay;
    }
}
