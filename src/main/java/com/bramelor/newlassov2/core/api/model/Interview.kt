/*
 * Root interview record persisted by Realm and parsed by Gson, linking job, candidate, interview,
 * contact and question data. Two computed flags scan the questions: one checks that every
 * answerable question is uploaded, the other that each is done by status or by used-up attempts.
 * Both skip questions of page type 10.
 */
package com.bramelor.newlassov2.core.api.model

import app.interview.model.HasEndTime
import com.google.gson.annotations.SerializedName
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import java.util.UUID

open class Interview : RealmObject(), HasEndTime {
    @PrimaryKey
    var rawId: String = UUID.randomUUID().toString()

    @SerializedName("jobInfo")
    var jobInfo: JobInfo? = null

    @SerializedName("candidateInfo")
    var candidateInfo: CandidateInfo? = null

    @SerializedName("interviewInfo")
    var interviewInfo: InterviewInfo? = null

    @SerializedName("questions")
    var questions: RealmList<Question> = RealmList()

    @SerializedName("contactInfo")
    var contactInfo: ContactInfo? = null

    @SerializedName("endTime")
    @Ignore
    @JvmField
    var endTime: String? = null

    override fun getEndTime(): String? = endTime

    override fun setEndTime(endTime: String?) {
        this.endTime = endTime
    }

    var invitationCode = ""

    val isAllQuestionUploaded: Boolean
        get() {
            var isAllQuestionUploaded = true
            questions.forEach { question ->
                // 略過頁面類型 10, 其餘須為狀態 2
                if (question.answerPageType != 10) {
                    // Once one question fails, the and keeps the flag false; an empty list yields
                    // true.
                    isAllQuestionUploaded = isAllQuestionUploaded and (question.answerStatus == 2)
                }
            }
            return isAllQuestionUploaded
        }

    val isAllQuestionCompleted: Boolean
        get() {
            var allReadyToFinish = true
            questions.forEach { q ->
                // 略過頁面類型 10
                if (q.answerPageType != 10) {
                    var questionFinish =
                        q.answerStatus == 2 || q.answerStatus == 1
                    val answerPageConfig = q.answerPageConfig

                    // 作答次數已用完且不是 -1(無限)
                    if (((answerPageConfig?.answerLimitCount
                            ?: 0) - q.answeredCount <= 0)
                        &&
                        (q.answerPageConfig?.answerLimitCount
                            ?: 0) != -1
                    ) {
                        questionFinish = true
                    }

                    allReadyToFinish = allReadyToFinish and questionFinish
                }
            }
            return allReadyToFinish
        }
}
