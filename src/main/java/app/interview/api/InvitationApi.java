/*
 * Declares two Retrofit GET calls used around an invitation: checking an invitation code to get
 * its InvitationDetail, and fetching an API token for an interview id. Both send a lang query
 * parameter and return RxJava Observables wrapping ApiResponse.
 */
package app.interview.api;

import com.bramelor.newlassov2.core.api.model.Token;

import app.interview.model.ApiResponse;
import app.interview.model.InvitationDetail;

import io.reactivex.Observable;

import org.jetbrains.annotations.NotNull;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface InvitationApi {
    /**
     *
     * @param invitationCode 邀请码
     * @param lang 语言
     * @return 邀请信息
     */
    @GET("v2/checkInvitationCode")
    @NotNull
    Observable<ApiResponse<InvitationDetail>> checkInvitationCode(@Query("invitationCode") @NotNull String invitationCode, @Query("lang") @NotNull String lang);

    @GET("v2/getApiToken")
    @NotNull
    Observable<ApiResponse<Token>> getApiToken(@Query("interviewId") @NotNull String interviewId, @Query("lang") @NotNull String lang);
}
