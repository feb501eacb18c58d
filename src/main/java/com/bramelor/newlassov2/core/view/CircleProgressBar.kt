/*
 * Draws a square, circular progress ring: a faint full circle with an arc over it that sweeps
 * clockwise from the top in proportion to progress over max. The constructors read the XML
 * attributes once into the stroke width, colour, limits and style, and build two stroke paints
 * from them. onMeasure then squares the view and sizes the arc bounds that onDraw uses. Setting
 * progress or max schedules a redraw.
 */
package com.bramelor.newlassov2.core.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.bramelor.newlassov2.R

open class CircleProgressBar : View {
    private var color: Int = Color.DKGRAY
    var progress = 0f
        set(value: Float) {
            field = value
            this.postInvalidate()
        }
    var max = 100
        set(value: Int) {
            field = value
            this.postInvalidate()
        }
    var strokeWidth = 4f
    private var style = 0
    /**
     * Canvas angles run clockwise from three o'clock, so -90 starts the arc at twelve o'clock.
     */
    private val startAngle = -90
    /**
     * Created in initAttributes and sized in onMeasure; onDraw relies on both having run.
     */
    private var arcBounds: RectF? = null
    private var backgroundPaint: Paint? = null
    var foregroundPaint: Paint? = null

    /**
     * Scales only the alpha channel and keeps RGB, e.g. opaque 255 with factor 0.3 gives
     * round(76.5) = 77.
     */
    private fun withAlpha(baseColor: Int, factor: Float): Int {
        val alpha = Math.round(Color.alpha(baseColor) * factor)
        val red = Color.red(baseColor)
        val green = Color.green(baseColor)
        val blue = Color.blue(baseColor)

        return Color.argb(alpha, red, green, blue)
    }

    /**
     * With no attribute set, initAttributes keeps the defaults above.
     */
    constructor(context: Context?) : super(context) {
        initAttributes(context, null)
    }

    constructor(context: Context?, attr: AttributeSet?) : super(context, attr) {
        initAttributes(context, attr)
    }

    constructor(context: Context?, attr: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attr,
        defStyleAttr
    ) {
        initAttributes(context, attr)
    }

    private var viewCache: HashMap<Int, View?>? = null

    open fun clearViewCache() {
        viewCache?.clear()
    }

    /**
     * Memoises findViewById per id; a null lookup is stored but retried on the next call because
     * get returns null.
     */
    open fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache?.get(id)
        if (view == null) {
            view = this.findViewById(id)
            viewCache?.put(id, view)
        }
        return view
    }

    open fun initAttributes(context: Context?, attr: AttributeSet?) {
        arcBounds = RectF()
        // The !! requires a non-null context here even though the constructors accept null.
        val a = context!!.theme.obtainStyledAttributes(attr, R.styleable.CircleProgressBar, 0, 0)
        try {
            strokeWidth = a.getDimension(R.styleable.CircleProgressBar_android_strokeWidth, strokeWidth)
            progress = a.getFloat(R.styleable.CircleProgressBar_android_progress, progress)
            color = a.getInt(R.styleable.CircleProgressBar_color, color)
            style = a.getInt(R.styleable.CircleProgressBar_style, style)
            max = a.getInt(R.styleable.CircleProgressBar_android_max, max)
        } finally {
            // Recycling in finally returns the TypedArray even if a read throws.
            a.recycle()
        }

        // The paints are built after the reads so they take the final colour and width; later
        // changes to strokeWidth do not reach these paints.
        backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        backgroundPaint?.color = withAlpha(color, 0.3f)
        backgroundPaint?.style = Paint.Style.STROKE
        backgroundPaint?.strokeWidth = strokeWidth
        foregroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        foregroundPaint?.color = color
        foregroundPaint?.style = Paint.Style.STROKE
        foregroundPaint?.strokeWidth = strokeWidth
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // Float division, e.g. progress 25 of max 100 gives 90 degrees.
        val angle = 360 * progress / max
        // The full oval is the background track behind the arc.
        canvas?.drawOval(arcBounds, backgroundPaint)
        canvas?.drawArc(arcBounds, startAngle.toFloat(), angle, false, foregroundPaint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = View.getDefaultSize(this.suggestedMinimumHeight, heightMeasureSpec)
        val width = View.getDefaultSize(this.suggestedMinimumWidth, widthMeasureSpec)
        val min = Math.min(width, height)// get the smallest size
        setMeasuredDimension(min, min) // Once we know the smallest size, set the square dimensions
        // Insets by half the stroke so the centred stroke stays inside the square, e.g. min 200
        // and stroke 4 give bounds 2..198.
        arcBounds?.set(
            0f + strokeWidth / 2, 0f + strokeWidth / 2, // top left (x,y)
            min - strokeWidth / 2, min - strokeWidth / 2
        ) // bottom right (x,y)
    }
}
