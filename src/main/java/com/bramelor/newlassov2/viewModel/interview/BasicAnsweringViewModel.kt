/*
 * Turns the current question of the base recording flow into relay values for the view when
 * beginQuestion runs. The answer limits travel in a PracticeWindow, whose endDay carries the
 * answer time limit and startDay the answers left. When the prepare countdown starts, the
 * view-state listener is stopped and then paused.
 */
package com.bramelor.newlassov2.viewModel.interview

import app.practice.state.PracticeWindow
import app.practice.callback.PracticeListener
import com.jakewharton.rxrelay2.BehaviorRelay
import com.bramelor.newlassov2.viewModel.interview.base.BaseRecordingViewModel

class BasicAnsweringViewModel : BaseRecordingViewModel() {
    val timerRelay = BehaviorRelay.createDefault<Int>(0)
    val questionOrderRelay = BehaviorRelay.createDefault<Int>(0)
    val contentRelay = BehaviorRelay.createDefault<String>("")
    val answerStateRelay = BehaviorRelay.create<PracticeWindow>()
    val contentVisibleRelay = BehaviorRelay.createDefault<Boolean>(true)
    var viewStateListener: PracticeListener? = null

    override fun beginQuestion() {
        // With no current question nothing is emitted, so every relay keeps its previous value.
        currentQuestion?.let { item ->
            contentRelay.accept(item.questionContent)
            // Content shows only when the config says true; a missing config hides it.
            contentVisibleRelay.accept(item.questionPageConfig?.questionContentVisible == true)
            questionOrderRelay.accept(item.questionOrder)

            val practiceMask = PracticeWindow()
            practiceMask.endDay = item.answerPageConfig?.answerLimitTime ?: 0
            val total = item.answerPageConfig?.answerLimitCount ?: 0
            // For example, a limit count of 3 with 1 answer used gives 2; without an answer config
            // the total is 0, so 2 answers used gives -2.
            val left = total - item.answeredCount
            practiceMask.startDay = left

            // True only for a limit count of exactly -1 or 99; a missing config gives false.
            practiceMask.isActive = (item.answerPageConfig?.answerLimitCount == -1
                    || item.answerPageConfig?.answerLimitCount == 99)
            answerStateRelay.accept(practiceMask)
        }
    }

    override fun startPrepareCountdown() {
        super.startPrepareCountdown()
        // After the base countdown starts, viewStateListener is stopped and then paused.
        viewStateListener?.onStop()
        viewStateListener?.onPause()
    }
}
