package app.ui.dialog

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.facebook.drawee.view.SimpleDraweeView
import com.bramelor.newlassov2.R
import f.e.g.c.a.d_2
import f.e.g.e.a
import f.e.k.s.e_2

class LoadingDialog {

    private val activity: Activity
    private val controller: a<*, *>
    private var loadingView: View? = null

    constructor(context: Activity) {
        activity = context

        val imageRequest = e_2.s(R.raw.loading)
        controller = d_2.i()
            .b(imageRequest.n())
            .H(true)
            .a()
    }

    fun show() {
        // Only the first call inflates and attaches; later calls while the view is attached do
        // nothing, so at most one overlay exists.
        if (loadingView == null) {
            val parent = activity.findViewById<ViewGroup>(android.R.id.content)
            // The content view is passed only so the root's layout params resolve; attachToRoot is
            // false because the view goes on the decor view instead.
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
            loadingView = null
        }
        // Runs on every dismiss, including when nothing was shown.
        d_2.b().b()
    }
}
