/*
 * Hosts a video player view and wires it to an optional media control bar in both directions.
 * initSubViews, run from init, creates the player and subscribes to its playback, position and
 * duration streams, copying each event into whatever controller is attached at that moment.
 * Assigning controller seeds the bar from the player's current duration and position, then maps
 * button clicks and seek-bar touches back to player calls. Events that arrive while no controller
 * is set are dropped, and the seeding on assignment covers position and duration but not status.
 */
package com.bramelor.newlassov2.view

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import app.config.DisplayUtils
import app.video.VideoPlayerView

import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.HashMap

open class UIVideoControlView @TargetApi(Build.VERSION_CODES.M) constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {
    constructor(context: Context?) : this(context, null)
    constructor(context: Context?, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : this(
            context,
            attrs,
            defStyleAttr,
            0
    )

    var subView: VideoPlayerView? = null
        private set

    var controller: UIMediaControlView? = null
        set(value) {
            field = value
            if (value != null) {
                // A missing player or missing value falls back to 0.
                val duration = subView?.videoDuration?.value ?: 0
                val position = subView?.videoPosition?.value ?: 0L
                // max is set before progress so the seek bar does not clamp the position to an
                // older, smaller max.
                value.max = duration
                value.progress = position.toInt()
                value.timeLabel.text = DisplayUtils.Companion().formatMs(position.toInt() / 1000)

                RxView.clicks(value.imgAction).subscribe {
                    // A missing player counts as not playing, so the click takes the start branch,
                    // which then does nothing.
                    if (subView?.isPlaying == true) {
                        subView?.pausePlayback()
                    } else {
                        subView?.startPositionTimer()
                    }
                }
                value.onStartTracking.subscribe {
                    subView?.pauseForSeeking()
                }
                value.onStopTracking.subscribe {
                    // On release the player seeks to the bar's progress; it was paused for seeking
                    // when the touch began.
                    subView?.seekTo(it.progress)
                }
            }
        }

    private var viewCache: HashMap<Int, View?>? = null
    open fun clearViewCache() {
        viewCache?.clear()
    }

    open fun findCachedView(viewId: Int): View? {
        val map = viewCache ?: HashMap<Int, View?>().also {
            this.viewCache = it
        }
        val v = map[viewId]
        return v ?: findViewById<View>(viewId).also {
            map[viewId] = it
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
    }

    // Creates the player and mirrors its events onto the attached controller
    open fun initSubViews(context: Context?) {
        subView = VideoPlayerView(context)
        addView(subView)
        subView?.onBuffering?.observeOn(AndroidSchedulers.mainThread())?.subscribe {
            // Buffering and pause both show the play icon and keep the thumb visible; start shows
            // the pause icon and schedules the thumb fade; stop only changes the icon.
            controller?.status = UIMediaControlView.PlaybackStatus.PAUSE
            controller?.showThumb()
        }
        subView?.onPause?.observeOn(AndroidSchedulers.mainThread())?.subscribe {
            controller?.status = UIMediaControlView.PlaybackStatus.PAUSE
            controller?.showThumb()
        }
        subView?.onStart?.observeOn(AndroidSchedulers.mainThread())?.subscribe {
            controller?.status = UIMediaControlView.PlaybackStatus.PLAY
            controller?.scheduleThumbHide()
        }
        subView?.onStop?.observeOn(AndroidSchedulers.mainThread())?.subscribe {
            controller?.status = UIMediaControlView.PlaybackStatus.PAUSE
        }
        subView?.videoPosition?.observeOn(AndroidSchedulers.mainThread())?.subscribe {
            controller?.progress = it.toInt()
            controller?.timeLabel?.text = DisplayUtils.Companion().formatMs(it.toInt() / 1000)
        }
        subView?.videoDuration?.observeOn(AndroidSchedulers.mainThread())?.subscribe { duration ->
            controller?.max = duration
        }
    }

    init {
        // Placed after the property declarations so their initializers run first and do not reset
        // the subView assigned here.
        initSubViews(context)
    }

}
