/*
 * Uploads an interview's answer videos and then marks the interview as submitted on the server.
 * Construction adds up the video file sizes and subscribes to the shared upload manager's
 * progress. startUpload hands questions to that manager and tracks each question's progress in a
 * map of per-question units. It also starts two timers: one polls for all questions being
 * uploaded, and one estimates the remaining seconds. Progress, byte counts and time left go out
 * through relays, while the final result or failure goes to the callback.
 */
package com.bramelor.newlassov2.viewModel

import android.annotation.SuppressLint
import com.jakewharton.rxrelay2.BehaviorRelay
import com.bramelor.newlassov2.RootApplication
import com.bramelor.newlassov2.core.api.model.Interview
import com.bramelor.newlassov2.core.api.service.InterviewStatusRequest
import com.bramelor.newlassov2.model.AppProfile
import app.interview.api.InterviewService
import app.interview.model.ApiResponse
import app.progress.UploadManager
import app.server.dao.AppProfileDao
import app.server.dao.InterviewDao
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.File
import app.server.RetrofitFactory
import java.util.HashMap
import java.util.concurrent.TimeUnit

@SuppressLint("CheckResult")
class UploadViewModel : BaseViewModel() {
    interface UploadCallback{
        fun onProgress(percent:Int)
        fun onFinished(interview: Interview?, error:Throwable?)
    }
    /**
     * Receives forwarded progress and the final result; while null, those notifications are
     * dropped.
     */
    var callback : UploadCallback? = null

    /**
     * When this is null, submitInterview makes no request and never calls onFinished.
     */
    var uploader:InterviewService? = null
    private var profile:AppProfile? = null
    private var interviewDisposable: Disposable? = null
    private var pollDisposable: Disposable? = null
    private var progressDisposable: Disposable? = null
    val interviewId:String?
        get() {
            return interview?.interviewInfo?.interviewId
        }
    /**
     * Each read reloads the profile from the DAO and stores it in profile, so interview and
     * interviewId reflect the saved state at the moment of the call.
     */
    val interview:Interview?
        get() {
            profile = AppProfileDao.companion.getInstance().loadAppProfile()
            return profile?.currentInterview

        }

    override fun onDestroy() {
        super.onDestroy()
        stopTimers()
        UploadManager.companion.getInstance().reset()

    }

