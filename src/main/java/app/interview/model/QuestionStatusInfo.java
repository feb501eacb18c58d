/*
 * Holds the status of one question within an interview, mapped by Gson from the interviewId,
 * questionId and status keys, with named codes 0 to 3. Both string fields start empty, and their
 * setters reject null.
 */
package app.interview.model;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class QuestionStatusInfo {

    /**
     * There is no -1 unknown code here, and the values 0–3 match the first four InterviewStatus
     * codes.
     */
    public static final int STATUS_NOT_STARTED = 0;
    public static final int STATUS_ONGOING = 1;
    public static final int STATUS_SUSPENDED = 2;
    public static final int STATUS_COMPLETED = 3;

    public static final Companion companion = new Companion((DefaultConstructorMarker)null);

    @SerializedName("interviewId")
    @NotNull
    public String interviewId = "";

    @SerializedName("questionId")
    @NotNull
    public String questionId = "";

    /**
     * A missing status key leaves 0, which is STATUS_NOT_STARTED, and values outside 0–3 are
     * stored as received.
     */
    @SerializedName("status")
    public int status;

    @NotNull
    public final String getInterviewId() {
        return this.interviewId;
    }

    public final void setInterviewId(@NotNull String interviewId) {
        Intrinsics.checkParameterIsNotNull(interviewId, "<set-?>");
        this.interviewId = interviewId;
    }

    @NotNull
    public final String getQuestionId() {
        return this.questionId;
    }

    public final void setQuestionId(@NotNull String questionId) {
        Intrinsics.checkParameterIsNotNull(questionId, "<set-?>");
        this.questionId = questionId;
    }

    public final int getStatus() {
        return this.status;
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    /**
     * Empty companion whose marker constructor just forwards to the no-argument one.
     */
    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
