/*
 * Interview schedule, language and status persisted by Realm and parsed by Gson; start and end
 * times stay as raw strings.
 */
package com.bramelor.newlassov2.core.api.model

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.UUID

open class InterviewInfo : RealmObject() {
    @PrimaryKey
    var rawId: String = UUID.randomUUID().toString()

    @SerializedName("interviewId")
    var interviewId: String = ""

    @SerializedName("startTime")
    var startTime: String = ""

    @SerializedName("endTime")
    var endTime: String = ""

    @SerializedName("lang")
    var lang: String = ""

    @SerializedName("status")
    var status = 0

    /**
     * Read from the all-lowercase JSON key isexpired.
     */
    @SerializedName("isexpired")
    var isExpired = false
}
