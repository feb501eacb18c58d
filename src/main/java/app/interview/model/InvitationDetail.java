/*
 * Holds invitation data read by Gson: the invitation type, the interview id it belongs to, and an
 * optional end time exposed through HasEndTime. The two id strings default to empty, and their
 * setters reject null.
 */
package app.interview.model;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

import io.realm.annotations.Ignore;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class InvitationDetail implements HasEndTime {
    @SerializedName("invitationType")
    @NotNull
    public String invitationType = "";

    @SerializedName("interviewId")
    @NotNull
    public String interviewId = "";

    @NotNull
    public final String getInvitationType() {
        return this.invitationType;
    }

    public final void setInvitationType(@NotNull String invitationType) {
        Intrinsics.checkParameterIsNotNull(invitationType, "<set-?>");
        this.invitationType = invitationType;
    }

    @NotNull
    public final String getInterviewId() {
        return this.interviewId;
    }

    public final void setInterviewId(@NotNull String interviewId) {
        Intrinsics.checkParameterIsNotNull(interviewId, "<set-?>");
        this.interviewId = interviewId;
    }

    @SerializedName("endTime")
    @Nullable
    @Ignore
    public String endTime;

    /**
     * Satisfies HasEndTime by returning the stored string as is, without parsing it as a time.
     */
    @Override
    @Nullable
    public String getEndTime() {
        return this.endTime;
    }

    @Override
    public void setEndTime(@Nullable String endTime) {
        this.endTime = endTime;
    }

}
