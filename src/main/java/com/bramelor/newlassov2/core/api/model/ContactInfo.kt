/*
 * Contact name, phone and email persisted by Realm; Gson maps it through ContactInfoTypeAdapter,
 * so the fields carry no serialized names.
 */
package com.bramelor.newlassov2.core.api.model

import app.util.ContactInfoTypeAdapter
import com.google.gson.annotations.JsonAdapter
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.UUID

@JsonAdapter(ContactInfoTypeAdapter::class)
open class ContactInfo : RealmObject() {
    @PrimaryKey
    var rawId: String = UUID.randomUUID().toString()

    var name = ""

    var phone = ""

    var email = ""
}
