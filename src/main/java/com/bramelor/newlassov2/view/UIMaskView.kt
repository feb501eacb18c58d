/*
 * Fills itself with the full-screen black mask layout. Whichever constructor creates it, the mask
 * is added as its first child.
 */
package com.bramelor.newlassov2.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.bramelor.newlassov2.R

class UIMaskView : FrameLayout {
    constructor(context: Context?) : super(context) {
        addMaskLayout()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        addMaskLayout()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        addMaskLayout()
    }

    /**
     * Inflating with attachToRoot false and then calling addView keeps the layout params the mask
     * declares in its XML.
     */
    private fun addMaskLayout() {
        addView(LayoutInflater.from(context).inflate(R.layout.ui_full_screen_mask_black, this, false))
    }
}
