/*
 * Carries an interview id and an integer status, kept intact by @Keep.
 */
package com.bramelor.newlassov2.core.api.service

import androidx.annotation.Keep

@Keep
class InterviewStatusRequest(
    val interviewId: String,
    val status: Int
)
