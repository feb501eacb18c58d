/*
 * Connects a BasicAnsweringViewModel to two child panels: a question panel with the start button
 * and a recording panel with the stop and light buttons. Each constructor calls bindViewModel.
 * That method creates the sound player and both panels, hands a StateCallback to the view model,
 * and subscribes to every relay, mostly delivering results on the main thread. StateCallback
 * attaches and detaches the panels and starts recording once the preview surface exists. The
 * lifecycle methods release the view model and sounds on pause and, on resume, reload the sounds
 * and rerun StateCallback.onResume while the view model is not ready.
 */
package com.bramelor.newlassov2.view.interview.basic

import android.annotation.SuppressLint
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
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
import app.audio.recorder.SoundPlayer
import app.config.AppConfig
import app.practice.callback.PracticeListener
import app.text.SpannedTextBuilder
import app.ui.interview.QuestionView
import app.ui.interview.RecordView
import app.ui.video.StorageWarnings
import app.util.ViewExtensionsKt
import com.bramelor.newlassov2.R
import com.bramelor.newlassov2.core.view.UICameraPreviewView
import com.bramelor.newlassov2.viewModel.interview.BasicAnsweringViewModel
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

class UIBasicAnsweringView : FrameLayout, LifecycleObserver {

    /**
     * Must be set before StateCallback.onResume runs. While it is null, the start button stays
     * disabled and transparent and recording never starts.
     */
    var previewLayer: UICameraPreviewView? = null

    /**
     * Holds two clips, which the prepare countdown plays by index 0 or 1.
     */
    private lateinit var soundPool: SoundPlayer

    /**
     * Both panels are created once in bindViewModel and are only attached or detached by
     * StateCallback.
     */
    private lateinit var viewQuestion: QuestionView
    private lateinit var viewFront: RecordView

    /**
     * 初次开启或重新开启，监听界面状态
     */
    private val stateListener = StateCallback(this)

    /**
     * Released on every ON_PAUSE. The same instance is reused after resume.
     */
    val viewModel = BasicAnsweringViewModel()

    /**
     * Every constructor ends in bindViewModel, so the panels and subscriptions exist before any
     * lifecycle event.
     */
    constructor(context: Context) : super(context) {
        bindViewModel()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        bindViewModel()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        bindViewModel()
    }

    fun setNextButtonClickable(enable: Boolean) {
    }

