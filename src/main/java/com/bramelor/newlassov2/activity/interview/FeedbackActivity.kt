/*
 * Shows the contact details of the stored profile's current interview and sets what the main
 * button does once the interview flow ends. onCreate reads the profile once, fills and fades the
 * contact rows, and links the email and phone fields to a share chooser and the dialer. onResume
 * either makes the button a finish button, which shows a loading dialog and then ends the process,
 * or a rating button, which raises a stored finish count and opens the app store. The back key is
 * not passed on to the base class.
 */
package com.bramelor.newlassov2.activity.interview

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.config.BuildConfig
import app.config.AppConfig
import app.ui.AppStoreLauncher
import app.ui.dialog.LoadingDialog
import app.util.ViewExtensionsKt.clicksThrottled
import androidx.appcompat.app.AppCompatActivity
import com.bramelor.newlassov2.R
import com.bramelor.newlassov2.model.AppProfile

class FeedbackActivity : AppCompatActivity() {
    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        // The profile is read only here. The click handlers below reuse this captured interview,
        // so later changes to the stored profile are not reflected on this screen.
        val interview = app.server.dao.AppProfileDao.companion.getInstance().loadAppProfile().currentInterview
        if (interview != null) {
            findViewById<TextView>(R.id.tvCompanyTitle).text = interview.jobInfo?.company ?: ""
            findViewById<TextView>(R.id.tvContact).text = interview.contactInfo?.name ?: ""
            findViewById<TextView>(R.id.tvContactEmail).text = interview.contactInfo?.email ?: ""
            findViewById<TextView>(R.id.tvContactPhone).text = interview.contactInfo?.phone ?: ""

            // An empty or null field sets the row's alpha to 0, so the row stays in the layout but
            // cannot be seen. A null interview leaves every row as the layout defines it.
            findViewById<View>(R.id.contactRowCompany).alpha = if ((interview.jobInfo?.company ?: "").isEmpty()) 0.0f else 1.0f
            findViewById<View>(R.id.contactRowPeople).alpha = if ((interview.contactInfo?.name ?: "").isEmpty()) 0.0f else 1.0f
            findViewById<View>(R.id.contactRowEmail).alpha = if ((interview.contactInfo?.email ?: "").isEmpty()) 0.0f else 1.0f
            findViewById<View>(R.id.contactRowPhone).alpha = if ((interview.contactInfo?.phone ?: "").isEmpty()) 0.0f else 1.0f
        }

        // The subscription returned here is not stored, which is why the CheckResult lint warning
        // is suppressed above.
        clicksThrottled(findViewById<View>(R.id.tvContactEmail))
            .subscribe {
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/plain"
                val text = interview?.contactInfo?.email ?: ""
                // EXTRA_EMAIL expects an array of recipients. When there is no email, this is a
                // one-element array holding an empty string.
                intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(text))
                startActivity(Intent.createChooser(intent, ""))
            }
        clicksThrottled(findViewById<View>(R.id.tvContactPhone))
            .subscribe {
                val text = interview?.contactInfo?.phone ?: ""
                // ACTION_DIAL only opens the dialer with the number filled in. It does not place
                // the call.
                val uri = Uri.fromParts("tel", text, null)
                val intent = Intent(Intent.ACTION_DIAL, uri)
                startActivity(intent)
            }

    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Returning false without calling super keeps the base class from handling the back key.
        if (keyCode == KeyEvent.KEYCODE_BACK) return false
        return super.onKeyDown(keyCode, event)
    }

    @SuppressLint("CheckResult")
    override fun onResume() {
        super.onResume()

        //隐藏评价, 显示完成按钮，点击后直接退出APP
        if (packageName.contains("com.bramelor.lasso.cn")) {
            findViewById<TextView>(R.id.tvEvaluation).visibility = View.INVISIBLE
            findViewById<Button>(R.id.btnEva).text = getString(R.string.ui_feedback_donebtn)
            findViewById<TextView>(R.id.tvEvaluation).visibility = View.INVISIBLE
            clicksThrottled(findViewById<View>(R.id.btnEva))
                .subscribe {
                    val diag = LoadingDialog(this)
                    diag.show()
                    // The dialog stays up for 1700 ms, then System.exit ends the whole process.
                    Handler().postDelayed({
                        System.exit(0)
                    }, 1700)
                }
            return
        }
        // 按完成次数与版本决定：直接退出或去评价
        if ((AppConfig.instanceHolder.value as AppConfig).getFinishCount() % 2 == 1 || BuildConfig.APK || AppProfile.isRatingDisabled()) {
            findViewById<TextView>(R.id.tvEvaluation).visibility = View.INVISIBLE
            findViewById<Button>(R.id.btnEva).text = getString(R.string.ui_feedback_donebtn)
            clicksThrottled(findViewById<View>(R.id.btnEva))
                .subscribe {
                    val diag = LoadingDialog(this)
                    diag.show()
                    Handler().postDelayed({
                        System.exit(0)
                    }, 1700)
                }
        } else {
            clicksThrottled(findViewById<View>(R.id.btnEva))
                .subscribe {
                    (AppConfig.instanceHolder.value as AppConfig).incrementFinishCount()
                    AppStoreLauncher.companion.openAppStore(this)
                }
        }

    }
}
