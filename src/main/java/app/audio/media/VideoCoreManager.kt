/*
 * Runs the camera preview and video recording, and publishes a sound level for the recording on
 * stateRelay. init creates the camera controller once. startPreview and startRecording each build
 * an RxJava chain that opens the camera, sizes the preview texture, creates a capture session and
 * then starts preview or face detection. Each step of the chain emits false at once if the step
 * before it emitted false. prepare starts the recorder only when it is prepared and the camera is
 * previewing, then feeds amplitude readings into stateRelay. awaitRelease pauses the preview and
 * stops the recorder; release closes both and drops the recorder.
 */
package app.audio.media

import android.annotation.TargetApi
import android.content.Context
import android.hardware.camera2.CameraManager
import android.os.Build
import android.view.Surface
import android.view.WindowManager
import com.jakewharton.rxrelay2.BehaviorRelay
import com.bramelor.newlassov2.core.view.UICameraPreviewView
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import java.io.IOException
import java.util.concurrent.TimeUnit

@TargetApi(Build.VERSION_CODES.M)
class VideoCoreManager : RecorderController {

    /**
     * Stays null until init runs, and while it is null startRecording and startPreview emit only
     * false.
     */
    private var camera: CameraController? = null
    /**
     * A BehaviorRelay seeded with 0, so a new subscriber gets 0 at once before prepare publishes
     * any level.
     */
    private val stateRelay = BehaviorRelay.createDefault(0)
    /**
     * startRecording replaces this with a new SurfaceRecorder on each call, and release sets it to
     * null. While it is null, isRecording is false and prepare does nothing.
     */
    private var recorder: SurfaceRecorder? = SurfaceRecorder()
    /**
     * Holds the amplitude-poll subscription from prepare. awaitRelease and releaseResources
     * dispose it.
     */
    private var disposable: Disposable? = null
    private var savePath: String = ""

    /**
     * The camera field is not cleared here, so a later init keeps the same controller instead of
     * creating a new one.
     */
    private fun releaseResources() {
        camera?.closeCamera()
        recorder?.release()
        disposable?.dispose()
    }

