/*
 * Shows a full-window animated loading overlay on top of the activity's decor view. The
 * constructor builds one Fresco controller that autoplays the raw loading animation, and show
 * inflates the overlay and attaches it with that controller. dismiss removes the overlay, then
 * clears Fresco's image caches.
 */
package app.ui.dialog

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.facebook.drawee.view.SimpleDraweeView
import com.bramelor.newlassov2.R
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.AbstractDraweeController
import com.facebook.imagepipeline.request.ImageRequestBuilder

class LoadingDialog {

    private val activity: Activity
    /**
     * Built once in the constructor and reused each time the overlay is shown.
     */
    private val controller: AbstractDraweeController<*, *>
    private var loadingView: View? = null

    constructor(context: Activity) {
        activity = context

        val imageRequest = ImageRequestBuilder.newBuilderWithResourceId(R.raw.loading)
        controller = Fresco.newDraweeControllerBuilder()
            .setImageRequest(imageRequest.build())
            .setAutoPlayAnimations(true)
            .build()
    }

    fun show() {
        // The null check makes a repeated show a no-op while the overlay is attached.
        if (loadingView == null) {
            val parent = activity.findViewById<ViewGroup>(android.R.id.content)
            loadingView =
                    activity.layoutInflater.inflate(R.layout.layout_custom_loading, parent, false)
            activity.window.decorView.run {
                (this as ViewGroup).addView(loadingView)
                loadingView?.run {
                    (findViewById<SimpleDraweeView>(R.id.imgLoading))?.setController(controller)
                }
            }
        }
    }

    fun dismiss() {
        if (loadingView != null) {
            activity.window.decorView.run {
                (this as ViewGroup).removeView(loadingView)
            }
            // Setting this to null lets the next show inflate a new overlay.
            loadingView = null
        }
        // Runs on every dismiss, even when no overlay was shown, and clears all of Fresco's image
        // caches, not only this animation's.
        Fresco.getImagePipeline().clearCaches()
    }
}
