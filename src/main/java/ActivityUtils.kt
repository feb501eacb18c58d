
/*
 * Extension helpers shared by the activities: dialog builders, system UI flag control, two ways to
 * start an activity, a Wi-Fi check, camera and microphone permission checks, and hiding the soft
 * keyboard. The three system UI helpers all write window.decorView.systemUiVisibility by plain
 * assignment, so whichever of setImmersiveMode, setLightStatusBar and resetSystemUi runs last
 * decides the visibility flags. Below KitKat, FLAG_FULLSCREEN on the window is added and cleared
 * separately from those flags. The functions keep no state of their own and act only on their
 * receiver.
 */
import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import app.ui.dialog.AlertDialog
import app.ui.dialog.DialogButton
import androidx.core.content.ContextCompat
import androidx.appcompat.app.AlertDialog as AppCompatAlertDialog
import com.bramelor.newlassov2.R

/**
 * The dialog is returned unshown, with a message and no buttons, so the caller decides when to
 * show it.
 */
fun Activity.buildMessageDialog(message: String): AppCompatAlertDialog {

    return AppCompatAlertDialog.Builder(this)
            .setMessage(message)
            .create()
}


/**
 * The dialog has a fixed title, the generic request-error message and one confirm button with an
 * empty callback; it is not shown here.
 */
fun Activity.buildErrorDialog(): AlertDialog {

    return AlertDialog(this)
            .also {
                it.title = "Error"
                it.message = getString(R.string.ui_alertMessage_requestUnknowError)
                it.addButton(DialogButton(DialogButton.ButtonType.DEFAULT, getString(R.string.ui_alertAction_confirm), {}))
            }
}


/**
 * 重設系統UI顯示狀態
 */
fun Activity.resetSystemUi() {

    // Setting 0 removes every visibility flag, including those set by setImmersiveMode and
    // setLightStatusBar.
    window.decorView.systemUiVisibility = 0

    // Below KitKat, setImmersiveMode also adds FLAG_FULLSCREEN to the window, which the visibility
    // reset does not clear.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }
}



/**
 * 使用淺色狀態列
 */
fun Activity.setLightStatusBar(){

    val currentApiVersion = Build.VERSION.SDK_INT

    // The light status bar flag exists only from Marshmallow on, so older versions write 0, which
    // still clears every other flag.
    val flags: Int = if (currentApiVersion >= Build.VERSION_CODES.M) {
        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    } else {
        0
    }

    // Plain assignment replaces all other visibility flags, so it also ends immersive mode.
    window.decorView.systemUiVisibility = flags

}



fun Activity.startActivityClearTop(activity: Class<*>){
    
    val intent = Intent(this, activity)
    // CLEAR_TASK, used together with NEW_TASK, empties the existing task, so the target becomes
    // its only activity and Back does not return here.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    startActivity(intent)
}


/**
 * The dialog-free plain start: no flags are added, so the target goes on top of the current task
 * and Back returns here.
 */
fun Activity.startActivity(activity: Class<*>){
    
    val intent = Intent(this, activity)
    startActivity(intent)
}


fun Activity.setImmersiveMode() {
    // 19 is KitKat. Before it the sticky immersive flag is unavailable, so the navigation bar is
    // hidden and the window made fullscreen through FLAG_FULLSCREEN, which resetSystemUi clears
    // again on those versions.
    if (Build.VERSION.SDK_INT < 19) { // lower api
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    } else {
        // The LAYOUT_ flags lay content out behind the bars so it does not move when they appear,
        // and IMMERSIVE_STICKY keeps the bars hidden after a swipe briefly shows them.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        // This window flag is not part of the visibility flags, so resetSystemUi leaves it set on
        // this path.
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
    }
}


fun Activity.isWifiConnected(): Boolean {
    // A finishing activity reports false without asking the system service.
    if (this.isFinishing) {
        return false
    }

    try {
        // Any exception here, including a failed cast, is printed and the function falls through
        // to false.
        val connectivityManager = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo = connectivityManager.activeNetworkInfo
        // A missing active network or a connected non-Wi-Fi network both give false.
        return netInfo != null && netInfo.isConnected && netInfo.type == ConnectivityManager.TYPE_WIFI
    } catch (e: Exception) {
        e.printStackTrace()
    }

    return false
}


val Context.hasCameraPermission: Boolean
    get() {

        // checkSelfPermission only reports the current grant state; it never prompts the user.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
    }


val Context.hasRecordAudioPermission: Boolean
    get() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
    }


val Context.hasCameraAndAudioPermission: Boolean
    get() {
        // `and` does not short-circuit, so both permission checks always run; the result is true
        // only when both are granted.
        return this.hasRecordAudioPermission and this.hasCameraPermission
    }


/**
 * 隱藏已顯示的鍵盤
 */
fun EditText.hideKeyboard() {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // The EditText's own window token is used, so the keyboard is hidden for the window holding
    // this field.
    imm.hideSoftInputFromWindow(windowToken, 0)
}
