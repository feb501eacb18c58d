/*
 * Realm record for a video file: its path, a record count and a record time, keyed by a random
 * UUID.
 */
package com.bramelor.newlassov2.core.api.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.UUID

open class VideoFile : RealmObject() {
    @PrimaryKey
    var rawId: String = UUID.randomUUID().toString()

    var filePath: String = ""

    var recordCount: Int = 0

    var recordTime: Long = 0
}
