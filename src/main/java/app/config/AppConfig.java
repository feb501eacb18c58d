/*
 * Keeps three app settings in SharedPreferences (a first-use flag, a light switch that defaults to
 * on, and a finish counter), picks the directories used for stored files, and maps API error codes
 * to string resources. Companion.getInstance returns one shared instance, built lazily through
 * AppConfigInitializer without a Context, so init must run before settings can be read or written.
 * Until then each getter returns its fallback (false or 0) and each write is skipped, because
 * every settings method checks preferences for null first.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.bramelor.newlassov2.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

import org.jetbrains.annotations.NotNull;

public final class AppConfig {
    public static final String KEY_FIRST_USE = "AppConfig.firstUse";
    public static final String KEY_LIGHT_SWITCH = "AppConfig.lightSwitch";
    public static final String KEY_FINISH_COUNT = "AppConfig.finishCount";
    /**
     * Set only by init; it is public and non-final, so other code can also replace it.
     */
    public SharedPreferences preferences;
    public static final Companion Companion = new Companion((DefaultConstructorMarker)null);
    // Shared instance, created on first access
    @NotNull
    public static final Lazy instanceHolder = LazyKt.lazy(AppConfigInitializer.INSTANCE);

    public AppConfig() {
    }

    public AppConfig(DefaultConstructorMarker marker) {
        this();
    }

    /**
     * Returns the internal files directory, or the app-specific external one when
     * BuildConfig.DEBUG_FILES is true. If the directory does not exist it is created with mkdir,
     * and the mkdir result is ignored.
     */
    @NotNull
    public final File getFilesDirectory(@NotNull Context context) {
        File dir = context.getFilesDir();
        Boolean debugFiles = BuildConfig.DEBUG_FILES;
        if (debugFiles) {
            dir = context.getExternalFilesDir((String)null);
        }

        if (!dir.exists()) {
            dir.mkdir();
        }

        return dir;
    }

    /**
     * Switches on the string's hash, then confirms with equals because different strings can share
     * a hash. A hash match whose equals fails falls through to default. Only "99001" has its own
     * message; "500", for example, returns the unknown-error string.
     */
    public final int getErrorMessageRes(@NotNull String errorCode) {
        switch(errorCode.hashCode()) {
            case 54386449:
                if (errorCode.equals("99001")) {
                    return R.string.ui_alertMessage_apierror_99001;
                }
            default:
                return R.string.ui_alertMessage_requestUnknowError;
        }
    }

    /**
     * Before init this returns 0, the same value an unset key gives.
     */
    public final int getFinishCount() {
        SharedPreferences prefs = this.preferences;
        return prefs != null ? prefs.getInt(KEY_FINISH_COUNT, 0) : 0;
    }

    /**
     * URL-encodes the id so it becomes a single name under the chosen base directory: "a/b c"
     * becomes "a%2Fb+c" rather than a nested path. That entry is then created as a directory with
     * mkdir if it is absent.
     */
    @NotNull
    public final File getInterviewFile(@NotNull String interviewId, @NotNull Context context) throws UnsupportedEncodingException {
        String encoded = URLEncoder.encode(interviewId, "UTF-8");
        File wav = new File(context.getFilesDir(), encoded);
        Boolean debugFiles = BuildConfig.DEBUG_FILES;
        if (debugFiles) {
            wav = new File(context.getExternalFilesDir((String)null), encoded);
        }

        if (!wav.exists()) {
            wav.mkdir();
        }

        return wav;
    }

    /**
     * Stores the current count plus one with apply, which updates the in-memory value at once and
     * writes to disk in the background, so a stored 4 becomes 5.
     */
    public final void incrementFinishCount() {
        int count = this.getFinishCount();
        SharedPreferences prefs = this.preferences;
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                SharedPreferences.Editor updated = editor.putInt(KEY_FINISH_COUNT, count + 1);
                if (updated != null) {
                    updated.apply();
                }
            }
        }

    }

    /**
     * Mode 0 is Context.MODE_PRIVATE; until this runs, the settings methods have no effect.
     */
    public final void init(@NotNull Context context) {
        SharedPreferences prefs = context.getSharedPreferences("", 0);
        this.preferences = prefs;
    }

    /**
     * After init an unset key reads as true, but before init the method returns false.
     */
    public final boolean isFirstUse() {
        SharedPreferences prefs = this.preferences;
        return prefs != null ? prefs.getBoolean(KEY_FIRST_USE, true) : false;
    }

    public final boolean isLightSwitchOn() {
        SharedPreferences prefs = this.preferences;
        return prefs != null ? prefs.getBoolean(KEY_LIGHT_SWITCH, true) : false;
    }

    public final void clearFirstUse() {
        SharedPreferences prefs = this.preferences;
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                SharedPreferences.Editor updated = editor.putBoolean(KEY_FIRST_USE, false);
                if (updated != null) {
                    updated.apply();
                }
            }
        }

    }

    public final void turnLightSwitchOff() {
        SharedPreferences prefs = this.preferences;
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                SharedPreferences.Editor updated = editor.putBoolean(KEY_LIGHT_SWITCH, false);
                if (updated != null) {
                    updated.apply();
                }
            }
        }

    }

    public final void turnLightSwitchOn() {
        SharedPreferences prefs = this.preferences;
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                SharedPreferences.Editor updated = editor.putBoolean(KEY_LIGHT_SWITCH, true);
                if (updated != null) {
                    updated.apply();
                }
            }
        }

    }

    public static final Lazy getInstanceHolder() {
        return instanceHolder;
    }

    /**
     * getInstance returns the same AppConfig on every call, because Lazy computes its value once.
     */
    public static final class Companion {
        @NotNull
        public static AppConfig getInstance() {
            Lazy holder = AppConfig.getInstanceHolder();
            return (AppConfig)holder.getValue();
        }

        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
