/*
 * Drives the deprecated android.hardware.Camera API. It opens the front-facing camera, configures
 * it, streams a preview into a UICameraPreviewView and keeps the latest detected face in screen
 * coordinates. open() must succeed first: it picks the camera, chooses the preview and video
 * sizes, applies parameters, and installs the error and face-detection listeners. startPreview or
 * startPreviewWithFaceDetection then attach the preview texture. A one-permit semaphore serializes
 * open, close and pausePreview, and state records the current phase. The Observables do their work
 * on a new thread only when subscribed.
 */
package app.lasso.camera

import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.hardware.Camera
import android.view.Surface
import app.audio.media.FaceRegion
import com.bramelor.newlassov2.RootApplication
import com.bramelor.newlassov2.core.view.UICameraPreviewView
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

@SuppressWarnings("deprecation")
class LassoCamera {
    enum class CameraState {
        ERROR, PREIVEWING, PREIVEWING_PAUSE, CLOSED
    }

    private var cameraId: Int = 0

    /**
     * Read when open() runs and on every face callback, so it should hold the current display
     * rotation before open() is subscribed.
     */
    var displayRotation = -1

    var camera: Camera? = null
        private set

    /**
     * Single permit: open() waits at most 5 seconds for it, while close() and pausePreview() block
     * until it is free.
     */
    private val cameraLock = Semaphore(1)

    var state: CameraState = CameraState.CLOSED
        private set

    private lateinit var previewSize: Camera.Size

    /**
     * Assigned only inside open(); reading it before a successful open throws
     * UninitializedPropertyAccessException.
     */
    lateinit var videoSize: Camera.Size

    var orientation: Int = 0
        private set

    private var faceDetectionEnabled = false

    /**
     * Starts with a null rect and time 0. Callbacks with no faces leave it unchanged, so it holds
     * the last face seen until a new one arrives.
     */
    var lastFace: FaceRegion = FaceRegion(null, 0L)
        private set

    // Camera face coordinates run from -1000 to 1000; map them onto the screen.
    private fun mapFaceRect(rect: Rect, displayRotation: Int, cameraOrientation: Int): RectF {
        val matrix = Matrix()
        // An orientation of 270 gets a horizontal mirror before the rotation, so the mapped rect
        // matches the mirrored on-screen image.
        if (cameraOrientation == 270) {
            matrix.setScale(-1F, 1F)
        }

        val info = Camera.CameraInfo()
        Camera.getCameraInfo(cameraId, info)
        // Rotates by the same angle that open() passes to setDisplayOrientation.
        matrix.postRotate(CameraRotation.getDisplayOrientation(info, displayRotation).toFloat())

        val screen = RootApplication.screenSize
        // Scale then shift maps -1000..1000 onto 0..size. With a screen 1080 wide, x=-1000 gives
        // -540+540=0 and x=0 gives 540, the centre.
        matrix.postScale((screen.width) / 2000F, (screen.height) / 2000F)
        matrix.postTranslate((screen.width) / 2F, (screen.height) / 2F)

        val out = RectF()
        matrix.mapRect(out, RectF(rect))
        return out
    }

    fun startPreview(preview: UICameraPreviewView) : Observable<Boolean> {
        return Observable.create(ObservableOnSubscribe<Boolean> { emiter ->
            try {
                // A camera that was never opened, or was closed, emits false and completes without
                // touching the texture.
                val cam = camera ?: run {
                    emiter.onNext(false)
                    emiter.onComplete()
                    return@ObservableOnSubscribe
                }
                cam.setPreviewTexture(preview.surfaceTexture)
                cam.startPreview()
                state = CameraState.PREIVEWING
                emiter.onNext(true)
            } catch (ex: Exception) {
                camera?.release()
                ex.printStackTrace()
                emiter.onNext(false)
            }
            // Reached after both success and the catch; the early-return path completes on its
            // own.
            emiter.onComplete()
        }).subscribeOn(Schedulers.newThread())
    }

    fun startPreviewWithFaceDetection(preview: UICameraPreviewView) : Observable<Boolean> {
        return startPreview(preview).map { suc ->
            try {
                // faceDetectionEnabled comes from open(), so detection starts only when the device
                // reports it can find at least one face.
                if (suc && faceDetectionEnabled)
                    camera?.startFaceDetection()
            } catch (ex: Exception) {
                camera?.release()
                // A failure to start detection turns an otherwise successful preview into a false
                // result.
                state = CameraState.ERROR
                return@map false
            }
            suc
        }
    }

