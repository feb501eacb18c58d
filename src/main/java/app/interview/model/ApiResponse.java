/*
 * Gson maps the JSON keys code, message and result onto the public fields. The accessors read and
 * write those fields directly, and only the message setter rejects null.
 */
package app.interview.model;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 接口返回的通用结构
 */
public final class ApiResponse<T> {

    /**
     * The code value 200 marks a successful reply. code defaults to 0 when the key is absent, so a
     * reply with no code never equals it.
     */
    public static final int SUCCESS_CODE = 200;

    public static final Companion companion = new Companion((DefaultConstructorMarker)null);

    @SerializedName("result")
    @Nullable
    public T result;

    @SerializedName("code")
    public int code;

    /**
     * Starts as an empty string, so a reply with no message key leaves it non-null.
     */
    @SerializedName("message")
    @NotNull
    public String message = "";

    public final int getCode() {
        return this.code;
    }

    public final void setCode(int code) {
        this.code = code;
    }

    @NotNull
    public final String getMessage() {
        return this.message;
    }

    public final void setMessage(@NotNull String message) {
        Intrinsics.checkParameterIsNotNull(message, "<set-?>");
        this.message = message;
    }

    @Nullable
    public final T getResult() {
        return this.result;
    }

    public final void setResult(@Nullable T result) {
        this.result = result;
    }

    /**
     * Holds no members, and the marker constructor just forwards to the no-argument one.
     */
    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
