/*
 * Shows either a face-contour picture or a white line. Each call replaces the whole drawable with
 * one loaded through ContextCompat.
 */
package com.bramelor.newlassov2.view

import android.content.Context
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import com.bramelor.newlassov2.R

class UIFaceRectView : UIScaleImageView {
    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Calls do not stack: only the drawable from the last call stays visible.
     */
    fun showFaceContour() {
        this.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.img_face_contains))
    }

    fun showWhiteLine() {
        this.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.white_line))
    }


}
