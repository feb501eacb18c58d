/*
 * Picks a camera size from a supported list by matching aspect ratios, computed as height over
 * width. chooseForScreen matches the screen's width-to-height ratio, chooseForPreview matches 0.75
 * and needs a height of 480, and chooseLowResolution takes the first size no taller than 480. Each
 * falls back to the first choice, so an empty array throws ArrayIndexOutOfBoundsException.
 */
package app.lasso.camera;

import android.hardware.Camera;

import com.bramelor.newlassov2.RootApplication;
import com.bramelor.newlassov2.model.AppProfile;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class PreviewSizePicker {
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);
    public static Camera.Size chooseForScreen(Camera.Size[] choices) { return Companion.chooseForScreen(choices); }
    public static Camera.Size chooseForPreview(Camera.Size previewSize, Camera.Size[] choices) { return Companion.chooseForPreview(previewSize, choices); }

    public static final   class Companion {
        private final float getAspectRatio(Camera.Size size) {
            // Height over width, so a 640x480 size gives 0.75; callers must pass their ratio the
            // same way round.
            return (float) size.height / size.width;
        }

        /**
         * Takes the first size with exactly the given ratio, then the first within 0.05 once both
         * ratios are truncated to two decimals, and otherwise choices[0]. With limit480, only
         * sizes of height 480 qualify in both passes, and only an exact match also records its
         * width and height in AppProfile.
         */
        private final Camera.Size chooseSize(Camera.Size[] choices, float ratio,boolean limit480) {
            Camera.Size[] sizes = choices;
            int count = choices.length;

            int index;
            for(index = 0; index < count; ++index) {
                Camera.Size size = sizes[index];
                if(ratio == getAspectRatio(size)) {
                    if(limit480) {
                        if(size.height != 480) {
                            continue;
                        }

                        AppProfile.Companion.setVideoWidth(size.width);
                        AppProfile.Companion.setVideoHeight(size.height);
                    }
                    return size;
                }
            }

            // No exact match: accept a ratio within 0.05 after truncating both to two decimals
            float scale = 100;
            // E.g. 0.5625 becomes (int)56.25 / 100 = 0.56, and an 800x480 size (0.6) then differs
            // by 0.04 and is accepted.
            float truncatedRatio = (int)(ratio * scale) / scale;

            for(index = 0; index < count; ++index) {
                Camera.Size size = sizes[index];
                double difference = Math.abs((int)(getAspectRatio(size) * scale) / scale - truncatedRatio);
                if(difference >= 0.0 && difference <= 0.05 && (!limit480 || size.height == 480)) {
                    return size;
                }
            }

            return choices[0];
        }

        public static Camera.Size chooseSize$default(PreviewSizePicker.Companion companion, Camera.Size[] choices, float ratio, boolean limit480, int mask, Object marker) {
            // Bit 4 of the mask forces limit480 to false, whatever value was passed.
            if((mask & 4) != 0) {
                limit480 = false;
            }

            return companion.chooseSize(choices, ratio, limit480);
        }

        @org.jetbrains.annotations.NotNull
        public final Camera.Size chooseForScreen(@org.jetbrains.annotations.NotNull Camera.Size[] choices) {
            Intrinsics.checkParameterIsNotNull(choices, "choices");
            // Width over height here, e.g. a 1080x1920 screen gives 0.5625, which exactly matches
            // a 1920x1080 camera size, whose height over width is also 0.5625.
            float ratio = (float)RootApplication.Companion.getScreenSize().getWidth()/ (float)RootApplication.Companion.getScreenSize().getHeight();
            int screenWidth = RootApplication.Companion.getScreenSize().getWidth();
            int screenHeight = RootApplication.Companion.getScreenSize().getHeight();
            return chooseSize$default(this, choices, ratio, false, 4, null);
        }



        @org.jetbrains.annotations.NotNull
        public final Camera.Size chooseForPreview(@org.jetbrains.annotations.NotNull Camera.Size previewSize, @org.jetbrains.annotations.NotNull Camera.Size[] choices) {
            Intrinsics.checkParameterIsNotNull(previewSize, "previewSize");
            Intrinsics.checkParameterIsNotNull(choices, "choices");
            int w = previewSize.height;
            // previewSize only goes through the null check; the result depends on choices alone.
            return chooseSize(choices, 0.75F, true);
        }

        @org.jetbrains.annotations.NotNull
        public final Camera.Size chooseLowResolution(@org.jetbrains.annotations.NotNull Camera.Size[] choices) {
            Intrinsics.checkParameterIsNotNull(choices, "choices");
            Camera.Size[] sizes = choices;
            int count = choices.length;

            for(int index = 0; index < count; ++index) {
                Camera.Size size = sizes[index];
                int w = size.width;
                // Returns the first size in array order with a height of 480 or less, which is not
                // necessarily the smallest.
                if(size.height <= 480 && w == w * 1) {
                    return size;
                }
            }

            return choices[0];
        }

        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
