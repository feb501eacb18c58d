/*
 * Holds state shared by interview screens: an elapsed-time relay that starts at 0 and replays its
 * latest value, and a finish relay that signalFinish fires with true.
 */
package com.bramelor.newlassov2.viewModel

import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay

open class BaseInterviewViewModel : BaseViewModel() {

    /**
     * 经过时间
     */
    val elapsedTime: BehaviorRelay<Long> = BehaviorRelay.createDefault(0L)

    /**
     * 完成信号
     */
    val finishSignal: PublishRelay<Any> = PublishRelay.create()

    /**
     * 完成view
     */
    open fun signalFinish() {
        finishSignal.accept(true)
    }
}
