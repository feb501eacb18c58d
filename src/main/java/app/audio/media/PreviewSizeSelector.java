/*
 * Picks a camera size from an array of choices by comparing each choice's getAspectRatio value
 * with the screen's height divided by width. Both values are cut to two decimals before they are
 * compared. chooseOptimalSize returns the first exact match, otherwise the first choice within
 * 0.05, then within 0.1, and finally choices[0]. hasOptimalSize reports whether any choice is
 * within 0.05. chooseLowResolution returns the first size at most 480 high. Callers reach all
 * three through the static Companion instance.
 */
package app.audio.media;

import android.annotation.TargetApi;
import android.util.Size;

import androidx.annotation.NonNull;

import com.bramelor.newlassov2.RootApplication;

import app.util.SizeUtilsKt;

import java.util.ArrayList;

/**
 * 依據螢幕比例，自動選取，可使用之預覽大小
 */
@TargetApi(23)
public final class PreviewSizeSelector {

    /**
     * One shared instance, so callers write
     * PreviewSizeSelector.Companion.chooseOptimalSize(choices) without constructing anything.
     */
    public static final Companion Companion = new Companion();

    /**
     * 外部呼叫此方法，避免仍須建立 PreviewSizeSelector() ({@link PreviewSizeSelector})
     */
    public static final class Companion {

        @NonNull
        public final Size chooseLowResolution( @NonNull Size[] choices) {

            for(Size size : choices ) {

                // Returns the first match in array order, so the order of choices decides which
                // low size wins.
                if( size.getHeight() <= 480 && size.getWidth() == size.getWidth() * 1 ) {
                    int w = size.getWidth();
                    int h = size.getHeight();

                    return size;
                }
            }

            // With no size at most 480 high this falls back to the first element; an empty array
            // throws ArrayIndexOutOfBoundsException.
            return choices[0];
        }

        /**
        * Chooses an optimal preview size given 【A】✅ the list of available resolutions,<br/>
        * 【B】 the screen's aspect ratio.<br/>
        *
        * @param choices Array<Size>
        * @return Size
        */
        @NonNull
        public final Size chooseOptimalSize(@NonNull Size[] choices) {

            var screenAspectRatio = (float)RootApplication.Companion.getScreenSize().getHeight()/
                                    (float)RootApplication.Companion.getScreenSize().getWidth();

            // Truncates to two decimals, for example 2340/1080 = 2.1666, then 216.66, then 216,
            // then 2.16.
            screenAspectRatio = (float) ( (int)(screenAspectRatio*100) ) / 100;
            var optimizeSizes        = new ArrayList<Size>();
            var optimizeSecondSizes  = new ArrayList<Size>();

            for( var choice:choices ) {

                // Truncated the same way as the screen ratio, so the two values compare at the
                // same precision.
                var currentRatio = (float) ( (int)(SizeUtilsKt.getAspectRatio(choice) *100) ) / 100;
                var diff = Math.abs( currentRatio - screenAspectRatio );

                // A choice within 0.05 goes into both lists, and one within 0.1 goes into the
                // second only. For example, screen 1.77 with choice 1.73 gives a diff of 0.04, so
                // it goes into both.
                if( diff >= 0 && diff <= 0.05 )
                    optimizeSizes.add(choice);

                if( diff >= 0 && diff <= 0.1 )
                    optimizeSecondSizes.add(choice);

                // An exact match returns at once, even when an earlier close choice was already
                // collected.
                if( currentRatio == screenAspectRatio ) {

                    return choice;
                }
            }

            // Falls back to choices[0]; an empty array throws here.
            if(      optimizeSizes.size() >  0 ) return optimizeSizes.get(0);
            else if( optimizeSecondSizes.size() > 0 ) return optimizeSecondSizes.get(0);
            else                                    return choices[0];
        }

        /**
         * 找不到最佳預覽大小，在螢幕放大比例允許範圍內
         * @return Boolean
         */
        public final boolean hasOptimalSize( @NonNull Size[] choices ) {

            // Uses the same ratio and truncation as chooseOptimalSize, so true means that method's
            // result is an exact match or a choice from its 0.05 list.
            float screenAspectRatio = (float) RootApplication.Companion.getScreenSize().getHeight()/
                                     RootApplication.Companion.getScreenSize().getWidth();
            screenAspectRatio = (float) ( (int)(screenAspectRatio*100) ) / 100;

            for( var choice:choices ) {

                var currentRatio = (float) ( (int)(SizeUtilsKt.getAspectRatio(choice) *100) ) / 100;
                var diff = Math.abs( currentRatio - screenAspectRatio );
                if( diff >= 0 && diff <= 0.05 ) return true;
            }

            return false;
        }
    }

}
