/*
 * Immutable pair of a mapped face rectangle and the wall-clock milliseconds when it was recorded;
 * a null region means no face yet.
 */
package app.audio.media;

import android.graphics.RectF;

public final class FaceRegion {
    private final RectF region;
    private final long timestamp;

    public final RectF getRegion() {
        return this.region;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    public FaceRegion(RectF region, long timestamp) {
        this.region = region;
        this.timestamp = timestamp;
    }
}
