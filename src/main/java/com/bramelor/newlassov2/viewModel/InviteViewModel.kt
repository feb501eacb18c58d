/*
 * Loads an interview for an invitation code from the remote service, merges it with any stored
 * copy, saves it on the app profile and reports the outcome. loadInterview runs the request on the
 * IO scheduler and handles the reply on the main thread. A usable result is numbered or replaced
 * by local questions, saved through AppProfileDao, then passed to the listener. Failures are
 * routed to one of the String relays by exception type and API error code. remoteRepository must
 * be set before loadInterview is called, and onCleared disposes the latest request.
 */
package com.bramelor.newlassov2.viewModel

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import app.errors.api.ApiException
import app.errors.ErrorMessages
import app.interview.api.InterviewService
import app.interview.api.InvitationApi
import app.server.dao.AppProfileDao
import app.server.dao.InterviewDao
import com.jakewharton.rxrelay2.BehaviorRelay
import com.bramelor.newlassov2.RootApplication
import com.bramelor.newlassov2.core.api.model.Interview
import com.bramelor.newlassov2.core.api.model.Question
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.realm.RealmList
import java.net.UnknownHostException
import app.server.RetrofitFactory

class InviteViewModel : BaseViewModel() {


    var localRepository: InvitationApi? = null
    var remoteRepository: InterviewService? = null
    /**
     * May stay null. Every callback is called with ?., so nothing is reported to the screen when
     * it is unset.
     */
    var listener: InviteNavigator? = null
    /**
     * Holds the subscription of the latest load so that onCleared can dispose it.
     */
    private var requestDisposable: Disposable? = null

    /**
     * onInviteSuccess is used when every question is already completed or uploaded, and
     * onInterviewLoaded otherwise. onInviteError receives the stored invitation code, or "" when
     * none is found.
     */
    interface InviteNavigator {
        fun onInterviewLoaded(invitation: Interview?)
        fun onInviteSuccess()
        fun onInviteError(code: String)
    }

    /**
     * Each BehaviorRelay replays its latest value to new subscribers. The status relays carry the
     * API error code as text, networkRelay carries "Networking error", and errorRelay carries
     * either a code or a message.
     */
    var endedRelay = BehaviorRelay.create<String>()
    var notFoundRelay = BehaviorRelay.create<String>()
    var closedRelay = BehaviorRelay.create<String>()
    var invalidRelay = BehaviorRelay.create<String>()
    var fullRelay = BehaviorRelay.create<String>()
    var errorRelay = BehaviorRelay.create<String>()
    var networkRelay = BehaviorRelay.create<String>()

