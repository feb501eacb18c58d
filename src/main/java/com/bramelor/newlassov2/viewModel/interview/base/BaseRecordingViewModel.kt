/*
 * Base for view models that record one question at a time. prepareQuestion stores the question and
 * interview id, then calls the subclass's beginQuestion. startRecording points the recorder at a
 * file for this interview. startPrepareCountdown stops any recording, starts volume monitoring,
 * counts down on an IO thread and then starts the answer timer. When that timer runs out,
 * onAnswerTimeout cancels the recording, adds the recorded duration and emits finished and
 * answer-started events. Question changes are persisted through InterviewDao.
 */
package com.bramelor.newlassov2.viewModel.interview.base

import android.content.Context
import app.config.DisplayUtils
import app.config.AppConfig
import app.server.dao.InterviewDao
import com.jakewharton.rxrelay2.PublishRelay
import com.bramelor.newlassov2.core.api.model.Question
import com.bramelor.newlassov2.core.api.model.VideoFile
import com.bramelor.newlassov2.core.view.UICameraPreviewView
import com.bramelor.newlassov2.viewModel.BaseVideoViewModel
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

abstract class BaseRecordingViewModel : BaseVideoViewModel() {

    var answerTimer: Disposable? = null
    private var prepareTimer: Disposable? = null
    var currentQuestion: Question? = null
    var interviewId: String? = null
    val answerLimitRelay: PublishRelay<Int> = PublishRelay.create()
    val elapsedRelay: PublishRelay<Int> = PublishRelay.create()
    val remainingRelay: PublishRelay<Int> = PublishRelay.create()
    val recordingStartedRelay: PublishRelay<Boolean> = PublishRelay.create()
    val preparingRelay: PublishRelay<Any> = PublishRelay.create()
    val finishedRelay: PublishRelay<Any> = PublishRelay.create()
    val answerStartedRelay: PublishRelay<Any> = PublishRelay.create()
    val prepareCountdownRelay: PublishRelay<Int> = PublishRelay.create()

    /**
     * Called by prepareQuestion after currentQuestion and interviewId are set, so implementations
     * can read both.
     */
    abstract fun beginQuestion()

    fun prepareQuestion(question: Question, interviewId: String) {
        currentQuestion = question
        this.interviewId = interviewId
        beginQuestion()
    }

    /**
     * True only while an answer timer exists and is not disposed; a null timer counts as disposed,
     * giving false.
     */
    override fun isReady(): Boolean {
        return !(answerTimer?.isDisposed ?: true)
    }

    /**
     * Does nothing if either currentQuestion or interviewId is null. An existing VideoFile is
     * kept, so recordCount and recordTime carry over across attempts and only the path is
     * overwritten. The file name is the URL-encoded interview id, "_", the question id and ".mp4".
     */
    open fun startRecording(context: Context, previewView: UICameraPreviewView) {
        currentQuestion?.let { question ->
            interviewId?.let { id ->
                val encodedId = URLEncoder.encode(id, "UTF-8")
                if (question.videoFile == null) question.videoFile = VideoFile()
                val videoDir = (AppConfig.getInstanceHolder().value as AppConfig).getInterviewFile(id, context)
                if (!videoDir.exists()) videoDir.mkdir()
                val path = File(
                        videoDir,
                        "${encodedId}_${question.questionId}.mp4"
                ).absolutePath
                question.videoFile?.filePath = path
                InterviewDao.companion.getInstance().saveQuestion(question)
                startRecord(path, previewView)
            }
        }
    }

    /**
     * Open so subclasses can change what ends an answer. finishedRelay fires twice here: once with
     * the view model from cancelRecord, then once with true.
     */
    open fun onAnswerTimeout() {
        cancelRecord()
        updateRecordingDuration()
        finishedRelay.accept(true)
        answerStartedRelay.accept(true)
    }

    /**
     * Skipped when the question has no VideoFile. Otherwise it adds the file's duration divided by
     * 1000 to recordTime and persists the question.
     */
    private fun updateRecordingDuration() {
        currentQuestion?.let { q ->
            q.videoFile?.let {
                it.recordTime += DisplayUtils.Companion().getVideoDurationMs(it.filePath) / 1000
                InterviewDao.companion.getInstance().saveQuestion(q)
            }
        }
    }

    override fun release() {
        super.release()
        answerTimer?.dispose()
        prepareTimer?.dispose()
    }

    override fun stopRecord() {
        super.stopRecord()
    }

    /**
     * Requires answerPageConfig; without it no timer runs. With answerLimitTime 20, ticks 0 to 20
     * send remaining 20 down to 0 and elapsed 0 up to 20, and completion then calls
     * onAnswerTimeout. recordCount goes up by one each time this starts.
     */
    private fun startAnswerTimer() {
        currentQuestion?.let { question ->
            question.answerPageConfig?.let { config ->
                answerTimer?.dispose()
                answerLimitRelay.accept(config.answerLimitTime)
                remainingRelay.accept(config.answerLimitTime)
                elapsedRelay.accept(0)
                recordingStartedRelay.accept(true)
                question.videoFile?.let { it.recordCount += 1 }
                InterviewDao.companion.getInstance().saveQuestion(question)
                answerTimer =
                        Observable.interval(0, 1, TimeUnit.SECONDS)
                                .take(config.answerLimitTime.toLong() + 1)
                                .doOnComplete {
                                    onAnswerTimeout()
                                }.subscribe {
                                    remainingRelay.accept(config.answerLimitTime - it.toInt())
                                    elapsedRelay.accept(it.toInt())
                                }
            }
        }
    }

    /**
     * Stops the timer and the volume monitor, emits finished with the view model, and zeroes the
     * limit, remaining and elapsed displays.
     */
    override fun cancelRecord() {
        super.cancelRecord()
        answerTimer?.dispose()
        stopVolumeMonitor()
        finishedRelay.accept(this)
        answerLimitRelay.accept(0)
        remainingRelay.accept(0)
        elapsedRelay.accept(0)
    }

    /**
     * override this method to replace the countdown mode
     */
    open fun startPrepareCountdown() {
        // Runs on an IO thread and delivers each count to prepareCountdownRelay on the main
        // thread. super.stopRecord calls the base implementation directly. With a count of 3, it
        // emits 3, 2, 1 one second apart, pauses 150 ms and then starts the answer timer. Disposal
        // is checked after each second.
        val count = currentQuestion?.answerPageConfig?.prepareLimitTime ?: 3
        prepareTimer = Observable.create<Int> {
            super.stopRecord()
            startVolumeMonitor()
            preparingRelay.accept(true)
            if (it.isDisposed) return@create
            for (i in count downTo 1) {
                it.onNext(i)
                try {
                    Thread.sleep(1000L)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                if (it.isDisposed) return@create
            }
            try {
                Thread.sleep(150L)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            startAnswerTimer()
            it.onComplete()
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    prepareCountdownRelay.accept(it)
                }
    }
}
