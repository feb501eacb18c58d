/*
 * Builds the state for an interview introduction screen from the current interview in the stored
 * app profile, and sends the candidate's privacy consent. The init block reads the interview once
 * and pushes text, counts and time totals into BehaviorRelays, so a view that subscribes later
 * still receives the latest value. togglePrivacyAgreed keeps privacyAgreed and agreementChecked in
 * step. submitPrivacyConsent needs service and callback set first; it updates and saves the
 * interview locally, then sets its status to 2 on the server, and reports back through callback.
 */
package com.bramelor.newlassov2.viewModel

import app.config.InterviewTimeCalculator
import app.interview.api.InterviewService
import app.interview.model.ApiResponse
import app.interview.model.AppVersion
import app.server.dao.AppProfileDao
import app.server.dao.InterviewDao
import com.jakewharton.rxrelay2.BehaviorRelay
import com.bramelor.newlassov2.RootApplication
import com.bramelor.newlassov2.core.api.model.Interview
import com.bramelor.newlassov2.core.api.service.InterviewStatusRequest
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import app.server.RetrofitFactory

class IntroductionViewModel : BaseViewModel() {
    var companyBanner = BehaviorRelay.create<String>()
    var companyLogo = BehaviorRelay.create<String>()
    var candidateName = BehaviorRelay.create<String>()
    var companyName = BehaviorRelay.create<String>()
    var jobTitle = BehaviorRelay.create<String>()
    var endTime = BehaviorRelay.create<String>()
    var totalLimitTime = BehaviorRelay.create<Int>()
    var uploadSize = BehaviorRelay.create<Int>()
    var questionCount = BehaviorRelay.create<Int>()
    var jobDetailEnabled = BehaviorRelay.create<Boolean>()
    var privacyConsent = BehaviorRelay.create<Boolean>()
    var agreementChecked = BehaviorRelay.create<Boolean>()
    var privacyAgreed = false
    var service: InterviewService? = null
    var callback: ErrorCallback? = null

    init {
        val interview = currentInterview ?: Interview()

        // Only an explicit true counts as consent; a missing candidateInfo or a null flag gives
        // false.
        val submittedConsent = interview.candidateInfo?.privacyConsent == true
        privacyAgreed = submittedConsent
        privacyConsent.accept(interview.candidateInfo?.privacyConsent ?: false)
        // An interview id with "0" at index 1 marks a sample interview
        val isSample = interview.interviewInfo?.interviewId.orEmpty().indexOf("0") == 1
        // Sample interviews show the agreement box already checked; all others mirror the stored
        // consent, so null also gives false here.
        agreementChecked.accept(if (isSample) true else interview.candidateInfo?.privacyConsent ?: false)

        companyName.accept(interview.jobInfo?.company ?: "")
        candidateName.accept(interview.candidateInfo?.name ?: "")
        jobTitle.accept(interview.jobInfo?.jobTitle ?: "")

        // Only questions with answerPageType 0 or 10 are counted; every other type is left out of
        // questionCount.
        val questionCount = interview.questions.count {
            it.answerPageType == 0 ||
            it.answerPageType == 10
        }
        this.questionCount.accept(questionCount)
        companyBanner.accept(interview.jobInfo?.companyBanner ?: "")
        companyLogo.accept(interview.jobInfo?.companyLogo ?: "")
        jobDetailEnabled.accept((interview.jobInfo?.jobDetailUrl ?: "").isNotEmpty())

        val timeScale = RootApplication.timeFactor.toInt()
        // The limits are summed, multiplied by timeFactor truncated to an Int, then divided by
        // 1000 with integer division, e.g. limits 60000 and 30000 with a factor of 2 give 180000 /
        // 1000 = 180.
        uploadSize.accept(interview.questions.sumOf { it.answerPageConfig?.answerLimitTime ?: 0 } * timeScale / 1000)

        // Unlike uploadSize, this total is not scaled: a type 10 question with enableLimitedTime 1
        // adds its limitedPeriod, e.g. 60 + 30 = 90, while other questions add only
        // answerLimitTime, and a missing config adds 0.
        val limitTime = interview.questions.sumOf { question ->
            (question.answerPageConfig?.answerLimitTime ?: 0).let {
                if (question.answerPageType == 10 &&
                    question.optionsConfig?.enableLimitedTime == 1) {
                    it + (question.optionsConfig?.limitedPeriod ?: 0)
                } else {
                    it
                }
            }
        }
        totalLimitTime.accept(limitTime)
        endTime.accept(interview.interviewInfo?.endTime ?: "")
    }

