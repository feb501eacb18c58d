/*
 * Shows an interview's introduction screen and feeds the ViewModel's streams into it: company,
 * job, deadline, time limit, data size, question count and privacy consent. A card can expand to
 * show the job detail HTML in a WebView. Tapping Agree submits consent through the ViewModel. Its
 * ErrorCallback then either shows an error dialog or runs the free-space, battery and Wi-Fi checks
 * one after another. Each check passes at once, or shows a dialog and waits on a PublishSubject;
 * only a full pass navigates onward. The card's expand and collapse are driven by btnClose
 * visibility, which a LayoutTransition listener reads to load the content and hide or restore the
 * other controls.
 */
package com.bramelor.newlassov2.activity.main

import android.animation.LayoutTransition
import android.annotation.SuppressLint
import androidx.lifecycle.ViewModelProviders
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.Color
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.appcompat.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.bramelor.newlassov2.R
import com.bramelor.newlassov2.activity.interview.InterviewActivity
import com.bramelor.newlassov2.model.AppProfile
import com.bramelor.newlassov2.viewModel.IntroductionViewModel

import app.ui.dialog.AlertDialog
import app.ui.dialog.DialogButton
import app.ui.dialog.LoadingDialog
import app.config.AppConfig
import app.text.SpannedTextBuilder
import app.server.dao.AppProfileDao
import app.interview.api.InterviewService
import app.lasso.camera.VideoRecorderImpl
import app.util.ViewExtensionsKt.clicksThrottled
import app.util.ViewExtensionsKt.clicksThrottledWithInterval
import app.server.RetrofitFactory.createRetrofit
import buildErrorDialog
import isWifiConnected
import startActivity
import startActivityClearTop

import com.squareup.picasso.Picasso

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject

/**
 * Suppresses lint warnings for subscribe calls whose Disposable is not kept, as with the click
 * streams set up in onCreate.
 */
@SuppressLint("CheckResult")
class IntroductionActivity : AppCompatActivity() {
    private lateinit var viewModel: IntroductionViewModel
    private lateinit var btnAgree: Button
    private lateinit var btnClose: Button
    private lateinit var imgMore: ImageView
    private lateinit var cardJobWeb: FrameLayout
    private lateinit var webView: WebView
    private lateinit var jobWebLayout: ConstraintLayout
    /**
     * Holds the subscriptions to the ViewModel streams; onDestroy clears them so the lambdas stop
     * touching this activity's views.
     */
    private val disposables = CompositeDisposable()

    /**
     * Emits true at once when the battery is above 40 percent. Otherwise it shows a warning dialog
     * and emits true only when the user confirms, so a low battery delays the chain but never
     * stops it.
     */
    private fun checkBattery(): Observable<Boolean> {
        val currentBatteryLevel = getBatteryLevel()
        val minimumBattery = 40

        if (currentBatteryLevel > minimumBattery) {
            return Observable.just(true) // Enough battery
        }

        // A PublishSubject is used because the value arrives later from a dialog button. flatMap
        // in checkAll subscribes before any click can happen, so the emission is not lost.
        val subject = PublishSubject.create<Boolean>()
        val dialog = AlertDialog(this)
        dialog.title = getString(R.string.ui_alertMessage_batteryWarnTitle)
        dialog.message = getString(R.string.ui_alertMessage_batteryLevelTooLow, minimumBattery.toString() + "%")
        dialog.addButton(
                DialogButton(
                        DialogButton.ButtonType.DEFAULT,
                        getString(R.string.ui_alertAction_confirm),
                        {
                            subject.onNext(true)
                            subject.onComplete()
                        }))
        dialog.show()
        return subject
    }

