/*
 * Consumer for the errors of the introduction checks, which does nothing.
 */
package com.bramelor.newlassov2.activity.main

import io.reactivex.functions.Consumer

object IntroductionIgnoreErrorConsumer : Consumer<Throwable> {
    // Errors are deliberately ignored
    override fun accept(e: Throwable?) {
    }
}
