/*
 * Mutable holder for the inputs of a camera recording, with plain getters and setters: the camera,
 * a surface, the display rotation index, the camera angle, the preview size and the output path.
 * CameraVideoRecorder.prepareWithCamera reads it: the angle picks the front or back Orientation
 * table, the rotation index is looked up in that table, and the preview size becomes the video
 * size.
 */
package app.lasso.camera;

import android.hardware.Camera;
import android.view.Surface;

import kotlin.jvm.internal.Intrinsics;

public final class CameraConfig {
    /**
     * A Surface rotation constant used as the key into the Orientation tables, not a number of
     * degrees.
     */
    public int rotationIndex;
    @org.jetbrains.annotations.Nullable
    public Camera camera;
    @org.jetbrains.annotations.Nullable
    public Surface surface;
    /**
     * Compared with Orientation's front and back angles; any other value sets no orientation hint.
     */
    public int orientation;
    /**
     * When this is null, the recording falls back to 640x480.
     */
    @org.jetbrains.annotations.Nullable
    public Camera.Size previewSize;
    @org.jetbrains.annotations.NotNull
    public String outputPath = "";

    public CameraConfig() {}


    public final int getRotationIndex() {
      return  this.rotationIndex;
    }

    public final void setRotationIndex(int  rotationIndex) {
        this.rotationIndex = rotationIndex;
    }

    @org.jetbrains.annotations.Nullable
    public final Camera getCamera() {
        return this.camera;
    }

    public final void setCamera(@org.jetbrains.annotations.Nullable  Camera camera) {
        this.camera = camera;
    }

    @org.jetbrains.annotations.Nullable
    public final Surface getSurface() {
        return this.surface;
    }

    public final void  setSurface(@org.jetbrains.annotations.Nullable Surface surface) {
        this.surface = surface;
    }


    public final int getOrientation() {
        return this.orientation;
    }

    public final void setOrientation(int  orientation) {
        this.orientation = orientation;
    }

    @org.jetbrains.annotations.NotNull
    public final String getOutputPath() {
        return this.outputPath;
    }

    public final void setOutputPath(@org.jetbrains.annotations.NotNull String  outputPath) {
        Intrinsics.checkParameterIsNotNull(outputPath, "<set-?>");
        this.outputPath = outputPath;
    }

    @org.jetbrains.annotations.Nullable
    public final Camera.Size getPreviewSize() {
        return this.previewSize;
    }

    public final void  setPreviewSize(@org.jetbrains.annotations.Nullable Camera.Size previewSize) {
        this.previewSize = previewSize;
    }

}
