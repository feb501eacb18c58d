/*
 * Runs an interview screen in which a view model decides which answering screen or dialog comes
 * next, and the activity carries out each decision. The view model reports events through a
 * PracticeCallback. Each event either swaps one of five answering views into parentContent and
 * wires its relays back to view-model steps such as goNext, or shows an AlertDialog whose buttons
 * call refresh, saveAnswerAndAdvance or startNormalMode. A swap follows a fixed order: clear that
 * view's subscriptions, detach every view, add the new one, subscribe, prepare the question, then
 * register it as a lifecycle observer. Elapsed time from the view model is sent to four of the
 * views, and all subscriptions are cleared when the activity is destroyed.
 */
package com.bramelor.newlassov2.activity.interview

import androidx.lifecycle.ViewModelProviders
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import android.view.KeyEvent
import android.view.ViewGroup
import app.lasso.camera.VideoRecorderImpl
import app.interview.model.InterviewProgress
import app.ui.dialog.AlertDialog
import app.ui.dialog.DialogButton
import app.progress.UploadManager
import app.common.core.view.dummy.DummyAnsweringView
import app.practice.error.PracticeException
import app.practice.callback.PracticeCallback
import com.bramelor.newlassov2.R
import com.bramelor.newlassov2.core.view.UICameraPreviewView
import com.bramelor.newlassov2.view.interview.basic.UIBasicAnsweringView
import com.bramelor.newlassov2.view.interview.multiple.UIMultipleChoiceAnsweringView
import com.bramelor.newlassov2.view.interview.practice.UIPracticeAnsweringView
import com.bramelor.newlassov2.view.interview.quick.UIQuickAnsweringView
import com.bramelor.newlassov2.viewModel.interview.InterviewViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.realm.RealmList
import setImmersiveMode
import startActivityClearTop

class InterviewActivity : AppCompatActivity() {

    companion object {
        /**
         * Key of an optional string extra read in onCreate; only whether its value is non-null
         * affects which mode starts.
         */
        const val USE_PRACTICE_EXTRA = "USE_PRACTICE"
    }

    /**
     * Obtained through ViewModelProviders in onCreate, so it is scoped to this activity; reading
     * it before onCreate throws UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: InterviewViewModel

    private lateinit var cameraPreview: UICameraPreviewView
    /**
     * Holds only the most recently built dialog; each callback below replaces the reference with a
     * fresh AlertDialog.
     */
    private var confirmDialog: AlertDialog? = null
    private lateinit var basicView: UIBasicAnsweringView
    private lateinit var practiceView: UIPracticeAnsweringView
    private lateinit var quickView: UIQuickAnsweringView
    private lateinit var dummyView: DummyAnsweringView
    private lateinit var multipleCView: UIMultipleChoiceAnsweringView
    private lateinit var parentContent: ViewGroup

    /**
     * Each answering view has its own container, so one screen's subscriptions can be cleared on a
     * swap without touching the elapsed-time subscription kept in disposables. clear() is used,
     * not dispose(), so every container can take new subscriptions afterwards.
     */
    private val basicDisposables = CompositeDisposable()
    private val practiceDisposables = CompositeDisposable()
    private val quickDisposables = CompositeDisposable()
    private val dummyDisposables = CompositeDisposable()
    private val multipleDisposables = CompositeDisposable()
    private val disposables = CompositeDisposable()

    /**
     * Unregisters the four views that callbacks add as lifecycle observers; dummyView is never
     * added as an observer, so it is not listed. The views stay attached to parentContent.
     */
    private fun removeAllAnswerViews() {
        lifecycle.removeObserver(basicView)
        lifecycle.removeObserver(practiceView)
        lifecycle.removeObserver(quickView)
        lifecycle.removeObserver(multipleCView)
    }

