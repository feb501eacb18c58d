/*
 * Carries a practice failure as an unchecked exception plus an optional ErrorType tag. The shared
 * factory builds one from a type and a message and sets the tag, while the plain constructor
 * leaves the tag null.
 */
package app.practice.error;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PracticeException extends RuntimeException {
    @Nullable
    public ErrorType errorType;
    public static final Factory factory = new Factory((DefaultConstructorMarker) null);

    @Nullable
    public final ErrorType getErrorType() {
        return this.errorType;
    }

    public final void setErrorType(@Nullable ErrorType errorType) {
        this.errorType = errorType;
    }

    public PracticeException(@Nullable String message) {
        super(message);
    }

    public static enum ErrorType {
        NO_ANY_QUESTION,
        OVER_RETRY_COUNT;

    }

    public static final class Factory {
        @NotNull
        public final PracticeException create(@NotNull ErrorType type, @NotNull String message) {
            Intrinsics.checkParameterIsNotNull(type, "type");
            Intrinsics.checkParameterIsNotNull(message, "message");
            // The type is set after construction because the constructor takes only the message.
            PracticeException exception = new PracticeException(message);
            exception.setErrorType(type);
            return exception;
        }

        // Falls back to an empty message when bit 2 of the mask is set
        @NotNull
        public static PracticeException create$default(Factory factory, ErrorType type, String message, int mask, Object unused) {
            // Only the mask bit with value 2 matters: masks 2 and 3 empty the message, mask 1
            // keeps it, and the type is always passed through.
            if ((mask & 2) != 0) {
                message = "";
            }

            return factory.create(type, message);
        }

        public Factory() {
        }

        public Factory(DefaultConstructorMarker marker) {
            this();
        }
    }
}