    override fun onCleared() {
        super.onCleared()
        // The upload manager outlives the screen, so its failure codes stop reaching this callback.
        progressDisposable?.dispose()
    }
    /**
     * Question id to progress units, where 1000000 marks a finished question; the sum divided by
     * totalSize gives the overall fraction.
     */
    private var uploadProgress = HashMap<String, Int>()
    private var totalSize = 0
    private var totalBytes = 0L
    /**
     * Starts as an already finished subscription, so dispose() in stopTimers and startTimers works
     * before any timer has run.
     */
    private var speedDisposable : Disposable = Observable.just(1).subscribe()
    /**
     * Stays at 0 until the speed timer sees bytes advance.
     */
    var remainingSecondsRelay : BehaviorRelay<Long> = BehaviorRelay.createDefault(0L)
    var percentRelay : BehaviorRelay<Int> = BehaviorRelay.create()
    var uploadSize : BehaviorRelay<Long> = BehaviorRelay.createDefault(0L)
    var completedSize : BehaviorRelay<Long> = BehaviorRelay.createDefault(0L)
    /**
     * Only questions that have a video and are not page type 10 count toward totalBytes, and
     * uploadSize publishes that sum.
     */
    init {
        interview?.questions?.let{
            questions->
            for (q in questions){
                if (q.answerPageType == 10){
                    continue
                }
                if (q.videoFile == null){
                    continue
                }
                totalBytes += File(q.videoFile?.filePath).length()
            }
        }

        uploadSize.accept(totalBytes)
        // Manager progress is delivered on the main thread, and its errors are swallowed.
        progressDisposable = UploadManager.companion.getInstance().progressRelay.observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Int> {progress->
                    stopTimers()
                    callback?.onProgress(progress)

                }, Consumer<Throwable> { })
    }

    /**
     * Questions with answerStatus 2 or page type 10 are marked complete and not submitted. Without
     * an interview id, no other question is marked or submitted. Page types 2 and 3 are marked
     * complete and still submitted even without a video. Any other question without a video is
     * skipped.
     */
    private fun prepareQuestions(){
        interview?.let{
            it.questions.forEach { question->
                question.questionOrder
                if (question.answerStatus ==2 || question.answerPageType ==10) {
                    question.questionId
                    uploadProgress[question.questionId] = 1000000
                    return@forEach
                }

                var interviewId = it.interviewInfo?.interviewId ?: ""
                if (interviewId.isEmpty())
                    return@forEach
                if (question.answerPageType == 2 || question.answerPageType == 3){
                    question.questionId
                    uploadProgress[question.questionId] = 1000000
                }else if (question.videoFile == null)
                    return@forEach

                question.questionId




                UploadManager.companion.getInstance().submitAnswer(interviewId,question)

            }
        }
    }
    /**
     * Order matters: prepareQuestions fills the map first, then the loop resets every tracked
     * question with a video to 0. A page type 2 or 3 question that has a video therefore restarts
     * from 0 rather than staying complete.
     */
    fun startUpload() {
        interview?.let{
            if (it.isAllQuestionUploaded){
                submitInterview()
                return
            }
            stopTimers()
            // each question counts for 1000000 progress units
            totalSize = it.questions.size * 1000000

            prepareQuestions()
            it.questions.forEach { question->
                if (question.answerStatus ==2 || question.answerPageType ==10)
                    return@forEach
                if (question.videoFile == null)
                    return@forEach
                uploadProgress[question.questionId] = 0
                // Updates are throttled to the last value in each 200 ms window. They go into
                // disposables, so stopTimers cuts them off.
                val c = UploadManager.companion.getInstance().getRelayFor(question.videoFile!!)
                        ?.throttleLast(200, TimeUnit.MILLISECONDS)
                        ?.subscribe(Consumer<Int> {
                        progress->
                        uploadProgress[question.questionId] = progress
                        updateProgress()
                        })

                if (c != null)
                    disposables.add(c)



            }
            // Publishes the starting fraction before any upload progress arrives.
            updateProgress()
            startTimers()
        }
    }


    private val disposables : CompositeDisposable = CompositeDisposable()

    private var lastReported = 0L
    private var accumulated = 0L

    private fun startTimers(){
        speedDisposable.dispose()
        pollDisposable?.dispose()
        // The first check comes after 1 second, then one every 5 seconds; once every question
        // reports uploaded, the interview is submitted and polling stops.
        pollDisposable = Observable.interval(1,5,TimeUnit.SECONDS).subscribe(Consumer<Long> {
            interview?.let { interview ->
                if (interview.isAllQuestionUploaded) {
                    submitInterview()
                    pollDisposable?.dispose()
                }
            }
        })


        // The baseline is the byte count implied by the progress already made, so bytes that were
        // done earlier do not inflate the speed.
        accumulated = 0L
        var progress = (uploadProgress.values.sum().toDouble() / totalSize.toDouble()) * totalBytes.toDouble()
        lastReported = progress.toLong()
        speedDisposable = Observable.interval(0,1,TimeUnit.SECONDS).subscribe(Consumer<Long>{
            second ->
            if (second>0){
                progress = (uploadProgress.values.sum().toDouble() / totalSize.toDouble()) * totalBytes.toDouble()

                val accu = progress.toLong() - lastReported

                // Example: at second 3, with 6000000 bytes gained since start and 15000000 bytes
                // left, the average is 2000000 per second, giving 7.5, published as 7.
                if (accu > 0) {
                    val remain = totalBytes - progress.toLong()
                    accumulated += accu
                    // remaining bytes divided by the average bytes per second so far
                    val remainingSeconds = (remain / ((accumulated / second.toDouble())))
                    remainingSecondsRelay.accept(remainingSeconds.toLong())
                }
                lastReported = progress.toLong()
            }
        })
    }

    /**
     * Clearing disposables also ends the per-question progress subscriptions, so uploadProgress
     * stops changing until startUpload runs again.
     */
    private fun stopTimers(){
        speedDisposable.dispose()
        pollDisposable?.dispose()
        disposables.clear()
    }

    /**
     * Example: 3 questions give totalSize 3000000. A progress sum of 1500000 with totalBytes
     * 30000000 publishes 15000000 completed bytes and a percent of 50 minus 1, i.e. 49.
     */
    private fun updateProgress(){
        var percent = (uploadProgress.values.sum().toDouble() / totalSize.toDouble())
        val speedpercent = percent * 100.0

        completedSize.accept((percent*totalBytes).toLong())
        percentRelay.accept((speedpercent).toInt()-1)
    }

    private fun submitInterview(){
        // While an earlier status request is still running, calls return at once, so the poll
        // timer cannot start a second request.
        interviewDisposable?.let{
            if (!it.isDisposed)
                return
        }

        val interview = this.interview
        if (interview == null){
            callback?.onFinished(null,RuntimeException("No Interview"))
            return
        }
        val interviewId = interview.interviewInfo?.interviewId ?: run {
            callback?.onFinished(null,RuntimeException("No Interview id"))
            return
        }
        // When the first "0" in the id is at index 1, the interview is reported finished with no
        // server call.
        if (interviewId.indexOf("0") == 1)
        {
            callback?.onFinished(interview,null)
            return
        }
        // Sends status 3 for this interview through RetrofitFactory's result and error wrappers.
        // It pushes 100 to percentRelay and maps the response code to success. The work runs on
        // the io scheduler, and the outcome is delivered on the main thread one second later.
        uploader?.let{ service ->
            val first = Observable.just(ApiResponse<Any>())
                    .flatMap { service.setInterviewStatus(RootApplication.schemaVersion.toString(), InterviewStatusRequest(interviewId, 3)) }
            interviewDisposable = RetrofitFactory.handleErrors(RetrofitFactory.handleResult(first))
                    .map {
                        percentRelay.accept(100)
                        it.code == ApiResponse.SUCCESS_CODE
                    }
                    .subscribeOn(Schedulers.io())
                    .delay(1,TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer<Boolean> {
                        done->
                        stopTimers()
                        if (done) {

                            // A confirmed status change is saved locally before the callback runs,
                            // so later reads of interview see status 3.
                            interview.interviewInfo?.status = 3
                            InterviewDao.companion.getInstance().saveInterviewUnlessSample(interview)
                            callback?.onFinished(interview,null)
                        }else callback?.onFinished(null,RuntimeException("未知錯誤"))

                    },Consumer<Throwable> {

                        // On failure, the timers stop and the throwable goes to the callback with
                        // no interview.
                        it.printStackTrace()
                        stopTimers()
                        callback?.onFinished(null,it)
                    })
        }
    }

}
