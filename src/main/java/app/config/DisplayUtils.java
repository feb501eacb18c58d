/*
 * Display and media helpers held in a Kotlin-style Companion. They format second counts as clock
 * strings, convert sp and dp to pixels through the current display metrics, map a camera face
 * rectangle from sensor coordinates onto the screen, and read a video file's duration. The
 * companion holds no state, so each result depends only on the arguments and, for the conversions
 * and the duration, on the Android context read. Static methods on the outer class forward three
 * of these helpers so Java callers can skip Companion.
 */
package app.config;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Size;
import android.util.TypedValue;

import com.bramelor.newlassov2.RootApplication;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public final class DisplayUtils {

  public static final class Companion {

    public Companion() {
      // Do Nothing
    }

    /**
     * Takes the marker only to match the Kotlin synthetic constructor shape; it ignores it and
     * delegates to the no-argument constructor, which is why the static field below can pass null.
     */
    public Companion(DefaultConstructorMarker marker) {
      this();
    }

    /**
     * 格式化秒数时长为 hh:mm:ss
     *
     * @param durationInSecond 秒数
     * @return hh:mm:ss 时长
     */
    @NotNull
    public final String formatHms(int durationInSecond) {
      // Example: 3725 gives s = 5, m = 125 / 60 = 2 and h = 1, so the result is 01:02:05. Hours
      // are not capped, and a negative input gives negative fields because Java's % keeps the sign
      // of the dividend.
      int s = durationInSecond % 60;
      int m = (durationInSecond % 3600) / 60;
      int h = durationInSecond / 3600;

      return String.format("%02d:%02d:%02d", h, m, s);
    }

    /**
     * 格式化秒数时长为 mm:ss
     *
     * @param durationInSecond 秒数
     * @return mm:ss 时长
     */
    @NotNull
    public final String formatMs(int durationInSecond) {
      // Minutes do not wrap at an hour: 3725 seconds gives 62:05, and %02d only pads, so 6000
      // seconds gives 100:00.
      int m = durationInSecond / 60;
      int s = durationInSecond % 60;

      return String.format("%02d:%02d", m, s);
    }

    public final float spToPx(@NotNull Context context, int sp) {
      Intrinsics.checkParameterIsNotNull(context, "context");

      Resources resources = context.getResources();
      Intrinsics.checkExpressionValueIsNotNull(resources, "context.resources");

      // Multiplies sp by the display's scaled density, so the result follows the user's font-size
      // setting as well as the screen density.
      return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, (float) sp, resources.getDisplayMetrics());
    }

    public final float dpToPx(@NotNull Context context, float dp) {
      Intrinsics.checkParameterIsNotNull(context, "context");

      Resources resources = context.getResources();
      Intrinsics.checkExpressionValueIsNotNull(resources, "context.resources");
      // Multiplies dp by the display density; at density 2.0, 16 dp gives 32.0 px.
      return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
          resources.getDisplayMetrics());
    }

    public final boolean isRectInside(@NotNull RectF rect, @NotNull Rect inRect) {
      Intrinsics.checkParameterIsNotNull(rect, "rect");
      Intrinsics.checkParameterIsNotNull(inRect, "inRect");

      return false;
    }

    @TargetApi(value = 23)
    @NotNull
    public final RectF mapFaceRect(@NotNull Rect faceRect,
        @NotNull Rect activeArraySize,
        @NotNull Size screenSize,
        int displayRotation,
        int sensorOrientation) {
      RectF result;

      Intrinsics.checkParameterIsNotNull(faceRect, "faceRect");
      Intrinsics.checkParameterIsNotNull(activeArraySize, "activeArraySize");
      Intrinsics.checkParameterIsNotNull(screenSize, "screenSize");

      Matrix matrix = new Matrix();

      // Scale sensor coordinates to screen coordinates; the sensor's width and height are swapped.
      float sensorToScreenX = (float) screenSize.getWidth() / (float) activeArraySize.height();
      float sensorToScreenY = (float) screenSize.getHeight() / (float) activeArraySize.width();

      matrix.postScale(sensorToScreenX, sensorToScreenY);

      result = new RectF();

      // The face width and height are read before rotation, and the rotated branches below swap
      // them, so a face w wide and h tall becomes h wide and w tall.
      int w = faceRect.width();
      int h = faceRect.height();

      RectF input;
      switch (sensorOrientation) {
        case 90:
          if (displayRotation == 0) {
            // Example with a 4000x3000 active array, face (1000,500,1400,1000) and a 1080x1440
            // screen: w = 400, h = 500, x = 3000 - 1000 = 2000, y = 1000, giving
            // (2000,1000,2500,1400). Both scales are 0.36, so the mapped rect is
            // (720,360,900,504).
            int x = activeArraySize.height() - faceRect.bottom;
            int y = faceRect.left;
            Rect rotated = new Rect(x, y, x + h, y + w);
            input = new RectF(rotated);
          } else if (displayRotation == 180) {
            // With the display turned 180 degrees the rotation runs the other way: the face's top
            // becomes x, and its distance from the array's right edge becomes y.
            int x = faceRect.top;
            int y = activeArraySize.width() - faceRect.right;
            Rect rotated = new Rect(x, y, x + h, y + w);
            input = new RectF(rotated);
          } else if (displayRotation == 90 || displayRotation == 270) {
            // At 90 or 270 the face rect is used unrotated, but it is still scaled by the swapped
            // width and height ratios set above.
            input = new RectF(faceRect);
          } else {
            // Unsupported display rotation: the result stays empty
            return result;
          }
          break;
        case 270:
          if (displayRotation == 0) {
            // A 270-degree sensor at display rotation 0 measures both coordinates from the far
            // edges: x from the array's height and y from its width.
            int x = activeArraySize.height() - faceRect.bottom;
            int y = activeArraySize.width() - faceRect.right;
            Rect rotated = new Rect(x, y, x + h, y + w);
            input = new RectF(rotated);
          } else {
            // Every display rotation other than 0, unexpected values included, takes the unrotated
            // rect here, while the 90-degree branch returns an empty rect for them.
            input = new RectF(faceRect);
          }
          break;
        default:
          // Unsupported sensor orientation: the result stays empty
          return result;
      }
      // mapRect writes the bounding box of the scaled input into result, so the returned rect is
      // in screen pixels.
      matrix.mapRect(result, input);

      return result;
    }

    /**
     * 获取指定路径视频文件的时长
     *
     * @param filePath 视频路径
     * @return 视频的播放时长
     */
    public final long getVideoDurationMs(@NotNull String filePath) {
      Intrinsics.checkParameterIsNotNull(filePath, "filePath");

      long duration = 0;
      MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
      try {
        // Opens the file through a file Uri with the application context from RootApplication. A
        // missing or unreadable file throws here, and the method then returns 0.
        metadataRetriever.setDataSource(RootApplication.Companion.getAppContext(),
            Uri.fromFile(new File(filePath)));
        String durationStr = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

        // extractMetadata can return null when no duration is present. The null check then throws,
        // and the catch below turns that into 0, as it does a non-numeric string that fails
        // parseLong. The parsed value is in milliseconds.
        Intrinsics.checkExpressionValueIsNotNull(durationStr, "time");
        duration = Long.parseLong(durationStr);
      } catch (Exception e) {
        e.printStackTrace();
        duration = 0;
      } finally {
        // release has its own try, so a failure while freeing the retriever is only logged and
        // cannot replace the duration already computed.
        try {
          metadataRetriever.release();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      // A result of 0 means either a zero-length video or any failure, and callers cannot tell the
      // two apart.
      return duration;
    }
  }

  /**
   * Single shared instance. Only formatMs, dpToPx and getVideoDurationMs have static forwards, so
   * the other helpers must be reached through DisplayUtils.Companion.
   */
  public static final Companion Companion = new Companion(null);
  public static String formatMs(int durationInSecond) { return Companion.formatMs(durationInSecond); }
  public static float dpToPx(Context context, float dp) { return Companion.dpToPx(context, dp); }
  public static long getVideoDurationMs(String filePath) { return Companion.getVideoDurationMs(filePath); }
}
