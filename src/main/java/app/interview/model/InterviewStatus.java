/*
 * Holds the status of one interview, read by Gson from the status and interviewId keys, with named
 * int codes from -1 to 5. The setters write the fields directly, and the interviewId setter
 * rejects null.
 */
package app.interview.model;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class InterviewStatus {

    /**
     * Nothing here checks that status is one of these codes, so any int from the server is kept.
     */
    public static final int STATUS_UNKNOWN = -1;
    public static final int STATUS_NOT_STARTED = 0;
    public static final int STATUS_ONGOING = 1;
    public static final int STATUS_SUSPENDED = 2;
    public static final int STATUS_COMPLETED = 3;
    public static final int STATUS_CANCELLED = 4;
    public static final int STATUS_EXPIRED = 5;

    public static final Companion companion = new Companion((DefaultConstructorMarker)null);

    /**
     * Defaults to 0 (STATUS_NOT_STARTED, not STATUS_UNKNOWN) when the reply has no status key.
     */
    @SerializedName("status")
    public int status;

    @SerializedName("interviewId")
    @NotNull
    public String interviewId = "";

    @NotNull
    public final String getInterviewId() {
        return this.interviewId;
    }

    public final void setInterviewId(@NotNull String interviewId) {
        Intrinsics.checkParameterIsNotNull(interviewId, "<set-?>");
        this.interviewId = interviewId;
    }

    public final int getStatus() {
        return this.status;
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    /**
     * Has no state, and its marker constructor forwards to the no-argument one.
     */
    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        @kotlin.Deprecated(message = "cancel the status (2018/10/23)")
        public static void cancelStatus() {
        }
    }
}
