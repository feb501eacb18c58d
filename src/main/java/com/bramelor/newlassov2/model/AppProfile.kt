/*
 * Holds one app-wide profile in Realm, with the current interview and the API token. Every
 * instance takes the same fixed primary key, so they all share one stored row. The companion
 * object keeps process-wide values in memory: video and mask sizes, the rating switch and the
 * regional flags. toRegionalUrl reads beCNUser each time it is called, so a URL rewrite follows
 * the flag's value at that moment.
 */
package com.bramelor.newlassov2.model

import app.config.BuildConfig
import com.bramelor.newlassov2.core.api.model.Interview
import app.server.ApiEnvironment
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class AppProfile : RealmObject() {
    @PrimaryKey
    var rawId: String = singleInstanceId

    var currentInterview: Interview? = null
    var apiToken: String? = null

    companion object {
        const val singleInstanceId = "SingleOne"
        const val appSecretKey = "ZGVtbzpkZW1v"

        var videoWidth: Int = 0
        var videoHeight: Int = 0
        var maskRealHeight: Float = 0f

        /** FeedbackActivity skips the store rating while this is set. */
        var ratingDisabled = false
        fun isRatingDisabled() = ratingDisabled

        //region REGIONAL

        /**
         * 跟據是否是中國大陸用戶，轉換成不同的url
         */
        fun toRegionalUrl(url: String) = if (beCNUser) {
            // For CN users, the two API hosts are always swapped for their cn counterparts. The
            // test, pre and production storage hosts are swapped only when BuildConfig.APK is
            // true. replace changes every occurrence of a host anywhere in the URL. Non-CN URLs
            // are returned unchanged.
            url.replace("api-v2.vendor-global.example", "api-v2.vendor-cn.example").replace("api.vendor-global.example", "api.vendor-cn.example")
                    .let {
                        if (BuildConfig.APK) {
                            it.replace("https://test-storage.vendor-global.example", "https://test-storage.vendor-cn.example")
                                    .replace("https://pre-storage.vendor-global.example", "https://pre-storage.vendor-cn.example")
                                    .replace("https://storage.vendor-global.example", "https://storage.vendor-cn.example")
                        } else {
                            it
                        }
                    }
        } else {
            url
        }

        /**
         * Starts from BuildConfig.APK but is mutable, so it can be switched at runtime before URLs
         * are converted.
         */
        var beCNUser = BuildConfig.APK ?: false

        var domainType = ApiEnvironment.GLOBAL
        //endregion
    }
}
