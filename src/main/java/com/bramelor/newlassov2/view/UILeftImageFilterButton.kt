/*
 * Dims the left compound drawable to half opacity while the button is pressed. Every touch event
 * still goes on to the normal button handling.
 */
package com.bramelor.newlassov2.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatButton

/**
 * 試圖讓 UI用的按鈕可以正確變色的點選
 */
class UILeftImageFilterButton : AppCompatButton {
    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    private fun init() {
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Disabled or non-clickable buttons skip the alpha change, so their drawable keeps
        // whatever alpha it last had.
        if (!this.isClickable || !this.isEnabled) {
            return super.onTouchEvent(event)
        }

        // compoundDrawables is ordered left, top, right, bottom, so firstOrNull reads the left
        // slot. Example: ACTION_DOWN sets alpha 127 and ACTION_UP sets 255. With no left drawable,
        // the event goes straight to super.
        compoundDrawables.firstOrNull()?.let {
            it.alpha = when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    127
                }
                else -> {
                    255
                }
            }
        } ?: return super.onTouchEvent(event)
        return super.onTouchEvent(event)
    }
}
