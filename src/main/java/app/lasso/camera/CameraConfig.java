package app.lasso.camera;

import android.hardware.Camera;
import android.view.Surface;

import i.k2.t.i0;

/**
 * Holds camera settings for CameraVideoRecorder.prepareWithCamera. camera, surface and previewSize
 * may be null.
 */
public final class CameraConfig {
    /**
     * Key into the Orientation front or back tables.
     */
    public int rotationIndex;
    @l.b.a.e_2
    public Camera camera;
    @l.b.a.e_2
    public Surface surface;
    /**
     * Compared against Orientation frontAngle and backAngle. Any other value leaves the
     * orientation hint unset.
     */
    public int orientation;
    @l.b.a.e_2
    public Camera.Size previewSize;
    @l.b.a.d_2
    public String outputPath = "";

    public CameraConfig() {}


    public final int getRotationIndex() {
      return  this.rotationIndex;
    }

    public final void setRotationIndex(int  rotationIndex) {
        this.rotationIndex = rotationIndex;
    }

    @l.b.a.e_2
    public final Camera getCamera() {
        return this.camera;
    }

    public final void setCamera(@l.b.a.e_2  Camera camera) {
        this.camera = camera;
    }

    @l.b.a.e_2
    public final Surface getSurface() {
        return this.surface;
    }

    public final void  setSurface(@l.b.a.e_2 Surface surface) {
        this.surface = surface;
    }


    public final int getOrientation() {
        return this.orientation;
    }

    public final void setOrientation(int  orientation) {
        this.orientation = orientation;
    }

    @l.b.a.d_2
    public final String getOutputPath() {
        return this.outputPath;
    }

    public final void setOutputPath(@l.b.a.d_2 String  outputPath) {
        i0.q(outputPath, "<set-?>");
        this.outputPath = outputPath;
    }

    @l.b.a.e_2
    public final Camera.Size getPreviewSize() {
        return this.previewSize;
    }

    public final void  setPreviewSize(@l.b.a.e_2 Camera.Size previewSize) {
        this.previewSize = previewSize;
    }

}
