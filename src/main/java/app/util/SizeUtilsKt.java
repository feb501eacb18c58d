/*
 * Float helpers for an android.util.Size: area as height times width, and aspect ratio as height
 * over width.
 */
package app.util;

import android.annotation.TargetApi;
import android.util.Size;

import org.jetbrains.annotations.NotNull;

public final class SizeUtilsKt {
    @TargetApi(23)
    public static final float getArea(@NotNull Size size) {
        return (float)size.getHeight() * (float)size.getWidth();
    }

    @TargetApi(23)
    public static final float getAspectRatio(@NotNull Size size) {
        // 1920×1080 gives 0.5625; a zero width yields Infinity or NaN.
        return (float)size.getHeight() / (float)size.getWidth();
    }
}
