/*
 * Persists a token string and its expiry text as a Realm object, and getExpired turns that text
 * into a Date.
 */
package com.bramelor.newlassov2.core.api.model

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

open class Token : RealmObject() {
    @PrimaryKey
    var rawId: String = UUID.randomUUID().toString()

    @SerializedName("token")
    var token: String = ""

    @SerializedName("expiredAt")
    var expiredAt: String = ""

    /**
     * Parses with the yyyy/MM/dd HH:mm:ss pattern in the default locale and time zone. Empty or
     * unparseable text returns null instead of throwing.
     */
    fun getExpired(): Date? {
        if (expiredAt.isEmpty()) {
            return null
        }
        val format = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault())
        return try {
            return format.parse(expiredAt)
        } catch (ignore: Exception) {
            null
        }
    }
}
