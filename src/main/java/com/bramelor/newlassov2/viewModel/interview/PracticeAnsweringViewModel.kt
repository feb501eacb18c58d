/*
 * Feeds a practice answering screen through three relays. beginQuestion publishes whether the
 * question text is visible, the text itself, and a PracticeWindow of answer limits. Starting the
 * prepare countdown also stops and pauses the attached recorder view.
 */
package com.bramelor.newlassov2.viewModel.interview

import com.jakewharton.rxrelay2.BehaviorRelay
import com.bramelor.newlassov2.viewModel.interview.base.BaseRecordingViewModel
import app.practice.callback.AdvancedListener
import app.practice.state.PracticeWindow

class PracticeAnsweringViewModel:BaseRecordingViewModel() {

    /**
     * Created without a value, so subscribers receive nothing until beginQuestion runs with a
     * question.
     */
    private val limitRelay = BehaviorRelay.create<PracticeWindow>()
    private val contentRelay = BehaviorRelay.createDefault<String>("")
    private val contentVisibleRelay = BehaviorRelay.createDefault(true)
    private var recorderView: AdvancedListener?=null
    override fun beginQuestion() {
        val question=currentQuestion
        if(question!=null){
            contentVisibleRelay.accept(question.questionPageConfig?.questionContentVisible == true)
            // Text is published only when visible; otherwise the relay keeps its previous text.
            if(question.questionPageConfig?.questionContentVisible==true){
                contentRelay.accept(question.questionContent)
            }
            val w= PracticeWindow().apply {
                endDay=question.answerPageConfig?.answerLimitTime?:0
                // startDay holds the attempts left: a limit of 3 with 1 answered gives 2. endDay
                // holds answerLimitTime, or 0 when it is absent.
                startDay=(question.answerPageConfig?.answerLimitCount?:0) -question.answeredCount
            }
            limitRelay.accept(w)
        }
    }

    override fun startPrepareCountdown() {
        super.startPrepareCountdown()
        recorderView?.onStop()
        recorderView?.onPause()
    }

    fun getLimitRelay()=limitRelay
    fun getContentRelay()=contentRelay
    fun getContentVisibleRelay()=contentVisibleRelay
    fun getRecorderView() = recorderView
    fun setRecorderView(view: AdvancedListener?) {
        this.recorderView=view
    }
}
