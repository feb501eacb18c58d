/*
 * Lets the user enter an interview code, or receive one through the intent, and turns it into an
 * interview load. The code's first letter picks an ApiEnvironment, fresh Retrofit services are
 * handed to InviteViewModel, permissions are requested, and only a granted result calls
 * loadInterview. Results come back two ways: relays that each show an alert and dismiss the one
 * shared LoadingDialog, and a navigator listener that opens the next screen or deletes a failed
 * interview's local files. The backPressed flag links the click handlers, the privacy link and the
 * lifecycle callbacks, and it decides whether onStop closes the whole task.
 */
package com.bramelor.newlassov2.activity.main

import android.annotation.SuppressLint
import androidx.lifecycle.ViewModelProviders
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.config.AppConfig
import app.interview.api.InterviewService
import app.interview.api.InvitationApi
import app.ui.volume.PermissionGuide
import app.server.ApiEnvironment
import app.text.SpannedTextBuilder
import app.ui.dialog.AlertDialog
import app.ui.dialog.DialogButton
import app.ui.dialog.LoadingDialog
import app.util.ClickableSpanMovementMethod
import app.util.ViewExtensionsKt.clicksThrottled
import com.bramelor.newlassov2.R
import com.bramelor.newlassov2.activity.interview.UploadActivity
import com.bramelor.newlassov2.core.api.model.Interview
import com.bramelor.newlassov2.model.AppProfile
import com.bramelor.newlassov2.viewModel.InviteViewModel
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import app.server.RetrofitFactory.createRetrofit
import hideKeyboard
import startActivity
import java.io.File

class InviteActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent extra keys read by handleIntentExtras: an Int error code, a String message and a
         * String interview code to prefill.
         */
        const val SHOW_ERROR_KEY = "SHOW_INTERVIEW_ERROR"
        const val MESSAGE_DATA_KEY = "EXTRA_MESSAGE_DATA"
        const val AUTO_INPUT_CODE_KEY = "AUTO_INPUT_INTERVIEW_CODE"
    }

    /**
     * Stays 0 until the user leaves through back, the nav button or a successful load. Any other
     * stop, save one for a configuration change, then runs finishAffinity() in onStop. The privacy
     * link sets 2 while its browser page covers this screen, and onResume puts it back to 0.
     */
    var backPressed: Int = 0
    /**
     * Assigned in onCreate before observeViewModel and the click handlers use it; reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: InviteViewModel
    /**
     * Holds only the relay subscriptions from observeViewModel; the click subscriptions made in
     * onCreate are not added here.
     */
    private val disposables = CompositeDisposable()

    private fun handleIntentExtras() {
        if (intent != null) {
            val message = intent.getStringExtra(MESSAGE_DATA_KEY) ?: ""
            val builder = AlertDialog(this)
            builder.message = message
            builder.title = getString(R.string.ui_alertMessage_warningTitle)

            // A missing extra reads as -1 and reaches else, where -1 is not above 90000, so no
            // dialog appears; the four listed codes each show their own string resource.
            when (intent.getIntExtra(SHOW_ERROR_KEY, -1)) {
                99203 -> {
                    builder.message = getString(R.string.ui_alertMessage_apierror_99203)
                    builder.addButton(DialogButton(DialogButton.ButtonType.DEFAULT, getString(R.string.ui_alertAction_confirm), {}))
                    builder.show()
                }
                99204 -> {
                    builder.message = getString(R.string.ui_alertMessage_apierror_99204)
                    builder.addButton(DialogButton(DialogButton.ButtonType.DEFAULT, getString(R.string.ui_alertAction_confirm), {}))
                    builder.show()
                }
                99206 -> {
                    builder.message = getString(R.string.ui_alertMessage_apierror_99206)
                    builder.addButton(DialogButton(DialogButton.ButtonType.DEFAULT, getString(R.string.ui_alertAction_confirm), {}))
                    builder.show()
                }
                99208 -> {
                    builder.message = getString(R.string.ui_alertMessage_apierror_99208)
                    builder.addButton(DialogButton(DialogButton.ButtonType.DEFAULT, getString(R.string.ui_alertAction_confirm), {}))
                    builder.show()
                }
                else -> {
                    // Any other code above 90000 shows the generic retry text with the number
                    // appended, for example 91000 gives "<text>: 91000"; 90000 and below show
                    // nothing.
                    if (intent.getIntExtra(SHOW_ERROR_KEY, -1) > 90000) {
                        builder.message = getString(R.string.ui_interview_retryUnknowErrorMessage) + ": " + intent.getIntExtra(SHOW_ERROR_KEY, -1)
                        builder.addButton(DialogButton(DialogButton.ButtonType.DEFAULT, getString(R.string.ui_alertAction_confirm), {}))
                        builder.show()
                    }
                }
            }
        }


        // The toolbar is hidden as soon as the extra exists, before the empty check, so an empty
        // code still hides it.
        if (intent != null && intent.getStringExtra(AUTO_INPUT_CODE_KEY) != null) {
            val toolbar = this.findViewById<Toolbar>(R.id.toolbar) as View
            toolbar.visibility = View.GONE

            var inputCodeString: String = intent.getStringExtra(InviteActivity.AUTO_INPUT_CODE_KEY) ?: ""

            if (inputCodeString.isEmpty()) {
                return
            }else{

                // Spaces become plus signs, so "AB CD" is entered as "AB+CD".
                inputCodeString=inputCodeString.replace(" ","+")

                // Only fills the field; the user must still press submit, which reads
                // editableText.
                this.findViewById<EditText>(R.id.editCode).setText(inputCodeString
                        , TextView.BufferType.EDITABLE)

            }

        }
    }


    @SuppressLint("CheckResult")
    private fun observeViewModel(loading: LoadingDialog) {
        disposables.add(
        viewModel.errorRelay.subscribe {
            showErrorDialog("Error", this.getString(R.string.ui_alertMessage_requestUnknowError))

            loading.dismiss()
        }
        )

        disposables.add(
        viewModel.networkRelay.subscribe {
            showErrorDialog(getString(R.string.ui_alertMessage_warningTitle), getString(R.string.ui_alertMessage_noNetworking))

            loading.dismiss()
        }
        )

        disposables.add(
        viewModel.endedRelay.subscribe {

            // The ended and notFound relays show the same 99206 message and differ only in title.
            AlertDialog(this).let {

                it.title = getString(R.string.ui_invite_errorTitle)
                it.message = getString(R.string.ui_alertMessage_apierror_99206)

                it.addButton(DialogButton(DialogButton.ButtonType.DEFAULT, getString(R.string.ui_alertAction_confirm), {}))
                it.show()
            }

            loading.dismiss()
        }
        )

        // InterviewNotFound error message
        disposables.add(
        viewModel.notFoundRelay.subscribe {

            AlertDialog(this).let {

                it.title = getString(R.string.ui_alertMessage_warningTitle)
                it.message = getString(R.string.ui_alertMessage_apierror_99206)

                it.addButton(DialogButton(DialogButton.ButtonType.DEFAULT, getString(R.string.ui_alertAction_confirm), {}))
                it.show()
            }

            loading.dismiss()
        }
        )

        // InvalidInterviewCode error message
        disposables.add(
        viewModel.invalidRelay.subscribe {

            AlertDialog(this).let {

                it.title = getString(R.string.ui_alertMessage_warningTitle)
                it.message = getString(R.string.ui_alertMessage_apierror_99208)

                it.addButton(DialogButton(DialogButton.ButtonType.DEFAULT, getString(R.string.ui_alertAction_confirm), {}))
                it.show()
            }

            loading.dismiss()
        }
        )

        disposables.add(
        viewModel.fullRelay.subscribe {

            AlertDialog(this).let {
                it.title = getString(R.string.ui_alertMessage_warningRejectTitle)
                it.message = getString(R.string.ui_alertMessage_apierror_99204)

                it.addButton(DialogButton(DialogButton.ButtonType.DEFAULT, getString(R.string.ui_alertAction_confirm), {}))
                it.show()
            }

            loading.dismiss()
        }
        )

        // InterviewClosed error message
        disposables.add(
        viewModel.closedRelay.subscribe {

            AlertDialog(this).let {
                it.title = getString(R.string.ui_alertMessage_warningTitle)
                it.message = getString(R.string.ui_alertMessage_apierror_99203)

                it.addButton(DialogButton(DialogButton.ButtonType.DEFAULT, getString(R.string.ui_alertAction_confirm), {}))
                it.show()
            }

            loading.dismiss()
        }
        )
    }

    /**
     * Builds a gray title and a gold subtitle, both 12 in absolute size, and makes only the
     * subtitle clickable.
     */
    private fun setupPrivacyText() {
        val textview = this.findViewById<TextView>(R.id.tvPrivacy)
        val builder = SpannedTextBuilder()

        val titleString = getString(R.string.ui_invite_privacyTitle) + " "
        val subtitleString = getString(R.string.ui_invite_privacySubtitle)

        builder
                .appendText(titleString).applyAbsoluteSize(12, this)
                .applyColor(Color.parseColor("#959595"))
                .appendText(subtitleString).applyAbsoluteSize(12, this)
                .applyColor(Color.parseColor("#dea659"))

        
        // The span runs from where the subtitle first appears in the joined text to its end;
        // because the title ends with a space, a 7-character title and a 6-character subtitle give
        // the range 8 to 14.
        builder.builder.setSpan(object: android.text.style.ClickableSpan() {
            override fun onClick(view: android.view.View) {
                // Set to 2 so onStop does not call finishAffinity while the browser covers this
                // screen; onResume resets it to 0.
                backPressed = 2
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/privacy"))
                startActivity(intent)
            }

            override fun updateDrawState(ds: android.text.TextPaint) {
                super.updateDrawState(ds)

                // Disable default link styles
                ds?.isUnderlineText = false
            }
        }, (titleString + subtitleString).indexOf(subtitleString), (titleString + subtitleString).length, 0)

        // Without this movement method the TextView does not pass touches to the ClickableSpan.
        textview.movementMethod = ClickableSpanMovementMethod()
        textview.setText(builder.builder, TextView.BufferType.SPANNABLE)
    }


    /**
     * A one-button alert whose confirm action does nothing beyond closing.
     */
    private fun showErrorDialog(title: String, message: String) {
        val builder = AlertDialog(this)

        builder.title = title
        builder.message = message

        builder.addButton(DialogButton(DialogButton.ButtonType.DEFAULT, getString(R.string.ui_alertAction_confirm), {}))
        builder.show()
    }


    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite)

        // This single dialog is shown by the submit subscriber and dismissed by the relays and by
        // the listener's success and loaded callbacks.
        val loading = LoadingDialog(this)

        viewModel = ViewModelProviders.of(this).get(InviteViewModel::class.java)
        // 預設空白
        this.findViewById<EditText>(R.id.editCode).setText("")
        // Each throttled click hides the keyboard and reads the code; an empty code returns
        // Observable.empty(), so no permission prompt appears and the subscriber never runs.
        val sub = clicksThrottled(this.findViewById(R.id.btnSubmit) as View)
                .flatMap({
                    this.findViewById<EditText>(R.id.editCode).hideKeyboard()
                    var code = this.findViewById<EditText>(R.id.editCode).editableText.toString()
                    if (code.isEmpty()) {
                        return@flatMap Observable.empty()
                    }

                    // Uppercases only when '0' is the second character: "g0ab" becomes "G0AB" and
                    // maps to GLOBAL, while "cab" stays lowercase, matches no prefix and also
                    // falls back to GLOBAL.
                    if (code.indexOf("0") == 1) {
                        code = code.uppercase()
                    }

                    // Only the first character is compared against the listed letters, and any
                    // other start falls back to GLOBAL.
                    var domain: ApiEnvironment
                    if (code.indexOf("G") == 0) {
                        domain = ApiEnvironment.GLOBAL
                    }else if (code.indexOf("C")==0)
                    {
                        domain = ApiEnvironment.CN
                    }
                    else if (code.indexOf("W")==0)
                    {
                        domain = ApiEnvironment.W
                    }
                    else if (code.indexOf("X")==0)
                    {
                        domain = ApiEnvironment.X
                    }
                    else if (code.indexOf("V")==0)
                    {
                        domain = ApiEnvironment.V
                    }
                    else if (code.indexOf("M")==0)
                    {
                        domain = ApiEnvironment.M
                    }
                    else if (code.indexOf("L")==0)
                    {
                        domain = ApiEnvironment.L
                    }


                    else {
                        domain = ApiEnvironment.GLOBAL
                    }

                    // The environment is stored before both services are created, and every submit
                    // builds new services that replace the view model's previous ones.
                    AppProfile.domainType = domain

                    this.viewModel.localRepository = createRetrofit().create(InvitationApi::class.java)
                    this.viewModel.remoteRepository = createRetrofit().create(InterviewService::class.java)

                    val rxPermission = PermissionGuide(this)
                    // The downstream subscriber receives only this permission result, not the
                    // code.
                    return@flatMap rxPermission.requestPermissions()
                })

        // The code is read again and uppercased again here because only the Boolean reaches this
        // point; a denied result does nothing and shows no loading.
        sub.subscribe({ granted ->
            if (granted) {

                var code = this.findViewById<EditText>(R.id.editCode).editableText.toString()
                if (code.isEmpty()) {
                    return@subscribe
                }

                this.findViewById<EditText>(R.id.editCode).hideKeyboard()
                // This dialog stays open until a relay fires or onInviteSuccess or
                // onInterviewLoaded runs; onInviteError does not dismiss it.
                loading.show()
                if (code.indexOf("0") == 1) {
                    code = code.uppercase()
                }

                this.viewModel.loadInterview(code, this)
            }
        })
        // Sets 1 before finishing so that onStop skips finishAffinity.
        clicksThrottled(this.findViewById<View>(R.id.btnNavBack)).subscribe {
            backPressed = 1
            this.finish()
        }

        viewModel.listener = object: InviteViewModel.InviteNavigator {
            override fun onInviteSuccess() {
                loading.dismiss()
                backPressed = 1

                // This activity is not finished here, and setting 1 keeps onStop from closing the
                // task while the next screen covers it.
                this@InviteActivity.startActivity(UploadActivity::class.java)
            }

            // An empty id returns early; otherwise only top-level files are deleted, and
            // dir.delete() returns false and leaves the directory when it still holds subfolders.
            // Any exception is printed and swallowed.
            override fun onInviteError(interviewId: String) {
                try {
                    if (interviewId.isEmpty()) {
                        return
                    }

                    val dir = (AppConfig.instanceHolder.value as AppConfig).getInterviewFile(interviewId, this@InviteActivity)
                    if (dir.exists()) {
                        val files = dir.listFiles()
                        files?.forEach {
                            if (it.isFile) {
                                it.delete()
                            }
                        }
                    }

                    dir.delete()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onInterviewLoaded(interview: Interview?) {
                loading.dismiss()
                backPressed = 1

                // Differs from onInviteSuccess only in the target screen.
                this@InviteActivity.startActivity(IntroductionActivity::class.java)
            }
        }

        this.observeViewModel(loading)
        this.handleIntentExtras()
        this.setupPrivacyText()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back arms the flag and finishes, as the nav button does. Other keys return false
        // without reaching super.
        if (keyCode ==  android.view.KeyEvent.KEYCODE_BACK) {
            backPressed = 1
            this.finish()
            return true
        }
        return false
    }

    override fun onResume() {
        super.onResume()
        // Only the privacy value 2 is cleared; 1 stays, so a screen that was finished or navigated
        // away from is not closed by onStop later.
        if (backPressed == 2) backPressed = 0
    }

    override fun onStop() {
        super.onStop()
        // With the flag at 0, leaving by any other means, such as the home button, finishes this
        // activity and those below it in the task, while a rotation is spared.
        if(backPressed==0 && !isChangingConfigurations)
        finishAffinity()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing the relay subscriptions here stops them from opening dialogs on a destroyed
        // activity.
        disposables.clear()
    }

}
