/*
 * Describes one dialog button: its kind, its title, an optional click action and a relay that
 * holds whether the button is enabled. The relay starts at true and gives its latest value to each
 * new subscriber.
 */
package app.ui.dialog;

import com.jakewharton.rxrelay2.BehaviorRelay;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DialogButton {

    /**
     * Replaceable through setEnabledRelay; subscribers to the old relay get no updates pushed to
     * the new one.
     */
    public BehaviorRelay<Boolean> enabledRelay;

    @NotNull
    public final ButtonType type;

    @NotNull
    public final String title;

    /**
     * May be null, so callers must check before invoking it.
     */
    @Nullable
    public final Function0<Unit> action;

    public enum ButtonType {
        CANCEL, DEFAULT
    }

    public DialogButton(@NotNull ButtonType type, @NotNull String title, @Nullable Function0<Unit> action) {
        Intrinsics.checkParameterIsNotNull(type, "type");
        Intrinsics.checkParameterIsNotNull(title, "title");
        this.type = type;
        this.title = title;
        this.action = action;
        this.enabledRelay = BehaviorRelay.createDefault(Boolean.valueOf(true));
    }


    @Nullable
    public final Function0<Unit> getAction() {
        return this.action;
    }

    public final BehaviorRelay<Boolean> getEnabledRelay() {
        return this.enabledRelay;
    }

    @NotNull
    public final String getTitle() {
        return this.title;
    }

    @NotNull
    public final ButtonType getType() {
        return this.type;
    }

    /**
     * Takes null without a check, unlike the arguments checked in the constructor.
     */
    public final void setEnabledRelay(BehaviorRelay<Boolean> value) {
        this.enabledRelay = value;
    }
}
