package com.bramelor.newlassov2.viewModel

import app.audio.recorder.AudioRecorder
import app.audio.recorder.VolumeListener
import app.audio.media.RecorderController
import app.practice.progress.LearningProgress
import c.a.b.f_2
import c.a.b.r
import com.jakewharton.rxrelay2.BehaviorRelay
import com.bramelor.newlassov2.core.view.UICameraPreviewView
import g.b.a.e.a
import g.b.c.c_2
import g.b.f.g_2
import g.b.f.o
import g.b.m.b
import io.reactivex.Observable
import java.io.IOException

/**
 * Every recorder call uses a safe call, so while recorder is null the recording, preview and stop
 * steps are skipped.
 */
open class BaseVideoViewModel : BaseInterviewViewModel() {

    /**
     * 记录器
     */
    var recorder: RecorderController? = null

    /**
     * 录音状态
     */
    val recordingState: BehaviorRelay<Boolean> = BehaviorRelay.n8(false)

    /**
     * 当前音量
     */
    val volumeLevel: BehaviorRelay<Int> = BehaviorRelay.n8(0)

    var levelDisposable: c_2? = null

    /**
     * 音量级别
     */
    val volumeLevels: Observable<Int> = volumeLevel.B3(object : o<Int, Int> {
        @Throws(Exception::class)
        override fun a(level: Int): Int {
            // addRecord runs before smooth for the same level, so the current sample is stored
            // before smoothing.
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
        // A null recorder counts as not ready.
        return recorder?.isRecording ?: false
    }

    @Throws(IOException::class)
    open fun startRecord(savePath: String,previewView: UICameraPreviewView) {
        // false goes to recordingState before the recorder is asked, and the Boolean from
        // startRecording follows it.
        recordingState.c(false)
        recorder?.let { recorder->
            recorder.startRecording(savePath,previewView)?.K5(b.d())?.c4(
                a.b())?.F5(object :g_2<Boolean>{
                override fun c(b: Boolean) {
                    val message = "prepareCameraRecord : $b"
                    recordingState.c(b)
                }

            })
        }
    }

    /**
     * Monitoring stops before the shared AudioRecorder is destroyed; recorder.init() runs last.
     */
    open fun release() {
        recordingState.c(false)
        stopVolumeMonitor()
        AudioRecorder.getInstance().destroy()
        recorder?.init()
    }

    @r(f_2.a.ON_RESUME)
    public override fun onResume() {
        super.onResume()
    }

    @r(f_2.a.ON_PAUSE)
    public override fun onPause() {
        super.onPause()
    }

    @r(f_2.a.ON_STOP)
    public override fun onStop() {
        super.onStop()
    }

    @r(f_2.a.ON_DESTROY)
    public override fun onDestroy() {
        super.onDestroy()
        // super.onDestroy() runs before release().
        release()
    }


    open fun startPreview(previewView:UICameraPreviewView) {
        recordingState.c(false)
        recorder?.startPreview(previewView,false)?.F5 {
            recordingState.c(it)
        }
    }

    /**
     * The only difference from startPreview is the true flag passed to recorder.startPreview.
     */
    open fun startPreviewWithFlag(previewView:UICameraPreviewView ) {
        recordingState.c(false)
        recorder?.startPreview(previewView,true)?.F5 {
            recordingState.c(it)
        }
    }


    open fun startVolumeMonitor() {
        recorder?.let { recorder ->
            if(recorder.isRecording) {
                levelDisposable?.h()
                levelDisposable = recorder.stateRelay.F5(object :g_2<Int>{
                    override fun c(it: Int) {
                        volumeLevel.c(it)
                    }
                })
                levelSampler.clearRecords()
            }else{
                // Without a recording, the AudioRecorder singleton supplies levels, and its
                // listener is replaced on each call.
                AudioRecorder.getInstance().setListener(object :VolumeListener{
                    override fun onVolume(i: Int) {
                        // Levels of 5 or below never reach volumeLevel in this branch.
                        if (i <= 5) return
                        volumeLevel.c(i)
                    }

                })
                AudioRecorder.getInstance().start2("")
            }
        }
    }

    @Throws(IOException::class)
    open fun stopRecord() {
        recorder?.prepare()
    }

    /**
     * Covers both level sources: levelDisposable for the recorder branch and the AudioRecorder
     * singleton for the other.
     */
    open fun stopVolumeMonitor() {
        levelDisposable?.h()
        AudioRecorder.getInstance().stop()
    }

    @Throws(InterruptedException::class)
    open fun cancelRecord() {
        recordingState.c(false)
        // awaitRelease is declared to throw InterruptedException, and callers must handle it.
        recorder?.awaitRelease()
    }


    fun finalize() {
        this.javaClass.simpleName
    }

    companion object {
        const val TAG = "BaseVideoViewModel"
    }
}
