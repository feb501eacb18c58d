package com.bramelor.newlassov2.viewModel

import android.graphics.RectF
import app.audio.media.FaceRegion
import com.jakewharton.rxrelay2.BehaviorRelay
import g.b.a.e.a
import g.b.c.c_2
import g.b.f.g_2
import g.b.m.b
import io.reactivex.Observable
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Runs a face check and then a microphone check. faceDetectedRelay, failedRelay, micCheckingRelay
 * and successRelay report each stage.
 */
class EnvironmentViewModel : BaseVideoViewModel() {
    private var sampleDisposable: c_2? = null

    private var consecutiveHits = 0
    private var missCount = 0
    private var lastLevel: Int = 0

    /**
     * The loop stops when consecutiveHits exceeds 2, which is the third hit in a row.
     */
    private val maxConsecutiveHits = 2
    /**
     * Polls are 500 ms apart, so 30 misses take at least 15 s after the first 1 s wait.
     */
    private val maxMissCount = 30
    /**
     * 是否检测到人脸
     */
    val faceDetectedRelay: BehaviorRelay<Boolean> = BehaviorRelay.n8(false)

    /**
     * 人脸检测结束信号
     */
    val failedRelay: BehaviorRelay<Boolean> = BehaviorRelay.n8(false)

    /**
     * 成功状态
     */
    val successRelay: BehaviorRelay<Boolean> = BehaviorRelay.n8(false)

    /**
     * 人脸检测状态
     */
    val checkingRelay: BehaviorRelay<Boolean> = BehaviorRelay.n8(false)

    /**
     * 麦克风检测状态
     */
    val micCheckingRelay: BehaviorRelay<Boolean> = BehaviorRelay.n8(false)

    init {
        // 麦克风检测时，音量超过阈值即唤醒等待的检测线程
        volumeLevels.w6(120L, TimeUnit.MILLISECONDS)
            .c4(a.b())
            .F5(g_2<Int>{
                // Only levels above 50 set lastLevel and wake the waiting check thread. lastLevel
                // is written before the signal, so the waiter reads the new value.
                if (it != null && it > 50 && micCheckingRelay.o8()) {
                    lastLevel = it
                    lock.withLock {
                        levelChanged.signal()
                    }
                }
            })
    }

    override fun release() {
        super.release()
        sampleDisposable?.h()
        lock.withLock {
            // The signal wakes a check thread blocked in levelChanged.await, so it does not sit
            // out the one-hour timeout.
            levelChanged.signal()
        }
    }

    //region 人脸检测
    fun startFaceCheck(faceRectF: RectF) {
        checkingRelay.c(false)
        micCheckingRelay.c(false)
        failedRelay.c(false)
        successRelay.c(false)
        faceDetectedRelay.c(false)

        // The counters are reset so a new check does not inherit the previous run's hits or
        // misses.
        missCount = 0
        consecutiveHits = 0
        faceRectF.toString()
        sampleDisposable?.h()
        sampleDisposable = Observable
            .t1<Boolean> { emitter ->
                checkingRelay.c(true)
                try {
                    Thread.sleep(1000)
                    var recognition = FaceRegion(null, 0L)
                    while (missCount < maxMissCount) {
                        Thread.sleep(500)
                        // A null recorder throws here, and the catch below swallows it, ending the
                        // check.
                        val state = recorder!!.getRecorderState()
                        val region = state.region
                        if (region == null) {
                            missCount++
                            continue
                        }

                        // A timestamp of 0, or one equal to the last accepted frame, means no new
                        // frame and counts as a miss.
                        if (state.timestamp == 0L || state.timestamp == recognition.timestamp) {
                            faceDetectedRelay.c(false)
                            missCount++
                            continue
                        }

                        val fWidth = region.width()
                        val fHeight = region.height()

                        // A hit needs both sides above 128 and the region fully inside faceRectF.
                        // For example, a 200x120 region fails on its height.
                        if (!(fWidth <= 128 || fHeight <= 128) && faceRectF.contains(region)) {
                            faceDetectedRelay.c(true)
                            consecutiveHits++
                        } else {
                            faceDetectedRelay.c(false)
                            consecutiveHits = 0
                            missCount++
                        }


                        if (consecutiveHits > maxConsecutiveHits) {
                            break
                        }
                        recognition = state
                    }

                    if (emitter.e()) {
                        return@t1
                    }
                    checkingRelay.c(false)
                    // true reaches failedRelay whichever way the loop ended, by enough hits or by
                    // 30 misses.
                    failedRelay.c(true)
                    micCheckingRelay.c(true)
                    Thread.sleep(1200)

                    lock.withLock {
                        // Waits up to 3,600,000 ms, or one hour, unless a level above 50 or
                        // release() signals first.
                        levelChanged.await(3600000L, TimeUnit.MILLISECONDS)
                    }

                    // successRelay is left untouched when lastLevel is still 0 after the wait.
                    if (lastLevel > 0) {
                        micCheckingRelay.c(false)
                        successRelay.c(true)
                    }

                    stopVolumeMonitor()
                    volumeLevel.c(0)
                } catch (e: Exception) {
                }

                if (emitter.e()) {
                    return@t1
                }
                emitter.b()
            }
            .K5(b.d())
            .c4(a.b())
            .G5(NoOpBooleanConsumer, NoOpErrorConsumer)
    }

    private val lock = ReentrantLock()
    private val levelChanged = lock.newCondition()

    object NoOpBooleanConsumer : g_2<Boolean> {
        override fun c(b: Boolean?) {}
    }

    object NoOpErrorConsumer : g_2<Throwable> {
        override fun c(throwable: Throwable?) {}
    }
}
