/*
 * Draws a volume meter as vertical rounded bars, one for every 25 steps of the level, each taller
 * than the one before, so a level set through setLevel (0–100) shows at most four bars. Setters
 * store the level, a threshold and two colors, and only setLevel requests a redraw;
 * setVolumeLevelWithAnimation moves the level through setLevel over time. On each draw, drawBars
 * sets up the single shared Paint, picks its color from the level and threshold, and strokes one
 * path per bar sized to the view's current width and height. A small map caches findViewById
 * lookups by id until it is cleared.
 */
package app.ui.volume;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.HashMap;

import kotlin.ranges.IntProgression;
import kotlin.ranges.RangesKt;

import org.jetbrains.annotations.Nullable;

/**
 * 音量显示控件.
 */
public final class VolumeView extends View {

    public static final float BAR_WIDTH_DIVISOR = 7.0f;
    public static final float BAR_PADDING = 4.0f;
    public static final float SAMPLE_STEP = 25.0f;
    public static final Companion Companion = new Companion();
    /**
     * Created on first use by findCachedViewById; maps view ids to the views found for them.
     */
    public HashMap viewCache;
    /**
     * One Paint is shared by all bars; drawBars rewrites its stroke settings and color on every
     * draw.
     */
    public final Paint paint;
    public int level;
    /**
     * Level at or above which overLevelPaintColor replaces paintColor; it starts at 0, so once an
     * over color is set every level uses it until this is raised.
     */
    public int overLevel;
    public int paintColor;
    @Nullable
    public Integer overLevelPaintColor;
    public io.reactivex.disposables.Disposable volumeAnimator;

    /**
     * 获取当前音量级别.
     */
    public final int getLevel() {
        return this.level;
    }

    /**
     * 设定当前音量级别.
     */
    public final void setLevel(int value) {
        // Values outside 0–100 are dropped silently and the previous level stays; postInvalidate
        // lets this be called from any thread.
        if (0 <= value && 100 >= value) {
            this.level = value;
            postInvalidate();
        }
    }

    /**
     * 获取切换颜色的音量级别阈值.
     */
    public final int getOverLevel() {
        return this.overLevel;
    }

    /**
     * 设定切换颜色的音量级别阈值.
     */
    public final void setOverLevel(int value) {
        // Same 0–100 check as setLevel, but no redraw is requested; the new threshold shows on the
        // next draw.
        if (0 <= value && 100 >= value) {
            this.overLevel = value;
        }
    }

    /**
     * 获取音量指示器颜色.
     */
    public final int getPaintColor() {
        return this.paintColor;
    }
    /**
     * 设置音量指示器的颜色.
     */
    public final void setPaintColor(int value) {
        // No redraw here; drawBars reads this value on the next draw.
        this.paintColor = value;
    }

    /**
     * 获取音量超出某阀值后的颜色.
     */
    @Nullable
    public final Integer getOverLevelPaintColor() {
        return this.overLevelPaintColor;
    }
    /**
     * 设置音量超出某阀值后的颜色.
     */
    public final void setOverLevelPaintColor(@Nullable Integer value) {
        this.overLevelPaintColor = value;
    }

    public final void setVolumeLevelWithAnimation(int level) {
        // Given one value, the animator starts from the current getLevel() and reaches the target
        // through setLevel, so each frame is range-checked and triggers a redraw.
        ObjectAnimator objectAnimator = ObjectAnimator.ofInt(this, "level", level);
        objectAnimator.setDuration(100);
        objectAnimator.setInterpolator(new DecelerateInterpolator());
        objectAnimator.start();
    }

