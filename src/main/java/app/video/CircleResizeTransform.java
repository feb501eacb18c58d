/*
 * Glide transformation that scales the source bitmap to the Dimensions given at construction and
 * draws it as a circle on a new ARGB_8888 bitmap. The size field drives both the disk cache key
 * and the drawn output, so each target size gets its own cache entry. The outWidth and outHeight
 * arguments that Glide passes are not read.
 */
package app.video;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import app.config.Dimensions;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

import org.jetbrains.annotations.NotNull;

public final class CircleResizeTransform extends BitmapTransformation {

    public final Dimensions size;

    @Override public void updateDiskCacheKey(@NotNull MessageDigest messageDigest) {
        // The key joins the class name, width, "x" and height; for example, 200 by 150 appends
        // "200x150", so changing the size stops earlier cached results from matching.
        messageDigest.update((getClass().getName() + size.getWidth() + "x" + size.getHeight()).getBytes(CHARSET));
    }

    @NotNull
    @Override
    public Bitmap transform(@NotNull BitmapPool pool, @NotNull Bitmap toTransform, int outWidth, int outHeight) {
        Bitmap.createBitmap(toTransform, 0, 0, toTransform.getWidth(), toTransform.getHeight());
        // Each axis gets its own scale factor, so the aspect ratio is not kept: a 400x100 source
        // aimed at 200x200 gives dWidth 0.5 and dHeight 2.0, which yields a 200x200 scaled bitmap.
        float dWidth = (float) size.getWidth() / toTransform.getWidth();
        float dHeight = (float) size.getHeight() / toTransform.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(dWidth, dHeight);
        Bitmap result = Bitmap.createBitmap(toTransform, 0, 0, toTransform.getWidth(), 
                toTransform.getHeight(), matrix, true);
        Bitmap circleBitmap = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(circleBitmap);
        Paint paint = new Paint();
        // CLAMP repeats the edge pixels wherever the circle reaches past the scaled bitmap.
        paint.setShader(new BitmapShader(result, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        // The radius and both centre coordinates come from the width alone, so a 200x150 size
        // gives radius 100 centred at (100,100), and the 150-pixel height cuts off the circle's
        // lower part.
        float radius = size.getWidth() / 2.0F;
        canvas.drawCircle(radius, radius, radius, paint);
        return circleBitmap;
    }
    public CircleResizeTransform(@NotNull Dimensions overrideSize) {
        this.size = overrideSize;
    }

}
