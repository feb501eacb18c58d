/*
 * Measures UICameraPreviewView with exact portrait specs after giving it a landscape preview size,
 * and checks the measured aspect against the camera's rotated aspect. Then draws a
 * CircleProgressBar built purely in code onto a bitmap canvas, which passes as long as nothing
 * throws.
 */
package com.bramelor.newlassov2.core.view;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

/** The camera preview's size against its view, and a progress ring made in code. */
@RunWith(RobolectricTestRunner.class)
public class CoreViewsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The preview is measured in a portrait view; width over height is the preview's height over width. */
    private double ratio(int previewWidth, int previewHeight, int viewWidth, int viewHeight) {
        // Both specs are EXACTLY, so any ratio other than the view's own shows that the preview
        // sets its measured size itself to keep the camera aspect.
        UICameraPreviewView preview = new UICameraPreviewView(app);
        preview.setPreviewSize(previewWidth, previewHeight);
        preview.measure(View.MeasureSpec.makeMeasureSpec(viewWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(viewHeight, View.MeasureSpec.EXACTLY));
        return (double) preview.getMeasuredWidth() / preview.getMeasuredHeight();
    }

    @Test
    public void previewKeepsTheCameraAspect() {
        // Landscape camera sizes in portrait views: a wide one, and one short against the view.
        assertEquals(800.0 / 1920, ratio(1920, 800, 1000, 1500), 0.01);
        // Here 1280x480 expects 480/1280 = 0.375 against the view's 0.5; the first case expects
        // about 0.417 against 0.667, both within 0.01.
        assertEquals(480.0 / 1280, ratio(1280, 480, 1000, 2000), 0.01);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void progressBarMadeInCodeDraws() {
        CircleProgressBar bar = new CircleProgressBar(app);
        bar.setProgress(25f);
        bar.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 100, 100);
        // There is no assertion: the test passes when measure, layout and draw at progress 25
        // complete without throwing.
        bar.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
    }
}
