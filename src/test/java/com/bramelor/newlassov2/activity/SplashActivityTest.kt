/*
 * Drives SplashActivity against the StandInServer rule and follows each answer to its next screen.
 * The cases are a failed request's retry dialog, invitation codes from the clipboard and from a
 * link, the update dialog for a newer server version, and a failing server version request. launch
 * builds the splash with a chosen intent, and nextInviteCode waits for the splash to start
 * InviteActivity, then reads the code that screen shows. dialogText reads a view from the splash
 * window and returns null while it is absent. Waiting.until guards every step that depends on the
 * splash's delayed check.
 */
package com.bramelor.newlassov2.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import app.interview.api.InterviewService
import com.bramelor.newlassov2.R
import com.bramelor.newlassov2.activity.main.InviteActivity
import com.bramelor.newlassov2.viewModel.SplashViewModel
import io.reactivex.Observable
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testsupport.StandInServer
import testsupport.Waiting
import java.io.IOException
import java.lang.reflect.Proxy

/** The splash's version check against the API stand-in, and where each answer leads (each launch waits out the real 2.5 s). */
@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @get:Rule
    val standIn = StandInServer()

    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): SplashActivity =
        Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()

    /** Waits for the splash to start the next screen and sets that screen up; returns its code field. */
    private fun nextInviteCode(splash: SplashActivity): String {
        // peek leaves the intent queued, so the next line can still take it.
        Waiting.until("the splash leads on") { shadowOf(splash).peekNextStartedActivity() != null }
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(InviteActivity::class.java.name, next.component?.className)
        // InviteActivity is built from the exact intent the splash started, so it reads whatever
        // the splash put into it.
        val invite = Robolectric.buildActivity(InviteActivity::class.java, next).setup().get()
        return invite.findViewById<EditText>(R.id.editCode).text.toString()
    }

    /**
     * Returns null while the view is missing, so Waiting.until can keep checking until the dialog
     * appears.
     */
    private fun dialogText(splash: SplashActivity, id: Int): String? =
        splash.window.decorView.findViewById<TextView>(id)?.text?.toString()

    @Test
    fun failedRequestShowsRetryAndRetryLeadsToInviteWithEmptyCode() {
        // With the server stopped the first request fails, which brings up the retry dialog.
        standIn.stop()
        val splash = launch()
        Waiting.until("the retry dialog") { dialogText(splash, R.id.tvAlertTitle) == splash.getString(R.string.ui_alertMessage_requestApiErrorTitle) }
        assertEquals(splash.getString(R.string.ui_alertMessage_requestApiErrorMessage), dialogText(splash, R.id.tvMessage))

        // The server is back before the retry tap, so the repeated request succeeds and the splash
        // moves on.
        standIn.restart()
        splash.window.decorView.findViewById<Button>(R.id.btnLeft).performClick()
        // no stored interview and no code: InviteActivity with an empty code field
        assertEquals("", nextInviteCode(splash))
    }

    @Test
    fun clipboardCodeLeadsToInviteShowingIt() {
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip holds the key=value form, and the invite screen must show only the part after
        // the equals sign.
        clipboard.setPrimaryClip(ClipData.newPlainText("invite", "invitationCode=G1234"))
        assertEquals("G1234", nextInviteCode(launch()))
    }

    @Test
    fun linkCodeLeadsToInviteShowingIt() {
        // The code arrives as the invitationCode query parameter of a VIEW intent's data.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://interview.example/join?invitationCode=G5678"))
        assertEquals("G5678", nextInviteCode(launch(link)))
    }

    @Test
    fun newerServerVersionShowsUpdateDialogWhoseButtonOpensTheStore() {
        // The server reports a higher version than the app, which must bring up the update dialog
        // instead of moving on.
        standIn.server.setAppVersion("9.0.0")
        val splash = launch()
        Waiting.until("the update dialog") { dialogText(splash, R.id.tvMessage) == splash.getString(R.string.ui_alertMessage_warningAppUpdateTitle) }

        // btnLeft is the update button, and its intent must be a VIEW on this package's store
        // page.
        splash.window.decorView.findViewById<Button>(R.id.btnLeft).performClick()
        val store = shadowOf(splash).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=com.bramelor.newlassov2", store.dataString)
        // not cancelable: the dialog stays up
        assertEquals(splash.getString(R.string.ui_alertMessage_warningAppUpdateTitle), dialogText(splash, R.id.tvMessage))
    }

    @Test
    fun serverVersionFailingAfterTheLocalOneStillLeadsOnByTheLocalOne() {
        val splash = launch()
        // Set before the check starts (2.5 s after launch): the local version request answers
        // first, then the server's version request fails.
        ViewModelProviders.of(splash).get(SplashViewModel::class.java).remoteRepository =
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(InterviewService::class.java)) { _, _, _ ->
                Observable.error<Any>(IOException("server down"))
            } as InterviewService
        // The proxy is installed on the activity's own SplashViewModel, the one ViewModelProviders
        // returns for this splash. It answers every InterviewService method, whatever its name or
        // arguments, with an Observable failing with IOException. Even so, the splash must lead to
        // InviteActivity with an empty code.
        assertEquals("", nextInviteCode(splash))
    }
}
