/*
 * A FrameLayout presents one quick-answer interview question: it hosts a RecordView and keeps it
 * in step with the relays of its own QuickAnsweringViewModel. It also plays countdown sounds.
 * setupViews builds the sound player and record view, registers the listener and subscribes every
 * relay. The view model then drives the layout through ViewStateListener, which swaps the record
 * view in and out and starts recording on the camera preview once its surface exists. Lifecycle
 * callbacks release the view model and sounds on pause or destroy, reload sounds on resume, and
 * signal finish when returning from a pause.
 */
package com.bramelor.newlassov2.view.interview.quick

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.SurfaceTexture
import android.util.AttributeSet
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import app.audio.recorder.SoundPlayer
import app.practice.callback.SimpleListener
import app.ui.interview.RecordView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.bramelor.newlassov2.R
import com.bramelor.newlassov2.core.view.UICameraPreviewView
import com.bramelor.newlassov2.viewModel.interview.QuickAnsweringViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import java.util.concurrent.TimeUnit

class UIQuickAnsweringView : FrameLayout , LifecycleObserver {

    /**
     * Set by onPause and cleared by onResume, so signalFinish only runs on a resume that follows a
     * pause.
     */
    private var paused: Boolean = false

    /**
     * Kotlin runs secondary constructor bodies after all property initializers, so viewModel and
     * viewListener below already exist when setupViews subscribes to them.
     */
    constructor(context: Context?) : super(context) {
        setupViews()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        setupViews()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setupViews()
    }

    private lateinit var viewFront : RecordView

    val viewModel = QuickAnsweringViewModel()
    private lateinit var soundPool : SoundPlayer
    /**
     * While this is null, neither onShow nor StartPreviewRunnable starts recording.
     */
    private var previewLayer : UICameraPreviewView? = null

    fun getPreviewLayer(): UICameraPreviewView?{ return previewLayer }

    private val viewListener: ViewStateListener = ViewStateListener()

    @SuppressLint("CheckResult")
    private fun setupViews() {

        // The list order matters: the countdown subscriber passes 0 or 1 to play.
        soundPool = SoundPlayer(arrayListOf(R.raw.secsound, R.raw.lastsecsound))

        viewFront = RecordView(context)
        viewFront.imgLight.visibility = View.GONE
        viewFront.labelRecordingTimeAlertFont = 20f
        viewFront.labelRecordingTimeNormalFontSize = 20f


        // Registered before any relay emits, so load and show callbacks can reach the layout.
        viewModel.listener = viewListener

        viewFront.btnStopRecord.isEnabled = false
        viewFront.btnStopRecord.visibility = View.INVISIBLE
        // This subscriber has no observeOn, so it runs on whichever thread the relay emits from.
        viewModel.prepareCountdownRelay.subscribe(object : Consumer<Int>{
            override fun accept(integer: Int) {
                viewFront.showReadyText(integer.toString())
                // A count of 3 or 2 passes 0, and a count of 1 or lower passes 1.
                soundPool.play(if (integer <= 1) 1 else 0)
            }
        })

        viewModel.questionContentRelay.observeOn(AndroidSchedulers.mainThread()).subscribe(object : Consumer<String>{
            override fun accept(s: String) {
                viewFront.setQuestionContent(s)
            }
        })
        viewModel.questionOrderRelay.observeOn(AndroidSchedulers.mainThread()).subscribe(object : Consumer<Int>{
            override fun accept(integer: Int) {
                viewFront.setQuestionIndex(integer!!)
            }
        })
        viewModel.preparingRelay.observeOn(AndroidSchedulers.mainThread()).subscribe(NoOpConsumer)

        viewModel.finishedRelay.observeOn(AndroidSchedulers.mainThread()).subscribe(object : Consumer<Any>{
            override fun accept(o: Any?) {
                viewFront.showResultState()
                viewFront.setVolume(0)
            }
        })

        viewModel.recordingStartedRelay.observeOn(AndroidSchedulers.mainThread()).subscribe(object : Consumer<Boolean>{
            override fun accept(b: Boolean) {
                viewFront.showRecordingState()
                // Pushing 0 back into elapsedRelay goes through the elapsed subscriber below and
                // shows 0 as the elapsed time.
                viewModel.elapsedRelay.accept(0)
                viewFront.btnStopRecord.visibility = View.INVISIBLE
                viewFront.stopLight(false)
            }
        })
        viewModel.startRelay.observeOn(AndroidSchedulers.mainThread()).subscribe(object : Consumer<Any>{
            override fun accept(o: Any?) {
                // A null value is ignored rather than resetting the UI.
                if (o == null) return

                viewFront.resetUI()
                viewFront.playLightOn(200, false)
            }
        })

        viewModel.answerLimitRelay.observeOn(AndroidSchedulers.mainThread()).subscribe(object : Consumer<Int?>{
            override fun accept(integer: Int?) {
                if (integer == null) return
                viewFront.setTotalTime(integer)
            }
        })

        viewModel.elapsedRelay.observeOn(AndroidSchedulers.mainThread()).subscribe(object : Consumer<Int?>{
            override fun accept(integer: Int?) {
                if (integer == null) return
                viewFront.setExecutionTime(integer)
            }
        })
        viewModel.remainingRelay.observeOn(AndroidSchedulers.mainThread()).subscribe(object : Consumer<Int?>{
            override fun accept(integer: Int?) {
                if (integer == null) return

                viewFront.setRemainingTime(integer)
                // Switch to the alert style for the last ten seconds
                if (integer <= 10) {
                    // For example, 11 seconds keeps the normal style, while 10 and every later
                    // tick apply the alert style again.
                    viewFront.showAlertStyle()
                }
            }
        })


        // throttleLatest passes at most one level per 120 ms and keeps the most recent one, which
        // limits meter redraws on the main thread.
        viewModel.volumeLevels.throttleLatest(120, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Consumer<Int>{
            override fun accept(integer: Int) {
                // Levels that arrive before the view model is ready are dropped, so the meter
                // stays where finishedRelay left it.
                if (!viewModel.isReady()) return

                viewFront.setVolume(integer)
            }
        })


        // A true state resets elapsed time to 0 and then starts the preparation countdown; false
        // is ignored.
        viewModel.recordingState.subscribe(object : Consumer<Boolean>{
            override fun accept(b: Boolean) {
                if (!b) return

                viewModel.elapsedRelay.accept(0)
                viewModel.startPrepareCountdown()
            }
        })


    }