    /**
     * Compares the free bytes of the app's files directory with viewModel.interviewDuration. Below
     * that it shows a dialog whose two buttons both end the stream with an error, which stops
     * checkAll so navigation never happens.
     */
    private fun checkFreeSpace(): Observable<Boolean> {
        val freeSpace = (AppConfig.instanceHolder.value as AppConfig).getFilesDirectory(this).getFreeSpace()
        val requiredSpace = viewModel.interviewDuration

        if (freeSpace > requiredSpace) {
            return Observable.just(true) // Enough space
        }

        val subject = PublishSubject.create<Boolean>()
        val dialog = AlertDialog(this)
        dialog.title = getString(R.string.ui_alertMessage_freeSpaceWarnTitle)
        // Both figures are divided by 1,000,000 and truncated, so 2,500,000 bytes is shown as "2
        // mb".
        dialog.message = getString(R.string.ui_alertMessage_freeSpaceWarnMessage,
                ((AppConfig.instanceHolder.value as AppConfig).getFilesDirectory(this).getFreeSpace().toFloat() / 1000000).toInt().toString() + " mb",
                (viewModel.interviewDuration.toFloat() / 1000000).toInt().toString() + " mb")
        dialog.addButton(
                DialogButton(
                        DialogButton.ButtonType.CANCEL,
                        getString(R.string.ui_alertAction_close),
                        {
                            subject.onError(RuntimeException("Free space not enough"))
                            subject.onComplete()
                        }))
        dialog.addButton(
                DialogButton(
                        DialogButton.ButtonType.DEFAULT,
                        getString(R.string.ui_alertAction_goToSetting),
                        {
                            // Opening the app-management settings still errors the stream, so the
                            // user has to tap Agree again after freeing space.
                            startActivity(Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS))
                            subject.onError(RuntimeException("Free space not enough"))
                            subject.onComplete()
                        }))
        dialog.show()
        return subject

    }

    /**
     * Passes at once on Wi-Fi; otherwise it warns with the upload size and continues only after
     * the user confirms.
     */
    private fun checkWifi(): Observable<Boolean> {
        if (isWifiConnected()) {
            return Observable.just(true) // Wifi connected
        }

        val subject = PublishSubject.create<Boolean>()
        val dialog = AlertDialog(this)
        dialog.title = getString(R.string.ui_alertMessage_uploadWarnTitle)
        dialog.message = getString(R.string.ui_alertMessage_uploadWithoutWifi,
                (viewModel.uploadSize.value ?: 0).toString())
        dialog.addButton(
                DialogButton(
                        DialogButton.ButtonType.DEFAULT,
                        getString(R.string.ui_alertAction_confirm),
                        {
                            subject.onNext(true)
                            subject.onComplete()
                        }))
        dialog.show()
        return subject

    }

    /**
     * Each flatMap calls the next check only after the previous one emits true. The dialogs
     * therefore appear one at a time in the order space, battery, Wi-Fi, and an error from the
     * space check skips the rest.
     */
    private fun checkAll(): Observable<Boolean> {
        return Observable.just(true)
                .flatMap { checkFreeSpace() }
                .flatMap { checkBattery() }
                .flatMap { checkWifi() }
    }

    /**
     * Returns the charge as a rounded percentage of scale; for example, level 37 with scale 50
     * gives 74.
     */
    private fun getBatteryLevel(): Int {
        val intentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        // Registering a null receiver for the sticky battery-changed broadcast returns its last
        // Intent without listening. The !! throws if the system returns none.
        val batteryStatus = applicationContext.registerReceiver(null, intentFilter)
        val level = batteryStatus!!.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        return Math.round(level.toFloat() / scale * 100)
    }

    /**
     * When consent was already given, only the recheck text is shown. Otherwise a grey title is
     * followed by the subtitle, and the final size and colour calls are applied to whichever chain
     * the branch returned.
     */
    private fun updatePrivacyText(privacyChecked: Boolean) {
        val tvPrivacy = findViewById<TextView>(R.id.tvPrivacyDesc)

        val builder = SpannedTextBuilder()

        val span = if (privacyChecked) {
            builder.appendText(getString(R.string.ui_introduction_privacyRecheck))
        } else {
            builder
                    .appendText(getString(R.string.ui_introduction_privacyTitle) + " ")
                    .applyAbsoluteSize(16, this)
                    .applyColor(Color.parseColor("#959595"))
                    .appendText(getString(R.string.ui_introduction_privacySubTitle))
        }

        span
                .applyAbsoluteSize(16, this)
                .applyColor(Color.parseColor("#dea659"))

        tvPrivacy.setText(builder.builder)
    }

    /**
     * Called only after all checks pass. First use opens the slide guide; otherwise the interview
     * opens with startActivityClearTop.
     */
    private fun navigateNext() {
        if ((AppConfig.instanceHolder.value as AppConfig).isFirstUse) {
            this.startActivity(SlideGuideActivity::class.java)
        } else {
            startActivityClearTop(InterviewActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_introduction)
        val loadingDialog = LoadingDialog(this)

        imgMore = findViewById(R.id.imgMore)
        cardJobWeb = findViewById(R.id.cardJobWeb)
        btnAgree = findViewById(R.id.btnAgree)
        btnClose = findViewById(R.id.btnJobWebClose)
        jobWebLayout = findViewById(R.id.jobWebLayout)
        webView = findViewById(R.id.webViewJob)

        // Mixed-content mode exists only from API 21, so older devices keep the default.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        webView.settings.javaScriptEnabled = true

        // Expansion and collapse of the job card run through this listener. The click handlers set
        // btnClose visibility before the layout pass animates the height change, so the start and
        // end callbacks can tell which way the card is moving.
        cardJobWeb.layoutTransition.addTransitionListener(object : LayoutTransition.TransitionListener {
            override fun endTransition(transition: LayoutTransition?, container: ViewGroup?, view: View?, transitionType: Int) {
                // At the end of a collapse btnClose is no longer visible, so the "more" icon and
                // the Agree button are shown again.
                if (btnClose.visibility != View.VISIBLE) {
                    imgMore.visibility = View.VISIBLE
                    btnAgree.visibility = View.VISIBLE
                }
            }

            override fun startTransition(transition: LayoutTransition?, container: ViewGroup?, view: View?, transitionType: Int) {
                // At the start of an expansion the other controls are hidden and the job detail
                // HTML is loaded. The HTML is taken from viewModel.jobDetailUrl after the regional
                // rewrite.
                if (btnClose.visibility == View.VISIBLE) {
                    imgMore.visibility = View.INVISIBLE
                    btnAgree.visibility = View.INVISIBLE

                    webView.visibility = View.VISIBLE
                    var jobDetailUrl = AppProfile.toRegionalUrl(viewModel.jobDetailUrl)
                    // Text rewrites on the HTML string add word-break styles to paragraphs, a
                    // non-breaking space before each paragraph end, and full width to video tags.
                    jobDetailUrl = jobDetailUrl.replace("<p ", "<p style=\"word-break: break-all;\"")
                    jobDetailUrl = jobDetailUrl.replace("<p>", "<p style=\"word-break: break-all;\">")
                    jobDetailUrl = jobDetailUrl.replace("</p>", "&nbsp;</p>")
                    jobDetailUrl = jobDetailUrl.replace("<video", "<video width=\"100%\"")

                    // Hide "display:" styled elements when the content has an empty link
                    val index = jobDetailUrl.indexOf("<a href=\"\" ")
                    if (index != -1) {
                        jobDetailUrl = jobDetailUrl.replace("display:", "display:none")
                    }
                    webView.loadDataWithBaseURL("", jobDetailUrl, "text/html; charset=utf-8", "UTF-8", "")
                }
            }
        })

        viewModel = ViewModelProviders.of(this).get(IntroductionViewModel::class.java)
        viewModel.service = createRetrofit().create(InterviewService::class.java)
        // A null error means the consent call succeeded. The loading dialog is dismissed either
        // way, and only success runs checkAll.
        viewModel.callback = object : IntroductionViewModel.ErrorCallback {
            override fun onError(error: Throwable?) {
                loadingDialog.dismiss()
                if (error != null) {
                    this@IntroductionActivity.buildErrorDialog().show()
                } else {
                    // A failed check ends the chain silently through the ignoring consumer, so the
                    // user stays on this screen.
                    checkAll().subscribe(Consumer { navigateNext() }, IntroductionIgnoreErrorConsumer)
                }
            }
        }
        disposables.add(
        viewModel.companyLogo.subscribe(Consumer { logo ->
            val url = logo ?: ""

            // An empty or null logo URL leaves the image view as it is.
            if (url.isEmpty()) return@Consumer

            val imgCompanyLogo = findViewById<ImageView>(R.id.imgCompanyLogo)
            val str = AppProfile.toRegionalUrl(url)

            Picasso.get().load(str).into(imgCompanyLogo)
        })
        )
        disposables.add(
        viewModel.endTime.subscribe(Consumer { timeStr ->
            var time = timeStr ?: ""
            // Replacing "T" with a space and keeping 16 characters turns an ISO-style timestamp
            // into its date plus hours and minutes, dropping the seconds.
            time = time.replace("T", " ")
            val date = time.take(16)

            val tvExpired = findViewById<TextView>(R.id.tvExpired)
            tvExpired.text = getString(R.string.ui_introduction_interviewDeadline, date)
        })
        )
        disposables.add(
        viewModel.jobTitle.subscribe(Consumer { str ->
            findViewById<TextView>(R.id.tvOpening).text = str
        })
        )

        disposables.add(
        viewModel.companyName.subscribe(Consumer { str ->
            findViewById<TextView>(R.id.tvCompanyTitle).text = str
        })
        )

        disposables.add(
        viewModel.totalLimitTime.subscribe(Consumer { str ->
            var minute = str / 60

            val builder = SpannedTextBuilder()
            builder.appendText(minute.toString())
                    .applyAbsoluteSize(18, this)
                    .applyColor(Color.parseColor("#000000"))
                    .appendText("  " + getString(R.string.ui_introduction_minute))
                    .applyAbsoluteSize(14, this)
                    .applyColor(Color.parseColor("#959595"))

            findViewById<TextView>(R.id.tvInterviewTimeSubTitle).setText(builder.builder)
        })
        )

        disposables.add(
        viewModel.uploadSize.subscribe(Consumer { str ->
            var size = str
            var builder = SpannedTextBuilder()
            builder.appendText(size.toString())
                    .applyAbsoluteSize(18, this)
                    .applyColor(Color.parseColor("#000000"))
                    .appendText("  " + getString(R.string.ui_introduction_dataUnit))
                    .applyAbsoluteSize(14, this)
                    .applyColor(Color.parseColor("#959595"))

            findViewById<TextView>(R.id.tvUsedDataSubTitle).setText(builder.builder)
        })
        )

        disposables.add(
        viewModel.questionCount.subscribe(Consumer { str ->
            var size = str
            var builder = SpannedTextBuilder()
            builder.appendText(size.toString())
                    .applyAbsoluteSize(18, this)
                    .applyColor(Color.parseColor("#000000"))
                    .appendText("  " + getString(R.string.ui_introduction_quantity))
                    .applyAbsoluteSize(14, this)
                    .applyColor(Color.parseColor("#959595"))

            findViewById<TextView>(R.id.tvQuestionCountSubTitle).setText(builder.builder)
        })
        )

        disposables.add(
        viewModel.jobDetailEnabled.subscribe(Consumer { jobDetailEnabled ->
            val imgMore = findViewById<View>(R.id.imgMore)
            // A zero alpha only makes the icon invisible; clicks on the card are filtered
            // separately by jobDetailEnabled.
            imgMore.alpha = if (jobDetailEnabled) 1.0f else 0.0f
        })
        )

        disposables.add(
        viewModel.privacyConsent.subscribe(Consumer { privacyChecked ->
            if (privacyChecked) findViewById<View>(R.id.ckbPrivacy).visibility = View.GONE
            else findViewById<View>(R.id.ckbPrivacy).visibility = View.VISIBLE

            updatePrivacyText(privacyChecked)
        })
        )

        disposables.add(
        viewModel.agreementChecked.subscribe(Consumer { agreed ->
            btnAgree.isEnabled = agreed
            val imgDrawable = if (agreed) ContextCompat.getDrawable(this, R.mipmap.allow_ok) else ContextCompat.getDrawable(this, R.mipmap.img_privacy_check)

            findViewById<ImageView>(R.id.ckbPrivacy).setImageDrawable(imgDrawable)
        })
        )

        clicksThrottled(findViewById<View>(R.id.ckbPrivacy))
                .subscribe(Consumer {
                    viewModel.togglePrivacyAgreed()
                })

        // The 500 ms throttle and the filter below drop taps while the detail is disabled or
        // already expanded, since imgMore is INVISIBLE only while expanded.
        clicksThrottledWithInterval(findViewById<View>(R.id.jobWebView), 500L)
                .flatMap {
                    if (viewModel.jobDetailEnabled.value != true) {
                        return@flatMap Observable.empty<Any>()
                    }

                    if (imgMore.visibility == View.INVISIBLE) {
                        return@flatMap Observable.empty<Any>()
                    }

                    Observable.just<Any>(it)
                }
                .subscribe(Consumer {
                    val params = cardJobWeb.layoutParams
                    // -1 is MATCH_PARENT. The CHANGING transition must be enabled before the new
                    // params are set so the height change is animated and the listener fires.
                    params.height = -1

                    cardJobWeb.layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
                    cardJobWeb.layoutParams = params

                    btnClose.visibility = View.VISIBLE
                })

        clicksThrottled(findViewById<View>(R.id.btnNavBack))
                .subscribe(Consumer {
                    finish()
                })

        clicksThrottled(btnClose)
                .subscribe(Consumer {
                    val params = cardJobWeb.layoutParams
                    // btnClose is set GONE before the params change, so the listener's end
                    // callback restores the other controls. The WebView is blanked so the old page
                    // does not flash on the next expansion.
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT

                    cardJobWeb.layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
                    btnClose.visibility = View.GONE

                    // Loading about:blank clears the WebView from API 18; clearView is used on
                    // older versions.
                    if (Build.VERSION.SDK_INT < 18) {
                        webView.clearView()
                    } else {
                        webView.loadUrl("about:blank")
                    }
                    webView.visibility = View.GONE
                    cardJobWeb.layoutParams = params
                })

        clicksThrottled(btnAgree)
                .subscribe(Consumer {
                    viewModel.submitPrivacyConsent()
                    // The loading dialog is shown only when the character '0' is not at index 1 of
                    // the current interview id; the ErrorCallback dismisses it. The !! throws if
                    // there is no current interview.
                    if (AppProfileDao.companion.getInstance().loadAppProfile().currentInterview?.interviewInfo!!.interviewId.indexOf("0") != 1)
                    {
                        loadingDialog.show()
                    }
                })

        val btnGuide = findViewById<View>(R.id.btnGuide)
        // On first use the guide button is hidden, because passing the checks opens the guide
        // anyway.
        btnGuide.visibility = if ((AppConfig.instanceHolder.value as AppConfig).isFirstUse) View.GONE else View.VISIBLE

        clicksThrottled(findViewById<View>(R.id.btnGuide))
                .subscribe(Consumer {
                    startActivity(SlideGuideActivity::class.java)
                })

        clicksThrottled(findViewById<View>(R.id.tvPrivacyDesc))
                .subscribe(Consumer {
                    val intent = Intent(this, JobDetailActivity::class.java)
                    val bundle = Bundle()

                    bundle.putString(JobDetailActivity.WEBSITE_URL_KEY, viewModel.privacyPolicyUrl)
                    intent.putExtras(bundle)
                    startActivity(intent)
                })

        VideoRecorderImpl.instance.initialize(this)
        // If the detail is enabled when the screen is created, the card opens expanded straight
        // away. The CHANGING transition is not enabled here, so the listener is not relied on, and
        // this path prepares and loads the HTML itself.
        if (viewModel.jobDetailEnabled.value == true)
        {
            val params = cardJobWeb.layoutParams
            params.height = -1

            cardJobWeb.layoutParams = params
            btnClose.visibility = View.VISIBLE
            imgMore.visibility = View.INVISIBLE

            btnAgree.visibility = View.INVISIBLE
            webView.visibility = View.VISIBLE
            var jobDetailUrl = AppProfile.toRegionalUrl(viewModel.jobDetailUrl)

            // Hide "display:" styled elements when the content has an empty link
            val index = jobDetailUrl.indexOf("<a href=\"\" ")
            if (index != -1) {
                jobDetailUrl = jobDetailUrl.replace("display:", "display:none")
            }
            jobDetailUrl = jobDetailUrl.replace("<p ", "<p style=\"word-break: break-all;\"")
            jobDetailUrl = jobDetailUrl.replace("<p>", "<p style=\"word-break: break-all;\">")
            jobDetailUrl = jobDetailUrl.replace("<video", "<video width=\"100%\"")

            webView.loadDataWithBaseURL("", jobDetailUrl, "text/html; charset=utf-8", "UTF-8", "")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables.clear()
    }

    /**
     * Scales dp by the system density; 16 at density 2.0 gives 32.
     */
    fun Int.dpToPx(): Int = (this * Resources.getSystem().displayMetrics.density).toInt()
}