    @SuppressLint("CheckResult")
    fun loadInterview(code: String, context: Context) {

        // The profile is read once, before the request, and is written back only after a
        // successful result has been applied.
        val profile = AppProfileDao.companion.getInstance().loadAppProfile()

        // Without a remote service the call throws at once, before any request or subscription.
        val service = remoteRepository ?: throw IllegalArgumentException(ErrorMessages.getErrorMessage())

        // If getInterview returns null, result is null and nothing subscribes, so neither the
        // listener nor any relay hears of this call.
        val result = service.getInterview(
            RootApplication.schemaVersion.toString(),
            code
        )?.let { RetrofitFactory.handleResult(it) }

        requestDisposable = result?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({
                // A missing body or result goes only to errorRelay with fixed text; the listener
                // is not called.
                if (it == null || it.result == null) {
                    errorRelay.accept("get Interview fail")
                    return@subscribe
                }

                val responseCode = it.code
                it.result?.let { interview ->

                    try {
                        // Replaces the clipboard's primary clip. Any exception is swallowed so a
                        // clipboard failure cannot stop the load.
                        val clipboard =
                            context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val clip = ClipData.newPlainText("label", "")
                        clipboard.setPrimaryClip(clip)
                    } catch (e: Exception) {
                    }

                    // A missing interviewId is looked up as "".
                    var localInterview =
                        InterviewDao.companion.getInstance().findInterviewById(interview.interviewInfo?.interviewId ?: "")
                    // indexOf("0") == 1 holds only when the first '0' is the second character,
                    // e.g. "A0B1" gives 1 and "00B1" gives 0. In that case the server questions
                    // are renumbered even when a stored copy exists.
                    if (localInterview == null || code.indexOf("0") == 1) {
                        // Page types 0 and 10 start a new number; types 1-3 are numbered within it
                        var result = RealmList<Question>()
                        var sn = 0
                        var subOrder = 0
                        // Example with page types 0,1,2,10,1: orders become 1,0,1,2,1 and the
                        // answerLimitCount of the type 1-3 questions becomes 1,1,2.
                        interview.questions.forEach {
                            when (it.answerPageType) {
                                0 -> {
                                    sn += 1
                                    it.questionOrder = sn
                                    subOrder = 0
                                }
                                1, 2, 3 -> {
                                    it.questionOrder = subOrder
                                    it.answerPageConfig?.answerLimitCount = sn
                                    subOrder += 1
                                }
                                10 -> {
                                    sn += 1
                                    it.questionOrder = sn
                                    subOrder = 1
                                }
                            }
                            // Questions of any other page type are kept unchanged, in their
                            // original position.
                            result.add(it)
                        }
                        interview.questions = result
                    }
                    else{
                        // Reuse the locally stored questions
                        interview.questions = localInterview.questions
                        // The stored rawId is carried over together with the stored questions.
                        interview.rawId = localInterview.rawId
                    }

                    profile.currentInterview = interview



                    // The same second-character test as above forces consent to true and status to
                    // 3 instead of taking the server values.
                    if(code.indexOf("0") == 1){
                        profile.currentInterview?.candidateInfo?.privacyConsent = true
                        profile.currentInterview?.interviewInfo?.status = 3
                    }
                    else{
                        // When the server omits them, consent falls back to false and the policy
                        // link to "".
                        profile.currentInterview?.candidateInfo?.privacyConsent = interview.candidateInfo?.privacyConsent ?: false
                        profile.currentInterview?.candidateInfo?.privacyPolicyLink = interview.candidateInfo?.privacyPolicyLink ?: ""
                    }


                    // The profile is saved before the listener is called, so the next screen can
                    // read the stored interview.
                    AppProfileDao.companion.getInstance().saveAppProfile(profile)

                    // 如果題目已經完成，檢查狀態
                    if (profile.currentInterview?.isAllQuestionCompleted == true || profile.currentInterview?.isAllQuestionUploaded == true) {

                        listener?.onInviteSuccess()

                    } else {
                        listener?.onInterviewLoaded(interview)
                    }
                }
            }, {
                // Errors are reported only through relays and onInviteError; onInterviewLoaded is
                // not called.
                it.printStackTrace()

                var errorMessage = it.message ?: ""

                // Only UnknownHostException and ConnectException count as network errors. ApiException is split by
                // error code, and anything else goes to errorRelay with its message, or "" when it
                // has none.
                when (it) {
                    is UnknownHostException, is java.net.ConnectException -> {
                        errorMessage = "Networking error"
                        networkRelay.accept(errorMessage)
                    }
                    is ApiException -> {

                        try {
                            val clipboard =
                                context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            val clip = ClipData.newPlainText("label", "")
                            clipboard.setPrimaryClip(clip)
                        } catch (e: Exception) {
                        }

                        // These codes pass the listener the invitation code of the interview
                        // stored under the entered code. Code 123 has no case in the when below,
                        // so it also reaches errorRelay as "123".
                        if (it.getErrorCode() == 121 ||
                            it.getErrorCode() == 123 ||
                            it.getErrorCode() == 131 ||
                            it.getErrorCode() == 99203 ||
                            it.getErrorCode() == 99204 ||
                            it.getErrorCode() == 99206 ||
                            it.getErrorCode() == 99208
                        ) {
                            val interview =
                                InterviewDao.companion.getInstance().findInterviewByInvitationCode(code)
                            listener?.onInviteError(interview?.invitationCode ?: "")
                        }

                        when (it.getErrorCode()) {
                            // Each known code saves the stored interview found by invitation code,
                            // if there is one, and then emits the code on its own relay. 121 and
                            // 131 share notFoundRelay.
                            121,
                            131 -> {
                                val interview =
                                    InterviewDao.companion.getInstance().findInterviewByInvitationCode(code)
                                interview?.let {
                                    InterviewDao.companion.getInstance().saveInterview(it)
                                }
                                notFoundRelay.accept("${it.getErrorCode()}")
                            }
                            99203 -> {
                                val interview =
                                    InterviewDao.companion.getInstance().findInterviewByInvitationCode(code)
                                interview?.let {
                                    InterviewDao.companion.getInstance().saveInterview(it)
                                }
                                closedRelay.accept("${it.getErrorCode()}")
                            }
                            99204 -> {
                                val interview =
                                    InterviewDao.companion.getInstance().findInterviewByInvitationCode(code)
                                interview?.let {
                                    InterviewDao.companion.getInstance().saveInterview(it)
                                }
                                fullRelay.accept("${it.getErrorCode()}")
                            }
                            99206 -> {
                                val interview =
                                    InterviewDao.companion.getInstance().findInterviewByInvitationCode(code)
                                interview?.let {
                                    InterviewDao.companion.getInstance().saveInterview(it)
                                }
                                endedRelay.accept("${it.getErrorCode()}")
                            }
                            99208 -> {
                                val interview =
                                    InterviewDao.companion.getInstance().findInterviewByInvitationCode(code)
                                interview?.let {
                                    InterviewDao.companion.getInstance().saveInterview(it)
                                }
                                invalidRelay.accept("${it.getErrorCode()}")
                            }
                            else -> {
                                // Any other ApiException code goes to errorRelay as text.
                                errorRelay.accept("${it.getErrorCode()}")
                            }
                        }
                    }
                    else -> {
                        errorRelay.accept(errorMessage)
                    }
                }
            })

    }

    override fun onCleared() {
        super.onCleared()
        // A request still under way when the screen goes calls back no more.
        requestDisposable?.dispose()
    }
}
