package app.ui.volume

import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable

/**
 * ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS and isIgnoringBatteryOptimizations need API 23.
 */
@TargetApi(23)
class BatteryOptimizationRequester(val activity: FragmentActivity) {
    private val permission = PublishRelay.create<Boolean>()

    /**
     * Each call adds a headless fragment tagged "alarm" and starts the system request through it
     * with request code 560. The fragment leaves once its result is in, and the returned stream
     * completes after that one result.
     */
    fun requestIgnoreBatteryOptimization(): Observable<Boolean> {
        val fragment = IgnoreBatteryFragment()
        val packageName = activity.packageName
        val intent = Intent()
        intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
        intent.data = Uri.parse("package:$packageName")
        val fragmentTransaction = activity.supportFragmentManager.beginTransaction()
        fragmentTransaction.add(fragment, "alarm")
        fragmentTransaction.commitNow()

        // The relay is set before the request starts, so the result always has somewhere to go.
        fragment.resultRelay = permission
        fragment.startActivityForResult(intent, 560)

        return permission.take(1)
    }

    // Headless fragment that reports whether battery optimizations are now ignored
    class IgnoreBatteryFragment : Fragment() {
        var resultRelay: PublishRelay<Boolean>? = null
        override fun onDestroyView() {
            super.onDestroyView()
        }

        /**
         * The result code is not used. The answer is read from PowerManager, so backing out while
         * already exempt still reports true.
         */
        override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
            super.onActivityResult(requestCode, resultCode, intent)
            val packageName = activity?.packageName
            val powerManager = activity?.getSystemService(Context.POWER_SERVICE) as PowerManager
            val isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(packageName)
            resultRelay?.accept(isIgnoringBatteryOptimizations)
            parentFragmentManager.beginTransaction().remove(this).commit()
        }
    }
}
