/*
 * Opens the app's store or download page from the given activity by one of three routes. APK
 * builds use a direct download link. When the package-name check matches, a particular store app
 * is tried, with its web page as the fallback. All other builds use the generic market link with a
 * web fallback. Each route catches a failure of its first startActivity and then starts a second
 * intent, whose failure is not caught.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.config.BuildConfig;

import kotlin.text.StringsKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class AppStoreLauncher {

    public static final Companion companion = new Companion(null);

    public static final class Companion  {

        public Companion() {
        }

        /* synthetic */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final void openAppStore(@NotNull Activity activity) {
            Intrinsics.checkParameterIsNotNull(activity, "activity");

            // BuildConfig.APK selects the direct-download route; the same link is tried twice, and
            // an exception from the second try reaches the caller.
            if (BuildConfig.APK) {

                try {
                    activity.startActivity(
                            new Intent("android.intent.action.VIEW", Uri.parse("https://downloads.example/platform/tools/app-release.apk")));
                    return;
                } catch (Exception e) {
                    // retried once below
                }
                activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://downloads.example/platform/tools/app-release.apk")));
            } else if (StringsKt.contains("com.bramelor.newlassov2", "com.bramelor.lasso.cn", false)) {

                try {
                    // Throws NameNotFoundException when that store app is not installed, which
                    // skips straight to the web page before any intent is built.
                    activity.getPackageManager().getPackageInfo("com.tencent.android.qqdownloader", 1);
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + "com.bramelor.newlassov2"));
                    // Sets an explicit component, so the market link opens inside that store app
                    // rather than in whatever handles the scheme.
                    intent.setClassName("com.tencent.android.qqdownloader", "com.tencent.pangu.link.LinkProxyActivity");
                    activity.startActivity(intent);
                    return;
                } catch (Exception e2) {
                    // store app missing: fall back to the web page
                }
                activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://a.app.qq.com/o/simple.jsp?pkgname=" + "com.bramelor.newlassov2")));
            } else {
                try {
                    // startActivity throws ActivityNotFoundException when nothing handles the
                    // market scheme; the web fallback below is not guarded.
                    activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + "com.bramelor.newlassov2")));
                    return;
                } catch (Exception e) {
                    // no market app: fall back to the web page
                }
                activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" +
                        "com.bramelor.newlassov2")));

            }
        }
    }
}
