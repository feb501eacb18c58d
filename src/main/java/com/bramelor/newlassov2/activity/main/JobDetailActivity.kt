/*
 * Shows one job's details in a WebView, driven by two intent extras. The WEBSITE_URL_KEY value is
 * loaded as a page when it starts with "http" (any case); otherwise it is treated as HTML markup,
 * lightly rewritten and loaded as data. A LoadingDialog is shown before loading, and
 * JobDetailWebClient closes it when the page finishes or an error is reported. An optional logo
 * URL is loaded into an image view with Picasso, and a throttled back button finishes the
 * activity.
 */
package com.bramelor.newlassov2.activity.main

import android.annotation.SuppressLint
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import app.ui.dialog.LoadingDialog
import app.util.ViewExtensionsKt.clicksThrottled
import com.bramelor.newlassov2.R
import com.squareup.picasso.Picasso

class JobDetailActivity : AppCompatActivity() {

    lateinit var webView: WebView

    /**
     * Holds the dialog shown in onCreate and dismisses it on both the finish and the error
     * callback, so the dialog closes on whichever of these arrives first.
     */
    class JobDetailWebClient(private val loadingDialog: LoadingDialog) : WebViewClient() {

        override fun onPageFinished(view: WebView?, url: String?) {
            loadingDialog.dismiss()
            super.onPageFinished(view, url)
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            loadingDialog.dismiss()
            super.onReceivedError(view, request, error)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_job_detail)

        webView = findViewById(R.id.webView)
        webView.settings.javaScriptEnabled = true
        webView.settings.userAgentString = "Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/72.0.3626.109 Mobile Safari/537.36"

        val loadingDialog = LoadingDialog(this)
        // The dialog is shown and the client attached before any load starts, so the client's
        // callbacks can close it.
        loadingDialog.show()
        webView.webViewClient = JobDetailWebClient(loadingDialog)

        val intent = getIntent()
        intent?.let {
            // Missing extras or a missing key give "", which fails the http check and loads an
            // empty HTML document.
            val url = it.extras?.getString(WEBSITE_URL_KEY, "") ?: ""
            val imgUrl = it.extras?.getString(IMG_URL_KEY)
            if (url.startsWith("http", true)) {
                webView.loadUrl(url)
            } else {
                // Only markup containing an anchor with an empty href followed by a space is
                // changed: every "display:" becomes "display:none", so "display:block" turns into
                // "display:noneblock".
                val fixUrlStr = if (url.indexOf("<a href=\"\" ") != -1) {
                    url.replace("display:", "display:none")
                } else {
                    url
                }
                // Adds a word-break style to paragraphs with and without attributes, and a 100%
                // width to videos.
                var contentData = fixUrlStr
                        .replace("<p ", "<p style=\"word-break: break-all;\"")
                        .replace("<p>", "<p style=\"word-break: break-all;\">")
                        .replace("<video", "<video width=\"100%\"")
                webView.loadDataWithBaseURL("", contentData, "text/html; charset=utf-8", "UTF-8", "")
            }

            val imgCompanyLogo = findViewById<ImageView>(R.id.imgCompanyLogo)
            // A null or blank logo URL leaves the image view as the layout defines it.
            if (!imgUrl.isNullOrBlank()) {
                Picasso.get().load(imgUrl).into(imgCompanyLogo)
            }

            val btnBack = findViewById<View>(R.id.btnNavBack)
            clicksThrottled(btnBack).subscribe {
                this.finish()
            }
        }
    }

    companion object {
        /**
         * Extra keys that callers put into the starting intent.
         */
        const val WEBSITE_URL_KEY = "websiteUrlKey"
        const val IMG_URL_KEY = "imgUrlKey"
    }
}
