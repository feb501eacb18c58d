/*
 * Receives surface create, change and destroy events and takes no action on any of them;
 * SurfaceActivity registers it on its SurfaceView.
 */
package com.bramelor.newlassov2.activity

import android.view.SurfaceHolder

class SurfaceHolderCallback : SurfaceHolder.Callback {
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
    }
}
