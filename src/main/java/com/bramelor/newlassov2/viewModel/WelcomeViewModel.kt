/*
 * Keeps the list of active interviews read from the local store and fetches a chosen interview
 * from the server, reporting the result through listener callbacks or string relays.
 * loadInterviews fills the list that getInterviewAt reads, so it must run before indexed lookups
 * return anything. selectInterview does nothing unless both interviewStore and interviewApi are
 * set; its request runs on the io scheduler and its outcome is handled on the main thread. Every
 * outcome writes to local storage or emits on exactly one relay or listener method. The request's
 * subscription is held until onCleared disposes it.
 */
package com.bramelor.newlassov2.viewModel

import android.annotation.SuppressLint
import app.errors.api.ApiException
import app.interview.api.InterviewService
import app.interview.api.InvitationApi
import app.server.dao.AppProfileDao
import app.server.dao.InterviewDao
import com.jakewharton.rxrelay2.BehaviorRelay
import com.bramelor.newlassov2.RootApplication
import com.bramelor.newlassov2.core.api.model.Interview
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.net.UnknownHostException
import app.server.RetrofitFactory

class WelcomeViewModel : BaseViewModel() {
    interface NavigationListener {
        fun onInterviewPending()
        fun onAllQuestionsCompleted()
        fun onMessage(message: String)
    }

    /**
     * Replaced as a whole by loadInterviews; selectInterview neither reads nor changes this list.
     */
    val interviews = ArrayList<Interview>()
    var interviewStatusRelay = BehaviorRelay.create<String>()
    var pendingErrorRelay = BehaviorRelay.create<String>()
    var lockedRelay = BehaviorRelay.create<String>()
    var cancelledRelay = BehaviorRelay.create<String>()
    var failureRelay = BehaviorRelay.create<String>()
    var networkErrorRelay = BehaviorRelay.create<String>()
    var expiredErrorRelay = BehaviorRelay.create<String>()
    /**
     * Starts at 0, so a subscriber sees a count of 0 before loadInterviews has run.
     */
    var interviewCountRelay = BehaviorRelay.createDefault<Int>(0)
    var interviewStore: InvitationApi? = null
    var interviewApi: InterviewService? = null
    /**
     * While null, the two navigation outcomes of selectInterview are dropped without any other
     * signal.
     */
    var navigationListener: NavigationListener? = null
    private var requestDisposable: Disposable? = null

    /**
     * Returns null for any index outside 0 until size minus 1; with 3 items, index 3 fails the
     * first check because 3 > 2, and with an empty list index 0 fails because 0 > -1.
     */
    fun getInterviewAt(index: Int): Interview? {
        if (index > interviews.size - 1) return null
        if (index < 0) return null
        if (interviews.size <= 0) return null
        return interviews[index]
    }

    /**
     * Clears before adding, so calling it twice leaves one copy of each interview; the count relay
     * gets the new size even when it is 0.
     */
    fun loadInterviews() {
        val interviewList = InterviewDao.companion.getInstance().listActiveInterviews()
        interviews.clear()
        interviews.addAll(interviewList)
        interviewCountRelay.accept(interviewList.size)
    }

    @SuppressLint("CheckResult")
    fun selectInterview(interviewSelected: Interview) {
        if (interviewStore != null && interviewApi != null) {
            // An interview without interview info is requested with an empty id.
            val interviewId = interviewSelected.interviewInfo?.interviewId ?: ""
            // The profile is loaded on the calling thread before the request starts, and the same
            // object is saved later in the success handler.
            val profile = AppProfileDao.companion.getInstance().loadAppProfile()
            requestDisposable = interviewApi?.getInterview(RootApplication.schemaVersion.toString(), interviewId)
                ?.let { RetrofitFactory.handleResult(it) }
                ?.subscribeOn(Schedulers.io())!!
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ interviewResponse ->
                    if (interviewResponse != null && interviewResponse.result != null) {
                        val responseCode = interviewResponse.code
                        val interview = interviewResponse.result
                        // The server copy takes the questions and rawId of the locally selected
                        // interview before it becomes the profile's current interview and is
                        // stored.
                        if (interview != null) {
                            interview.questions = interviewSelected.questions
                            interview.rawId = interviewSelected.rawId
                            profile.currentInterview = interview
                            AppProfileDao.companion.getInstance().saveAppProfile(profile)
                            // Privacy fields flow the other way, onto the selected object, and
                            // fall back to false and an empty link when the server copy has none.
                            interviewSelected.candidateInfo?.privacyConsent = interview.candidateInfo?.privacyConsent ?: false
                            interviewSelected.candidateInfo?.privacyPolicyLink = interview.candidateInfo?.privacyPolicyLink ?: ""
                            InterviewDao.companion.getInstance().saveInterviewUnlessSample(interview)
                            // A missing status becomes -1, which is not 0, 1 or 2, so that
                            // interview is reported on interviewStatusRelay with its id.
                            val interviewStatus = interview.interviewInfo?.status ?: -1
                            // Statuses 0, 1 and 2 continue to the interview; any other status is reported
                            if (interviewStatus == 0
                                || interviewStatus == 1
                                || interviewStatus == 2) {
                                // Completion is read from the selected object, not from the server
                                // copy.
                                if (interviewSelected.isAllQuestionCompleted) {
                                    navigationListener?.onAllQuestionsCompleted()
                                } else {
                                    navigationListener?.onInterviewPending()
                                }
                            } else {
                                interviewStatusRelay.accept(interviewId)
                            }
                        }
                    } else {
                        // A null response or a null result ends here; any other outcome of the
                        // success handler leaves this relay untouched.
                        failureRelay.accept("get Interview fail")
                    }
                }) { throwable ->
                    throwable.printStackTrace()
                    val errorMessage = throwable.message
                    when (throwable) {
                        is ApiException -> {
                            val errorCode = throwable.errorCode
                            // Each known error code marks the interview with status 3 and stores it
                            when (errorCode) {
                                // In each known case below, the selected interview itself, not a
                                // server copy, is saved with status 3, and the code goes out as a
                                // string on the matching relay.
                                121, 131 -> {
                                    interviewSelected.interviewInfo?.status = 3
                                    InterviewDao.companion.getInstance().saveInterview(interviewSelected)
                                    pendingErrorRelay.accept("$errorCode")
                                }
                                99203 -> {
                                    interviewSelected.interviewInfo?.status = 3
                                    InterviewDao.companion.getInstance().saveInterview(interviewSelected)
                                    expiredErrorRelay.accept("$errorCode")
                                }
                                99204 -> {
                                    interviewSelected.interviewInfo?.status = 3
                                    InterviewDao.companion.getInstance().saveInterview(interviewSelected)
                                    cancelledRelay.accept("$errorCode")
                                }
                                99206 -> {
                                    interviewSelected.interviewInfo?.status = 3
                                    InterviewDao.companion.getInstance().saveInterview(interviewSelected)
                                    // This relay also carries interview ids from the success path,
                                    // so a subscriber can receive either an id or this code.
                                    interviewStatusRelay.accept("$errorCode")
                                }
                                99208 -> {
                                    interviewSelected.interviewInfo?.status = 3
                                    InterviewDao.companion.getInstance().saveInterview(interviewSelected)
                                    lockedRelay.accept("$errorCode")
                                }
                                else -> {
                                    failureRelay.accept("Server error")
                                }
                            }
                        }
                        is UnknownHostException -> networkErrorRelay.accept("Networking error")
                        else -> failureRelay.accept("Server error")
                    }
                }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // A request still under way when the screen goes calls back no more.
        requestDisposable?.dispose()
    }
}
