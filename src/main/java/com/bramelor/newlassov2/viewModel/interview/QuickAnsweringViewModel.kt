/*
 * Runs a timed interview that goes through every unanswered question in turn: a preparation
 * countdown, then a fixed answer window while video is recorded, then an automatic move to the
 * next question. initQuestions queues the questions with answerStatus 0 and picks one.
 * startRecording sets the video file. startPrepareCountdown counts down on an IO thread, then
 * starts volume monitoring and the answer timer, and that timer's completion calls
 * advanceToNextQuestion. Publish relays carry ticks and events to the UI. Behavior relays hold the
 * current question's order and text so late subscribers still get them. Each change to a question
 * is persisted through InterviewDao's saveQuestion.
 */
package com.bramelor.newlassov2.viewModel.interview

import android.content.Context
import app.config.DisplayUtils
import app.config.AppConfig
import app.interview.model.InterviewProgress
import app.practice.callback.SimpleListener
import app.server.dao.InterviewDao
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import com.bramelor.newlassov2.core.api.model.Question
import com.bramelor.newlassov2.core.api.model.VideoFile
import com.bramelor.newlassov2.core.view.UICameraPreviewView
import com.bramelor.newlassov2.model.AppProfile
import com.bramelor.newlassov2.viewModel.BaseVideoViewModel
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

