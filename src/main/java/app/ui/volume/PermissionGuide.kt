/*
 * Shows a dialog that guides the user through granting camera and microphone access and, on API 23
 * and up, exempting the app from battery optimizations, then reports the outcome.
 * requestPermissions() returns true at once when everything is already granted. Otherwise it
 * builds the dialog on the first call, wires each row button to its own request and refreshes the
 * check icons and the Next button after every answer. Pressing Next hides the dialog, emits
 * whether camera and audio are granted and completes the subject; a later call swaps in a fresh
 * subject and shows the same dialog again.
 */
package app.ui.volume

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.PowerManager
import androidx.fragment.app.FragmentActivity
import androidx.core.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import app.ui.dialog.AlertDialog
import app.ui.dialog.DialogButton
import app.util.ViewExtensionsKt
import com.bramelor.newlassov2.R
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.subjects.PublishSubject
import hasCameraAndAudioPermission
import hasCameraPermission
import hasRecordAudioPermission

class PermissionGuide(
        val activity: FragmentActivity) {

    private var dialog: AlertDialog? = null
    /**
     * A PublishSubject does not replay, so the caller must subscribe before Next is pressed to get
     * the result.
     */
    private var subject = PublishSubject.create<Boolean>()

    @SuppressLint("CheckResult")
    fun requestPermissions(): Observable<Boolean> {
        val packageName = activity.packageName
        val powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager

        // The battery check needs API 23, so older devices are judged on camera and audio alone.
        val hasAllPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.hasRecordAudioPermission
                    && activity.hasCameraPermission
                    && powerManager.isIgnoringBatteryOptimizations(packageName)
        } else {
            activity.hasRecordAudioPermission
                    && activity.hasCameraPermission
        }

        if (hasAllPermission) {
            return Observable.just(true)
        }

        // Set on every call that needs the dialog, and not cleared here.
        activity.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

        // A completed subject cannot emit again. The Next handler reads this field when it runs,
        // so it reports to the replacement.
        if (subject.hasComplete()) subject = PublishSubject.create<Boolean>()

        // The dialog and its subscriptions are built only once; later calls just show it again
        // with the button states it already has.
        if (dialog == null) {
            dialog = AlertDialog(activity)

            val next = activity.getString(R.string.ui_introduction_buttonNext)

            val nextButton = DialogButton(DialogButton.ButtonType.DEFAULT, next) {
                dialog?.hide()
                subject.onNext(activity.hasCameraAndAudioPermission)
                subject.onComplete()
                return@DialogButton
            }

            // Stays disabled until the merged answer stream below finds that everything required
            // is granted.
            nextButton.enabledRelay.accept(false)
            dialog?.addButton(nextButton)

            // The parent gives the layout its parameters, and false keeps the view detached so
            // that the dialog owns it.
            val content = LayoutInflater.from(activity).inflate(R.layout.alert_permission_content, activity.findViewById<ViewGroup>(android.R.id.content), false)

            dialog?.customView = content

            val title = activity.getString(R.string.ui_requestPermission_title)

            dialog?.title = title

            val drawable = ContextCompat.getDrawable(activity, R.mipmap.allow_ok)!!

            // setCompoundDrawables draws nothing unless the drawable has bounds, so they are set
            // to its intrinsic size.
            drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)

            val btnCamera = content.findViewById<Button>(R.id.btnRequestCamera)

            val btnMic = content.findViewById<Button>(R.id.btnRequestMic)

            val btnAlarm = content.findViewById<Button>(R.id.btnRequestAlarm)

            // Already granted rows get the check icon here but stay clickable; they are disabled
            // only after an answer arrives.
            if (activity.hasCameraPermission) {
                btnCamera.setCompoundDrawables(drawable, null, null, null)
            }

            if (activity.hasRecordAudioPermission) {
                btnMic.setCompoundDrawables(drawable, null, null, null)
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
                    btnAlarm.setEnabled(false)
                    btnAlarm.setCompoundDrawables(drawable, null, null, null)
                }
            } else {
                // Below API 23 there is no battery request, so the row is shown as done and
                // disabled.
                btnAlarm.setEnabled(false)
                btnAlarm.setCompoundDrawables(drawable, null, null, null)
            }

            val camPermission = ViewExtensionsKt.clicksThrottled(content.findViewById<View>(R.id.btnRequestCamera)).flatMap(Function<Any, Observable<Boolean>> {

                // If the permission is already held, this emits true without starting a system
                // request.
                return@Function if (activity.hasCameraPermission) {
                    Observable.just(true)
                } else {
                    RxPermissions(activity).request(Manifest.permission.CAMERA)
                }
            })

            val micPermission = ViewExtensionsKt.clicksThrottled(content.findViewById<View>(R.id.btnRequestMic)).flatMap(Function<Any, Observable<Boolean>> {
                return@Function if (activity.hasRecordAudioPermission) {
                    Observable.just(true)
                } else {
                    RxPermissions(activity).request(Manifest.permission.RECORD_AUDIO)
                }
            })

            val alarmPermission: Observable<Boolean> = ViewExtensionsKt.clicksThrottled(content.findViewById<View>(R.id.btnRequestAlarm))
                    .flatMap(Function<Any, Observable<Boolean>> {
                        return@Function if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                && powerManager.isIgnoringBatteryOptimizations(packageName)) {
                            Observable.just(true)
                        } else {
                            // Each click creates a new requester, which adds its own fragment and
                            // emits a single result.
                            BatteryOptimizationRequester(activity).requestIgnoreBatteryOptimization()
                        }
                    })


            // Each answer, granted or not, makes the code re-read the actual permission state
            // instead of trusting the emitted value.
            camPermission.mergeWith(micPermission).mergeWith(alarmPermission)
                    .subscribe(Consumer<Boolean> {
                        if (activity.hasCameraPermission) {

                            btnCamera.setCompoundDrawables(drawable, null, null, null)
                            btnCamera.setEnabled(false)
                        }

                        if (activity.hasRecordAudioPermission) {

                            btnMic.setCompoundDrawables(drawable, null, null, null)
                            btnMic.setEnabled(false)
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
                                btnAlarm.setCompoundDrawables(drawable, null, null, null)
                                btnAlarm.setEnabled(false)
                            }
                        }
                        // On API 26, with camera and microphone granted but battery optimization
                        // still on, this gives false and Next stays disabled.
                        nextButton.enabledRelay.accept(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            activity.hasCameraAndAudioPermission && powerManager.isIgnoringBatteryOptimizations(packageName)
                        } else {
                            activity.hasCameraAndAudioPermission
                        })
                    })

            dialog?.show()
        } else {
            dialog?.show()
        }
        return subject
    }

}
