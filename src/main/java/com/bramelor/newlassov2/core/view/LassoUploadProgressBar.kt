/*
 * Specialises the circular progress ring with a 13 dp stroke and a rounded, gradient-coloured arc.
 * initAttributes runs the parent setup first, then replaces the stroke width and the foreground
 * paint. onMeasure lets the parent square the view and set the arc bounds, then fits a horizontal
 * gradient shader to the width.
 */
package com.bramelor.newlassov2.core.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import app.config.DisplayUtils

class LassoUploadProgressBar : CircleProgressBar {
    constructor(context: Context?) : super(context)

    constructor(context: Context?, attr: AttributeSet?) : super(context, attr)

    constructor(context: Context?, attr: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attr,
        defStyleAttr
    )

    /**
     * A separate map from the parent's private cache, used by the overrides below.
     */
    private var viewCache2: HashMap<Int, View?>? = null

    override fun clearViewCache() {
        viewCache2?.clear()
    }

    override fun findCachedView(id: Int): View? {
        if (viewCache2 == null) {
            viewCache2 = HashMap()
        }
        var view = viewCache2?.get(id)
        if (view == null) {
            view = this.findViewById(id)
            viewCache2?.put(id, view)
        }
        return view
    }

    override fun initAttributes(context: Context?, attr: AttributeSet?) {
        super.initAttributes(context, attr)
        // Set after super, so the background paint keeps the attribute or default width while the
        // new foreground paint and the arc bounds in onMeasure use 13 dp.
        strokeWidth = DisplayUtils.Companion().dpToPx(context!!, 13f)

        // No colour is set on this paint; the shader attached in onMeasure supplies it.
        foregroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        foregroundPaint?.style = Paint.Style.STROKE
        foregroundPaint?.strokeWidth = strokeWidth
        foregroundPaint?.strokeCap = Paint.Cap.ROUND
        foregroundPaint?.strokeJoin = Paint.Join.ROUND
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
    }

    @SuppressLint("DrawAllocation")
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // The gradient spans the width from the measure spec, reaching its second colour at 90%
        // and repeating past the width.
        val width = View.getDefaultSize(this.suggestedMinimumWidth, widthMeasureSpec)
        val shader = LinearGradient(0F, 0F, width.toFloat(), 0F,
            intArrayOf(Color.parseColor("#efbc75"), Color.parseColor("#f7d8af")), floatArrayOf(0F, 0.9F), Shader.TileMode.REPEAT
        )
        foregroundPaint?.shader = shader
    }
}
