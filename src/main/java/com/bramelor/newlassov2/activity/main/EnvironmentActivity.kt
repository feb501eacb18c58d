/*
 * Activity that runs the pre-interview check through EnvironmentViewModel and reacts to its
 * relays. onCreate hands the shared VideoRecorderImpl to the view model and subscribes the views:
 * face detection toggles the frame's look, the checking and mic flags move the checking panel to
 * its next step, volume levels animate its meter, and success clears first use and starts
 * InterviewActivity in a fresh task. Every onResume restarts preview and face check, and every
 * onPause releases the view model, so the check begins over when the screen returns. Subscriptions
 * are cleared in onDestroy.
 */
package com.bramelor.newlassov2.activity.main

import android.annotation.SuppressLint
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.os.Bundle
import android.view.TextureView
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import app.config.AppConfig
import app.lasso.camera.VideoRecorderImpl
import com.bramelor.newlassov2.R
import com.bramelor.newlassov2.activity.interview.InterviewActivity
import com.bramelor.newlassov2.core.view.UICameraPreviewView
import com.bramelor.newlassov2.view.UICheckingView
import com.bramelor.newlassov2.view.UIFaceRectView
import com.bramelor.newlassov2.view.UIVolumeGroupView
import com.bramelor.newlassov2.viewModel.EnvironmentViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import startActivityClearTop

/**
 * First-use check before the first interview: the camera preview with the face frame, the face
 * check, then the microphone check. On success first use ends and the interview starts.
 */
class EnvironmentActivity : AppCompatActivity() {

    private lateinit var viewModel: EnvironmentViewModel
    private val disposables = CompositeDisposable()
    private lateinit var cameraView: UICameraPreviewView
    private lateinit var faceRectView: UIFaceRectView
    private lateinit var checkingView: UICheckingView

    /**
     * The face frame in screen coordinates, where the camera maps the detected face.
     */
    private fun faceFrame(): RectF {
        // getLocationOnScreen fills in the top-left corner and the view's size gives the rest: a
        // 200 by 300 frame at (40, 100) yields RectF(40, 100, 240, 400).
        val location = IntArray(2)
        faceRectView.getLocationOnScreen(location)
        return RectF(location[0].toFloat(), location[1].toFloat(),
                (location[0] + faceRectView.width).toFloat(), (location[1] + faceRectView.height).toFloat())
    }

    private fun startCheck() {
        // isAvailable is true once the TextureView's surface exists, as on a later resume;
        // otherwise the preview waits for the listener.
        if (cameraView.isAvailable) {
            viewModel.startPreviewWithFlag(cameraView)
        } else {
            cameraView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                    // The listener removes itself first, so a later surface callback cannot start
                    // the preview a second time.
                    cameraView.surfaceTextureListener = null
                    viewModel.startPreviewWithFlag(cameraView)
                }

                // Returning true lets the TextureView release the surface texture itself.
                override fun onSurfaceTextureDestroyed(surface: SurfaceTexture) = true

                override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit

                override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) = Unit
            }
        }

        // The panel is reset and shown on every call, before any relay reports a new step.
        checkingView.reset()
        checkingView.visibility = View.VISIBLE
        // Posted so the face frame has been laid out when its bounds are read.
        faceRectView.post { viewModel.startFaceCheck(faceFrame()) }
    }

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_environment)

        cameraView = findViewById(R.id.cameraView)
        faceRectView = findViewById(R.id.faceRectView)
        checkingView = findViewById(R.id.checkingView)

        // initialize runs before the recorder is handed to the view model, and onCreate always
        // precedes onResume, where startCheck first uses it.
        VideoRecorderImpl.instance.initialize(this)
        // ViewModelProviders returns the same view model across configuration changes, while the
        // recorder is reassigned each time onCreate runs.
        viewModel = ViewModelProviders.of(this).get(EnvironmentViewModel::class.java)
        viewModel.recorder = VideoRecorderImpl.instance

        disposables.add(viewModel.faceDetectedRelay
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { detected ->
                    if (detected) faceRectView.showFaceContour() else faceRectView.showWhiteLine()
                })

        disposables.add(viewModel.checkingRelay
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { checking ->
                    if (checking) checkingView.showFaceCheck()
                })

        // The microphone is listened to only once the face step is over.
        disposables.add(viewModel.micCheckingRelay
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { micChecking ->
                    if (micChecking) {
                        checkingView.showMicCheck()
                        // Volume monitoring is started only here, when the mic step begins.
                        viewModel.startVolumeMonitor()
                    }
                })

        // The meter is looked up inside the checking panel for each level; the safe call skips the
        // update if the panel has no such view.
        disposables.add(viewModel.volumeLevel
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { level ->
                    checkingView.findViewById<UIVolumeGroupView>(R.id.uiVolumeView)?.setVolumeLevelAnimated(level)
                })

        disposables.add(viewModel.successRelay
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { success ->
                    if (success) {
                        (AppConfig.instanceHolder.value as AppConfig).clearFirstUse()
                        // First use is cleared before navigating, and the new task removes this
                        // activity, so Back cannot return to the check.
                        startActivityClearTop(InterviewActivity::class.java)
                    }
                })
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first one after onCreate.
        startCheck()
    }

    override fun onPause() {
        super.onPause()
        // Released here, before the next screen opens the camera again.
        viewModel.release()
    }

    override fun onDestroy() {
        super.onDestroy()
        // clear disposes every subscription and leaves the container usable.
        disposables.clear()
    }
}
