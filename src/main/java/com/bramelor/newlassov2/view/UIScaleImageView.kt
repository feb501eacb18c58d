/*
 * Sizes an ImageView as fixed fractions of the screen, whatever the parent's measure specs say.
 * The constructor reads a full-screen flag and width and height fractions from styled attributes,
 * together with the display size, and onMeasure multiplies them. The view-cache helpers are
 * separate from the sizing.
 */
package com.bramelor.newlassov2.view

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.widget.ImageView

import app.config.Dimensions
import com.bramelor.newlassov2.R

import java.util.HashMap

open class UIScaleImageView(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : ImageView(context, attrs, defStyleAttr) {
    constructor(context: Context?) : this(context, null)
    constructor(context: Context?, attrs: AttributeSet?) : this(context, attrs, 0)

    var scaleWidth: Float = 0f
    var scaleHeight: Float = 0f
    private lateinit var screenSize: Dimensions
    var useFullScreen = true

    init {
        readAttributes(attrs)
    }

    private fun readAttributes(set: AttributeSet?) {
        val typedArray = context!!.theme.obtainStyledAttributes(set, R.styleable.UIScaleImageView, 0, 0)
        val wm = this.getContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val displayMetrics = DisplayMetrics()
        try {
            // Attributes are read by raw styleable index; the defaults are full screen, 0.75 of
            // the width and 0.47 of the height.
            useFullScreen = typedArray.getBoolean(2, true)

            scaleWidth = typedArray.getFloat(1, 0.75f)
            scaleHeight = typedArray.getFloat(0, 0.47f)
        } finally {
            typedArray.recycle()
        }

        // Measure against the whole display including system bars when full screen is requested
        if (useFullScreen) {
            // getRealMetrics exists from API 17; older devices fall back to getRectSize.
            if (Build.VERSION.SDK_INT >= 17) {
                display.getRealMetrics(displayMetrics)
            } else {
                val rect = Rect()
                display.getRectSize(rect)
                displayMetrics.widthPixels = rect.width()
                displayMetrics.heightPixels = rect.height()
            }
        } else {
            // getMetrics gives the app's display area, which may exclude system decorations.
            display.getMetrics(displayMetrics)
        }
        // Captured once at construction; later display changes do not update it.
        screenSize = Dimensions(displayMetrics.widthPixels, displayMetrics.heightPixels)
    }

    public open fun clearViewCache() {
        viewCache?.clear()
    }
    
    private var viewCache: HashMap<Int, View?>? = null

    open fun findCachedView(viewId: Int): View? {
        val map = viewCache ?: HashMap<Int, View?>().also {
            this.viewCache = it
        }
        val v = map.get(viewId)
        // A stored null counts as a miss, so an id absent from the tree is searched again on each
        // call.
        return v ?: findViewById<View>(viewId).also {
            map.set(viewId, it)
        }
    }
    

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // On a 1080x1920 screen with the defaults this gives 810 by 902 (1920 * 0.47 = 902.4,
        // truncated).
        setMeasuredDimension((screenSize.width * scaleWidth).toInt(), (screenSize.height * scaleHeight).toInt())
    }
}
