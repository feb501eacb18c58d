/*
 * Holds a question's option settings as a Realm object filled by Gson: whether several choices may
 * be picked, plus two time-limit values.
 */
package com.bramelor.newlassov2.core.api.model

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.UUID

open class OptionsConfig :RealmObject() {
    @PrimaryKey
    var rawId: String = UUID.randomUUID().toString()

    @SerializedName("isMultipleChoice")
    var isMultipleChoice: Boolean = false

    @SerializedName("enableLimitedTime")
    var enableLimitedTime: Int = 0

    @SerializedName("limitedPeriod")
    var limitedPeriod: Int = 0
}
