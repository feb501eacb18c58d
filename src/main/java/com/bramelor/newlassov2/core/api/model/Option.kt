/*
 * Stores one answer choice as a Realm object that Gson fills from the JSON keys named in the
 * annotations.
 */
package com.bramelor.newlassov2.core.api.model

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.UUID

open class Option : RealmObject() {
    @PrimaryKey
    var rawId: String = UUID.randomUUID().toString()

    @SerializedName("optionId")
    var optionId: String? = null

    @SerializedName("option")
    var option: String? = null

    @SerializedName("order")
    var order : Int = 0
}