    fun setPreviewLayer(layer: UICameraPreviewView?) {
        previewLayer = layer
    }


    /**
     * Inner class so its callbacks can call the layout's addView, removeAllViews and post
     * directly.
     */
    private inner class ViewStateListener : SimpleListener {

        override fun onLoadStart() {
            // Detaches viewFront; onShow adds it back.
            removeAllViews()
        }

        override fun onLoadEnd() {
            // Posting delays the reset until the message queue handles it, after the current
            // callback returns.
            post(ClearCacheRunnable())
        }

        override fun onShow() {
            addView(viewFront)

            viewFront.resetUI()
            viewFront.playLightOn(1, false)

            previewLayer?.also {
                // If the preview surface already exists, recording starts at once.
                if (it.isAvailable) {

                    viewModel.startRecording(context, it)
                    viewFront.btnStopRecord.visibility = INVISIBLE
                    viewModel.elapsedRelay.accept(0)

                    // Returning here skips installing the surface listener, so recording is not
                    // started twice.
                    return
                }

                // Start recording once the preview surface becomes available
                previewLayer?.surfaceTextureListener = PreviewSurfaceListener(it)
            }

        }

        override fun onHide() {
            // Unlike onShow, the posted runnable starts recording only if the surface is already
            // available and installs no listener.
            post(StartPreviewRunnable())
        }

        private inner class ClearCacheRunnable : Runnable {
            override fun run() {
                viewFront.resetUI()
            }
        }

        private inner class PreviewSurfaceListener(private val view: UICameraPreviewView) : TextureView.SurfaceTextureListener {

            override fun onSurfaceTextureAvailable(surface: SurfaceTexture?, width: Int, height: Int) {
                // The listener removes itself first, so recording starts only on the first
                // availability.
                previewLayer?.surfaceTextureListener = null
                viewModel.startRecording(context, view)
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture?, width: Int, height: Int) {

            }

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture?): Boolean {
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture?) {

            }

        }

        private inner class StartPreviewRunnable : Runnable {
            override fun run() {
                previewLayer?.also {
                    if (it.isAvailable) {
                        viewModel.startRecording(context, it)
                        viewFront.btnStopRecord.visibility = INVISIBLE
                        viewModel.elapsedRelay.accept(0)
                    }
                }
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    open fun onDestroy() {
        // Destroy reuses the pause path, so the view model and sounds are released by the same
        // steps.
        onPause()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    open fun onStop() {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    open fun onResume() {

        // The sounds are loaded on every resume because onPause releases them.
        soundPool.load(context)
        // Only resume the interview when coming back from a pause
        if (!paused) return

        viewModel.signalFinish()
        paused = false
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    open fun onPause() {
        paused = true

        // Releasing the view model comes before the UI reset.
        viewModel.release()
        soundPool.release()

        viewFront.resetUI()
    }


    /**
     * Used for preparingRelay, whose values this layout does not display.
     */
    private object NoOpConsumer : Consumer<Any?> {
        override fun accept(value: Any?) {

        }
    }


}