    /**
     * Detaches all five views before any callback adds one, so parentContent shows a single
     * answering view at a time, then drops their lifecycle registration and clears every per-view
     * container so handlers of the previous screen stop firing.
     */
    private fun detachAndDisposeViews() {
        parentContent.removeView(basicView)
        parentContent.removeView(practiceView)
        parentContent.removeView(quickView)
        parentContent.removeView(dummyView)
        parentContent.removeView(multipleCView)
        removeAllAnswerViews()
        basicDisposables.clear()
        quickDisposables.clear()
        dummyDisposables.clear()
        practiceDisposables.clear()
        multipleDisposables.clear()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setImmersiveMode()
        setContentView(R.layout.activity_interview)

        // Answering views are built in code, not taken from the layout; none is on screen until a
        // callback adds it to parentContent.
        dummyView = DummyAnsweringView(this)
        quickView = UIQuickAnsweringView(this)
        multipleCView = UIMultipleChoiceAnsweringView(this)
        parentContent = findViewById(R.id.parentContent)
        cameraPreview = findViewById(R.id.cameraView)
        basicView = UIBasicAnsweringView(this)
        practiceView = UIPracticeAnsweringView(this)
        // Basic, practice and quick views share the one recorder singleton; the multiple-choice
        // and dummy views get no recorder here.
        basicView.viewModel.recorder = VideoRecorderImpl.instance
        practiceView.viewModel.recorder = VideoRecorderImpl.instance
        quickView.viewModel.recorder = VideoRecorderImpl.instance

        // The same preview view is handed to three answering views; the quick view takes it
        // through a setter method rather than a property.
        basicView.previewLayer = cameraPreview
        practiceView.previewLayer = cameraPreview
        quickView.setPreviewLayer(cameraPreview)

        viewModel = ViewModelProviders.of(this).get(InterviewViewModel::class.java)
        viewModel.setListener(UploadManager.companion.getInstance())
        // Each override maps one view-model event either to an answering screen or to a
        // confirmation dialog.
        viewModel.setView(object : PracticeCallback {
            override fun onFinish() {
                // Two-button dialog: the cancel-type button reloads through refresh, the default
                // button saves and moves on.
                confirmDialog = AlertDialog(this@InterviewActivity)
                confirmDialog?.message = getString(R.string.ui_interview_confirmMessage)
                confirmDialog?.title = getString(R.string.ui_interview_confirmTitle)
                val buttonRetry = DialogButton(DialogButton.ButtonType.CANCEL, getString(R.string.ui_interview_retrying)) { viewModel.refresh() }
                val buttonSubmit = DialogButton(DialogButton.ButtonType.DEFAULT, getString(R.string.ui_interview_toSubmit)) { viewModel.saveAnswerAndAdvance() }
                confirmDialog?.addButton(buttonRetry)
                confirmDialog?.addButton(buttonSubmit)
                confirmDialog?.show()
            }

            // Shows the practice screen. Starting an answer advances the view model, and
            // finishSignal reports an interruption on the main thread.
            override fun onItemSelected(question: InterviewProgress) {
                practiceDisposables.clear()
                detachAndDisposeViews()
                parentContent.addView(practiceView)
                practiceDisposables.add(
                        practiceView.viewModel.answerStartedRelay
                                .subscribe { viewModel.goNext() }
                )
                practiceDisposables.add(
                        practiceView.viewModel.preparingRelay
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe { }
                )
                practiceDisposables.add(
                        practiceView.viewModel.finishSignal
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe {
                                    viewModel.onInterrupted()
                                }
                )
                // currentQuestion is force-unwrapped, so a progress with no current question
                // throws here; the interview id falls back to an empty string when the interview
                // or its info is null.
                practiceView.viewModel.prepareQuestion(question.currentQuestion!!, viewModel.getInterview()?.interviewInfo?.interviewId
                        ?: "")
                // Registered last, after the question is prepared. A newly added observer is
                // brought up to the activity's current lifecycle state, so it receives the start
                // and resume events at once.
                lifecycle.addObserver(practiceView)
            }

            // Only unregisters the observers and leaves the current view attached; the dialog
            // offers a single submit button.
            override fun onReset() {
                removeAllAnswerViews()
                confirmDialog = AlertDialog(this@InterviewActivity)
                confirmDialog?.message = ""
                confirmDialog?.title = getString(R.string.ui_interview_multiplechoice_timesup)
                val buttonSubmit = DialogButton(DialogButton.ButtonType.DEFAULT, getString(R.string.ui_interview_toSubmit)) { viewModel.saveAnswerAndAdvance() }
                confirmDialog?.addButton(buttonSubmit)
                confirmDialog?.show()
            }

            // Wrapped in runOnUiThread so the dialog is built on the main thread even when the
            // error arrives from another thread.
            override fun onError(error: PracticeException?) {
                runOnUiThread {
                    removeAllAnswerViews()
                    confirmDialog = AlertDialog(this@InterviewActivity)
                    confirmDialog?.message = getString(R.string.ui_alertMessage_requestUnknowError)
                    confirmDialog?.title = "Error"
                    val action = DialogButton(DialogButton.ButtonType.DEFAULT, getString(R.string.ui_alertAction_confirm)) { viewModel.saveAnswerAndAdvance() }
                    confirmDialog?.addButton(action)
                    confirmDialog?.show()
                }
            }

            // Tears down the answering views before leaving for UploadActivity with the clear-top
            // helper.
            override fun onRetry() {
                runOnUiThread {
                    detachAndDisposeViews()
                    startActivityClearTop(UploadActivity::class.java)
                }

            }

            // Callback event from the view model, separate from the activity's own onPause further
            // down.
            override fun onPause() {
                removeAllAnswerViews()
                confirmDialog = AlertDialog(this@InterviewActivity)
                confirmDialog?.message = getString(R.string.ui_interview_confirmToNextMessage)
                confirmDialog?.title = getString(R.string.ui_interview_confirmTitle)
                val buttonSubmit = DialogButton(DialogButton.ButtonType.DEFAULT, getString(R.string.ui_interview_toSubmit)) { viewModel.saveAnswerAndAdvance() }
                confirmDialog?.addButton(buttonSubmit)
                confirmDialog?.show()
            }

            // Shows the multiple-choice screen. recordDidFinish emits a Boolean: true advances
            // with goNext, false calls detachView. In both cases the view first stops observing
            // the lifecycle.
            override fun onAnswerChecked(question: InterviewProgress) {
                multipleDisposables.clear()
                detachAndDisposeViews()
                parentContent.addView(multipleCView)
                multipleCView.initInterview(question, viewModel.getInterview()?.interviewInfo?.interviewId
                        ?: "")
                multipleDisposables.add(multipleCView.recordDidFinish.subscribe {
                    lifecycle.removeObserver(multipleCView)
                    if (it) {
                        viewModel.goNext()
                    } else {
                        viewModel.detachView()
                    }
                })
                lifecycle.addObserver(multipleCView)
            }

            // Shows the basic answering screen, wires its relays, passes it a question count, then
            // prepares the question.
            override fun onAnswerCleared(question: InterviewProgress) {
                basicDisposables.clear()
                detachAndDisposeViews()
                parentContent.addView(basicView)
                basicDisposables.add(
                        basicView.viewModel.answerStartedRelay
                                .subscribe {
                                    // Unregistered before advancing, so the basic view gets no
                                    // further lifecycle events once its answer has started.
                                    lifecycle.removeObserver(basicView)
                                    viewModel.goNext()
                                }
                )
                basicDisposables.add(
                        basicView.viewModel.preparingRelay
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe { }
                )
                // Reads the quick view's enabledRelay and inverts it: an emitted true makes the
                // basic view's next button unclickable, false makes it clickable.
                basicDisposables.add(
                        quickView.viewModel.enabledRelay
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe {
                                    basicView.setNextButtonClickable(!it)
                                }
                )
                basicDisposables.add(
                        basicView.viewModel.finishSignal
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe {
                                    viewModel.onInterrupted()
                                }
                )

                // Counts the interview's questions whose answerPageType is 0 or 10. For types [0,
                // 3, 10, 10] the count is 3. A null interview yields an empty list and a count of
                // 0.
                var limit = 0
                (viewModel.getInterview()?.questions ?: RealmList()).let {
                    it.forEach {
                        when (it.answerPageType) {
                            0, 10 -> limit += 1
                        }
                    }
                }
                // The count is pushed into timerRelay before prepareQuestion runs.
                basicView.viewModel.timerRelay.accept(limit)
                basicView.viewModel.prepareQuestion(question.currentQuestion!!, viewModel.getInterview()?.interviewInfo?.interviewId
                        ?: "")
                lifecycle.addObserver(basicView)
            }

            // Shows the quick screen. finishedRelay advances with goNext, while finishSignal
            // resumes through resumeAtItem instead of reporting an interruption.
            override fun onQuestionLoaded(question: InterviewProgress) {
                quickDisposables.clear()
                detachAndDisposeViews()
                parentContent.addView(quickView)
                quickDisposables.add(
                        quickView.viewModel.finishedRelay
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe {
                                    viewModel.goNext()
                                }
                )
                quickDisposables.add(
                        quickView.viewModel.finishSignal
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe {
                                    viewModel.resumeAtItem()
                                }
                )
                quickDisposables.add(
                        quickView.viewModel.preparingRelay
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe { }
                )
                // The quick view receives the whole progress object rather than only its current
                // question.
                quickView.viewModel.initQuestions(question, viewModel.getInterview()?.interviewInfo?.interviewId
                        ?: "")
                lifecycle.addObserver(quickView)
            }

            // The dummy view is bound and given the same 0-or-10 question count as the basic
            // screen. It is never registered as a lifecycle observer.
            override fun onAnswerSelected(question: InterviewProgress) {
                dummyDisposables.clear()
                detachAndDisposeViews()
                parentContent.addView(dummyView)
                dummyView.viewModel.bindQuestion(question.currentQuestion!!)
                var limit = 0
                (viewModel.getInterview()?.questions ?: RealmList()).let {
                    it.forEach {
                        when (it.answerPageType) {
                            0, 10 -> limit += 1
                        }
                    }
                }
                dummyView.viewModel.limitRelay.accept(limit)
                // No observeOn here, so goNext runs on whichever thread submitRelay emits from.
                dummyDisposables.add(
                        dummyView.viewModel.submitRelay.subscribe { viewModel.goNext() })
            }

            // Callback event, not the activity lifecycle method: a submit-only dialog with an
            // empty message.
            override fun onStart() {
                removeAllAnswerViews()
                confirmDialog = AlertDialog(this@InterviewActivity)
                confirmDialog?.message = ""
                confirmDialog?.title = getString(R.string.ui_interview_confirmTitle)
                val buttonSubmit = DialogButton(DialogButton.ButtonType.DEFAULT, getString(R.string.ui_interview_toSubmit)) { viewModel.saveAnswerAndAdvance() }
                confirmDialog?.addButton(buttonSubmit)
                confirmDialog?.show()
            }

            // Callback event, not the activity lifecycle method. The dialog lets the user retry
            // through refresh or switch to normal mode through startNormalMode.
            override fun onStop() {
                removeAllAnswerViews()
                confirmDialog = AlertDialog(this@InterviewActivity)
                confirmDialog?.message = getString(R.string.ui_interview_practiceConfirmMessage)
                confirmDialog?.title = getString(R.string.ui_interview_practiceConfirmTitle)
                val buttonRetry = DialogButton(DialogButton.ButtonType.CANCEL, getString(R.string.ui_interview_practiceConfirmRetry)) { viewModel.refresh() }
                val buttonNormal = DialogButton(DialogButton.ButtonType.DEFAULT, getString(R.string.ui_interview_practiceConfirmNormal)) { viewModel.startNormalMode() }
                confirmDialog?.addButton(buttonRetry)
                confirmDialog?.addButton(buttonNormal)
                confirmDialog?.show()
            }
        })
        // Sends each elapsed-time value to four views; the multiple-choice view is not among them.
        // This subscription lives in disposables and is cleared only in onDestroy.
        disposables.add(
        viewModel.elapsedTime.subscribe {
            basicView.viewModel.elapsedTime.accept(it)
            practiceView.viewModel.elapsedTime.accept(it)
            quickView.viewModel.elapsedTime.accept(it)
            dummyView.viewModel.elapsedTime.accept(it)
        }
        )
        // Normal mode starts unless the extra is present with any non-null value; then practice
        // mode starts instead, and its dialog can start normal mode later.
        if (intent?.getStringExtra(USE_PRACTICE_EXTRA) == null) viewModel.startNormalMode()
        if (intent != null) {
            intent.getStringExtra(USE_PRACTICE_EXTRA)?.let {
                viewModel.startPracticeMode()
            }
        }
    }

    /**
     * Clears every container before notifying the view model, so no relay handler can call back
     * into it during its teardown.
     */
    override fun onDestroy() {
        super.onDestroy()
        practiceDisposables.clear()
        basicDisposables.clear()
        multipleDisposables.clear()
        quickDisposables.clear()
        dummyDisposables.clear()
        disposables.clear()
        viewModel.onDestroy()
    }

    /**
     * Back key presses return false without reaching the default handling, so the interview is not
     * left that way; other keys go to super.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Asks the view model to report progress each time the activity returns to the foreground,
        // including the first start.
        viewModel.reportProgress()
    }

    /**
     * Reapplies immersive mode whenever the window regains focus, for example after one of the
     * dialogs closes.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            setImmersiveMode()
        }
    }
}
