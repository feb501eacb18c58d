/*
 * Shows an alert as a view added to the activity's decor view, not as a separate dialog window.
 * The constructor inflates the layout without attaching it. The title, message and customView
 * setters write straight to the inflated views, and a message and a custom view take each other's
 * place in the content area. addButton fills the left slot and then the right one. show hides the
 * unused slots, marks the alert as showing and posts its attachment with a scale animation, and
 * hide removes the view from the decor view.
 */
package app.ui.dialog

import android.app.Activity
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import androidx.constraintlayout.widget.ConstraintLayout
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.ui.dialog.DialogButton.ButtonType
import com.bramelor.newlassov2.R
import io.reactivex.functions.Consumer

class AlertDialog {

    private val activity: Activity
    /**
     * The view is inflated against the content view for its layout params but is not attached.
     * Only AlertShowRunnable attaches it.
     */
    private var alertView: View?
    private var positiveAction: DialogButton? = null
    private var negativeAction: DialogButton? = null
    /**
     * This is set to true in show before the posted runnable attaches the view. It guards against
     * a repeated show, and hide checks it.
     */
    var showing = false
        private set
    /**
     * Decides only whether a button click hides the alert before the button's action runs.
     */
    var cancelable = true
    var message: String = ""
        set(value) {
            // Removes any custom view from the content area so the message can show, and clears
            // the customView field so that show() leaves the message visible.
            field = value
            if (customView != null) {
                alertView?.run {
                    val v = findViewById<ViewGroup>(R.id.content)
                    if (v != null) {
                        v.removeView(customView)
                    }
                }
                customView = null
            }

            alertView?.run {
                findViewById<TextView>(R.id.tvMessage)?.run {
                    // An empty message hides the TextView, so no blank line shows: "" gives GONE
                    // and "Retry?" gives VISIBLE.
                    visibility = if (value.isEmpty()) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
                }
            }

            alertView?.run {
                findViewById<TextView>(R.id.tvMessage)?.run {
                    text = value
                }
            }
        }
    var title: String = ""
        set(value) {
            field = value
            alertView?.run {
                findViewById<TextView>(R.id.tvAlertTitle)?.run {
                    text = value
                }
            }
        }
    /**
     * Puts the view in the content area in place of any earlier one and hides the message text,
     * so only one of the two is visible.
     */
    var customView: View? = null
        set(value) {
            // Removes the old view, held in field, before storing the new one. Assigning null
            // still hides the message, which stays hidden until message is set again.
            alertView?.findViewById<ViewGroup>(R.id.content)?.removeView(field)
            field = value
            alertView?.run {
                findViewById<ViewGroup>(R.id.content)?.run {
                    if (value != null) addView(value)
                }
            }

            alertView?.run {
                findViewById<TextView>(R.id.tvMessage)?.run {
                    visibility = View.GONE
                }
            }
        }

    constructor(context: Activity) {
        activity = context

        val parent = activity.findViewById<ViewGroup>(android.R.id.content)
        // Passing false attaches nothing yet, so the parent only supplies layout params.
        alertView = activity.layoutInflater.inflate(R.layout.layout_custom_alert, parent, false)
    }

    /**
     * Turns each value from a button's enabledRelay into isEnabled. With a null button, the value
     * is ignored.
     */
    class ButtonEnabler : Consumer<Boolean> {

        private val button: Button?

        constructor(b: Button?) {
            button = b
        }

        override fun accept(t: Boolean) {
            button?.isEnabled = t
        }
    }

    /**
     * Once both slots are filled, targetButton stays null, so every later call on it does nothing
     * and a third button has no visible effect.
     */
    fun addButton(dialogButton: DialogButton) {
        alertView?.run {
            var targetButton: Button? = null
            if (positiveAction == null) {
                targetButton = findViewById(R.id.btnLeft)
                positiveAction = dialogButton
            } else if (negativeAction == null) {
                targetButton = findViewById(R.id.btnRight)
                negativeAction = dialogButton
            }

            dialogButton.enabledRelay.subscribe(ButtonEnabler(targetButton))
            targetButton?.text = dialogButton.title
            // The alert is removed before the button's action runs, and only when cancelable is
            // true.
            targetButton?.setOnClickListener {
                if (cancelable) {
                    hide()
                }
                dialogButton.action?.invoke()
            }

            // DEFAULT gets the gold filled background with white text, and CANCEL gets the gray
            // border with gray text.
            when (dialogButton.type) {
                ButtonType.DEFAULT -> {
                    targetButton?.background =
                            ContextCompat.getDrawable(activity, R.drawable.bg_button_shape_gold)
                    targetButton?.setTextColor(ContextCompat.getColor(activity, R.color.colorWhite))
                }
                ButtonType.CANCEL -> {
                    targetButton?.background =
                            ContextCompat.getDrawable(activity, R.drawable.bg_button_border_gray)
                    targetButton?.setTextColor(ContextCompat.getColor(activity, R.color.colorMayoGray))
                }
            }
        }
    }

    fun show() {
        // Repeated calls are ignored until hide clears showing.
        if (showing) {
            return
        }

        alertView?.run {
            if (positiveAction == null) {
                (findViewById<Button>(R.id.btnLeft)).run {
                    visibility = View.GONE
                }
            }

            if (negativeAction == null) {
                (findViewById<Button>(R.id.btnRight)).run {
                    visibility = View.GONE
                }
            }

            // viewSpace is shown only when both buttons exist, to separate them.
            if (positiveAction != null && negativeAction != null) {
                (findViewById<View>(R.id.viewSpace)).run {
                    visibility = View.VISIBLE
                }
            } else if (positiveAction != null && negativeAction == null) {
                // a single button gets a fixed height of 45dp
                findViewById<Button>(R.id.btnLeft).run {
                    val lp = layoutParams
                    // Converts 45dp to pixels for the screen density. At a density of 3.0 that is
                    // 135 px, truncated by toInt.
                    lp.height = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            45f,
                            activity.resources.displayMetrics
                    )
                            .toInt()
                    layoutParams = lp
                }
            }

            if (customView != null) {
                findViewById<TextView>(R.id.tvMessage)?.run {
                    visibility = View.GONE
                }
            }

            showing = true
            val decorView = activity.window.decorView as ViewGroup
            // Posting puts addView on the decor view's message queue instead of running it during
            // this call.
            decorView.post(AlertShowRunnable(decorView, this))
        }
    }

    fun hide() {
        if (showing) {
            activity.window.decorView.run {
                (this as ViewGroup).removeView(alertView)
            }
            // Clearing the flag lets a later show attach the same inflated view again.
            showing = false
        }
    }

    class AlertShowRunnable : Runnable {

        private val parent: ViewGroup
        private val view: View

        constructor(p: ViewGroup, v: View) {
            parent = p
            view = v
        }

        /**
         * Attaches the whole overlay and then scales only the inner alertView container from 0 to
         * 1 on both axes, over 150 ms.
         */
        override fun run() {
            parent.addView(view)

            view.findViewById<ConstraintLayout>(R.id.alertView).run {
                scaleX = 0f
                scaleY = 0f

                val animatorSet = AnimatorSet()
                animatorSet.setDuration(150)
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(this, "scaleX", 0f, 1f),
                        ObjectAnimator.ofFloat(this, "scaleY", 0f, 1f)
                )
                animatorSet.start()
            }
        }
    }
}
