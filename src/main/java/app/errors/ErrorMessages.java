/*
 * Holds one shared fallback error text, readable through the static getter or the companion's
 * getter, which forwards to it.
 */
package app.errors;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.jetbrains.annotations.NotNull;

public final class ErrorMessages {

    /**
     * Public and not final, so any code can replace it, and both getters then return the new text.
     */
    @NotNull
    public static String errorMessage = "No service provide";

    public static final Companion companion = new Companion(null);

    public static final class Companion {
        public Companion() {
        }

        /* synthetic */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        @NotNull
        public final String getErrorMessage() {
            return ErrorMessages.getErrorMessage();
        }


    }

    public static final String getErrorMessage() {
        return errorMessage;
    }

}
