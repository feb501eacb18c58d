/*
 * Shows an interview's unanswered multiple-choice questions one at a time: the question HTML in a
 * WebView, tappable option buttons below it, a progress bar, a countdown timer and a Next/Done
 * button. initInterview queues the unanswered questions and shows the first. Each Next saves the
 * current selection through InterviewDao and UploadManager and shows the next question, until the
 * last order number or the end of the timer saves everything that remains. Two Rx intervals drive
 * the view: a one-second countdown that feeds the countDownTimer, countDownAlertTimer and
 * answerTimeEnd relays, and a 300 ms poll that moves the options below the rendered question. The
 * relay subscribers set up in initViews run on the main thread, and recordDidFinish reports the
 * end to the owner.
 */
package com.bramelor.newlassov2.view.interview.multiple

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.Resources
import android.os.Build
import androidx.constraintlayout.widget.ConstraintLayout
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Space
import android.widget.TextView

import androidx.lifecycle.LifecycleObserver

import com.jakewharton.rxrelay2.PublishRelay
import com.bramelor.newlassov2.R
import com.bramelor.newlassov2.core.api.model.Option
import com.bramelor.newlassov2.core.api.model.Question
import com.bramelor.newlassov2.model.AppProfile

import app.config.DisplayUtils
import app.interview.model.InterviewProgress
import app.server.dao.InterviewDao
import app.progress.UploadManager
import app.util.ViewExtensionsKt

import androidx.core.content.ContextCompat

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

import io.reactivex.Observable
import io.realm.RealmList

import java.util.concurrent.TimeUnit

class UIMultipleChoiceAnsweringView : FrameLayout,LifecycleObserver {

    /**
     * Each constructor calls initViews, so the child views and subscriptions exist as soon as the
     * view is built, whether in code or inflated from XML.
     */
    constructor(context: Context?):super(context){
        this.initViews()
    }

    constructor(context: Context?, attributeSet: AttributeSet?): super(context, attributeSet){
        this.initViews()
    }

    constructor(context: Context?, attributeSet: AttributeSet?, defStyle : Int): super(context, attributeSet, defStyle){
        this.initViews()
    }

    //answering
    private var interviewId: String? = null
    /**
     * Kept from initInterview; the question queue is copied from its questions.
     */
    private var questionSet: InterviewProgress? = null
    private var currentQuestion: Question? = null
    /**
     * Handle of the one-second countdown from startCountDown; it is disposed before a new
     * countdown, on finish and on detach.
     */
    private var countDownDisposable : Disposable? = null
    /**
     * Handle of the layout poll; it is replaced for each question after resetQuestionView disposes
     * the old one.
     */
    private var webViewHeightDisposable : Disposable? = null
    @Volatile
    private var answeredCount = 0

    /**
     * Queue of unanswered questions. loadNextQuestion takes from its head, and saveAllAnswers
     * processes whatever is still left.
     */
    private var questions = ArrayList<Question>()
    /**
     * Buttons for the shown question only, each tagged with its option's optionId;
     * saveCurrentAnswer matches selections to options through these tags.
     */
    private var optionButtons = ArrayList<Button>()

    /**
     * Size of the whole question set, answered ones included, so it can be compared with
     * questionOrder and used as the progress denominator.
     */
    private var totalQuestionCount = 1

    /**
     * True only until the first question of an interview is shown, so the countdown starts once
     * per initInterview and keeps running across later questions.
     */
    private var isFirstShow = true
    internal var isOptionsReady = true

    internal var needsReset = false


    /**
     * Emits true when the questions finish normally and false when the time ran out.
     */
    val recordDidFinish = PublishRelay.create<Boolean>()
    /**
     * Emits the full limited period once, when a countdown starts.
     */
    val totalAnswerTime = PublishRelay.create<Int>()
    /**
     * Emits on each tick whether the timer should pulse as a warning.
     */
    val countDownAlertTimer = PublishRelay.create<Boolean>()
    /**
     * Emits the remaining seconds to display.
     */
    val countDownTimer = PublishRelay.create<Int>()
    /**
     * Ticks of the layout poll; the value carries nothing, and the subscriber measures the WebView
     * itself.
     */
    val webViewHeight = PublishRelay.create<Int>()
    /**
     * Fires when the countdown ends or starts with no time left; the subscriber saves all answers
     * as a timeout.
     */
    val answerTimeEnd = PublishRelay.create<Boolean>()

    private fun disposeCountDown(){
        this.countDownDisposable?.dispose()
    }