    fun init(context: Context) {
        // Locking on the instance means concurrent calls create only one controller. The display
        // rotation is therefore taken once, at the first successful init.
        synchronized(this) {
            if (camera == null) {
                camera = CameraController(context.getSystemService(Context.CAMERA_SERVICE) as CameraManager).apply {
                    setDisplayRotation((context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation)
                }
            }
        }
    }

    override fun isRecording(): Boolean {
        return recorder?.status == AbstractRecorder.RecorderStatus.RECORDING
    }

    /**
     * awaitRelease puts the camera in this state through pausePreview. startRecording then resumes
     * the open camera instead of reopening it.
     */
    private fun isPaused(): Boolean {
        return camera?.state == CameraController.CameraState.PREIVEWING_PAUSE
    }

    override fun getLastFace(): FaceRegion {
        // When no camera exists, a FaceRegion(null, 0) is returned instead of null.
        return camera?.lastFace ?: FaceRegion(null, 0)
    }

    override fun prepare() {
        if (recorder?.status == AbstractRecorder.RecorderStatus.PREPARED &&
                camera?.state == CameraController.CameraState.PREIVEWING) {

            // The recorder is started before the subscription, so isRecording is already true when
            // the loop first checks it on the io thread.
            recorder?.start()
            // polls the recorder amplitude every 60 ms while recording
            disposable = Observable.create(ObservableOnSubscribe<Int> {
                // Ends when recording stops or the sleep throws. A final 0 and onComplete() follow unless
                // it.isDisposed is true.
                while (isRecording()) {
                    if (it.isDisposed) {
                        return@ObservableOnSubscribe
                    }
                    // Falls back to 0 if the recorder has been set to null in the meantime.
                    it.onNext(recorder?.let { recorder -> recorder.maxAmplitude } ?: 0)
                    try {
                        Thread.sleep(60)
                    } catch (ex: Exception) {
                        break
                    }
                }

                if (it.isDisposed) {
                    return@ObservableOnSubscribe
                }
                it.onNext(0)
                it.onComplete()
            })
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .throttleLatest(60, TimeUnit.MILLISECONDS)
                    .subscribe(Consumer<Int> {
                        // Converts amplitude to a log level: 32767 gives 90, 100 gives 40. An
                        // amplitude of 0 publishes 0 instead of log10(0), which is negative
                        // infinity.
                        stateRelay.accept(if (it > 0) (20 * Math.log10(it.toDouble())).toInt() else 0)
                    })
        }
    }

    override fun getStateRelay(): BehaviorRelay<Int> {
        return stateRelay
    }

    /**
     * The camera stays open and paused and the recorder object is kept, so a later startRecording
     * takes the isPaused branch.
     */
    override fun awaitRelease() {
        camera?.run {
            pausePreview()
        }
        recorder?.stop()
        disposable?.dispose()
    }

    /**
     * Setting recorder to null makes isRecording false and prepare a no-op. startRecording still
     * creates a new recorder.
     */
    override fun release() {
        releaseResources()
        recorder = null
    }

    @Throws(IOException::class)
    override fun startRecording(savePath: String, previewTo: UICameraPreviewView): Observable<Boolean> {
        this.savePath = savePath
        // Without init(context) there is no camera and the result is Observable.just(false).
        return camera?.let { camera ->
            recorder?.release()
            // Each call gets a new recorder, and any earlier one is released first.
            val surfaceRecorder = SurfaceRecorder()
            recorder = surfaceRecorder
            // The recorder emits its input Surface. PreviewSurfaceMapper adds that Surface to the
            // session next to the preview texture.
            val observable = surfaceRecorder.startSurfaceRecording(
                    savePath,
                    camera.videoSize,
                    camera.sensorOrientation,
                    (previewTo.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
            )
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .flatMap(PreviewSurfaceMapper(previewTo, camera))
            // When paused, the camera is still open, so the session is rebuilt with both surfaces
            // and preview resumes. Otherwise the camera is closed, reopened, and the recorder
            // chain starts only once the open succeeds.
            if (isPaused()) {
                observable.flatMap(ResumeRecordingMapper(camera))
            } else {
                camera.closeCamera()
                camera.openCamera2()
                        .flatMap(OpenCameraMapper(observable))
                        .flatMap(StartPreviewMapper(camera))
            }
        } ?: Observable.just(false)
    }

    override fun startPreview(previewTo: UICameraPreviewView, recording: Boolean): Observable<Boolean> {
        return camera?.let { camera ->
            camera.setSurfaces(arrayListOf(Surface(previewTo.surfaceTexture)))
            camera.openCamera2()
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .flatMap(PreviewSizeMapper(previewTo, camera))
                    .flatMap(RecordingModeMapper(recording, camera))
        } ?: Observable.just(false)
    }

    /**
     * On true, restarts the preview of the already-open camera after the new session is created.
     */
    private class ResumeRecordingMapper(private val camera: CameraController) : Function<Boolean, Observable<Boolean>> {
        override fun apply(opened: Boolean): Observable<Boolean> {
            return if (opened) {
                camera.startPreview()
            } else {
                Observable.just(false)
            }
        }
    }

    /**
     * Through flatMap, the recorder chain is subscribed only after the camera reports that it is
     * open.
     */
    private class OpenCameraMapper(private val observable: Observable<Boolean>) : Function<Boolean, Observable<Boolean>> {
        override fun apply(opened: Boolean): Observable<Boolean> {
            return if (opened) {
                observable
            } else {
                Observable.just(false)
            }
        }
    }

    /**
     * Starts the preview once the session chain from OpenCameraMapper emits true.
     */
    private class StartPreviewMapper(private val camera: CameraController) : Function<Boolean, Observable<Boolean>> {
        override fun apply(opened: Boolean): Observable<Boolean> {
            return if (opened) {
                camera.startPreview()
            } else {
                Observable.just(false)
            }
        }
    }

    /**
     * With no surface texture, it emits false and creates no session. Otherwise the buffer and
     * view sizes are set first, and the texture goes ahead of the recorder surface in the
     * session's surface list.
     */
    private class PreviewSurfaceMapper(private val previewTo: UICameraPreviewView, private val camera: CameraController) : Function<Surface, Observable<Boolean>> {
        override fun apply(surface: Surface): Observable<Boolean> {
            return if (previewTo.surfaceTexture == null) {
                Observable.just(false)
            } else {
                previewTo.surfaceTexture.setDefaultBufferSize(camera.previewSize.width, camera.previewSize.height)
                previewTo.setPreviewSize(camera.previewSize.width, camera.previewSize.height)
                camera.setSurfaces(arrayListOf(Surface(previewTo.surfaceTexture), surface))
                camera.createPreviewSession()
            }
        }
    }

    /**
     * Sizes the texture buffer and the view to the camera preview size before it creates the
     * session.
     */
    private class PreviewSizeMapper(private val previewTo: UICameraPreviewView, private val camera: CameraController) : Function<Boolean, Observable<Boolean>> {
        override fun apply(opened: Boolean): Observable<Boolean> {
            return if (opened) {
                previewTo.surfaceTexture.setDefaultBufferSize(camera.previewSize.width, camera.previewSize.height)
                previewTo.setPreviewSize(camera.previewSize.width, camera.previewSize.height)
                camera.createPreviewSession()
            } else {
                Observable.just(false)
            }
        }
    }

    private class RecordingModeMapper(private val recording: Boolean, private val camera: CameraController) : Function<Boolean, Observable<Boolean>> {
        override fun apply(opened: Boolean): Observable<Boolean> {
            return if (opened) {
                // In recording mode it starts face detection instead of the plain preview.
                if (recording) {
                    camera.startFaceDetection()
                } else {
                    camera.startPreview()
                }
            } else {
                Observable.just(false)
            }
        }
    }

    companion object {

        const val TAG = "LassoVideoCoreManager"

        /**
         * Kotlin's default lazy is synchronized, so every thread gets the same instance.
         */
        private val instance: Lazy<VideoCoreManager> = lazy { VideoCoreManager() }

        fun getInstance(): VideoCoreManager {
            return instance.value
        }
    }
}
