/*
 * Runs an environment check in two stages on a background thread. First it polls the recorder's
 * last detected face until a face fits the given frame often enough or too many samples fail. Then
 * it waits for the microphone to pick up a loud enough sound. Progress is published through five
 * relays. The stages meet through a lock condition: the worker waits on it, and both the throttled
 * volume subscription and release signal it.
 */
package com.bramelor.newlassov2.viewModel

import android.graphics.RectF
import app.audio.media.FaceRegion
import com.jakewharton.rxrelay2.BehaviorRelay
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.reactivex.Observable
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class EnvironmentViewModel : BaseVideoViewModel() {
    private var sampleDisposable: Disposable? = null

    /**
     * Counts qualifying face samples; it is reset only when a fresh face is too small or lies
     * outside the frame.
     */
    private var consecutiveHits = 0
    private var missCount = 0
    /**
     * Set only to a level above 50 seen during the microphone stage; a positive value after the
     * wait means success.
     */
    private var lastLevel: Int = 0

    /**
     * The loop breaks once consecutiveHits exceeds 2, so three qualifying samples are needed.
     */
    private val maxConsecutiveHits = 2
    /**
     * At one sample per 500 ms, 30 misses end face polling after at least 15 seconds plus the
     * initial 1 second.
     */
    private val maxMissCount = 30
    /**
     * 是否检测到人脸
     */
    val faceDetectedRelay: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)

    /**
     * 人脸检测结束信号
     */
    val failedRelay: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)

    /**
     * 成功状态
     */
    val successRelay: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)

    /**
     * 人脸检测状态
     */
    val checkingRelay: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)

    /**
     * 麦克风检测状态
     */
    val micCheckingRelay: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)

    /**
     * throttleLast keeps only the newest level in each 120 ms window, so the waiting thread is
     * signalled about eight times a second at most.
     */
    init {
        // 麦克风检测时，音量超过阈值即唤醒等待的检测线程
        volumeLevels.throttleLast(120L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<Int>{
                if (it != null && it > 50 && micCheckingRelay.value == true) {
                    lastLevel = it
                    lock.withLock {
                        levelChanged.signal()
                    }
                }
            })
    }

    /**
     * Signalling after disposal wakes a worker blocked in the microphone wait, so it does not sit
     * there for up to an hour.
     */
    override fun release() {
        super.release()
        sampleDisposable?.dispose()
        lock.withLock {
            levelChanged.signal()
        }
    }

    //region 人脸检测
    fun startFaceCheck(faceRectF: RectF) {
        checkingRelay.accept(false)
        micCheckingRelay.accept(false)
        failedRelay.accept(false)
        successRelay.accept(false)
        faceDetectedRelay.accept(false)

        // The counters are reset so a new check does not inherit the previous run's hits,
        // misses or loud level.
        missCount = 0
        consecutiveHits = 0
        lastLevel = 0
        faceRectF.toString()
        // Disposing the earlier stream makes its emitter report isDisposed, so that run returns at
        // its next check without publishing results.
        sampleDisposable?.dispose()
        sampleDisposable = Observable
            .create<Boolean> { emitter ->
                checkingRelay.accept(true)
                try {
                    Thread.sleep(1000)
                    var recognition = FaceRegion(null, 0L)
                    while (missCount < maxMissCount) {
                        Thread.sleep(500)
                        val state = recorder!!.getLastFace()
                        val region = state.region
                        if (region == null) {
                            missCount++
                            continue
                        }

                        // A zero or repeated timestamp means no new frame; it counts as a miss
                        // without resetting consecutiveHits.
                        if (state.timestamp == 0L || state.timestamp == recognition.timestamp) {
                            faceDetectedRelay.accept(false)
                            missCount++
                            continue
                        }

                        val fWidth = region.width()
                        val fHeight = region.height()

                        // Example: a 200x150 region inside faceRectF is a hit, while a 200x120
                        // region resets consecutiveHits and adds a miss.
                        if (!(fWidth <= 128 || fHeight <= 128) && faceRectF.contains(region)) {
                            faceDetectedRelay.accept(true)
                            consecutiveHits++
                        } else {
                            faceDetectedRelay.accept(false)
                            consecutiveHits = 0
                            missCount++
                        }


                        if (consecutiveHits > maxConsecutiveHits) {
                            break
                        }
                        recognition = state
                    }

                    if (emitter.isDisposed) {
                        return@create
                    }
                    // These are set whether the loop ended on hits or on misses, and they open the
                    // microphone stage.
                    checkingRelay.accept(false)
                    failedRelay.accept(true)
                    micCheckingRelay.accept(true)
                    Thread.sleep(1200)

                    // await releases the lock while waiting, up to 3,600,000 ms, for a signal from
                    // the init subscription or from release.
                    lock.withLock {
                        levelChanged.await(3600000L, TimeUnit.MILLISECONDS)
                    }

                    // A timeout, or a wake with no loud level recorded, leaves successRelay false.
                    if (lastLevel > 0) {
                        micCheckingRelay.accept(false)
                        successRelay.accept(true)
                    }

                    stopVolumeMonitor()
                    volumeLevel.accept(0)
                } catch (e: Exception) {
                }

                // Any exception in the try, such as an interrupted sleep, skips the remaining
                // steps and falls through to here.
                if (emitter.isDisposed) {
                    return@create
                }
                emitter.onComplete()
            }
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(NoOpBooleanConsumer, NoOpErrorConsumer)
    }

    private val lock = ReentrantLock()
    private val levelChanged = lock.newCondition()

    object NoOpBooleanConsumer : Consumer<Boolean> {
        override fun accept(b: Boolean) {}
    }

    object NoOpErrorConsumer : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {}
    }
}