class QuickAnsweringViewModel : BaseVideoViewModel() {
    var answerTimer: Disposable? = null
    var prepareTimer: Disposable? = null
    var currentQuestion: Question? = null
    var questionGroup: InterviewProgress? = null
    var interviewId: String? = null
    /**
     * Queue of questions whose answerStatus was 0 when initQuestions ran; selectNextQuestion
     * consumes it from the front.
     */
    var unansweredQuestions: ArrayList<Question> = ArrayList()
    var listener: SimpleListener? = null
    /**
     * Assigned only in startRecording; being lateinit, reading it before that throws.
     */
    private lateinit var dir: File
    val answerLimitRelay: PublishRelay<Int> = PublishRelay.create()
    val elapsedRelay: PublishRelay<Int> = PublishRelay.create()
    val remainingRelay: PublishRelay<Int> = PublishRelay.create()
    val recordingStartedRelay: PublishRelay<Boolean> = PublishRelay.create()
    val preparingRelay: PublishRelay<Any> = PublishRelay.create()
    val startRelay: PublishRelay<Any> = PublishRelay.create()
    val finishedRelay: PublishRelay<Any> = PublishRelay.create()
    val prepareCountdownRelay: PublishRelay<Int> = PublishRelay.create()
    /**
     * Behavior relays start with 0, "" and false, so a new subscriber gets a value at once.
     */
    val questionOrderRelay: BehaviorRelay<Int> = BehaviorRelay.createDefault(0)
    val questionContentRelay: BehaviorRelay<String> = BehaviorRelay.createDefault("")
    val enabledRelay: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)

    /**
     * Clears and refills the queue, so calling it again restarts with the given group.
     * selectNextQuestion throws IllegalArgumentException if no question has answerStatus 0, so the
     * group must contain at least one.
     */
    fun initQuestions(question: InterviewProgress, interviewId: String) {
        questionGroup = question
        this.interviewId = interviewId
        unansweredQuestions.clear()
        question.questions.forEach {
            if (it.answerStatus == 0) unansweredQuestions.add(it)
        }
        selectNextQuestion()
        questionOrderRelay.accept(currentQuestion?.questionOrder ?: 0)
        questionContentRelay.accept(currentQuestion?.questionContent ?: "")
        listener?.onLoadStart()
        listener?.onShow()
    }

    /**
     * After the base class finishes, counts an interruption on the current question and persists
     * it.
     */
    override fun signalFinish() {
        super.signalFinish()
        currentQuestion?.let {
            it.interruptCount += 1
            InterviewDao.companion.getInstance().saveQuestion(it)
        }
    }

    fun startRecording(context: Context, previewView: UICameraPreviewView) {
        elapsedRelay.accept(0)
        assert(!isReady())
        currentQuestion?.let { question ->
            interviewId?.let { id ->
                val encodedId = URLEncoder.encode(id, "UTF-8")
                dir = (AppConfig.getInstanceHolder().value as AppConfig).getInterviewFile(id, context)
                if (!dir.exists()) dir.mkdir()
                // For example, interview id "a b" and question id 7 give "a+b_7.mp4", because
                // URLEncoder turns a space into "+".
                val path = File(
                        dir,
                        "${encodedId}_${question.questionId}.mp4"
                ).absolutePath
                // A fresh VideoFile replaces any earlier one, so recordCount restarts at 1 before
                // the answer timer raises it.
                question.videoFile = VideoFile()
                question.videoFile?.filePath = path
                question.videoFile?.recordCount = 1
                InterviewDao.companion.getInstance().saveQuestion(question)
                startRecord(path, previewView)
            }
        }
    }

    /**
     * Does nothing when the question has no VideoFile. Otherwise it marks the question answered,
     * copies the current video and mask dimensions from AppProfile, and adds the file's duration
     * divided by 1000 (milliseconds to seconds) to recordTime.
     */
    private fun saveRecordedVideo() {
        currentQuestion?.let { q ->
            q.videoFile?.let {
                q.videoWidth = AppProfile.videoWidth
                q.videoHeight = AppProfile.videoHeight
                q.maskRealHeight = AppProfile.maskRealHeight
                q.answerStatus = 1
                it.recordTime += DisplayUtils.Companion().getVideoDurationMs(it.filePath) / 1000
                InterviewDao.companion.getInstance().saveQuestion(q)
            }
        }
    }

    /**
     * Disposing both timers stops further ticks and keeps a pending countdown or answer timer from
     * advancing the interview.
     */
    override fun release() {
        super.release()
        answerTimer?.dispose()
        prepareTimer?.dispose()
    }

    /**
     * Starts the answer countdown once the preparation countdown has finished.
     */
    private fun startAnswerTimer() {
        // Without an answerPageConfig nothing starts, so the question never advances by itself.
        // With answerLimitTime 30, interval emits 0 to 30 (take 31). Remaining therefore goes from
        // 30 to 0 and elapsed from 0 to 30, and completion then calls advanceToNextQuestion. No
        // observeOn is applied, so ticks and completion run on RxJava's computation scheduler.
        currentQuestion?.let { question ->
            question.answerPageConfig?.let { config ->
                answerTimer?.dispose()
                answerLimitRelay.accept(config.answerLimitTime)
                remainingRelay.accept(config.answerLimitTime)
                elapsedRelay.accept(0)
                recordingStartedRelay.accept(true)
                question.answeredCount = 1
                // After startRecording set recordCount to 1, the first timer start makes it 2.
                question.videoFile?.let { it.recordCount += 1 }
                InterviewDao.companion.getInstance().saveQuestion(question)
                answerTimer =
                        Observable.interval(0, 1, TimeUnit.SECONDS)
                                .take(config.answerLimitTime.toLong() + 1)
                                .doOnComplete {
                                    advanceToNextQuestion()
                                }.subscribe {
                                    "answerLimitTime - it = ${config.answerLimitTime - it.toInt()}, it = $it"
                                    remainingRelay.accept(config.answerLimitTime - it.toInt())
                                    elapsedRelay.accept(it.toInt())
                                }
            }
        }
    }

    /**
     * Besides stopping the timer and the volume monitor, resets the limit, remaining and elapsed
     * displays to 0.
     */
    override fun cancelRecord() {
        super.cancelRecord()
        answerTimer?.dispose()
        stopVolumeMonitor()
        answerLimitRelay.accept(0)
        remainingRelay.accept(0)
        elapsedRelay.accept(0)
    }

    fun startPrepareCountdown() {
        // Defaults to 3 seconds when the question has no config.
        val count = currentQuestion?.answerPageConfig?.prepareLimitTime ?: 3
        // The body runs on an IO thread, so the sleeps do not block the UI. Values are delivered
        // on the main thread to prepareCountdownRelay. With a count of 5, it emits 5, 4, 3, 2, 1
        // over about 5.2 seconds and then starts the answer timer.
        prepareTimer = Observable.create<Int> {
            if (!isReady()) super.stopRecord()
            preparingRelay.accept(true)
            try {
                Thread.sleep(200L)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (it.isDisposed) return@create
            for (i in count downTo 1) {
                it.onNext(i)
                try {
                    Thread.sleep(1000L)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // Checking disposal after each sleep lets disposing prepareTimer stop the
                // countdown before the answer timer starts.
                if (it.isDisposed) return@create
            }
            startVolumeMonitor()
            startAnswerTimer()
            it.onComplete()
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    "readyToRecord:$it"
                    prepareCountdownRelay.accept(it)
                }
    }

    /**
     * If the queue is empty, it releases the timers, saves the last answer and emits finished.
     * Otherwise it cancels the recording and saves the answer before selectNextQuestion replaces
     * currentQuestion; reversing that order would save the new question instead.
     */
    private fun advanceToNextQuestion() {
        elapsedRelay.accept(0)
        startRelay.accept(this)
        if (unansweredQuestions.isEmpty()) {
            release()
            saveRecordedVideo()
            finishedRelay.accept(true)
        } else {
            cancelRecord()
            saveRecordedVideo()
            selectNextQuestion()
            questionOrderRelay.accept(currentQuestion?.questionOrder ?: 0)
            questionContentRelay.accept(currentQuestion?.questionContent ?: "")
            this.listener?.onHide()
        }
    }

    /**
     * Makes the first queued question with answerStatus 0 current, removes the head of the queue
     * and returns it. It throws when no queued question qualifies.
     */
    private fun selectNextQuestion(): Question {
        unansweredQuestions.forEach { question ->
            if (question.answerStatus == 0) {
                currentQuestion = question
                unansweredQuestions.removeAt(0)
                return question
            }
        }
        throw IllegalArgumentException("not call when all answered")
    }

    private fun isAllAnswered(): Boolean {
        val questions = questionGroup?.questions ?: ArrayList()
        questions.forEach {
            if (it.answerStatus == 0) return false
        }
        return true
    }
}
