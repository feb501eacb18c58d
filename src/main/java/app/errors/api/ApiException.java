/*
 * An unchecked exception that carries a numeric error code and a detail string besides its
 * message. Both start as 0 and empty and can be set later through the setters.
 */
package app.errors.api;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class ApiException extends RuntimeException {

    /**
     * Named code values for comparing with getErrorCode; nothing in this class assigns them to
     * errorCode.
     */
    public static final int ERROR_CODE_100 = 100;
    public static final int ERROR_CODE_110 = 110;
    public static final int ERROR_CODE_111 = 111;
    public static final int ERROR_CODE_121 = 121;
    public static final int ERROR_CODE_123 = 123;
    public static final int ERROR_CODE_131 = 131;

    public static final int ERROR_CODE_99001 = 99001;
    public static final int ERROR_CODE_99204 = 99204;
    public static final int ERROR_CODE_99206 = 99206;
    public static final int ERROR_CODE_99208 = 99208;
    public static final int ERROR_CODE_99203 = 99203;

    /**
     * Stays 0 until setErrorCode is called.
     */
    public int errorCode;
    @NotNull
    public String detail = "";

    public static final Companion companion = new Companion(null);

    /**
     * Kotlin's null check runs after super, so a null message throws only once the exception
     * object is built.
     */
    public ApiException(@NotNull String message) {
        super(message);
        Intrinsics.checkParameterIsNotNull(message, "message");
    }

    public static final class Companion {
        /* synthetic */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }
    }

    public final int getErrorCode() {
        return this.errorCode;
    }

    @NotNull
    public final String getDetail() {
        return this.detail;
    }

    public final void setErrorCode(int value) {
        this.errorCode = value;
    }

    public final void setDetail(@NotNull String value) {

        // Rejects null, so detail is never null through this setter.
        Intrinsics.checkParameterIsNotNull(value, "<set-?>");
        this.detail = value;
    }
}
