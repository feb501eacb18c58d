/*
 * Draws a row of `max` rounded segments along the top edge of the view, with the first `progress`
 * segments in the gold color resource and the rest in light gray. Setting max or progress calls
 * postInvalidate, so a redraw can be requested from any thread. Each constructor puts a 1dp
 * CornerPathEffect on the shared strokePaint, and onDraw sets the rest of its attributes on every
 * pass.
 */
package com.bramelor.newlassov2.view.interview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.CornerPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat
import com.bramelor.newlassov2.R
import app.config.DisplayUtils

class UIAnsweringProgressView : View {

    constructor(context: Context?):super(context) {
        val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics)
        strokePaint.pathEffect = CornerPathEffect(px)
    }

    constructor(context: Context?, attrs: AttributeSet?):super(context, attrs) {
        val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics)
        strokePaint.pathEffect = CornerPathEffect(px)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) {
        val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics)
        strokePaint.pathEffect = CornerPathEffect(px)
    }


    /**
     * Kotlin runs property initializers before the bodies of secondary constructors, so the
     * constructors above can already use this paint even though it is declared below them.
     */
    private val strokePaint = Paint()

    var max: Int = 5
        set(value) {
            field = value
            postInvalidate()
        }

    var progress: Int = 0
        set(value) {
            field = value
            postInvalidate()
        }

    // Draws one segment per step; the first `progress` segments are highlighted.
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        strokePaint.style = Paint.Style.FILL_AND_STROKE
        strokePaint.isAntiAlias = true
        strokePaint.isDither = true
        strokePaint.strokeWidth = DisplayUtils.Companion().dpToPx(context, 4f)
        strokePaint.strokeJoin = Paint.Join.ROUND
        strokePaint.strokeCap = Paint.Cap.ROUND

        val offset = DisplayUtils.Companion().dpToPx(context, 3f)
        val w: Float = width.toFloat()
        // With width 300px, max 5 and offset 6px (3dp at density 2), the gaps total 4*6=24 and
        // each slot is (300-24)/5=55.2px.
        val allSpace = (max-1) * offset
        val sideLength = (w - allSpace) / max


        val marginStart = 8f
        // When max is 0 this range is empty, so nothing is drawn.
        for (x in 0..(max-1)) {
            // Continuing the example, segments start at 8, 69.2, 130.4 and so on, stepping by one
            // slot plus one gap.
            val startX = marginStart + (offset + sideLength) * x
            // The line is 16px shorter than its slot, 55.2-16=39.2px in the example, which leaves
            // room for the round caps that stick out past both ends.
            val endX = startX+(sideLength-8f-8f)
            canvas?.save()

            val path = Path()
            // Putting y at half the stroke width makes the top of the stroke touch the top edge of
            // the view.
            path.moveTo(startX, strokePaint.strokeWidth/2)
            path.lineTo(endX, strokePaint.strokeWidth/2)
            // With progress 2, only x=0 and x=1 meet this test and are drawn in gold.
            if ((progress-1)>=x) {
                strokePaint.color = ContextCompat.getColor(context, R.color.colorLassoGoldText)
                canvas?.drawPath(path, strokePaint)
            } else {
                strokePaint.color = Color.parseColor("#efefef")
                canvas?.drawPath(path, strokePaint)
            }
            canvas?.restore()
        }
    }

}
