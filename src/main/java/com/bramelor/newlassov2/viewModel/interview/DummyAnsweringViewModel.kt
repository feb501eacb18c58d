/*
 * Shows one question and lets the user submit, without recording anything. bindQuestion stores the
 * question, pushes its order, content and time limit to the relays, and then calls the recorder's
 * onSkip and onFinish in that order. submit sends an event on a PublishRelay, which only
 * subscribers already attached receive.
 */
package com.bramelor.newlassov2.viewModel.interview

import app.practice.state.PracticeWindow
import app.practice.callback.ProgressListener
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import com.bramelor.newlassov2.core.api.model.Question
import com.bramelor.newlassov2.viewModel.BaseInterviewViewModel

class DummyAnsweringViewModel : BaseInterviewViewModel() {
    var question: Question? = null
    /**
     * Unlike the BehaviorRelays below, this relay replays nothing to later subscribers.
     */
    val submitRelay = PublishRelay.create<Any>()
    val limitRelay = BehaviorRelay.createDefault<Int>(0)
    val orderRelay = BehaviorRelay.createDefault<Int>(0)
    val contentRelay = BehaviorRelay.createDefault<String>("")
    val answerStateRelay = BehaviorRelay.create<PracticeWindow>()
    var answerRecorder: ProgressListener? = null

    fun submit() {
        submitRelay.accept(true)
    }

    fun bindQuestion(question: Question) {
        this.question = question
        orderRelay.accept(question.questionOrder)
        contentRelay.accept(question.questionContent)

        val limitState = PracticeWindow()
        val config = question.optionsConfig
        // Limits apply only when enableLimitedTime is exactly 1; otherwise a PracticeWindow with
        // its default values is still emitted.
        if (config?.enableLimitedTime == 1) {
            limitState.endDay = question.optionsConfig?.limitedPeriod ?: 0
            // With a limit, startDay is always -1 and endDay is the limited period, or 0 when it
            // is missing.
            limitState.startDay = -1
            limitState.isActive = true
        }
        answerStateRelay.accept(limitState)
        // Each bind ends by calling the recorder's onSkip and then onFinish; with no recorder set,
        // only the relays change.
        answerRecorder?.onSkip()
        answerRecorder?.onFinish()
    }
}
