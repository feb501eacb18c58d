/*
 * Launches the app's launcher activity under Robolectric, with native graphics on a 360x640 dp
 * xhdpi screen. It waits until the splash either starts another activity or shows an alert, and
 * builds that next activity if there is one. It then prints the visible texts and saves a PNG of
 * the top window. The base URL it prints comes from the interview.api.baseUrl system property.
 */
package com.bramelor.newlassov2

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import testsupport.StandInServer
import testsupport.Waiting
import java.io.File

/**
 * The app's start, as the host does it (not a test: the README's start command runs it): the
 * interview stand-in on its sample data, the launcher intent resolved through the manifest, then
 * what the screen shows once the splash leads on, and a PNG of the window.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    @get:Rule
    val standIn = StandInServer()

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("application: ${app.javaClass.name}, server stand-in at ${System.getProperty("interview.api.baseUrl")}")
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // Only activities in the app's own package are searched. The !! throws if the manifest
        // declares no launcher activity there.
        val launcher = app.packageManager.resolveActivity(launch, 0)!!.activityInfo.name
        launch.setClassName(app, launcher).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // setup drives the activity through create, start and resume and makes it visible, as a
        // real launch would.
        val splash = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity::class.java), launch).setup().get()
        println("launched: $launcher, launch image shown: ${splash.findViewById<View>(R.id.imgAppLogo).isShown}")

        // The splash waits 2.5 s, checks the app version, then starts the next screen or shows a dialog.
        Waiting.until("the splash to lead on") {
            // peek leaves the intent queued so nextStartedActivity below can still take it. A
            // tvAlertTitle view marks the dialog branch.
            shadowOf(splash).peekNextStartedActivity() != null || splash.findViewById<View>(R.id.tvAlertTitle) != null
        }
        val next = shadowOf(splash).nextStartedActivity
        // With no started activity, the dialog case applies and the splash stays on top. Otherwise
        // the next screen is built from the component of the recorded intent.
        val top = if (next == null) splash
        else Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get()
        println("on top: ${top.javaClass.name}")
        println("visible texts: ${visibleTexts(top.window.decorView)}")

        try {
            val window = top.window.decorView
            // createBitmap throws when the window has zero width or height, and drawing needs
            // native graphics. The catch turns either failure into a printed line, so the start
            // run still completes.
            val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
            window.draw(Canvas(bitmap))
            val png = File("target/screenshots/start.png").apply { parentFile.mkdirs() }
            // PNG is lossless, so compress ignores the quality value of 100.
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${png.path} (${bitmap.width}x${bitmap.height})")
        } catch (e: Throwable) {
            println("no screenshot: native graphics could not draw here ($e)")
        }
    }

    /**
     * A view that is not shown hides its whole subtree. A TextView with empty or null text falls
     * back to its hint, and one with neither adds nothing to the list.
     */
    private fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        view is TextView -> listOfNotNull((view.text?.takeIf { it.isNotEmpty() } ?: view.hint)?.toString())
        else -> emptyList()
    }
}
