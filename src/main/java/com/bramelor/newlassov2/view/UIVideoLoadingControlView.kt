/*
 * Adds a loading mask over the video player. The mask is inflated and added after the player, so
 * the frame draws it on top, and it is set to GONE on each start event. The view-cache overrides
 * use their own map, viewCache4, in place of the base class's cache.
 */
package com.bramelor.newlassov2.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View

import com.bramelor.newlassov2.R

import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.HashMap

class UIVideoLoadingControlView(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : UIVideoControlView(context, attrs, defStyleAttr, defStyleRes) {
    constructor(context: Context?) : this(context, null)
    constructor(context: Context?, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : this(context, attrs, defStyleAttr, 0)

    private var loadingMask: View? = null

    // Shows a loading mask until playback starts
    override fun initSubViews(context: Context?) {
        super.initSubViews(context)
        loadingMask = LayoutInflater.from(context).inflate(R.layout.ui_video_loading_mask, this, false)
                .also {
                    addView(it)
                }
        subView?.onStart?.observeOn(AndroidSchedulers.mainThread())?.subscribe {
            // Only the start event hides the mask; nothing here shows it again.
            loadingMask?.visibility = View.GONE
        }
    }

    var viewCache4: HashMap<Int, View?>? = null
    override fun clearViewCache() {
        viewCache4?.clear()
    }

    override fun findCachedView(viewId: Int): View? {
        val map = viewCache4 ?: HashMap<Int, View?>().also {
            this.viewCache4 = it
        }
        val v = map[viewId]
        return v ?: findViewById<View>(viewId).also {
            map[viewId] = it
        }
    }
}
