/*
 * Holds one question's answer details and option maps for an interview; @Keep preserves the class
 * from shrinking.
 */
package com.bramelor.newlassov2.core.api.service

import androidx.annotation.Keep

@Keep
class QuestionStatusRequest(
    val interviewId: String,
    val questionId: String,
    val answerPageType: Int,
    val answer: String,
    val FaceRectangle: String,
    val options: List<HashMap<String, Any>>
)
