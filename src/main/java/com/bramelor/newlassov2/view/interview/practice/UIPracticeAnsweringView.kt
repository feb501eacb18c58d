/*
 * Runs the practice-answer screen for a recorded interview question, inside a frame layout that
 * holds a question view and a record view. The view model drives the layout through the listener's
 * callbacks, which swap those children and start recording. Relay emissions are copied onto the
 * children on the main thread. Lifecycle events load and release the sounds, and clicks feed back
 * into the view model. Recording starts on resume only if previewLayer has been set beforehand.
 */
package com.bramelor.newlassov2.view.interview.practice

import android.annotation.SuppressLint
import android.app.Activity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import android.content.Context
import android.graphics.SurfaceTexture
import androidx.core.content.ContextCompat
import android.util.AttributeSet
import android.view.TextureView
import android.widget.FrameLayout
import app.config.AppConfig
import app.audio.recorder.SoundPlayer
import app.practice.callback.AdvancedListener
import app.text.SpannedTextBuilder
import app.ui.video.StorageWarnings
import app.ui.practice.QuestionPracticeView
import app.ui.interview.RecordView
import app.util.ViewExtensionsKt
import com.bramelor.newlassov2.R
import com.bramelor.newlassov2.core.view.UICameraPreviewView
import com.bramelor.newlassov2.viewModel.interview.PracticeAnsweringViewModel
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

/**
 * Must be registered as a lifecycle observer for the annotated handlers to run, and must be built
 * with an Activity context because the free-space warning casts it.
 */
class UIPracticeAnsweringView : FrameLayout, LifecycleObserver {

    val viewModel = PracticeAnsweringViewModel()

    /**
     * Set from outside; if it is still null when the listener's onResume runs, no recording is
     * started.
     */
    var previewLayer: UICameraPreviewView? = null

