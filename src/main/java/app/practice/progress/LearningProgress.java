/*
 * Keeps up to five positive day numbers and maps them to a stepped percentage. The fifth-largest
 * record is the baseline, and each full week past it adds 25, up to 100. The lock object guards
 * every access to the list.
 */
package app.practice.progress;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.ArrayList;
import java.util.List;

public final class LearningProgress {
    public final ArrayList<Integer> records = new ArrayList<>();
    public Object lock = new Object();
    public static final float weekLengthDays = 7.0F;
    public static final int maxRecords = 5;
    public static final Companion companion = new Companion((DefaultConstructorMarker) null);

    private final int findBaselineDay() {
        Object monitor = this.lock;
        synchronized (monitor) {
            int baselineDay;
            if (this.records.size() >= 5) {
                // Sorted ascending and then reversed, so the fifth element is the fifth-largest
                // day; records [10,3,8,5,12] give [12,10,8,5,3] and a baseline of 3.
                List mostCount = CollectionsKt.reversed(CollectionsKt.sorted(this.records));
                List it = mostCount.subList(0, 5);
                Integer lastDay = (Integer) CollectionsKt.lastOrNull(it);
                baselineDay = lastDay != null ? lastDay : 0;
            } else {
                // -1 marks fewer than five records, which getProgressPercent turns into 0.
                baselineDay = -1;
            }

            return baselineDay;
        }
    }

    public final void addRecord(int day) {
        Object monitor = this.lock;
        synchronized (monitor) {
            // Days of zero or below are dropped, as is every day after the fifth, so duplicates
            // count toward the cap.
            if (day > 0 && this.records.size() < 5) {
                this.records.add(day);
            }

        }
    }

    public final float getProgressPercent(int nowDay) {
        int baselineDay = this.findBaselineDay();
        if (baselineDay <= 0) {
            return 0.0F;
        } else {
            float progress = 0.0F;
            // Days one to six past the baseline match no branch and also stay at 0; with baseline
            // 3, nowDay 20 is at least 17 and below 24, giving 50.
            if (nowDay <= baselineDay) {
                progress = 0.0F;
            } else if ((float) nowDay >= (float) baselineDay + weekLengthDays && (float) nowDay < (float) baselineDay + weekLengthDays * (float) 2) {
                progress = 25.0F;
            } else if ((float) nowDay >= (float) baselineDay + weekLengthDays * (float) 2 && (float) nowDay < (float) baselineDay + weekLengthDays * (float) 3) {
                progress = 50.0F;
            } else if ((float) nowDay >= (float) baselineDay + weekLengthDays * (float) 3 && (float) nowDay < (float) baselineDay + weekLengthDays * (float) 4) {
                progress = 75.0F;
            } else if ((float) nowDay >= (float) baselineDay + weekLengthDays * (float) 4) {
                progress = 100.0F;
            }

            return progress;
        }
    }

    /**
     * The volume level as shown: the recorded levels (addRecord keeps the first five above zero)
     * averaged with this one, so a level of 0 with no records gives 0.
     */
    public final float smooth(int level) {
        synchronized (this.lock) {
            float sum = level;
            for (Integer record : this.records) {
                sum += record;
            }
            // Records [3,5] with level 4 give (4+3+5)/3 = 4.0.
            return sum / (this.records.size() + 1);
        }
    }

    public final void clearRecords() {
        Object monitor = this.lock;
        synchronized (monitor) {
            // After clearing, the baseline is -1 again, so progress reads 0 until five new days
            // are added.
            this.records.clear();
        }
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
