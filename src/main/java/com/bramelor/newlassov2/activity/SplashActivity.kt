/*
 * Shows an animated launch logo, looks for a pending invitation code, and then asks
 * SplashViewModel to check the app version. The activity only starts the check; SplashViewModel
 * reports the outcome through the SplashNavigator callbacks set in onCreate, and those callbacks
 * choose the next screen or show a dialog. The code comes from the query of an ACTION_VIEW link,
 * or else from clipboard text starting with "invitationCode=", and is passed to checkAppVersion
 * (null when neither has one). The view model's two repositories and its listener are assigned
 * before the worker thread calls checkAppVersion. That call happens only after a 2.5 s delay.
 */
package com.bramelor.newlassov2.activity

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.bramelor.newlassov2.R
import com.bramelor.newlassov2.activity.main.InviteActivity
import com.bramelor.newlassov2.activity.main.WelcomeActivity
import com.bramelor.newlassov2.model.AppProfile
import com.bramelor.newlassov2.viewModel.SplashViewModel
import app.interview.api.AppVersionApi
import app.interview.api.InterviewService
import app.server.ApiEnvironment
import app.ui.AppStoreLauncher
import app.ui.dialog.AlertDialog
import app.ui.dialog.DialogButton
import kotlin.concurrent.thread
import app.server.RetrofitFactory
import startActivityClearTop

class SplashActivity : AppCompatActivity() {
    private lateinit var viewModel: SplashViewModel
    private var alertDialog: AlertDialog? = null

    /**
     * The navigator callbacks can arrive off the main thread, so navigation hops to the UI thread.
     * The flags clear the task, so Back does not return to the splash. onNoLocalData passes "" as
     * the auto-input code.
     */
    private fun navigateToInvite(code: String) {
        runOnUiThread {
            val intent = Intent(this@SplashActivity, InviteActivity::class.java)
                .apply {
                    putExtra(InviteActivity.AUTO_INPUT_CODE_KEY, code)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
            startActivity(intent)
        }
    }

    private fun navigateToWelcome() {
        runOnUiThread {
            startActivityClearTop(WelcomeActivity::class.java)
        }
    }

    //region Override methods

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        //初始化提示對話盒
        alertDialog =
            AlertDialog(this).apply {
                title = getString(R.string.ui_alertAction_confirm)
                message = getString(R.string.ui_alertMessage_warningAppUpdateTitle)
                // Not cancelable, and its only button opens the store, so once onUpdateRequired
                // shows it the user cannot get past the splash.
                cancelable = false
                addButton(
                    DialogButton(
                        DialogButton.ButtonType.DEFAULT,
                        getString(R.string.ui_alertAction_confirm)
                    ) {
                        AppStoreLauncher.companion.openAppStore(this@SplashActivity)
                    }
                )
            }
        // The view model is only configured here. Nothing calls it until the worker thread below
        // wakes up, which is after every assignment in this method.
        viewModel = ViewModelProviders.of(this).get(SplashViewModel::class.java)
        AppProfile.domainType = ApiEnvironment.GLOBAL
        viewModel.remoteRepository =
            RetrofitFactory.createRetrofit()
                .create(InterviewService::class.java)

        viewModel.localRepository =
            RetrofitFactory.createVersionRetrofit(16L)
                .create(AppVersionApi::class.java)

        viewModel.listener = object : SplashViewModel.SplashNavigator {
            override fun onHasLocalData() {
                navigateToWelcome()
            }

            override fun onNoLocalData() {
                navigateToInvite("")
            }

            override fun onUpdateRequired() {
                alertDialog?.show()
            }

            // Builds a new dialog for each failure; its only button retries the default check.
            override fun onRequestFailed() {
                runOnUiThread {
                    AlertDialog(this@SplashActivity).apply {
                        val tryAgainButton =
                            DialogButton(
                                DialogButton.ButtonType.DEFAULT,
                                getString(R.string.ui_alertAction_retry)
                            ) {
                                // The request runs where it is subscribed: off the UI thread, as the first check does.
                                thread { viewModel.startDefault() }
                            }
                        message = getString(R.string.ui_alertMessage_requestApiErrorMessage)
                        title = getString(R.string.ui_alertMessage_requestApiErrorTitle)
                        addButton(tryAgainButton)
                        show()
                    }
                }
            }

            // The code reported by the view model becomes the invite screen's auto-input code.
            override fun onRedirect(code: String) {
                navigateToInvite(code)
            }
        }

        //開始播放 Launch Animation
        val imgAppLogo = findViewById<SimpleDraweeView>(R.id.imgAppLogo)
        val request = ImageRequestBuilder.newBuilderWithResourceId(R.raw.launch_logo)
        imgAppLogo.apply {
            controller = Fresco.newDraweeControllerBuilder()
                .setUri(request.sourceUri)
                .setAutoPlayAnimations(true)
                .build()
        }
        //確認是否有剪貼簿
        var codeInClipBoard: String? = null
        // If the read fails, this stays "", and "" never matches the prefix checked below. An
        // empty clip gives a null item, and null.toString() is "null", which does not match
        // either.
        var clipboardString = ""
        try {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboardString = clipboard.primaryClip?.getItemAt(0)?.text.toString()
        } catch (e: Exception) {
        }

        // Runs once per onCreate, off the main thread. It sleeps so the logo animation can play,
        // restores the saved video size, resolves a code, and then calls checkAppVersion exactly
        // once.
        thread {
            Thread.sleep(2500)
            //先給一個初始化值
            PreferenceManager.getDefaultSharedPreferences(this).apply {
                edit().apply {
                    val height = getInt("videoHeight", 0)
                    val width = getInt("videoWidth", 0)
                    // A missing key reads as 0, so AppProfile keeps its current size unless both
                    // stored values are positive.
                    if (height > 0 && width > 0) {
                        AppProfile.videoHeight = height
                        AppProfile.videoWidth = width
                    }
                }
            }

            try {
                // On API 29 and later the clipboard is read again after the delay, and that value
                // replaces the one read in onCreate.
                if (Build.VERSION.SDK_INT > 28) {
                    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboardString = clipboard.primaryClip?.getItemAt(0)?.text.toString()
                }

                // Example: "invitationCode=AB12" gives "AB12". Text that is just "invitationCode="
                // gives "".
                if (clipboardString.startsWith("invitationCode=")) {
                    codeInClipBoard =
                        clipboardString.substring("invitationCode=".length)
                }
            } catch (e: Exception) {
            }

            var redirectCode: String? = null
            //先檢查是否有外部連結進來的,有的話代表不用看剪貼簿
            intent?.apply {
                //如果是外部進來的
                if (action == Intent.ACTION_VIEW) {
                    // A link such as ...?invitationCode=X calls checkAppVersion("X") and then
                    // returns from the thread, so the clipboard code is ignored. A link without
                    // the parameter falls through to the clipboard.
                    data?.let { uri ->
                        redirectCode = uri.getQueryParameter("invitationCode")
                        redirectCode?.let { invitationCode ->
                            viewModel.checkAppVersion(invitationCode)
                            return@thread
                        }
                    }
                }
            }

            // codeInClipBoard is null here when no prefixed clipboard text was found.
            viewModel.checkAppVersion(codeInClipBoard)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops Fresco's in-memory images, including the launch animation, once the splash is
        // gone.
        Fresco.getImagePipeline().clearMemoryCaches()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // The worker reads intent only after its 2.5 s sleep, so a link delivered before then is
        // the one it uses.
        setIntent(intent)
    }
}
