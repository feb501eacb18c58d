/*
 * Wraps a camera and a video recorder behind RecorderController and publishes recording loudness
 * in decibels through stateRelay. initialize() must run first, because it sets the preferences and
 * the display rotation that later calls read. startRecording() opens the camera, builds the
 * CameraConfig that prepare() needs and starts the preview. prepare() then starts the recorder and
 * polls its amplitude on an io thread. awaitRelease() stops recording and pauses the preview,
 * while release() closes the camera and drops the recorder; the camera video size is copied into
 * AppProfile and saved at several of these steps.
 */
package app.lasso.camera

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.preference.PreferenceManager
import android.view.Surface
import android.view.WindowManager
import app.config.DisplayUtils
import app.audio.media.AbstractRecorder
import app.audio.media.FaceRegion
import app.audio.media.RecorderController
import com.jakewharton.rxrelay2.BehaviorRelay
import com.bramelor.newlassov2.core.view.UICameraPreviewView
import com.bramelor.newlassov2.model.AppProfile
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kotlin.math.log10

class VideoRecorderImpl : RecorderController {
    /**
     * A null recorder counts as not recording, so the polling loop in prepare() also stops after
     * release() clears it.
     */
    override fun isRecording(): Boolean
        = recorder?.status == AbstractRecorder.RecorderStatus.RECORDING
    override fun getLastFace(): FaceRegion
        = camera.lastFace
    /**
     * Replays the latest value to new subscribers and starts at 0. prepare() feeds it
     * 20·log10(amplitude), so an amplitude of 1000 becomes 60, and 0 or less becomes 0.
     */
    private val stateRelay: BehaviorRelay<Int> = BehaviorRelay.createDefault(0)
    override fun getStateRelay() = stateRelay
    /**
     * Replaced by startRecording() and set to null by release(), so every use goes through a safe
     * call.
     */
    private var recorder: CameraVideoRecorder? = CameraVideoRecorder()
    private var camera = LassoCamera()
    private lateinit var preference: SharedPreferences
    /**
     * Stays null until startRecording()'s camera.open() emits, and prepare() dereferences it with
     * !!.
     */
    private var recordingConfig: CameraConfig? = null
    private var disposable: Disposable? = null

    companion object {
        /**
         * The default lazy is synchronized, so concurrent first reads share one instance.
         */
        val instance by lazy { VideoRecorderImpl() }
        const val TAG = "VideoCoreImpl"
    }

    /**
     * Once the recorder is null, isRecording() is false and prepare()'s recorder calls do nothing
     * until startRecording() makes a new one.
     */
    override fun release() {
        disposable?.dispose()
        recorder?.release()
        camera.close()
        recorder = null
        disposable = null
    }

    /**
     * Throws if startRecording() has not yet built recordingConfig, or if initialize() has not set
     * preference.
     */
    override fun prepare() {
        recorder?.prepareWithCamera(recordingConfig!!)
        recorder?.start()

        // A non-positive dimension keeps the earlier AppProfile value, so a size not known yet
        // does not overwrite a saved one.
        if (camera.videoSize.height > 0) {
            AppProfile.videoHeight = camera.videoSize.height
        }
        if (camera.videoSize.width > 0) {
            AppProfile.videoWidth = camera.videoSize.width
        }
        if (AppProfile.videoWidth > 0 && AppProfile.videoHeight > 0) {
            val configEditor = preference.edit()
            configEditor.putInt("videoWidth", AppProfile.videoWidth)
            configEditor.putInt("videoHeight", AppProfile.videoHeight)
            // commit() writes synchronously on the calling thread.
            configEditor.commit()
        }

        // Emits the recorder amplitude every 60 ms while recording, then a final 0
        disposable = Observable.create(ObservableOnSubscribe<Int> {
            // The loop stops when recording ends or release() clears the recorder.
            while (isRecording) {
                if (it.isDisposed) return@ObservableOnSubscribe
                // A null recorder reports amplitude 0.
                it.onNext(recorder?.maxAmplitude ?: 0)
                try {
                    Thread.sleep(60)
                } catch (ex: Exception) {
                    // If the sleep is interrupted, the loop ends, but the size save and the final
                    // 0 below still run unless the emitter has been disposed.
                    break
                }
            }
            // Repeats the size save after recording, on the io thread, in case the camera size
            // changed while it ran.
            if (camera.videoSize.height > 0) {
                AppProfile.videoHeight = camera.videoSize.height
            }
            if (camera.videoSize.width > 0) {
                AppProfile.videoWidth = camera.videoSize.width
            }
            if (AppProfile.videoWidth > 0 && AppProfile.videoHeight > 0) {
                val configEditor = preference.edit()
                configEditor.putInt("videoWidth", AppProfile.videoWidth)
                configEditor.putInt("videoHeight", AppProfile.videoHeight)
                configEditor.commit()
            }

            if (it.isDisposed) return@ObservableOnSubscribe
            // A final 0 resets stateRelay to 0 dB once polling stops.
            it.onNext(0)
            it.onComplete()
        }).subscribeOn(Schedulers.io()).throttleLatest(60, TimeUnit.MILLISECONDS)
                .subscribe(Consumer<Int> {
                    // Amplitude converted to decibels
                    stateRelay.accept(if (it > 0) (log10(it.toDouble()) * 20).toInt() else 0)
                })

    }

