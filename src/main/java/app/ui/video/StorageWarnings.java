/*
 * Shows a dialog warning that device storage is too low for an operation. It reports the free
 * space in the app's files directory next to the space the caller needs, both in megabytes. It
 * offers a close button and a button that opens the system's app settings screen. Callers go
 * through the static Companion instance and pass the current Activity, which is needed both to
 * build the dialog and to launch the settings screen.
 */
package app.ui.video;

import android.app.Activity;
import android.content.Intent;

import app.config.AppConfig;
import app.ui.dialog.AlertDialog;
import app.ui.dialog.DialogButton;

import com.bramelor.newlassov2.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;

public final class StorageWarnings {



    /**
     * Shared Companion instance; callers reach showFreeSpaceWarning through it without creating a
     * StorageWarnings.
     */
    public static final Companion Companion = new Companion((DefaultConstructorMarker)null);

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Builds and shows the dialog each time it is called, with no check for an earlier dialog
         * still on screen. requiredSpace is taken in bytes, so it is scaled the same way as the
         * measured free space. The two buttons are added close first and settings second.
         */
        public final void showFreeSpaceWarning(@NotNull Activity context, long requiredSpace) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            AlertDialog dialog = new AlertDialog(context);
            // Free bytes reported for the directory AppConfig returns, widened to float so the
            // megabyte division below keeps its fraction until the final truncation.
            float freeSpace = (float)AppConfig.Companion.getInstance().getFilesDirectory(context).getFreeSpace();
            // Decimal megabyte of 1,000,000 bytes. Free space of 2,500,000,000 bytes becomes
            // 2500.0 and then "2500 mb"; 1,999,999 bytes becomes 1.999999 and is cut by the int
            // cast to "1 mb", not rounded up.
            float megabyte = (float)1000000;
            String text = context.getString(R.string.ui_alertMessage_freeSpaceWarnTitle);
            Intrinsics.checkExpressionValueIsNotNull(text, "context.getString(R.stri…ssage_freeSpaceWarnTitle)");
            dialog.setTitle(text);
            // Argument order matters for the format string: free space comes first and required
            // space second, each already suffixed with " mb".
            text = context.getString(R.string.ui_alertMessage_freeSpaceWarnMessage, new Object[]{(int)(freeSpace / megabyte) + " mb", (int)((float)requiredSpace / megabyte) + " mb"});
            Intrinsics.checkExpressionValueIsNotNull(text, "context.getString(R.stri…00 * 1000)).toInt()} mb\")");
            dialog.setMessage(text);
            DialogButton.ButtonType buttonType = DialogButton.ButtonType.CANCEL;
            text = context.getString(R.string.ui_alertAction_close);
            Intrinsics.checkExpressionValueIsNotNull(text, "context.getString(R.string.ui_alertAction_close)");
            // The close button runs the shared CloseAction, which does no work of its own.
            Function0 action = (Function0)CloseAction.INSTANCE;
            dialog.addButton(new DialogButton(buttonType, text, action));
            buttonType = DialogButton.ButtonType.DEFAULT;
            text = context.getString(R.string.ui_alertAction_goToSetting);
            Intrinsics.checkExpressionValueIsNotNull(text, "context.getString(R.stri…_alertAction_goToSetting)");
            // A new action is built per dialog so it can hold this call's Activity for
            // startActivity.
            action = (Function0)(new OpenSettingsAction(context));
            dialog.addButton(new DialogButton(buttonType, text, action));
            dialog.show();
        }


        /**
         * Zero-argument callback for the close button; invoke returns Unit and has no side
         * effects. One instance is created in the static block and reused.
         */
        public static final class CloseAction extends Lambda implements Function0 {

            public static final CloseAction INSTANCE;


            @Override
            public Object invoke() {
                this.doNothing();
                return Unit.INSTANCE;
            }

            public final void doNothing() {
            }

            public CloseAction() {
                super(0);
            }

            static {
                CloseAction instance = new CloseAction();
                INSTANCE = instance;
            }
        }

        /**
         * Zero-argument callback that keeps the Activity it was built with and opens the app
         * settings screen from it when invoked.
         */
        public static final class OpenSettingsAction extends Lambda implements Function0 {

            public final Activity activity;


            @Override
            public Object invoke() {
                this.openAppSettings();
                return Unit.INSTANCE;
            }

            public final void openAppSettings() {
                // The action string is the platform's manage-applications settings screen.
                // startActivity throws ActivityNotFoundException if no installed activity handles
                // it.
                Intent appSettingIntent = new Intent("android.settings.MANAGE_APPLICATIONS_SETTINGS");
                this.activity.startActivity(appSettingIntent);
            }

            public OpenSettingsAction(Activity activity) {
                super(0);
                this.activity = activity;
            }
        }
    }
}
