/*
 * Provides a media control bar with a play/pause image, a time label and a seek bar, inflated from
 * a layout and exposed through properties and Rx relays. Seek bar changes are pushed into
 * onProgressChanged and the time label, while touch start and stop toggle the dragging flag and
 * are forwarded through onStartTracking and onStopTracking. The dragging flag gates the progress
 * setter, so position updates from outside don't move the thumb under the user's finger. showThumb
 * and scheduleThumbHide share the hideTimer subscription, and detaching from the window disposes
 * it.
 */
package com.bramelor.newlassov2.view

import android.animation.ObjectAnimator
import android.content.Context
import android.transition.Fade
import android.transition.TransitionManager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import com.jakewharton.rxrelay2.BehaviorRelay
import com.bramelor.newlassov2.R

import app.config.DisplayUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.HashMap
import java.util.concurrent.TimeUnit

class UIMediaControlView(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {
    constructor(context: Context?) : this(context, null)
    constructor(context: Context?, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : this(context, attrs, defStyleAttr, 0)

    enum class PlaybackStatus {
        PLAY, PAUSE
    }

    // The action button offers the opposite of the current state
    var status: PlaybackStatus = PlaybackStatus.PLAY
        set(value) {
            // The PLAY initializer does not run this setter, so the icon comes from the layout
            // until status is first assigned; the setter also needs imgAction to have been
            // initialized.
            field = value
            when (value) {
                PlaybackStatus.PLAY -> {
                    imgAction.setImageDrawable(context.getDrawable(R.mipmap.player_pause))
                }
                PlaybackStatus.PAUSE -> {
                    imgAction.setImageDrawable(context.getDrawable(R.mipmap.player_play))
                }
            }
        }

    lateinit var imgAction: ImageView
    lateinit var timeLabel: TextView
    private lateinit var seekBar: SeekBar

    /**
     * Starts at 0, so a new subscriber at once receives 0 or the latest progress.
     */
    var onProgressChanged: BehaviorRelay<Int> = BehaviorRelay.createDefault(0)
    var progress: Int = 0
        set(value) {
            // While the user drags, the bar keeps the finger's position, but the field still
            // records the latest value.
            if (!dragging)
                seekBar.progress = value
            field = value
        }

    var max: Int = 0
        set(value) {
            // The SeekBar clamps its current progress to the new max, e.g. progress 5000 with max
            // 3000 becomes 3000.
            field = value
            seekBar.max = value
        }

    private var hideTimer: Disposable? = null
    private var dragging = false

    init {
        initViews(context!!)
    }

    private fun initViews(context: Context) {
        val v = LayoutInflater.from(context).inflate(R.layout.uiview_media_controller, this, false)
        addView(v)
        seekBar = findViewById(R.id.seekBar)
        timeLabel = findViewById(R.id.tvVideoTime)
        imgAction = findViewById(R.id.imgAction)
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Runs for user drags and programmatic changes alike, since fromUser is not
                // checked; the label gets progress divided by 1000, e.g. 65000 gives 65.
                onProgressChanged.accept(progress)
                timeLabel.text = DisplayUtils.Companion().formatMs(progress / 1000)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                dragging = true
                onStartTracking.accept(seekBar)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                dragging = false
                onStopTracking.accept(seekBar)
            }
        })
    }

    private var viewCache: HashMap<Int, View?>? = null

    fun clearViewCache() {
        viewCache?.clear()
    }

    fun findCachedView(viewId: Int): View? {
        val map = viewCache ?: HashMap<Int, View?>().also {
            viewCache = it
        }
        val v = map.get(viewId)
        return v ?: findViewById<View>(viewId).also {
            map.set(viewId, it)
        }
    }

    /**
     * With no default value, subscribers get nothing until the first touch, and after that the
     * last SeekBar is replayed on subscribe.
     */
    var onStartTracking: BehaviorRelay<SeekBar> = BehaviorRelay.create()
    var onStopTracking: BehaviorRelay<SeekBar> = BehaviorRelay.create()

    fun showThumb() {
        hideTimer?.dispose()
        // mutate gives this bar its own drawable state, so the alpha change does not spread to
        // other users of the same drawable.
        val thumb = seekBar.thumb.mutate()
        thumb.alpha = 255
    }

    // Fades the seek bar thumb out three seconds after the last call
    fun scheduleThumbHide() {
        synchronized(this@UIMediaControlView) {
            hideTimer?.dispose()
            // Disposing first restarts the countdown; ticks run on a new thread and are moved to
            // the main thread because they touch views.
            hideTimer = Observable.interval(3, TimeUnit.SECONDS).subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        TransitionManager.beginDelayedTransition(this@UIMediaControlView, Fade())
                        val thumb = seekBar.thumb.mutate()
                        ObjectAnimator.ofInt(thumb, "alpha", 0).apply {
                            duration = 350
                            interpolator = DecelerateInterpolator()
                        }.start()
                    }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        hideTimer?.dispose()
    }
}
