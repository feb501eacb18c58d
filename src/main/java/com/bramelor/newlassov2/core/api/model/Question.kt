/*
 * Stores one question as a Realm object whose annotated fields Gson fills from JSON. The page
 * configs, option settings and choice list link to other Realm objects. VideoFile links to a
 * stored recording, and getVideoDuration measures it.
 */
package com.bramelor.newlassov2.core.api.model

import com.google.gson.annotations.SerializedName
import app.config.DisplayUtils
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.UUID

open class Question : RealmObject() {

    @PrimaryKey
    var rawId: String = UUID.randomUUID().toString()

    @SerializedName("answerPageConfig")
    var answerPageConfig: AnswerPageConfig? = null

    var answeredCount = 0

    var interruptCount = 0

    @SerializedName("answerPageType")
    var answerPageType: Int = 0

    @SerializedName("optionsConfig")
    var optionsConfig: OptionsConfig? = null

    @SerializedName("answerBlobUrl")
    var answerBlobUrl: String? = null

    @SerializedName("options")
    var options: RealmList<Option> = RealmList()

    @SerializedName("questionPageConfig")
    var questionPageConfig: QuestionPageConfig? = null

    var videoWidth: Int= 0

    var videoHeight: Int= 0

    var maskRealHeight: Float= 0f

    @SerializedName("questionOrder")
    var questionOrder = 0

    @SerializedName("answerPageVisible")
    var answerPageVisible: Boolean = true

    @SerializedName("answerStatus")
    var answerStatus = 0

    @SerializedName("questionPageVisible")
    var questionPageVisible: Boolean = true


    @SerializedName("questionId")
    var questionId: String = ""


    @SerializedName("questionContent")
    var questionContent: String = ""


    @SerializedName("questionGroup")
    var questionGroup: String = ""

    var videoFile: VideoFile?= null



    /**
     * Gets the length in milliseconds through DisplayUtils from the linked file's path. A null
     * videoFile throws at the !! and, like any other exception there, is printed and gives 0.
     */
    fun getVideoDuration(): Long {
        return try {
            DisplayUtils.Companion().getVideoDurationMs(videoFile!!.filePath)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            0
        }
    }

    companion object {
        const val NO_LIMITED_FLAG = -1
    }
}