    /**
     * The flag is inverted: a timeout reports false and a normal finish reports true.
     */
    private fun emitRecordFinished(isTimeout : Boolean){
        this.recordDidFinish.accept(!isTimeout)
    }

    private fun emitRecordNotFinished(){
        this.recordDidFinish.accept(false)
    }

    /**
     * Saves any question already shown, then shows the first queued question still at answerStatus
     * 0, or ends the interview when none is left.
     */
    private fun loadNextQuestion(){
        if (this.currentQuestion != null){
            this.saveCurrentAnswer(false)
        }

        for (q in questions){
            if (q.answerStatus == 0){
                // Once time has been counted, the elapsed seconds go with the next question and
                // are saved before it is shown, so a later initInterview, whose countdown reads
                // this question's stored count, resumes from the time already spent.
                if (answeredCount > 0) {
                    q.answeredCount = this.answeredCount
                    InterviewDao.companion.instance.saveQuestion(q)
                }

                this.currentQuestion = q
                // Removes the head of the queue, which is q when the first entry is still
                // unanswered.
                questions.removeAt(0)
                this.showCurrentQuestion()
                return
            }
        }

        // No unanswered question remains, so the timers stop and this emits true on recordDidFinish.
        this.disposeCountDown()
        this.webViewHeightDisposable?.dispose()
        this.emitRecordFinished(false)

    }

