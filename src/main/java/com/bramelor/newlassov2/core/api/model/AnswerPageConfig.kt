/*
 * Per-question answer limits, persisted by Realm and read from JSON by Gson under the serialized
 * names.
 */
package com.bramelor.newlassov2.core.api.model

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.UUID

open class AnswerPageConfig : RealmObject() {
    /**
     * Each new instance gets a random UUID as its primary key.
     */
    @PrimaryKey
    var rawId: String = UUID.randomUUID().toString()

    // 預備考慮時間 S
    @SerializedName("prepareLimitTime")
    var prepareLimitTime = 3

    // 可作答次數, 預設1, -1(無限)
    @SerializedName("answerLimitCount")
    var answerLimitCount = 1

    // 作答時間 S, 預設0
    @SerializedName("answerLimitTime")
    var answerLimitTime = 0

    // 作答語言
    @SerializedName("answerLanguage")
    var answerLanguage = ""
}