    /**
     * The recorder reference and the LassoCamera are kept, so startPreview() can resume from the
     * paused state without reopening.
     */
    override fun awaitRelease() {
        disposable?.dispose()
        recorder?.stop()
        camera.pausePreview()
        recorder?.release()
    }

    /**
     * The returned stream emits whatever the camera's startPreview() emits, once for each emission
     * of camera.open().
     */
    override fun startRecording(savePath: String, previewTo: UICameraPreviewView): Observable<Boolean> {
        // A fresh recorder lets recording start again after release() has set it to null.
        recorder = CameraVideoRecorder()
        return this.camera.open().flatMap {
            val config = CameraConfig()
            config.camera = camera.camera
            config.rotationIndex = camera.displayRotation
            config.orientation = camera.orientation
            config.previewSize = camera.videoSize
            config.outputPath = savePath
            // The Surface is built on the preview view's texture, so each call records into the
            // given view.
            config.surface = Surface(previewTo.surfaceTexture)
            this.recordingConfig = config
            if (camera.videoSize.height > 0) {
                AppProfile.videoHeight = camera.videoSize.height
            }
            if (camera.videoSize.width > 0) {
                AppProfile.videoWidth = camera.videoSize.width
            }
            if (AppProfile.videoWidth > 0 && AppProfile.videoHeight > 0) {
                val configEditor = preference.edit()
                configEditor.putInt("videoWidth", AppProfile.videoWidth)
                configEditor.putInt("videoHeight", AppProfile.videoHeight)
                configEditor.commit()
            }
            //Calcular porcentaje de Previsualizacion.
            val DESIRED_SIZE_WIDTH = Resources.getSystem().getDisplayMetrics().widthPixels
            val DESIRED_SIZE_HEIGHT = Resources.getSystem().getDisplayMetrics().heightPixels
            val NEW_DESIRED_SIZE_HEIGHT = AppProfile.videoHeight
            val NEW_DESIRED_SIZE_WIDTH = AppProfile.videoWidth
            val scaleWidth = DESIRED_SIZE_WIDTH / NEW_DESIRED_SIZE_WIDTH * NEW_DESIRED_SIZE_HEIGHT
            val EXTRA_HEIGHT = DESIRED_SIZE_HEIGHT - 290
            val finalHeight = scaleWidth - EXTRA_HEIGHT
            val factorScale =
                NEW_DESIRED_SIZE_WIDTH / DESIRED_SIZE_WIDTH
            camera.startPreview(previewTo)
        }
    }

    override fun startPreview(previewTo: UICameraPreviewView, faceDetection: Boolean): Observable<Boolean> {
        // ERROR and CLOSED reopen the camera first, a paused preview restarts directly, and an
        // active preview is left as it is.
        return when (camera.state) {
            LassoCamera.CameraState.ERROR -> camera.open().flatMap { if (faceDetection) camera.startPreviewWithFaceDetection(previewTo) else camera.startPreview(previewTo) }
            LassoCamera.CameraState.CLOSED -> camera.open().flatMap { if (faceDetection) camera.startPreviewWithFaceDetection(previewTo) else camera.startPreview(previewTo) }
            LassoCamera.CameraState.PREIVEWING_PAUSE -> {
                if (faceDetection) camera.startPreviewWithFaceDetection(previewTo) else camera.startPreview(previewTo)
            }
            // Emits true without applying the faceDetection choice or the new previewTo view.
            LassoCamera.CameraState.PREIVEWING -> Observable.just(true)
        }
    }

    /**
     * Locked on the instance so concurrent calls don't interleave their writes to preference and
     * displayRotation.
     */
    fun initialize(context: Context) {
        synchronized(this) {
            preference = PreferenceManager.getDefaultSharedPreferences(context)
            AppProfile.maskRealHeight = DisplayUtils.dpToPx(context, 290f)
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val defaultDisplay = windowManager.getDefaultDisplay()
            // Read later by startRecording() into config.rotationIndex, so it reflects the
            // rotation at initialize() time.
            camera.displayRotation = defaultDisplay.rotation
        }

    }

}