    /**
     * Inflates the layout, binds the child views and wires the relays, clicks and scroll listener;
     * it runs once from each constructor.
     */
    private fun initViews(){
        val inflater = LayoutInflater.from(this.context)

        addView(inflater.inflate(R.layout.ui_multiplechoice_view, this, false))


        this.webView = findViewById<WebView>(R.id.wvMCQuestion)


        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        this.webView.settings.setSupportZoom(true)
        this.webView.settings.builtInZoomControls = true
        this.webView.settings.displayZoomControls = false
        // The mixed-content setting exists only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            this.webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        this.btnGoToNext = findViewById<Button>(R.id.btnMCGoNext)
        this.imgBtnGoBottom = findViewById<ImageButton>(R.id.btnMCGoBottom)
        this.tvTimer = findViewById<TextView>(R.id.tvMCTimer)

        this.llOptions = findViewById<LinearLayout>(R.id.vMCOptions)
        this.tvType = findViewById<TextView>(R.id.tvMCTypeTitle)
        this.tvTitle = findViewById<TextView>(R.id.tvMCNormalTitle)
        this.llQuestion = findViewById<LinearLayout>(R.id.llMCQuestion)

        this.svQuestion = findViewById<ScrollView>(R.id.svMCQuestion)

        // Interval ticks arrive on a background scheduler, so each relay is observed on the main
        // thread before it touches any view.
        this.answerTimeEnd.observeOn(AndroidSchedulers.mainThread()).subscribe(object :Consumer<Boolean>{
            override fun accept(b: Boolean) {
                this@UIMultipleChoiceAnsweringView.saveAllAnswers(true)
            }
        })
        this.countDownTimer.observeOn(AndroidSchedulers.mainThread()).subscribe(object :Consumer<Int>{
            override fun accept(t: Int) {
                this@UIMultipleChoiceAnsweringView.showTime(t)
            }

        })
        this.countDownAlertTimer.observeOn(AndroidSchedulers.mainThread()).subscribe(object :Consumer<Boolean>{
            override fun accept(t: Boolean) {
                this@UIMultipleChoiceAnsweringView.animateTimer(t)
            }
        })

        this.webViewHeight.observeOn(AndroidSchedulers.mainThread()).subscribe(object :Consumer<Int>{
            override fun accept(t: Int) {
                // Measured height in pixels; before the first layout it is 0, and the tick is
                // skipped.
                val heightPx = webView.measuredHeight
                if (heightPx > 0) {
                    // screenHeight holds 170dp in pixels, the same start offset that
                    // showCurrentQuestion sets. With density 2, a 400px page gives 400 + 60 = 460
                    // > 340, so y = 460; a 200px page gives 260, so y = 340.
                    val screenHeight = 170f * Resources.getSystem().displayMetrics.density
                    // Options start 30dp below the question content, but never above the minimum offset
                    if (heightPx + 30 * Resources.getSystem().displayMetrics.density > screenHeight) {
                        llOptions.y = heightPx + 30 * Resources.getSystem().displayMetrics.density
                    }  else {
                        llOptions.y = screenHeight
                    }

                    val y = llOptions.y

                    webView.invalidate()
                    webView.requestLayout()

                    llOptions.invalidate()
                    llOptions.requestLayout()

                    llQuestion.invalidate()
                    llQuestion.requestLayout()

                    svQuestion.invalidate()
                    svQuestion.requestLayout()

                    // The jump-to-bottom button hides once the bottom of the content lies within
                    // the visible area plus bottomOffset.
                    if (svQuestion.getChildAt(0).bottom <= svQuestion.height + svQuestion.scrollY + this@UIMultipleChoiceAnsweringView.bottomOffset) {
                        imgBtnGoBottom.visibility = View.GONE
                    } else {
                        imgBtnGoBottom.visibility = View.VISIBLE
                    }
                }
            }
        })


        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {

            override fun onPageFinished(view: WebView?, url: String?) {
                val c = webView.measuredHeight
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
            }
        }

        this.vProgressBar = findViewById<View>(R.id.progress_barMC)

        ViewExtensionsKt.clicksThrottled(this.btnGoToNext).subscribe{
            this.onNextClicked()
        }

        ViewExtensionsKt.clicksThrottled(this.imgBtnGoBottom).subscribe{
            // Scrolls so the bottom of the content meets the bottom of the viewport, less
            // bottomOffset: content ending at 2000 in a 1200px view with offset 0 scrolls to 800.
            svQuestion.smoothScrollTo(0, svQuestion.getChildAt(0).bottom - svQuestion.height - this.bottomOffset)
        }

        // Applies the same visibility rule as the layout poll, on every scroll.
        svQuestion.viewTreeObserver.addOnScrollChangedListener {
            if (svQuestion.getChildAt(0).bottom <= svQuestion.height + svQuestion.scrollY + this.bottomOffset) {
                imgBtnGoBottom.visibility = View.GONE
            } else {
                imgBtnGoBottom.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Ends the interview: it stores the shown answer, stops both intervals, marks every question
     * still queued and then emits on recordDidFinish. With isTimeout true this is the timeout
     * path, and the emitted value is false.
     */
    private fun saveAllAnswers(isTimeout : Boolean){
        this.saveCurrentAnswer(isTimeout)

        this.disposeCountDown()
        this.webViewHeightDisposable?.dispose()

        val idString = interviewId ?: ""

        // An id shorter than two characters skips the queued questions entirely and only reports
        // the end.
        if (idString.length < 2){
            this.emitRecordFinished(isTimeout)
            return
        }

        for (question in questions) {
            // When the id's second character is '0', the remaining questions are only marked
            // status 2 locally. Otherwise each is marked answered with its options cleared, so it
            // is submitted with no selection.
            if (idString.indexOf("0") == 1) {
                question.answerStatus = 2
            } else {
                question.answeredCount = this.answeredCount
                question.answerStatus = 1
                question.options.clear()
                UploadManager.companion.instance.submitAnswer(idString, question)
            }
            InterviewDao.companion.instance.saveQuestion(question)
        }

        this.emitRecordFinished(isTimeout)
    }

    private lateinit var tvTitle: TextView
    private lateinit var tvType: TextView
    private lateinit var tvTimer: TextView

    private lateinit var svQuestion: ScrollView
    private lateinit var llQuestion: LinearLayout
    private lateinit var webView: WebView

    private lateinit var llOptions : LinearLayout

    private lateinit var vProgressBar : View

    private lateinit var btnGoToNext: Button
    private lateinit var imgBtnGoBottom: ImageButton
    private lateinit var btnOffset: Space

    /**
     * Extra pixels subtracted from the scroll target and added in the bottom check; with 0, the
     * button hides exactly at the end of the content.
     */
    private var bottomOffset = 0

    /**
     * questionOrder counts the whole set, so with 5 questions the one with order 5 finishes the
     * interview even when earlier questions were already answered and never queued. Any other
     * order loads the next queued question, and a null current question counts as order 0.
     */
    private fun onNextClicked(){
        if ((currentQuestion?.questionOrder ?: 0) == totalQuestionCount){
            this.saveAllAnswers(false)
        } else {
            this.loadNextQuestion()
        }
    }

    /**
     * Rebuilds the page for currentQuestion: it clears the old options, starts the countdown on
     * the first show, sets the texts, adds one button per option, loads the HTML and restarts the
     * layout poll.
     */
    private fun showCurrentQuestion(){
        this.resetQuestionView()

        if (isFirstShow){
            this.disposeCountDown()
            // The optionsConfig of the first shown question decides whether the timer runs for the
            // whole interview.
            val countDownEnable = this.currentQuestion?.optionsConfig?.enableLimitedTime ?: 0
            if (countDownEnable == 1){
                tvTimer.visibility = View.VISIBLE
                this.startCountDown()
            } else {
                tvTimer.visibility = View.INVISIBLE
            }
            isFirstShow = false
        }

        // This text is replaced near the end of this method by the check of order against total.
        val btnText = if (this.currentQuestion?.questionGroup?.length == this.currentQuestion?.questionOrder){
            context.getResources().getString(R.string.ui_interview_done)
        } else {
            context.getResources().getString(R.string.ui_interview_multiplechoice_next)
        }
        this.btnGoToNext?.setText(btnText)
        // Next stays disabled until refreshNextButton finds a selected option.
        this.btnGoToNext?.setEnabled(false)

        this.tvTitle?.setText(context.getResources().getString(R.string.ui_interview_multiplechoice_title, this.currentQuestion?.answerPageConfig?.answerLimitCount, this.currentQuestion?.questionOrder))
        // A missing flag counts as multiple choice.
        val typeText = when (this.currentQuestion?.optionsConfig?.isMultipleChoice ?: true){
            true->context.getResources().getString(R.string.ui_interview_multiplechoice_is_multiple)
            else -> context.getResources().getString(R.string.ui_interview_multiplechoice_is_single)
        }
        this.tvType?.setText(typeText)

        // Options start 170dp down, and the layout poll moves them once the WebView has a height.
        val optionsTextStartOffset = 170f * Resources.getSystem().displayMetrics.density
        this.llOptions.y = optionsTextStartOffset
        val density = Resources.getSystem().displayMetrics.density

        val options = this.currentQuestion?.options ?: RealmList()
        for (option in options){
            var button = Button(this.context)

            button.setLayoutParams(LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT))
            button.text = option.option
            button.tag = option.optionId
            button.gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL
            button.setBackgroundResource(R.drawable.bg_button_multiplechoice)
            button.setTextColor(ContextCompat.getColorStateList(this.context,R.color.color_multiplechoice))

            val buttonViewLayout = FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
            button.setLayoutParams(buttonViewLayout)

            val paddingX = (18 * density).toInt()
            val paddingY = (14 * density).toInt()
            button.setPadding(paddingX, paddingY, paddingX, paddingY)
            button.setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View?) {
                    // In single choice every other button is cleared before this one toggles, so
                    // at most one stays selected; tapping the selected one again leaves none
                    // selected.
                    val isMultiple = currentQuestion?.optionsConfig?.isMultipleChoice ?: true
                    if (isMultiple == false){
                        for (btn2 in optionButtons){
                            if (btn2.tag != button.tag){
                                btn2.isSelected = false
                            }
                        }
                    }
                    button.isSelected = !button.isSelected
                    this@UIMultipleChoiceAnsweringView.refreshNextButton()
                }
            })

            optionButtons.add(button)

            llOptions.addView(button, buttonViewLayout)

            // Adds a 15dp gap after each option.
            var lineHeight = Space(this.context)
            val spaceViewLayout = FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, (15 * density).toInt())
            lineHeight.setLayoutParams(spaceViewLayout)
            llOptions.addView(lineHeight, spaceViewLayout)
        }

        // btnOffset adds 90dp below the last option.
        btnOffset = Space(this.context)
        btnOffset.layoutParams = FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, (90 * density).toInt())
        llOptions.addView(btnOffset)

        this.isOptionsReady = true

        var htmlString = this.currentQuestion?.questionContent?:""

        val head = "<style>.videoWrapper {position: relative; padding-bottom: 56.25%; padding-top: 25px; height: 0;} .videoWrapper iframe {position: absolute; top: 0; left: 0; width: 100%; height: 100%;}</style>"
        // break-all lets long unbroken text wrap within the view width. The appended &nbsp; keeps
        // empty paragraphs from collapsing to zero height.
        htmlString = AppProfile.toRegionalUrl(htmlString).replace("<p ", "<p style=\"word-break: break-all;\"",false)
                .replace("<p>", "<p style=\"word-break: break-all;\">", false)
                .replace("</p>", "&nbsp;</p>", false)

        htmlString = head + htmlString


        this.webView.setBackgroundColor(context.getResources().getColor(R.color.colorMultipleLightGray))
        // The base URL is empty, and the HTML is passed as UTF-8 text.
        this.webView.loadDataWithBaseURL("", htmlString, "text/html; charset=utf-8", "UTF-8", "")

        // resetQuestionView disposed the previous poll, so only one poll runs at a time.
        this.startWebViewHeightPolling()

        val progressLayout = this.vProgressBar.layoutParams as ConstraintLayout.LayoutParams
        // Fraction of the bar that is filled: order 3 of 10 gives 0.3. totalQuestionCount is at
        // least 1 whenever a question is shown, since an empty set never reaches this point.
        progressLayout.matchConstraintPercentWidth =  (this.currentQuestion?.questionOrder ?: 0).toFloat() / this.totalQuestionCount
        this.vProgressBar.requestLayout()

        // This sets the final button text: Done when this is the last order number.
        btnGoToNext.text =  if ((currentQuestion?.questionOrder ?: 0) == this.totalQuestionCount){
            context.getString(R.string.ui_interview_done)
        } else {
            context.getString(R.string.ui_interview_multiplechoice_next)
        }

        this.svQuestion.fullScroll(ScrollView.FOCUS_UP)
    }

    /**
     * Must run before options are added, because stale buttons left in optionButtons would still
     * be matched by tag in saveCurrentAnswer and in the click handlers.
     */
    private fun resetQuestionView(){
        this.svQuestion.fullScroll(ScrollView.FOCUS_UP)
        this.webViewHeightDisposable?.dispose()
        this.llOptions.removeAllViews()
        this.optionButtons.clear()
    }

    /**
     * Remaining time is limitedPeriod minus seconds already spent on this question, e.g. 60 with
     * 10 spent leaves 50. At 0 or below, the time-end signal fires at once and no counter starts.
     */
    private fun startCountDown(){
        val optionsConfig = this.currentQuestion?.optionsConfig ?: return
        val limitedPeriod = optionsConfig.limitedPeriod
        val answeredCount = this.currentQuestion?.answeredCount ?: 0
        val leftTime = limitedPeriod - answeredCount

        this.countDownDisposable?.dispose()

        if (leftTime < 1){
            this.answerTimeEnd.accept(true)
            return
        }

        // Both relays get the full period, so the display first shows limitedPeriod before the t =
        // 0 tick replaces it with leftTime.
        this.totalAnswerTime.accept(optionsConfig.limitedPeriod)
        this.countDownTimer.accept(optionsConfig.limitedPeriod)
        val currentQuestion = this.currentQuestion ?: return

        // As soon as timing starts, the stored count is set to 1, the video record count is
        // increased and both are saved; the elapsed total is written later by saveCurrentAnswer
        // and loadNextQuestion.
        currentQuestion.answeredCount = 1
        currentQuestion.videoFile?.recordCount = (currentQuestion.videoFile?.recordCount ?: 0) + 1

        InterviewDao.companion.instance.saveQuestion(currentQuestion)

        // The leftTime + 1 ticks cover t = 0 through leftTime. When they run out, the
        // time-end signal fires, which saves all answers.
        this.countDownDisposable = Observable.interval(0, 1, TimeUnit.SECONDS)
        .take(leftTime.toLong() + 1).doOnComplete(object : Action{
            override fun run() {
                this@UIMultipleChoiceAnsweringView.answerTimeEnd.accept(true)
            }
        }).subscribe(object : Consumer<Long>{
            override fun accept(t: Long) {

                // answeredCount here is the local value taken before the reset to 1, so with 10
                // seconds already spent, t = 5 gives 15.
                this@UIMultipleChoiceAnsweringView.answeredCount = answeredCount + t.toInt()

                // The display counts down from leftTime, e.g. 50 at t = 0 and 30 at t = 20, and
                // ends at 0.
                this@UIMultipleChoiceAnsweringView.countDownTimer.accept((leftTime-t).toInt())

                // Warns only while the remaining time is under half the period, above 0 and under
                // 60: a period of 100 with 40 left warns, and a period of 200 with 90 left does
                // not.
                val timeWarn = ((leftTime-t) < limitedPeriod/2) && ((leftTime-t) > 0) && ((leftTime-t) < 60)

                this@UIMultipleChoiceAnsweringView.countDownAlertTimer.accept(timeWarn)
            }
        })
    }

    /**
     * This emits every 300 ms after a 200 ms delay, and the options are repositioned each time. It
     * runs until resetQuestionView, saveAllAnswers, the last question's Next or a detach disposes it.
     */
    private fun startWebViewHeightPolling(){
        this.webViewHeightDisposable = Observable.interval(200,300,TimeUnit.MILLISECONDS)
                .subscribe(object : Consumer<Long>{
                    override fun accept(t: Long) {
                        this@UIMultipleChoiceAnsweringView.webViewHeight.accept(0)
                    }

                })
    }

    /**
     * Enables Next when any option is selected and disables it otherwise, so it follows every
     * toggle.
     */
    private fun refreshNextButton(){
        for (btn in optionButtons){
            if (btn.isSelected){
                this.btnGoToNext.isEnabled = true
                return
            }
        }
        this.btnGoToNext.isEnabled = false
    }

    /**
     * Saves the shown question's answer and submits it; it does nothing without a current question
     * or an interview id.
     */
    private fun saveCurrentAnswer(isTimeout : Boolean){
        val question = this.currentQuestion ?: return
        val idString = interviewId  ?: return


        // With '0' as the second character, the question is only marked status 2 and saved, with
        // no upload.
        if (idString.indexOf("0") == 1){
            question.answerStatus = 2
            InterviewDao.companion.instance.saveQuestion(question)
            return
        }

        question.answeredCount = this.answeredCount
        question.answerStatus = 1

        // Selected options keep the question's option order, not the order of taps. The inner loop
        // stops at the first button carrying the option's id.
        val allOptions = question.options
        val selectedOptions = RealmList<Option>()
        for (option in allOptions){
            for (btn in optionButtons){
                if (btn.tag == option.optionId){
                    if (btn.isSelected == true){
                        selectedOptions.add(option)
                    }
                    break
                }
            }
        }
        // The question keeps only the selected options: with A, B and C and only B selected,
        // options becomes [B].
        question.options = selectedOptions
        InterviewDao.companion.instance.saveQuestion(question)
        UploadManager.companion.instance.submitAnswer(idString, question)
    }


    private fun showTime(seconds : Int){
        this.tvTimer.setText(DisplayUtils.Companion().formatMs(seconds))
    }



    /**
     * Pulses the timer text only while the warning is on: 100 ms down to 0.9, 700 ms up to 1.2 and
     * 180 ms back to 1.0. The 980 ms pulse nearly fills each one-second tick, so it repeats almost
     * back to back during the warning.
     */
    private fun animateTimer(isAlert : Boolean){

        if (isAlert != true){
            return
        }

        val scaleDown1 = ObjectAnimator.ofFloat(this.tvTimer, View.SCALE_Y, 1.0f, 0.9f)
        val scaleDown2 = ObjectAnimator.ofFloat(this.tvTimer, View.SCALE_X, 1.0f, 0.9f)
        var scaleDown = AnimatorSet()
        scaleDown.duration = 100
        scaleDown.playTogether(scaleDown1, scaleDown2)


        val scaleUp1 = ObjectAnimator.ofFloat(this.tvTimer, View.SCALE_Y, 0.9f, 1.2f)
        val scaleUp2 = ObjectAnimator.ofFloat(this.tvTimer, View.SCALE_X, 0.9f, 1.2f)
        var scaleUp = AnimatorSet()
        scaleUp.duration = 700
        scaleUp.playTogether(scaleUp1, scaleUp2)

        val endScale1 = ObjectAnimator.ofFloat(this.tvTimer, View.SCALE_Y, 1.2f, 1.0f)
        val endScale2 = ObjectAnimator.ofFloat(this.tvTimer, View.SCALE_X, 1.2f, 1.0f)
        val endScaleDown = AnimatorSet()
        endScaleDown.duration = 180
        endScaleDown.playTogether(endScale1, endScale2)

        var animationSet = AnimatorSet()
        animationSet.playSequentially(scaleDown, scaleUp, endScaleDown)
        animationSet.start()

    }

    /**
     * Stops both intervals so that no ticks reach the relays after the view leaves the window.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        this.disposeCountDown()
        this.webViewHeightDisposable?.dispose()
    }

    /**
     * Starts an interview: only questions at answerStatus 0 are queued, elapsed seconds restart
     * from 0, isFirstShow re-arms the countdown and the first queued question is shown at once.
     */
    fun initInterview(question: InterviewProgress, interviewId : String){
        this.answeredCount = 0
        this.questionSet = question
        this.interviewId = interviewId
        this.questions.clear()
        for (q in question.questions) {
            if (q.answerStatus == 0) {
                this.questions.add(q)
            }
        }
        this.isFirstShow = true
        this.totalQuestionCount = question.questions.size
        this.loadNextQuestion()
    }
}
