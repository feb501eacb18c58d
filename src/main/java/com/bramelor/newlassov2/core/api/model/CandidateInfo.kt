/*
 * Candidate identity and privacy consent for an interview, persisted by Realm and parsed by Gson
 * from the named JSON keys.
 */
package com.bramelor.newlassov2.core.api.model

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.UUID

open class CandidateInfo : RealmObject() {
    @PrimaryKey
    var rawId: String = UUID.randomUUID().toString()

    @SerializedName("candidateId")
    var candidateId = ""

    @SerializedName("name")
    var name = ""

    @SerializedName("privacyPolicyLink")
    var privacyPolicyLink = ""

    /**
     * Starts false until it is set or parsed.
     */
    @SerializedName("privacyConsent")
    var privacyConsent = false
}
