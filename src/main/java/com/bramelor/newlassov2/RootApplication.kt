/*
 * Sets up app-wide state when the process starts and keeps it in the companion object. onCreate
 * runs in a fixed order: it stores the context, measures the screen, initializes AppConfig, Fresco
 * and Realm, then deletes the Realm file if its stored schema is too old. Last, it subscribes to
 * eventRelay, so every ApiException published there resets uploads, may mark the current
 * interview, and restarts the UI on a welcome or invite screen.
 */
package com.bramelor.newlassov2

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import app.config.AppConfig
import app.config.Dimensions
import app.config.SchemaMigration
import app.errors.api.ApiException
import app.progress.UploadManager
import app.server.dao.AppProfileDao
import app.server.dao.InterviewDao
import com.jakewharton.rxrelay2.PublishRelay
import com.bramelor.newlassov2.activity.main.InviteActivity
import com.bramelor.newlassov2.activity.main.WelcomeActivity
import com.facebook.drawee.backends.pipeline.Fresco
import io.reactivex.functions.Consumer
import io.realm.DynamicRealm
import io.realm.Realm
import io.realm.RealmConfiguration

class RootApplication : Application() {

    companion object {

        /**
         * This stays null until onCreate calls initContext.
         */
        var appContext: Context? = null
            private set
        lateinit var screenSize: Dimensions

        /**
         * PublishRelay does not replay, so events published before the subscription in onCreate
         * are lost.
         */
        val eventRelay: PublishRelay<ApiException> = PublishRelay.create()

        /**
         * This value sets the Realm schema version and is also used by the deletion checks below.
         */
        var schemaVersion: Long = 6L
            private set

        @Deprecated(
                "暫時取消判斷 camera2 的使用，未來如果android 系統持續穩定在考慮用 camera2 "
        )
        fun supportsCamera2(): Boolean {
            return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        }

        val localeTag: String
            get() = "zh-tw"

        val timeFactor: Long
            get() = 500L

        private fun initContext(context: Context) {
            appContext = context
        }
    }

    override fun onCreate() {
        super.onCreate()

        RootApplication.initContext(this)

        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay

        // 取得螢幕解析度寬高
        val metrics = DisplayMetrics()

        // getRealMetrics, from API 17, includes the system bars, while getRectSize gives only the
        // area available to the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(metrics)
        } else {
            val rect = Rect()
            display.getRectSize(rect)
            metrics.widthPixels = rect.width()
            metrics.heightPixels = rect.height()
        }
        screenSize = Dimensions(metrics.widthPixels, metrics.heightPixels)

        (AppConfig.instanceHolder.value as AppConfig).init(this)

        Fresco.initialize(this)

        // realm 設置
        Realm.init(this)

        val realmConfiguration: RealmConfiguration = RealmConfiguration.Builder()
                .migration(SchemaMigration())
                .schemaVersion(RootApplication.schemaVersion)
                .name("db.realm")
                .build()

        Realm.setDefaultConfiguration(realmConfiguration)

        // A DynamicRealm opens without running the migration, so it can read the stored version of
        // an older file. It is closed first because deleteRealm needs every instance closed.
        val realm = DynamicRealm.getInstance(realmConfiguration)
        val currentVersion = realm.version
        realm.close()

        // With schemaVersion 6, a stored version of 2 hits the first branch and a stored 4 hits
        // the second. Both delete the file. A stored 6 keeps the data.
        if (currentVersion <= 2 && RootApplication.schemaVersion > 2) {
            Realm.deleteRealm(realmConfiguration)
        } else if (currentVersion < 6 && RootApplication.schemaVersion >= 6) {
            Realm.deleteRealm(realmConfiguration)
        }

        // This opens after any deletion, so a deleted file is recreated at schemaVersion.
        val realmInstance = Realm.getDefaultInstance()

        eventRelay.subscribe(object : Consumer<ApiException> {
            override fun accept(event: ApiException) {
                UploadManager.companion.getInstance().reset()
                when (event.errorCode) {
                    // These error codes set the current interview's status to 3 and save it, so
                    // the change is stored before the activity below is chosen.
                    99203, 99204, 99206, 99208 -> {
                        val appProfile = AppProfileDao.companion.getInstance().loadAppProfile()
                        val currentInterview = appProfile.currentInterview
                        //更改面試室狀態
                        currentInterview?.interviewInfo?.status = 3
                        if (currentInterview != null) {
                            InterviewDao.companion.getInstance().saveInterviewUnlessSample(currentInterview)
                        }
                    }
                }

                val activeInterviews = InterviewDao.companion.getInstance().listActiveInterviews()
                val intent: Intent
                // If any active interviews remain, the user goes to WelcomeActivity. Otherwise
                // InviteActivity opens with the code as a string message and an empty auto-input
                // code.
                if (activeInterviews.size > 0) {
                    intent = Intent(this@RootApplication, WelcomeActivity::class.java)
                    intent.putExtra(InviteActivity.SHOW_ERROR_KEY, event.errorCode)
                } else {
                    intent = Intent(this@RootApplication, InviteActivity::class.java)
                    intent.putExtra(InviteActivity.SHOW_ERROR_KEY, event.errorCode)
                    intent.putExtra(InviteActivity.MESSAGE_DATA_KEY, "" + event.errorCode)
                    intent.putExtra(InviteActivity.AUTO_INPUT_CODE_KEY, "")
                }

                // NEW_TASK is required to start an activity from the application context, and
                // CLEAR_TASK drops whatever stack was showing.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(intent)
            }
        })
    }
}
