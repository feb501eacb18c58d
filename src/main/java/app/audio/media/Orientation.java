/*
 * Holds lookup tables that turn a display rotation constant into a recorder orientation hint in
 * degrees, one table for each camera angle, plus the two angles the recorders compare against to
 * choose a table. The Companion getters return these same static objects, so any change to the
 * tables or to the non-final angle fields is seen by every caller.
 */
package app.audio.media;

import android.util.SparseIntArray;
import android.view.Surface;

public final class Orientation {
    @org.jetbrains.annotations.NotNull
    public final static SparseIntArray frontOrientations = new SparseIntArray() {
        {
            this.append(Surface.ROTATION_0, 90);
            this.append(Surface.ROTATION_90, 0);
            this.append(Surface.ROTATION_180, 270);
            this.append(Surface.ROTATION_270, 180);
        }
    };
    @org.jetbrains.annotations.NotNull
    public final static SparseIntArray backOrientations = new SparseIntArray() {
        {
            this.append(Surface.ROTATION_0, 270);
            this.append(Surface.ROTATION_90, 180);
            this.append(Surface.ROTATION_180, 90);
            this.append(Surface.ROTATION_270, 0);
        }
    };


    /**
     * Not final: a recorder uses the front table only when its camera angle equals this value at
     * call time, and an angle matching neither field sets no hint.
     */
    public static int frontAngle=90;
    public static  int backAngle = 270;

    public static final Orientation.Companion Companion = new Orientation.Companion();


   public static final class Companion {
       @org.jetbrains.annotations.NotNull
       public final SparseIntArray getFrontOrientations() {
           return Orientation.frontOrientations;
       }

       @org.jetbrains.annotations.NotNull
       public final SparseIntArray getBackOrientations() {
           return Orientation.backOrientations;
       }

       public int getFrontAngle() {
           return  Orientation.frontAngle;
       }

       public int getBackAngle()
       {
           return   Orientation.backAngle;
       }
    }
}
