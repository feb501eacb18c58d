package app.audio.media

import android.annotation.TargetApi
import android.content.Context
import android.hardware.camera2.CameraManager
import android.os.Build
import android.view.Surface
import android.view.WindowManager
import com.jakewharton.rxrelay2.BehaviorRelay
import com.bramelor.newlassov2.core.view.UICameraPreviewView
import g.b.c.c_2
import g.b.f.g_2
import g.b.f.o
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Shared through getInstance(). Owns the camera controller, the current recorder and the level
 * stream behind stateRelay.
 */
@TargetApi(Build.VERSION_CODES.M)
class VideoCoreManager : RecorderController {

    private var camera: CameraController? = null
    private val stateRelay = BehaviorRelay.n8(0)
    private var recorder: SurfaceRecorder? = SurfaceRecorder()
    private var disposable: c_2? = null
    private var savePath: String = ""

    /**
     * Closes and releases without clearing camera or disposable, so those references stay set
     * afterwards.
     */
    private fun releaseResources() {
        camera?.closeCamera()
        recorder?.release()
        disposable?.h()
    }

    fun init(context: Context) {
        // Guarded so concurrent callers cannot create two controllers. Display rotation is read
        // only when the controller is first created.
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

    private fun isPaused(): Boolean {
        return camera?.state == CameraController.CameraState.PREIVEWING_PAUSE
    }

    override fun getRecorderState(): FaceRegion {
        return camera?.lastFace ?: FaceRegion(null, 0)
    }

    /**
     * Does nothing unless the recorder is PREPARED and the camera is previewing; disposable is
     * then left unchanged.
     */
    override fun prepare() {
        if (recorder?.status == AbstractRecorder.RecorderStatus.PREPARED &&
                camera?.state == CameraController.CameraState.PREIVEWING) {

            recorder?.start()
            // polls the recorder amplitude every 60 ms while recording
            disposable = Observable.t1(ObservableOnSubscribe<Int> {
                // Ends when recording stops or the sleep throws. A final 0 and b() follow unless
                // it.e() is true.
                while (isRecording()) {
                    if (it.e()) {
                        return@ObservableOnSubscribe
                    }
                    // A null recorder reports 0.
                    it.i(recorder?.let { recorder -> recorder.maxAmplitude } ?: 0)
                    try {
                        Thread.sleep(60)
                    } catch (ex: Exception) {
                        break
                    }
                }

                if (it.e()) {
                    return@ObservableOnSubscribe
                }
                it.i(0)
                it.b()
            })
                    .K5(g.b.m.b.d())
                    .w6(60, TimeUnit.MILLISECONDS)
                    .F5(g_2<Int> {
                        // Converts amplitude to a log level: 32767 gives 90, 100 gives 40. An
                        // amplitude of 0 gives log10 = -Infinity, and toInt() turns that into
                        // Int.MIN_VALUE.
                        stateRelay.c((20 * Math.log10(it.toDouble())).toInt())
                    })
        }
    }

    override fun getStateRelay(): BehaviorRelay<Int> {
        return stateRelay
    }

    /**
     * The preview is paused rather than the camera closed, so the next startRecording() sees
     * isPaused() and resumes without reopening.
     */
    override fun awaitRelease() {
        camera?.run {
            pausePreview()
        }
        recorder?.stop()
        disposable?.h()
    }

    /**
     * Keeps the camera controller, so startRecording() still works and builds a new recorder.
     * prepare() is a no-op until then, because a null status never equals PREPARED.
     */
    override fun init() {
        releaseResources()
        recorder = null
    }

    @Throws(IOException::class)
    override fun startRecording(savePath: String, previewTo: UICameraPreviewView): Observable<Boolean> {
        this.savePath = savePath
        // Without init(context) there is no camera and the result is Observable.n3(false).
        return camera?.let { camera ->
            recorder?.release()
            val surfaceRecorder = SurfaceRecorder()
            recorder = surfaceRecorder
            val observable = surfaceRecorder.startSurfaceRecording(
                    savePath,
                    camera.videoSize,
                    camera.sensorOrientation,
                    (previewTo.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
            )
                    .c4(g.b.a.e.a.b())
                    .m2(PreviewSurfaceMapper(previewTo, camera))
            // From a paused preview, the open camera resumes. Otherwise it is closed and reopened,
            // then the recording chain runs, then preview starts.
            if (isPaused()) {
                observable.m2(ResumeRecordingMapper(camera))
            } else {
                camera.closeCamera()
                camera.openCamera2()
                        .m2(OpenCameraMapper(observable))
                        .m2(StartPreviewMapper(camera))
            }
        } ?: Observable.n3(false)
    }

    override fun startPreview(previewTo: UICameraPreviewView, recording: Boolean): Observable<Boolean> {
        return camera?.let { camera ->
            camera.setSurfaces(arrayListOf(Surface(previewTo.surfaceTexture)))
            camera.openCamera2()
                    .c4(g.b.a.e.a.b())
                    .m2(PreviewSizeMapper(previewTo, camera))
                    .m2(RecordingModeMapper(recording, camera))
        } ?: Observable.n3(false)
    }

    private class ResumeRecordingMapper(private val camera: CameraController) : o<Boolean, Observable<Boolean>> {
        override fun a(opened: Boolean): Observable<Boolean> {
            return if (opened) {
                camera.startPreview()
            } else {
                Observable.n3(false)
            }
        }
    }

    private class OpenCameraMapper(private val observable: Observable<Boolean>) : o<Boolean, Observable<Boolean>> {
        override fun a(opened: Boolean): Observable<Boolean> {
            return if (opened) {
                observable
            } else {
                Observable.n3(false)
            }
        }
    }

    private class StartPreviewMapper(private val camera: CameraController) : o<Boolean, Observable<Boolean>> {
        override fun a(opened: Boolean): Observable<Boolean> {
            return if (opened) {
                camera.startPreview()
            } else {
                Observable.n3(false)
            }
        }
    }

    private class PreviewSurfaceMapper(private val previewTo: UICameraPreviewView, private val camera: CameraController) : o<Surface, Observable<Boolean>> {
        override fun a(surface: Surface): Observable<Boolean> {
            // Without a surface texture, no session is created and false is emitted.
            return if (previewTo.surfaceTexture == null) {
                Observable.n3(false)
            } else {
                previewTo.surfaceTexture.setDefaultBufferSize(camera.previewSize.width, camera.previewSize.height)
                previewTo.setPreviewSize(camera.previewSize.width, camera.previewSize.height)
                // Registers the preview and the recorder surface together so one session feeds
                // both.
                camera.setSurfaces(arrayListOf(Surface(previewTo.surfaceTexture), surface))
                camera.createPreviewSession()
            }
        }
    }

    private class PreviewSizeMapper(private val previewTo: UICameraPreviewView, private val camera: CameraController) : o<Boolean, Observable<Boolean>> {
        override fun a(opened: Boolean): Observable<Boolean> {
            return if (opened) {
                previewTo.surfaceTexture.setDefaultBufferSize(camera.previewSize.width, camera.previewSize.height)
                previewTo.setPreviewSize(camera.previewSize.width, camera.previewSize.height)
                camera.createPreviewSession()
            } else {
                Observable.n3(false)
            }
        }
    }

    private class RecordingModeMapper(private val recording: Boolean, private val camera: CameraController) : o<Boolean, Observable<Boolean>> {
        override fun a(opened: Boolean): Observable<Boolean> {
            return if (opened) {
                // While recording, face detection starts instead of plain preview.
                if (recording) {
                    camera.startFaceDetection()
                } else {
                    camera.startPreview()
                }
            } else {
                Observable.n3(false)
            }
        }
    }

    companion object {

        const val TAG = "LassoVideoCoreManager"

        /**
         * Lazy initialisation is synchronized by default, so only one instance is ever created.
         */
        private val instance: Lazy<VideoCoreManager> = lazy { VideoCoreManager() }

        fun getInstance(): VideoCoreManager {
            return instance.value
        }
    }
}
