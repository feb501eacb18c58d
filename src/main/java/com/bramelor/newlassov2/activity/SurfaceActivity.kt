/*
 * Records a test video from the camera opened in onResume into MyTest.mp4, under the app's
 * external files directory, with the preview shown on a TextureView. When the texture becomes
 * available, the code configures the camera, starts the preview and prepares a MediaRecorder. A
 * button tap then starts recording, and onDestroy stops and releases the recorder and the camera.
 * The prepared and recording flags connect these steps. The camera must already be open when the
 * texture arrives; otherwise every camera?. call is skipped.
 */
package com.bramelor.newlassov2.activity

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.hardware.camera2.CameraManager
import android.media.MediaRecorder
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.bramelor.newlassov2.R
import app.audio.media.CameraController
import app.audio.media.SurfaceRecorder
import app.util.ViewExtensionsKt.clicksThrottledWithInterval
import java.io.File
import setImmersiveMode

class SurfaceActivity : AppCompatActivity() {
    private lateinit var cameraHelper: CameraController
    private lateinit var previewHelper: SurfaceRecorder
    private lateinit var surfaceView: SurfaceView
    private var surfaceHolder: SurfaceHolder? = null

    private lateinit var textureView: TextureView
    private var camera: Camera? = null
    private lateinit var mediaRecorder: MediaRecorder
    /**
     * Set only after prepare() succeeds; the button checks it before starting the recorder.
     */
    private var prepared = false
    /**
     * Set when recording starts. It blocks a second start and tells onDestroy whether stop() is
     * needed.
     */
    private var recording = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_surface)

        textureView = findViewById(R.id.texture)
        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureSizeChanged(
                surface: SurfaceTexture,
                width: Int,
                height: Int
            ) {
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
            }

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = true

            override fun onSurfaceTextureAvailable(
                surface: SurfaceTexture,
                width: Int,
                height: Int
            ) {
                try {
                    surface?.setDefaultBufferSize(1920, 1080)
                    // The parameters object is a copy; the edits take effect only when it is
                    // assigned back to the camera.
                    camera?.parameters?.let {
                        it.setVideoStabilization(false)
                        it.setPreviewSize(1920, 1080)
                        it.setZoom(0)
                        (it.supportedPreviewSizes ?: arrayListOf<Camera.Size>()).forEach {
                            val width = it.width
                        }
                        (it.supportedVideoSizes ?: arrayListOf<Camera.Size>()).forEach {
                            val width = it.width
                        }
                        camera?.parameters = it
                    }

                    // The preview is started first, and unlock() then hands the camera to
                    // MediaRecorder, which must happen before setCamera.
                    camera?.setPreviewTexture(surface)
                    camera?.startPreview()
                    // Rotates only the on-screen preview; the recorded file's rotation comes from
                    // setOrientationHint(270).
                    camera?.setDisplayOrientation(90)
                    camera?.unlock()

                    mediaRecorder = MediaRecorder()
                    mediaRecorder.setOrientationHint(270)
                    mediaRecorder.setCamera(camera)
                    // MediaRecorder needs this order: sources, then output format, then file, size
                    // and encoders, then prepare. A wrong order throws, and the catch below would
                    // leave prepared false.
                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
                    mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA)
                    mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                    mediaRecorder.setOutputFile(File(getExternalFilesDir(null), "MyTest.mp4").absolutePath)
                    mediaRecorder.setVideoSize(640, 480)
                    // 5 * 1024 * 1024 = 5,242,880 bits per second.
                    mediaRecorder.setVideoEncodingBitRate(5 * 1024 * 1024)
                    mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
                    mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                    mediaRecorder.prepare()
                    prepared = true
                } catch (e: Exception) {
                    // Any setup failure is only logged and leaves prepared false, so later taps do
                    // nothing.
                    e.printStackTrace()
                }
            }
        }

        cameraHelper = CameraController(getSystemService(Context.CAMERA_SERVICE) as CameraManager)
        previewHelper = SurfaceRecorder()

        surfaceView = findViewById(R.id.surface)
        surfaceView.holder.addCallback(SurfaceHolderCallback())
        surfaceView.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
        // Requests a fixed 1080x1920 buffer for the SurfaceView, regardless of the view's laid-out
        // size.
        surfaceView.holder.setFixedSize(1080, 1920)

        clicksThrottledWithInterval(findViewById<View>(R.id.btnRecordTest), 25000L).subscribe {
            // Needs the recorder prepared in onSurfaceTextureAvailable; a tap before that, after a
            // failed setup or while recording does nothing.
            if (!prepared || recording) return@subscribe
            mediaRecorder.start()
            recording = true

        }
    }

    override fun onResume() {
        super.onResume()
        // Re-applied on every resume.
        setImmersiveMode()
        // The camera stays open from the first resume until onDestroy releases it.
        if (camera == null) camera = Camera.open(1)
    }

    /**
     * Stopping finalizes the recorded file. stop() throws when no data was recorded yet, and that
     * is only logged.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            if (recording) mediaRecorder.stop()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // mediaRecorder is assigned only when the texture became available; without this check,
        // touching it would throw UninitializedPropertyAccessException.
        if (::mediaRecorder.isInitialized) mediaRecorder.release()
        // The camera is released after the recorder that was using it.
        camera?.release()
    }
}