    // 从 0 到当前级别每 25 级画一根竖条
    private final void drawBars(Canvas canvas) {
        // Stroke width is a seventh of the view width, so four bars with one-width gaps fill it:
        // width 140 gives 20-pixel bars centered at 10, 50, 90 and 130.
        float width = ((float) this.getWidth()) / BAR_WIDTH_DIVISOR;
        this.paint.setDither(true);
        this.paint.setStrokeJoin(Paint.Join.ROUND);
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        this.paint.setStrokeWidth(width);
        Paint strokePaint = this.paint;
        Context context = this.getContext();
        Resources r = context.getResources();
        // Unit 1 is dip, so bar corners get a radius of one density-independent pixel, converted
        // to pixels.
        float cornerRadius = TypedValue.applyDimension(1, 1.0F, r.getDisplayMetrics());
        strokePaint.setPathEffect(new CornerPathEffect(cornerRadius));

        Integer overColor = this.overLevelPaintColor;
        if (overColor != null && this.level >= this.overLevel) {
            Paint colorPaint = this.paint;
            colorPaint.setColor(overColor);
        } else {
            this.paint.setColor(this.paintColor);
        }

        // Bars grow from half the view height to the full height in three equal steps: height 120
        // gives bar heights 60, 80, 100 and 120 before the 4-pixel insets.
        double max = 0.5 * (double) this.getHeight();
        double barRange = (double) this.getHeight() - max;
        double unitVol = barRange / (double) 3.0F;
        // One start value per bar below the level: level 60 gives 0, 25, 50 (three bars), and
        // level 0 gives an empty progression.
        IntProgression progression = RangesKt.step(RangesKt.until(0, this.level), (int) 25.0F);
        int index = progression.getFirst();
        int last = progression.getLast();
        int step = progression.getStep();
        // An empty progression has its first value past its last, so nothing is drawn.
        if (step > 0) {
            if (index > last) {
                return;
            }
        } else if (index < last) {
            return;
        }

        while (true) {
            Path path = new Path();
            // Bar index 0–3, used for both horizontal position and height.
            float startX         = (float)index / 25.0F;
            double finalHeight = startX * unitVol + max;
            float x              = width / (float)2 + ((float)2 * width) * startX;
            // Bottom end sits 4 pixels above the view bottom and the top end 4 pixels inside the
            // bar height: with height 120, bar 0 runs from 116 to 64 and bar 3 from 116 to 4.
            float startY         = (float)this.getHeight() - 4.0F;
            float endY           = (float)this.getHeight() - (float)finalHeight + 4.0F;
            path.moveTo(x, startY);
            path.lineTo(x, endY);
            // onDraw may pass null; the paths are still built but nothing is drawn.
            if (canvas != null) {
                canvas.save();
            }

            if (canvas != null) {
                canvas.drawPath(path, this.paint);
            }

            if (canvas != null) {
                canvas.restore();
            }

            // Stopping on the progression's last value ends the loop right after the final bar.
            if (index == last) {
                return;
            }

            index += step;
        }
    }
    @Override
    public void onDraw(@Nullable Canvas canvas) {
        super.onDraw(canvas);
        this.drawBars(canvas);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public static final class Companion {
        public Companion() {
        }
    }

    public View findCachedViewById(int id){
        // A lookup that finds nothing is stored as null, so it is repeated on the next call.
        if (this.viewCache == null) {
            this.viewCache = new HashMap<>();
        }

        View view = (View)this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }
        return view;
    }
    /**
     * After clearing, later calls query findViewById again.
     */
    public void clearViewCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }

    public VolumeView(@Nullable Context context) {
        super(context);
        // Each constructor sets up the Paint and a matching paintColor, so drawing starts blue,
        // anti-aliased and filled.
        this.paint = new Paint();
        this.paint.setColor(Color.BLUE);
        this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.paint.setAntiAlias(true);
        this.paintColor = Color.BLUE;
    }

    public VolumeView(@Nullable Context context, @Nullable AttributeSet attributeSet) {
        super(context, attributeSet);
        this.paint = new Paint();
        this.paint.setColor(Color.BLUE);
        this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.paint.setAntiAlias(true);
        this.paintColor = Color.BLUE;
    }

    public VolumeView(@Nullable Context context, @Nullable AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        this.paint = new Paint();
        this.paint.setColor(Color.BLUE);
        this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.paint.setAntiAlias(true);
        this.paintColor = Color.BLUE;
    }

    @TargetApi(23)
    public VolumeView(@Nullable Context context, @Nullable AttributeSet attributeSet, int defStyle, int defStyleRes) {
        super(context, attributeSet, defStyle, defStyleRes);
        this.paint = new Paint();
        this.paint.setColor(Color.BLUE);
        this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.paint.setAntiAlias(true);
        this.paintColor = Color.BLUE;
    }
}
