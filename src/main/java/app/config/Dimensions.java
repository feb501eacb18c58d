/*
 * Immutable width and height pair; toSize builds an android.util.Size from the same two values.
 */
package app.config;

import android.annotation.TargetApi;
import android.util.Size;

import org.jetbrains.annotations.NotNull;

public final class Dimensions {
    public final int width;
    public final int height;

    public final int getHeight() {
        return this.height;
    }

    public final int getWidth() {
        return this.width;
    }

    @TargetApi(23)
    @NotNull
    public final Size toSize() {
        return new Size(this.width, this.height);
    }

    public Dimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