    /**
     * Passed to the view model at binding time; its callbacks replace which child is shown: start
     * and stop clear the layout, pause adds the record view, resume resets it and shows the
     * question.
     */
    private val viewStateListener: AdvancedListener = object : AdvancedListener {

        override fun onStart() {
            removeAllViews()
        }

        override fun onStop() {
            removeAllViews()
        }

        override fun onPause() {
            addView(viewRecord)
        }

        override fun onResume() {
            viewRecord.resetUI()
            // Checking the parent avoids a second addView of the same child, which Android rejects
            // with an exception.
            if (viewQuestion.parent != this@UIPracticeAnsweringView) {
                addView(viewQuestion)
            }
            // The local copy allows the smart cast from the nullable property and is the instance
            // handed to startRecording inside the listener below.
            val previewLayer = previewLayer
            if (previewLayer != null) {
                if (previewLayer.isAvailable()) {
                    viewModel.startRecording(context, previewLayer)
                } else {
                    // Start recording once the preview surface becomes available
                    this@UIPracticeAnsweringView.previewLayer?.surfaceTextureListener = object : TextureView.SurfaceTextureListener {

                        override fun onSurfaceTextureAvailable(surface: SurfaceTexture?, width: Int, height: Int) {
                            // Clearing the listener first means recording starts only on the first
                            // time the surface becomes available.
                            this@UIPracticeAnsweringView.previewLayer?.surfaceTextureListener = null
                            viewModel.startRecording(context, previewLayer)
                        }

                        // Returning true lets the TextureView release the SurfaceTexture itself.
                        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture?) = true

                        override fun onSurfaceTextureUpdated(surface: SurfaceTexture?) = Unit

                        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture?, width: Int, height: Int) = Unit
                    }
                }
            }
        }
    }

    private lateinit var soundPool: SoundPlayer

    private lateinit var viewRecord: RecordView

    private lateinit var viewQuestion: QuestionPracticeView

    /**
     * Every constructor binds the view model, so all subscriptions exist as soon as the view is
     * created.
     */
    constructor(context: Context?) : super(context) {
        bindViewModel()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        bindViewModel()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) {
        bindViewModel()
    }

    @SuppressLint("CheckResult")
    private fun bindViewModel() {

        // Sound order matters: index 0 is secsound and index 1 is lastsecsound, as selected at the
        // countdown handler.
        soundPool = SoundPlayer(arrayListOf(R.raw.secsound, R.raw.lastsecsound))

        viewQuestion = QuestionPracticeView(context)
        viewRecord = RecordView(context)

        viewModel.setRecorderView(viewStateListener)

        viewModel.getLimitRelay()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {

                    // endDay is split as seconds: 90 gives min 1, sec 30 and the combined branch;
                    // 120 gives only minutes; 45 gives only seconds; 0 falls to the combined
                    // branch as 0 and 0.
                    val min = it.endDay.toInt() / 60
                    val sec = it.endDay.toInt() % 60

                    val strTime = when {
                        min > 0 && sec <= 0 -> {
                            " $min ${context.getString(R.string.ui_interview_minute)}"
                        }
                        sec > 0 && min <= 0 -> {
                            " $sec ${context.getString(R.string.ui_interview_second)}"
                        }
                        else -> {
                            " $min ${context.getString(R.string.ui_interview_minute)} $sec ${context.getString(R.string.ui_interview_second)}"
                        }
                    }

                    // The alert is the description text followed by the time string, with a
                    // different size and color applied after each append.
                    val answerAlertInformation = SpannedTextBuilder()
                    answerAlertInformation
                            .appendText(context.getString(R.string.ui_interview_answeringDesc2))
                            .applyAbsoluteSize(16, context)
                            .applyColor(ContextCompat.getColor(context, R.color.colorMayoLaunchBlack))
                            .appendText(strTime)
                            .applyAbsoluteSize(18, context)
                            .applyColor(ContextCompat.getColor(context, R.color.colorLassoGoldText))

                    viewQuestion.setAnswerAlertInfo(answerAlertInformation)
                }

        viewModel.getContentRelay()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    viewQuestion.setQuestionContent(it)
                    viewRecord.setQuestionContent(it)
                }

        viewModel.answerStartedRelay
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {

                    // When the configured light switch is off, the light is turned on as answering
                    // starts, before the result state is shown.
                    if (!AppConfig.Companion.getInstance().isLightSwitchOn()) {
                        viewRecord.playLightOn(500, false)
                    }

                    viewRecord.showResultState()
                }

        viewModel.recordingStartedRelay
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    viewRecord.showRecordingState()
                }

        viewModel.finishedRelay
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
            // Null emissions are ignored here and in the time handlers below.
            if (it != null) {
                viewRecord.resetUI()
            }
        }

        viewModel.answerLimitRelay
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
            if (it != null) {
                viewRecord.setTotalTime(it.toInt())
            }
        }

        viewModel.elapsedRelay
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
            if (it != null) {
                viewRecord.setExecutionTime(it.toInt())
            }
        }

        viewModel.remainingRelay
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
            if (it != null) {
                viewRecord.setRemainingTime(it.toInt())
                // At 10 seconds or fewer, each remaining-time update also applies the alert style.
                if (it <= 10) {
                    viewRecord.showAlertStyle()
                }
            }
        }

        // No observeOn here, so clickability of both buttons is set on whatever thread emits the
        // Boolean.
        viewModel.recordingState
                .subscribe {
                    viewRecord.btnStopRecord.isClickable = it
                    viewQuestion.btnStartAns.isClickable = it
                }

        // throttleLast passes at most one volume value per 120 ms window, the latest in it.
        viewModel.volumeLevels
                .throttleLast(120, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    viewRecord.setVolume(it)
                }

        viewModel.prepareCountdownRelay
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
            viewRecord.showReadyText(it.toString())
            // Countdown values 3 and 2 play sound 0; a value of 1 or less plays sound 1.
            soundPool.play(if (it <= 1) 1 else 0)
        }

        viewModel.getContentVisibleRelay()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    viewQuestion.setQuestionContentVisible(it)
                }

        // Stop clicks are throttled to 200 ms and only end the answer while the view model reports
        // ready.
        ViewExtensionsKt.clicksThrottledWithInterval(viewRecord.btnStopRecord, 200)
                .subscribe {
                    if (viewModel.isReady()) {
                        viewModel.onAnswerTimeout()
                    }
                }

        ViewExtensionsKt.clicksThrottledWithInterval(viewRecord.imgLight, 200)
                .flatMap {
                    // Dropping clicks while not ready means the light can't be toggled outside
                    // that state.
                    if (!viewModel.isReady()) {
                        Observable.empty()
                    } else {
                        Observable.just(it)
                    }
                }
                .subscribe {

                    // The action follows the current configured switch state at click time.
                    if (AppConfig.Companion.getInstance().isLightSwitchOn()) {
                        viewRecord.playLightOn(10, true)
                    } else {
                        viewRecord.stopLight(true)
                    }
                }

        ViewExtensionsKt.clicksThrottled(viewQuestion.btnStartAns)
                .flatMap {
                    // Each start click takes one value of elapsedTime, which is then compared
                    // against the free bytes of the files directory.
                    viewModel.elapsedTime.take(1)
                }
                .subscribe {
                    val downloadDir = AppConfig.Companion.getInstance().getFilesDirectory(context)

                    val freeSpace = downloadDir.freeSpace

                    // Only start when the storage has more free space than required
                    if (freeSpace > it) {
                        viewModel.startPrepareCountdown()
                    } else {
                        // The cast throws if the view was built with a non-Activity context.
                        StorageWarnings.Companion().showFreeSpaceWarning(context as Activity, it)
                    }
                }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        // Sounds are reloaded on every resume because onPause releases them.
        soundPool.load(context)
        viewStateListener.onResume()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        // Finishing is signalled only when ready, and this happens before the view model and
        // sounds are released.
        if (viewModel.isReady()) {
            viewModel.signalFinish()
        }
        viewModel.release()
        soundPool.release()
    }

    /**
     * Nothing happens on stop or destroy; all cleanup is in onPause.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
    }
}
