/*
 * Computes the rotation in degrees to apply to a camera's display, from the camera's mounting
 * orientation, the way it faces and the display rotation.
 */
package app.lasso.camera;

import android.hardware.Camera;
import android.view.Surface;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class CameraRotation {
    public static final CameraRotation.Companion Companion = new CameraRotation.Companion((DefaultConstructorMarker) null);
    public static int getDisplayOrientation(Camera.CameraInfo info, int rotation) { return Companion.getDisplayOrientation(info, rotation); }

    public static final  class Companion {
        public final int getDisplayOrientation(@org.jetbrains.annotations.NotNull Camera.CameraInfo info, int rotation) {
            Intrinsics.checkParameterIsNotNull(info, "info");
            // An unknown rotation value leaves degrees at 0, the same as ROTATION_0.
            int degrees = 0;
            switch (rotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }

            int result;
            // Facing 1 adds the angles and mirrors the sum, e.g. orientation 270 with ROTATION_90
            // gives (270+90)%360 = 0, then 360-0 = 360, and the final % 360 gives 0. The other
            // branch subtracts instead, e.g. orientation 90 with ROTATION_0 gives 90+360 = 450,
            // which becomes 90.
            if (info.facing == 1) {
                result = (info.orientation + degrees) % 360;
                result = 360 - result;
            } else {
                result = info.orientation - degrees + 360;
            }

             result = result % 360;
            return result;
        }

        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
