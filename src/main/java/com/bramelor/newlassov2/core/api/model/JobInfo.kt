/*
 * Job and company display data persisted by Realm and parsed by Gson; every field defaults to an
 * empty string until set.
 */
package com.bramelor.newlassov2.core.api.model

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.UUID

open class JobInfo : RealmObject() {
    @PrimaryKey
    var rawId: String = UUID.randomUUID().toString()

    @SerializedName("company")
    var company: String = ""

    @SerializedName("jobTitle")
    var jobTitle: String = ""

    /**
     * The URL fields are kept as plain strings with no checking.
     */
    @SerializedName("jobDetailUrl")
    var jobDetailUrl: String = ""

    @SerializedName("companyBanner")
    var companyBanner: String = ""

    @SerializedName("companyLogo")
    var companyLogo: String = ""
}