    fun close() {
        cameraLock.acquire()
        try {
            // stopPreview is called only in a previewing state; state becomes CLOSED in finally
            // even if stopping or releasing throws.
            if (state == CameraState.PREIVEWING || state == CameraState.PREIVEWING_PAUSE)
                camera?.stopPreview()
            camera?.release()
            camera = null
        } catch (ex: Exception){
            camera?.release()
        } finally {
            cameraLock.release()
            state = CameraState.CLOSED
        }
    }

    fun open() : Observable<Boolean> {
        // An active or paused camera is reported as open without reopening it; CLOSED and ERROR
        // fall through to a full open.
        if (state == CameraState.PREIVEWING_PAUSE || state == CameraState.PREIVEWING)
            return Observable.just(true)

        return Observable.create(ObservableOnSubscribe<Boolean> { emiter ->

            if (!cameraLock.tryAcquire(5000, TimeUnit.MILLISECONDS))
                // Throwing inside Observable.create delivers this to the subscriber's onError
                // instead of emitting false.
                throw RuntimeException("Time out waiting to lock camera opening.")

            try {
                val n = Camera.getNumberOfCameras()
                if(n >= 0)
                    // The first front-facing camera wins; if none exists, cameraId keeps its
                    // previous value, initially 0.
                    for (i in 0 until n) {
                        val cameraInfo = Camera.CameraInfo()
                        Camera.getCameraInfo(i, cameraInfo)

                        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) { //frontFacing camera
                            cameraId = i
                            break
                        }
                    }

                camera = Camera.open(cameraId)
                val cam = camera ?: run {
                    emiter.onNext(false)
                    emiter.onComplete()
                    return@ObservableOnSubscribe
                }

                val param = cam.parameters
                previewSize = PreviewSizePicker.chooseForScreen(param.supportedPreviewSizes.toTypedArray())
                // When the device lists no separate video sizes, the preview sizes are offered
                // instead.
                videoSize = PreviewSizePicker.chooseForPreview(previewSize, (param.supportedVideoSizes ?: param.supportedPreviewSizes).toTypedArray())

                param.setPreviewSize(previewSize.width, previewSize.height)
                param.zoom = 0
                if (param.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                    param.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
                if (param.supportedWhiteBalance?.contains(Camera.Parameters.WHITE_BALANCE_AUTO) == true)
                    param.whiteBalance = Camera.Parameters.WHITE_BALANCE_AUTO

                faceDetectionEnabled = (param.maxNumDetectedFaces > 0)
                // The changed values take effect only once the parameters object is assigned back
                // to the camera.
                cam.parameters = param

                val info = Camera.CameraInfo()
                Camera.getCameraInfo(cameraId, info)
                // Stored so the face listener can decide whether to mirror.
                orientation = info.orientation
                cam.setDisplayOrientation(CameraRotation.getDisplayOrientation(info, displayRotation))

                cam.setErrorCallback(object : Camera.ErrorCallback{
                    override fun onError(i: Int, camera: Camera?) {
                        // Only marks the state; the camera is not released here.
                        state = CameraState.ERROR
                    }
                })
                cam.setFaceDetectionListener(object : Camera.FaceDetectionListener{
                    override fun onFaceDetection(faces: Array<out Camera.Face>?, camera: Camera?) {
                        if (faces != null && faces.isNotEmpty()) {
                            // Only the first reported face is kept.
                            val face = faces[0]

                            val mapped = mapFaceRect(face.rect, displayRotation, orientation)
                            val time = System.currentTimeMillis()
                            lastFace = FaceRegion(mapped, time)
                        }
                    }
                })
                emiter.onNext(true)
                emiter.onComplete()
            } catch (ex: Exception) {
                ex.printStackTrace()
                // Releases the camera and emits false; the lock is still freed in finally.
                camera?.release()
                emiter.onNext(false)
                emiter.onComplete()
                state = CameraState.ERROR
            } finally {
                cameraLock.release()
            }

        }).subscribeOn(Schedulers.newThread())
    }

    fun pausePreview(){
        cameraLock.acquire()
        try {
            // Errors from stopping face detection are ignored so the preview can still be stopped.
            camera?.stopFaceDetection()
        } catch (ex: Exception){

        }
        try {
            camera?.stopPreview()
            // PREIVEWING_PAUSE makes a later open() return true at once without reopening the
            // camera.
            state = CameraState.PREIVEWING_PAUSE
        }
        catch (ex: Exception){
            camera?.release()
            state = CameraState.ERROR
        }
        finally {
            cameraLock.release()
        }

    }


    companion object {

        const val TAG = "LassoCompatibleCamera"
    }
}