    /**
     * CheckResult is suppressed because none of the returned Disposables is stored.
     */
    @SuppressLint("CheckResult")
    private fun bindViewModel() {
        this.soundPool = SoundPlayer(arrayListOf(R.raw.secsound, R.raw.lastsecsound))
        this.soundPool.load(this.context)

        viewQuestion = QuestionView(this.context)
        viewFront = RecordView(this.context)

        // The view model reports state changes through this callback, which adds or removes the
        // panels.
        viewModel.viewStateListener = stateListener

        // 监听答题提示信息
        viewModel.answerStateRelay
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // 设置全局信息
                val minute = it.endDay / 60
                // Splits endDay seconds, e.g. 150 gives minute 2 and sec 30.
                val sec = it.endDay % 60

                // 时间字符串指示信息
                val content = SpannedTextBuilder()
                // While answering is inactive, a prefix with startDay in gold is placed before the
                // time text.
                if (!it.isActive) {
                    // 未开始答题
                    content.appendText(this.context.getString(R.string.ui_interview_answeringDesc1))
                        .applyAbsoluteSize(16, this.context)
                        .applyColor(ContextCompat.getColor(this.context, R.color.colorMayoLaunchBlack))
                        .appendText(" " + it.startDay.toString() + " ")
                        .applyAbsoluteSize(18, this.context)
                        .applyColor(ContextCompat.getColor(this.context, R.color.colorLassoGoldText))
                }

                // 答题时间描述
                val time = if (minute > 0 && sec <= 0) {
                    " $minute ${context.getString(R.string.ui_interview_minute)}"
                } else if (sec > 0 && minute <= 0) {
                    " $sec ${context.getString(R.string.ui_interview_second)}"
                } else {
                    " $minute ${context.getString(R.string.ui_interview_minute)}" + " $sec" + " ${context.getString(
                        R.string.ui_interview_second
                    )}"
                }

                // The time text chosen above: endDay 120 gives only minutes, 45 gives only
                // seconds, 150 gives both, and 0 falls to the last branch, showing 0 minutes and 0
                // seconds.
                content.appendText(context.getString(R.string.ui_interview_answeringDesc2))
                    .applyAbsoluteSize(16, context)
                    .applyColor(ContextCompat.getColor(context, R.color.colorMayoLaunchBlack))
                    .appendText(time)
                    .applyAbsoluteSize(18, context)
                    .applyColor(ContextCompat.getColor(context, R.color.colorLassoGoldText))

                viewQuestion.setAnswerAlertInfo(content)
            }

        // 监听设置题目内容
        viewModel.contentRelay
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // Both panels show the same question content.
                viewQuestion.setQuestionContent(it)
                viewFront.setQuestionContent(it)
            }

        // 监听设置题目剩余计时器提示
        viewModel.timerRelay
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { viewQuestion.setQuestionCount(it) }

        // 监听设置题目序号
        viewModel.questionOrderRelay
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { it ->
                viewQuestion.setQuestionIndex(it)
                // The question index is mirrored in both panels.
                viewFront.setQuestionIndex(it)
            }

        // 开始答题
        viewModel.answerStartedRelay
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { viewFront.showResultState() }

        // 开始录像
        viewModel.recordingStartedRelay
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // Reads the saved light switch and calls playLightOn(500L, true) only when that
                // setting is off.
                if (!AppConfig.Companion.getInstance().isLightSwitchOn()) {
                    viewFront.playLightOn(500L, true)
                }

                viewFront.showRecordingState()
            }

        // 如果已经结束录像
        viewModel.finishedRelay
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // finishedRelay can emit null, and a null emission leaves the recording panel as
                // it is.
                if (null != it) {
                    viewFront.resetUI()
                }
            }

        // 设置最大录制时间
        viewModel.answerLimitRelay
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { it?.apply { viewFront.setTotalTime(this) } }

        // 设置已经录制时间
        viewModel.elapsedRelay
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { it?.apply { viewFront.setExecutionTime(this) } }

        // 设置剩余的录制时间
        viewModel.remainingRelay
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                if (null != it) {
                    viewFront.setRemainingTime(it)

                    // Applies to each emission at or below 10. For example, 10 triggers the alert
                    // style and 11 does not.
                    if (it <= 10) {
                        // 剩余时间小于等于10s的提示
                        viewFront.showAlertStyle()
                    }
                }
            }

        // 是否允许下一步
        viewModel.recordingState
            .subscribe {
                // No observeOn here, so both clickable flags are set on whatever thread
                // recordingState emits on.
                viewFront.btnStopRecord.isClickable = it
                viewQuestion.btnStartAns.isClickable = it
            }

        // 监听音量信息
        viewModel
            .volumeLevels
            .throttleLatest(120, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // Throttling passes at most one level per 120 ms, and levels are dropped unless
                // the view model is ready.
                if (viewModel.isReady()) {
                    viewFront.setVolume(it)
                }
            }

        // 答题前准备倒计时
        viewModel.prepareCountdownRelay
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // Values above 1 play clip 0 and values of 1 or less play clip 1, so a count of 3,
                // 2, 1 plays 0, 0, 1.
                viewFront.showReadyText("$it")
                // A beep each second, the last one on the final second
                soundPool.play(if (it <= 1) 1 else 0)
            }

        // Shows or hides the question text as the view model asks.
        viewModel.contentVisibleRelay
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { viewQuestion.setQuestionContentVisible(it) }

        // 手动结束录制 ------------------------------------------------
        ViewExtensionsKt.clicksThrottledWithInterval(viewFront.btnStopRecord, 200L)
            .subscribe {
                // Clicks are throttled to 200 ms and ignored until ready. A manual stop then goes
                // through the same onAnswerTimeout path as a timeout.
                if (viewModel.isReady()) {
                    // 正常结束录像
                    viewModel.onAnswerTimeout()
                }
            }

        // 手动开关灯光 ------------------------------------------------
        ViewExtensionsKt.clicksThrottledWithInterval(viewFront.imgLight, 200L)
            .flatMap { if (!viewModel.isReady()) Observable.empty<Any>() else Observable.just(it) }
            .subscribe {
                // Clicks arriving while the view model is not ready are dropped by the flatMap.
                // This branch only reads the setting and does not change it.
                if (AppConfig.Companion.getInstance().isLightSwitchOn()) {
                    viewFront.playLightOn(10L, true)
                } else {
                    viewFront.stopLight(true)
                }
            }

        // 开始答题并录制视频 ------------------------------------------------
        ViewExtensionsKt.clicksThrottled(viewQuestion.btnStartAns)
            .flatMap { viewModel.elapsedTime.take(1) }
            .subscribe {
                // 获取当前剩余空间，检查存储空间可用
                val appConfig = AppConfig.Companion.getInstance()
                // Only the first elapsedTime value is taken per click, and that value is compared
                // directly against the free bytes of the files directory.
                val directory = appConfig.getFilesDirectory(context)
                val freeSpaceInByte = directory.freeSpace

                // For example, a value of 50000000 with 40000000 bytes free shows the warning. The
                // warning casts context to Activity, so the hosting context must be one.
                if (freeSpaceInByte > it) {
                    // 空间足够，开始下一步
                    viewModel.startPrepareCountdown()
                } else {
                    // 空间不足，显示提示信息
                    StorageWarnings.Companion().showFreeSpaceWarning(context as Activity, it)
                }
            }
    }

    /**
     * After this runs, the sound player is released and stays unusable until onResume loads it
     * again.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        // 停止录像、音频检测
        if (viewModel.isReady()) {
            // The interruption is only signalled when ready; release and the sound release run on every
            // pause.
            viewModel.signalFinish()
        }

        // 释放 ViewModel 资源
        viewModel.release()

        // 释放声音资源
        soundPool.release()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        // 重新加载声音资源文件
        soundPool.release()
        // Releasing before loading means each resume ends with exactly one load after a release,
        // whether or not onPause ran first.
        soundPool.load(this.context)

        // 如果没有准备好，传回重新初始化
        if (!viewModel.isReady()) {
            // Rebuilds the question panel and restarts recording only when the view model is not
            // already ready.
            stateListener.onResume()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {

    }

    /**
     * 视图状态改变监听
     */
    class StateCallback(private val view: UIBasicAnsweringView) : PracticeListener {
        /**
         * viewFront must have no parent here, because addView throws IllegalStateException for a
         * child that already has one. onStart and onStop detach it.
         */
        override fun onPause() {
            // 显示录制界面
            view.addView(view.viewFront)
        }

        override fun onResume() {
            // The recording panel is reset before the question panel is shown again.
            view.viewFront.resetUI()

            // The parent check keeps a repeated resume from adding viewQuestion twice.
            if (view.viewQuestion.parent != view) {
                view.addView(view.viewQuestion)
            }

            // The button starts disabled and invisible even when previewLayer is null.
            view.viewQuestion.btnStartAns.apply {
                // 设置尚未可以使用
                isEnabled = false
                alpha = 0f
            }

            // 初始化录像模块
            view.previewLayer?.apply {
                // Fades the button in over 2000 ms. AnswerAnimatorListener re-enables it only when
                // the animation ends.
                view.viewQuestion.btnStartAns.apply {
                    // 设置尚未可以使用
                    alpha = 0f
                    isEnabled = false

                    // 设置动画
                    animate()
                        .alpha(1f)
                        .setDuration(2000)
                        .setListener(AnswerAnimatorListener(this@StateCallback))
                }

                // Recording starts at once if the surface texture exists; otherwise it starts from
                // PreviewSurfaceListener.
                if (this.isAvailable) {
                    view.viewModel.startRecording(view.context, this)
                } else {
                    // 预览尚未可用时，等待 SurfaceTexture 就绪后再开始录像
                    view.previewLayer?.surfaceTextureListener = PreviewSurfaceListener(this@StateCallback, this)
                }
            }
        }


        /**
         * Detaching both panels lets the next onResume add viewQuestion and the next onPause add
         * viewFront.
         */
        override fun onStart() {
            // 移除所有监听界面
            view.removeAllViews()
        }

        override fun onStop() {
            // 移除所有监听界面
            view.removeAllViews()
        }

        /**
         * Starts recording once when the preview surface first becomes available, then removes
         * itself.
         */
        class PreviewSurfaceListener(
            private val callback: StateCallback,
            private val previewLayer: UICameraPreviewView
        ) : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(
                surfaceTexture: SurfaceTexture?,
                width: Int,
                height: Int
            ) {
                // Clearing the listener first means later surface events cannot start recording a
                // second time.
                callback.view.previewLayer?.surfaceTextureListener = null
                callback.view.viewModel.startRecording(callback.view.context, previewLayer)
            }

            override fun onSurfaceTextureSizeChanged(
                surface: SurfaceTexture?,
                width: Int,
                height: Int
            ) {

            }

            /**
             * Returning true lets TextureView release the SurfaceTexture itself.
             */
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture?): Boolean {
                return true
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture?) {

            }
        }

        class AnswerAnimatorListener(private val callback: StateCallback) :
            AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)

                // The start button becomes usable only after the 2000 ms fade-in ends.
                callback.view.viewQuestion.btnStartAns.apply {
                    isEnabled = true
                }
            }
        }
    }
}
