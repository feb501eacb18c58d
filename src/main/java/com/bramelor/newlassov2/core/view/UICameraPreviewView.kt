package com.bramelor.newlassov2.core.view

import android.annotation.SuppressLint
import android.annotation.TargetApi
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import android.content.Context
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.TextureView
import android.view.View

/**
 * A TextureView that resizes and centres itself for a preview whose size is given by
 * setPreviewSize. Until both dimensions are non-zero it fills the measured space with an identity
 * transform. Once they are set, onMeasure compares preview height with the view's width and
 * preview width with its height, so the preview's dimensions are treated as swapped. It then picks
 * a scaling case and a translation that centres the result. setPreviewSize stores the size and
 * requests a layout, which reruns onMeasure. The lifecycle handlers are empty.
 */
class UICameraPreviewView : TextureView, LifecycleObserver {
    private var measuredWidth = 0
    private var measuredHeight = 0

    private var previewWidth = 0
    private var previewHeight = 0


    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?) : super(context)

    @TargetApi(23)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    @SuppressLint("DrawAllocation")
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // Raw spec sizes, taken whatever the measure mode.
        this.measuredWidth = MeasureSpec.getSize(widthMeasureSpec)
        this.measuredHeight = MeasureSpec.getSize(heightMeasureSpec)

        val matrix = Matrix()
        if (previewHeight == 0 || previewWidth == 0) {
            setMeasuredDimension(measuredWidth, measuredHeight)
            setTransform(matrix)
            return
        }
        // E.g. preview 1920x1080 in 1000x1500: 1080 > 1000 and 1920 > 1500, so height 1500 and
        // width 1500 / 1920 * 1080 = 843.75.
        val (resultWidth, resultHeight) = if (previewHeight > measuredWidth && previewWidth > measuredHeight) {
            Pair(
                measuredHeight.toDouble() / previewWidth * previewHeight,
                measuredHeight.toDouble()
            )
        } else if (previewWidth < measuredHeight && previewHeight >= measuredWidth * 0.6) {
            // Scales to the full view height, e.g. 1280x720 in 1000x2000: 720 >= 600, so width 720
            // / (1280 / 2000) = 1125 and height 2000.
            Pair(
                previewHeight.toDouble() / (previewWidth.toDouble() / measuredHeight) ,
                measuredHeight.toDouble()
            )
        } else if (previewWidth < measuredHeight && previewHeight < measuredWidth * 0.6) {
            // The preview fills 60% of the view height. For example, 1280x480 in 1000x2000 gives
            // 450 x 1200.
            Pair(
                previewHeight.toDouble() / (previewWidth.toDouble() / (measuredHeight * 0.6)) , // 0.6 Hard set.
                measuredHeight * 0.6
            )
        } else if (previewWidth > measuredHeight) {
            // 1920x800 in 1000x1500 gives 1000 wide, 1000 / (800/1920) = 2400 high.
            Pair(
                measuredWidth.toDouble(),
                measuredWidth.toDouble() / (previewHeight.toDouble() / previewWidth)
            )
        } else {
            // Reached only when previewWidth equals measuredHeight; the view fills its space
            // unscaled.
            setMeasuredDimension(measuredWidth, measuredHeight)
            setTransform(matrix)
            return
        }

        matrix.postTranslate((measuredWidth - resultWidth).toFloat() / 2, ((measuredHeight - resultHeight).toFloat()) / 2) // todo Will resultHeight large then measuredHeight? if yes then it will have a negative value.
        setTransform(matrix)
        // toInt truncates, e.g. 843.75 becomes 843.
        setMeasuredDimension(resultWidth.toInt(), resultHeight.toInt())
    }

    private var viewCache: HashMap<Int, View?>? = null

    fun clearViewCache() {
        viewCache?.clear()
    }

    fun findCachedView(id: Int): View? {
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

    fun setPreviewSize(width: Int, height: Int) {
        // Zero is allowed and makes onMeasure fill the space; a negative size throws
        // IllegalArgumentException.
        require(width >= 0 && height >=0) { "Size cannot be negative." }
        previewHeight = height
        previewWidth = width
        // Triggers onMeasure again so the new size takes effect.
        requestLayout()
    }

    /**
     * These handlers run only if the view is added as an observer to a Lifecycle, and they do
     * nothing.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {}

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {}

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {}
}
