package com.bramelor.newlassov2.core.api.service

import android.support.annotation.Keep

@Keep
class InterviewStatusRequest(
    val interviewId: String,
    val status: Int
)
