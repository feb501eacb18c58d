/*
 * Connects a RecorderController and the shared AudioRecorder to relays a screen can observe.
 * recordingState reports whether preview or recording is active, and volumeLevel carries raw
 * levels that volumeLevels smooths through levelSampler. Each start method first pushes false into
 * recordingState, then replaces it with the boolean the recorder emits. startVolumeMonitor picks
 * its level source by whether the recorder is already recording. release, which also runs on
 * ON_DESTROY, tears both sources down. Calls on recorder are skipped while it is null, so it must
 * be assigned first.
 */
package com.bramelor.newlassov2.viewModel

import app.audio.recorder.AudioRecorder
import app.audio.recorder.AudioRecorder.VolumeListener
import app.audio.media.RecorderController
import app.practice.progress.LearningProgress
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.OnLifecycleEvent
import com.jakewharton.rxrelay2.BehaviorRelay
import com.bramelor.newlassov2.core.view.UICameraPreviewView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import io.reactivex.Observable
import java.io.IOException

open class BaseVideoViewModel : BaseInterviewViewModel() {

    /**
     * 记录器
     */
    var recorder: RecorderController? = null

    /**
     * 录音状态
     */
    val recordingState: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)

    /**
     * 当前音量
     */
    val volumeLevel: BehaviorRelay<Int> = BehaviorRelay.createDefault(0)

    /**
     * Subscription from startVolumeMonitor to the recorder's stateRelay; it is disposed on restart
     * and in stopVolumeMonitor.
     */
    var levelDisposable: Disposable? = null

    /**
     * 音量级别
     */
    val volumeLevels: Observable<Int> = volumeLevel.map(object : Function<Int, Int> {
        @Throws(Exception::class)
        override fun apply(level: Int): Int {
            levelSampler.addRecord(level)
            return levelSampler.smooth(level).toInt()
        }
    })

    private val levelSampler = LearningProgress()

    init {
        assert(recorder != null)
    }

    /**
     * 判断recorder是否就绪
     * @return 是否准备
     */
    open fun isReady(): Boolean {
        // Ready means the recorder is currently recording; a null recorder counts as not ready.
        return recorder?.isRecording ?: false
    }

    @Throws(IOException::class)
    open fun startRecord(savePath: String,previewView: UICameraPreviewView) {
        recordingState.accept(false)
        // The start stream runs on a new thread, and its boolean is delivered on the main thread,
        // where it becomes the new recordingState.
        recorder?.let { recorder->
            recorder.startRecording(savePath,previewView)?.subscribeOn(Schedulers.newThread())?.observeOn(
                AndroidSchedulers.mainThread())?.subscribe(object :Consumer<Boolean>{
                override fun accept(b: Boolean) {
                    val message = "prepareCameraRecord : $b"
                    recordingState.accept(b)
                }

            })
        }
    }

    /**
     * Monitoring stops before the shared AudioRecorder is destroyed; recorder.release() runs last.
     */
    open fun release() {
        recordingState.accept(false)
        stopVolumeMonitor()
        AudioRecorder.instanceLazy.value.destroy()
        recorder?.release()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public override fun onResume() {
        super.onResume()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public override fun onPause() {
        super.onPause()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public override fun onStop() {
        super.onStop()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public override fun onDestroy() {
        super.onDestroy()
        // release runs after the base hook, so destroying the owner also stops monitoring and
        // frees both recorders.
        release()
    }


    open fun startPreview(previewView:UICameraPreviewView) {
        recordingState.accept(false)
        recorder?.startPreview(previewView,false)?.subscribe {
            recordingState.accept(it)
        }
    }

    /**
     * Same as startPreview, but it passes true as the recorder's preview flag.
     */
    open fun startPreviewWithFlag(previewView:UICameraPreviewView ) {
        recordingState.accept(false)
        recorder?.startPreview(previewView,true)?.subscribe {
            recordingState.accept(it)
        }
    }


    open fun startVolumeMonitor() {
        recorder?.let { recorder ->
            if(recorder.isRecording) {
                // Disposing the old subscription stops repeated calls from stacking forwarders
                // into volumeLevel, and clearing the records restarts smoothing.
                levelDisposable?.dispose()
                levelDisposable = recorder.stateRelay.subscribe(object :Consumer<Int>{
                    override fun accept(it: Int) {
                        volumeLevel.accept(it)
                    }
                })
                levelSampler.clearRecords()
            }else{
                // When the recorder is not recording, levels come from the shared AudioRecorder
                // instead; readings of 5 or less are dropped, so volumeLevel keeps its last louder
                // value.
                AudioRecorder.instanceLazy.value.setListener(object :VolumeListener{
                    override fun onVolume(i: Int) {
                        if (i <= 5) return
                        volumeLevel.accept(i)
                    }

                })
                AudioRecorder.instanceLazy.value.start("")
            }
        }
    }

    @Throws(IOException::class)
    open fun stopRecord() {
        recorder?.prepare()
    }

    open fun stopVolumeMonitor() {
        levelDisposable?.dispose()
        // Stops whichever source startVolumeMonitor used: the recorder subscription or the shared
        // AudioRecorder.
        AudioRecorder.instanceLazy.value.stop()
    }

    @Throws(InterruptedException::class)
    open fun cancelRecord() {
        // recordingState is cleared before awaitRelease runs, so observers see the stop first.
        recordingState.accept(false)
        recorder?.awaitRelease()
    }


    fun finalize() {
        this.javaClass.simpleName
    }

    companion object {
        const val TAG = "BaseVideoViewModel"
    }
}
