/*
 * Realm object filled by Gson that holds page settings for a question: whether its content is
 * shown, and an optional interruptResumeId.
 */
package com.bramelor.newlassov2.core.api.model

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.UUID

open class QuestionPageConfig :RealmObject() {
    @PrimaryKey
    var rawId: String = UUID.randomUUID().toString()

    @SerializedName("questionContentVisible")
    var questionContentVisible: Boolean = true

    @SerializedName("interruptResumeId")
    var interruptResumeId: String? = null
}
