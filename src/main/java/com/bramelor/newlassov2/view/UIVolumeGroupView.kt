/*
 * Draws a volume meter as two stacked VolumeView bars. A white bar fixed at level 100 is added
 * first as a backdrop, and a foreground bar is added on top and kept in volumeBar. The foreground
 * bar gets a second paint color with an overLevel of 51. Every constructor runs setupViews, so
 * both bars exist before setVolumeLevelAnimated or setDefaultValue run, and those two change only
 * the foreground bar.
 */
package com.bramelor.newlassov2.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.annotation.UiThread
import app.ui.volume.VolumeView

class UIVolumeGroupView : FrameLayout {

    /**
     * setupViews assigns this in every constructor, and the setters below still reach it through a
     * safe call.
     */
    var volumeBar: VolumeView? = null

    constructor(context: Context?): super(context) {
        setupViews()
    }

    constructor(context: Context?, attrs: AttributeSet?): super(context, attrs) {
        setupViews()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr) {
        setupViews()
    }

    private fun setupViews() {
        // Full-level background bar
        VolumeView(context).let { view ->
            view.paintColor = Color.parseColor("#FFFFFF")
            view.level = 100
            addView(view)
        }

        // It is added after the backdrop because FrameLayout draws children in the order they are
        // added, which keeps this bar on top.
        volumeBar = VolumeView(context).also {
            it.paintColor = Color.parseColor("#ff614e")
            it.overLevel = 51
            it.overLevelPaintColor = Color.parseColor("#7acf51")
            addView(it)
        }
    }

    @UiThread
    fun setVolumeLevelAnimated(level: Int) {
        volumeBar?.setVolumeLevelWithAnimation(level)
    }


    override fun onFinishInflate() {
        super.onFinishInflate()

    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
    }

    /**
     * Sets the level directly with no animation, unlike setVolumeLevelAnimated.
     */
    fun setDefaultValue(level: Int) {
        volumeBar?.level = level
    }
}