    /**
     * The profile is reloaded on every read, so each property below sees the interview currently
     * stored rather than a copy taken in init.
     */
    private val currentInterview: Interview?
        get() = AppProfileDao.companion.getInstance().loadAppProfile().currentInterview

    val jobDetailUrl: String
        get() = currentInterview?.jobInfo?.jobDetailUrl ?: ""

    val privacyPolicyUrl: String
        get() = currentInterview?.candidateInfo?.privacyPolicyLink ?: ""

    val interviewDuration: Long
        get() {
            val interview = currentInterview
            return if (interview != null) {
                // The total answer time comes from InterviewTimeCalculator; with no interview the
                // duration is 0.
                InterviewTimeCalculator.Companion().getTotalAnswerTimeMs(interview)
            } else {
                0L
            }
        }

    /**
     * The flag starts from the stored consent set in init, and each call flips it and republishes
     * it to agreementChecked.
     */
    fun togglePrivacyAgreed() {
        privacyAgreed = !privacyAgreed
        agreementChecked.accept(privacyAgreed)
    }

    @Throws(IOException::class)
    fun submitPrivacyConsent() {
        val interview = currentInterview ?: run {
            callback?.onError(RuntimeException("No Interview"))
            return
        }
        val service = this.service ?: run {
            callback?.onError(RuntimeException("No Interview service"))
            return
        }
        val isSample = interview.interviewInfo!!.interviewId.orEmpty().indexOf("0") == 1
        // A sample interview ends here with the success signal and no local or server change.
        if (isSample) {
            callback?.onError(null)
            return
        }
        // The interview is marked and saved through InterviewDao before any request, so the local
        // copy holds consent even if the calls below fail.
        interview.interviewInfo?.status = 1
        // The earlier value is captured before it is overwritten, because it chooses which request
        // path runs below.
        val submittedConsent = interview.candidateInfo?.privacyConsent
        interview.candidateInfo?.privacyConsent = true
        InterviewDao.companion.getInstance().saveInterviewUnlessSample(interview)

        // For first-time consent, the consent call runs first, then StatusRequestMapper chains the
        // status request; errors are handled both before and after the switch to the main thread.
        if (submittedConsent != true) {
            val interviewId = interview.interviewInfo?.interviewId ?: ""
            val subscribeOn: Observable<ApiResponse<Any>> = service.setUserPrivacyConsent(interviewId, true)
                .toRequestResult()
                .handleError()
                .flatMap(StatusRequestMapper(service, interview))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .handleError()
            subscribeOn.subscribe(
                { callback?.onError(null) },
                {
                    it.printStackTrace()
                    callback?.onError(it)
                }
            )
        } else {
            // When consent was already given, only the status request is sent.
            val schemaVersion = RootApplication.schemaVersion.toString()
            val interviewId = interview.interviewInfo?.interviewId ?: ""
            val subscribeOn: Observable<ApiResponse<Any>> = service.setInterviewStatus(
                schemaVersion,
                InterviewStatusRequest(interviewId, 2)
            )
                .toRequestResult()
                .handleError()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
            subscribeOn.subscribe(
                { callback?.onError(null) },
                {
                    it.printStackTrace()
                    it.localizedMessage
                    callback?.onError(it)
                }
            )
        }
    }

    interface ErrorCallback {
        /** Receives null when the request succeeded, otherwise the failure. */
        fun onError(error: Throwable?)
    }

    /**
     * Turns the consent response into the status request for the interview it holds; the response
     * value itself is not used.
     */
    private class StatusRequestMapper(
        private val service: InterviewService,
        private val interview: Interview
    ) : Function<ApiResponse<AppVersion>, Observable<ApiResponse<Any>>> {
        override fun apply(response: ApiResponse<AppVersion>): Observable<ApiResponse<Any>> {
            return buildStatusRequest(response)
        }

        private fun buildStatusRequest(response: ApiResponse<AppVersion>): Observable<ApiResponse<Any>> {
            return service.setInterviewStatus(
                RootApplication.schemaVersion.toString(),
                InterviewStatusRequest(
                    interview.interviewInfo?.interviewId ?: "",
                    2
                )
            ).toRequestResult().handleError()
        }
    }
}

/**
 * These extensions let the RetrofitFactory result and error handlers be chained inline on any
 * ApiResponse stream.
 */
private fun <T> Observable<ApiResponse<T>>.toRequestResult() = RetrofitFactory.handleResult(this)
private fun <T> Observable<ApiResponse<T>>.handleError() = RetrofitFactory.handleErrors(this)
