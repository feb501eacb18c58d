/*
 * Decides where the app goes at launch by comparing the built-in version "1.0.20" with a version
 * reported by a server, then checking for a redirect URL or active local interviews.
 * checkAppVersion resets attemptCounter and fires the remote version request. In non-APK builds it
 * also fires a request through localRepository, whose success stores latestVersion and starts a
 * timer that can decide from that version instead. attemptCounter arbitrates between the remote
 * reply, the remote error and the timer so that at most one of them reports. Both decision paths
 * end in onUpdateRequired, onRedirect, onHasLocalData or onNoLocalData.
 */
package com.bramelor.newlassov2.viewModel

import android.annotation.SuppressLint
import app.config.BuildConfig
import app.interview.api.AppVersionApi
import app.interview.api.InterviewService
import app.interview.model.ApiResponse
import app.server.ApiEnvironment
import app.server.dao.AppProfileDao
import app.server.dao.InterviewDao
import com.bramelor.newlassov2.model.AppProfile
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import app.server.RetrofitFactory
import java.util.Calendar
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class SplashViewModel : BaseViewModel() {

    var remoteRepository: InterviewService? = null
    var localRepository: AppVersionApi? = null
    var listener: SplashNavigator? = null

    /**
     * Set on every call. When it is non-null, onRedirect is called instead of the local-data
     * check.
     */
    var redirectUrl: String? = null
    /**
     * Shared by every callback below. The version responses and the timer call getAndIncrement,
     * and the value read decides whether they act; the server error acts, and counts, only on 0.
     */
    var attemptCounter = AtomicInteger(0)

    /**
     * Disposed and replaced each time polling is scheduled.
     */
    private var timer: Disposable? = null

    /**
     * With an initial delay of 0, 15 ticks arrive at 0, 100 … 1400 ms, so completion comes just
     * after about 1.4 s.
     */
    private val maxAttempts = 15L
    private val pollIntervalMs = 100L

    /**
     * Written only by the localRepository success. A null or "" value parses to 0, so the timer
     * path then lets the user proceed.
     */
    var latestVersion: String? = ""

    interface SplashNavigator {
        fun onRequestFailed()
        fun onNoLocalData()
        fun onRedirect(payload: String)
        fun onHasLocalData()
        fun onUpdateRequired()
    }

    /**
     * Failures of the localRepository request are ignored; the remote request can still report.
     */
    object ErrorConsumer : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
        }
    }

    /**
     * Tick values carry nothing; only the completion of the interval matters.
     */
    object TickConsumer : Consumer<Long> {
        override fun accept(t: Long) {
        }
    }

    @SuppressLint("CheckResult")
    fun checkAppVersion(redirectUrlParam: String? = null) {

        val startTime = Calendar.getInstance().time

        val appId = "android"
        val profile = AppProfileDao.companion.getInstance().loadAppProfile()

        applyDebugFlag()

        redirectUrl = redirectUrlParam

        // Each call starts a fresh counter, so every launch check arbitrates from 0.
        attemptCounter = AtomicInteger(0)
        AppProfile.domainType = ApiEnvironment.GLOBAL

        // The second request runs only when BuildConfig.APK is false.
        if(!BuildConfig.APK){
            localRepository?.getAppVersion(appId, "CN")?.let { RetrofitFactory.handleResult(it) }?.subscribe({ response ->
                response.code.let { code ->
                    if (code == ApiResponse.SUCCESS_CODE) {
                        // Only a success counted first starts polling. If the remote reply or
                        // error came earlier, the counter is at least 1 and no timer starts.
                        if (attemptCounter.getAndIncrement() == 0) {

                            val endTime = Calendar.getInstance().time
                            val diff = Math.abs(endTime.time - startTime.time)

                            latestVersion = response?.result?.version

                            schedulePolling()
                        }
                    }
                }
            }, ErrorConsumer)
        }

        remoteRepository?.getAppVersion(appId)?.let { RetrofitFactory.handleResult(it) }?.subscribe({ response ->

            if (attemptCounter.getAndIncrement() == 2) {
                return@subscribe
            }

            applyDebugFlag()

            val code = response.code

            // A non-success code reports onRequestFailed and skips the version check.
            if (code != ApiResponse.SUCCESS_CODE) {
                listener?.onRequestFailed()
                return@subscribe
            }

            val endTime = Calendar.getInstance().time
            val diff = Math.abs(endTime.time - startTime.time)

            // "1.0.20" becomes 001000020, i.e. 1000020. Equal versions pass, and so does a
            // missing or malformed server version.
            val currentAS = parseVersionCode("1.0.20")
            val serverAS = parseVersionCode(response?.result?.version ?: "")

            // check the app version
            if (currentAS >= serverAS) {
                if (redirectUrl == null) {

                    val interviews = InterviewDao.companion.getInstance().listActiveInterviews()

                    if (interviews.size > 0) {
                        listener?.onHasLocalData()
                    } else {
                        listener?.onNoLocalData()
                    }
                } else {
                    listener?.onRedirect(redirectUrl!!)
                }
            } else {
                listener?.onUpdateRequired()
            }
        }, { error ->
            if (attemptCounter.compareAndSet(0, 1)) {
                listener?.onRequestFailed()
            }
        })
    }

    /**
     * Runs the launch check with no redirect URL.
     */
    fun startDefault() = checkAppVersion()

    private fun applyDebugFlag() {
        // Sets beCNUser to the build's APK flag.
        AppProfile.beCNUser = BuildConfig.APK
    }

    private fun markLaunched() {
        // The timer path sets beCNUser to true whatever the build flag is.
        AppProfile.beCNUser = true
    }

    /**
     * Each of the first three dot-separated parts is padded to at least three digits. Fewer than
     * three numeric parts, or an empty string, gives 0.
     */
    private fun parseVersionCode(version: String): Int = runCatching {
        val parts = version.split(".")
        // A part above 999 keeps all of its digits, e.g. "1.1000.0" gives 0011000000, i.e.
        // 11000000. A result beyond Int range fails toInt and also gives 0.
        val formatted = "%03d%03d%03d".format(
            parts[0].toInt(), parts[1].toInt(), parts[2].toInt()
        )
        formatted.toInt()
    }.getOrDefault(0)

    private fun schedulePolling() {
        timer?.dispose()
        timer = Observable.interval(0L, pollIntervalMs, TimeUnit.MILLISECONDS)
            .take(maxAttempts)
            .doOnComplete {

                // This acts only when the counter reads 1: a local success was counted and no
                // remote reply has been.
                if (attemptCounter.getAndIncrement() != 1) {
                    return@doOnComplete
                }

                markLaunched()

                val versionCode = parseVersionCode("1.0.20")
                val localVC = parseVersionCode(latestVersion ?: "")
                // Compares the built-in version with latestVersion from the localRepository reply.
                var canProceed = versionCode >= localVC

                if (canProceed) {
                    if (redirectUrl == null) {
                        val interviews = InterviewDao.companion.getInstance().listActiveInterviews()
                        if (interviews.size > 0) {
                            listener?.onHasLocalData()
                        } else {
                            listener?.onNoLocalData()
                        }
                    } else {
                        listener?.onRedirect(redirectUrl!!)
                    }
                } else {
                    listener?.onUpdateRequired()
                }
            }
            .subscribe(TickConsumer)
    }
}
