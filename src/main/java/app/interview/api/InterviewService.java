/*
 * Declares the Retrofit HTTP calls the interview client makes, each returning an RxJava
 * Observable. They cover the app version lookup, fetching an interview and its status, posting
 * interview and question status, uploading answers, recording privacy consent, and a raw PUT to a
 * blob URL. The JSON endpoints wrap their results in ApiResponse, while the blob upload yields a
 * bare Retrofit Response. The nested helper class fills in default header values for two of these
 * calls before delegating to the interface.
 */
package app.interview.api;

import com.bramelor.newlassov2.core.api.model.Interview;
import com.bramelor.newlassov2.core.api.service.InterviewStatusRequest;
import com.bramelor.newlassov2.core.api.service.QuestionStatusRequest;

import app.interview.model.ApiResponse;
import app.interview.model.AppVersion;
import app.interview.model.InterviewStatus;

import io.reactivex.Observable;

import okhttp3.RequestBody;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface InterviewService {
    /**
     * 获取当前版本
     * @param platform platform
     * @param server server
     * @return 版本信息
     */
    @GET("v1/App/getAppVersion")
    @NotNull
    Observable<ApiResponse<AppVersion>> getAppVersionCN(@Query("platform") @NotNull String platform, @Header("server") @NotNull String server);

    /**
     * 更新面试状态
     * @param lang 语言
     * @param request 状态请求
     * @return resp
     */
    @POST("v1/App/setInterviewStatus")
    @NotNull
    Observable<ApiResponse<Object>> setInterviewStatus(@Query("lang") @NotNull String lang, @Body @NotNull InterviewStatusRequest request);

    /**
     * 上传文件到azure blob
     * @param url url
     * @param body body
     * @param contentMd5 md5
     * @param blobType type
     * @return b
     */
    @PUT
    @NotNull
    Observable<Response<Void>> uploadToBlob(
            @Url @Nullable String url,
             @Body @NotNull RequestBody body,
            @Header("x-ms-blob-content-md5") @NotNull String contentMd5,
            @Header("x-ms-blob-type") @NotNull String blobType);

    /**
     * 获取面试信息
     */
    @GET("v1/App/getInterview")
    @NotNull
    Observable<ApiResponse<Interview>> getInterview(@Query("lang") @NotNull String lang, @Query("interviewId") @NotNull String interviewId);

    /**
     * 更新题目状态
     * @param lang 语言
     * @param request 状态请求
     * @return resp
     */
    @POST("v2/setQuestionStatus")
    @NotNull
    Observable<ApiResponse<Object>> setQuestionStatus(@Query("lang") @NotNull String lang, @Body @NotNull QuestionStatusRequest request);

    /**
     * 获取面试状态
     * @param lang 语言
     * @param interviewId interviewId
     * @return 面试状态
     */
    @GET("v2/getInterviewStatus")
    @NotNull
    Observable<ApiResponse<InterviewStatus>> getInterviewStatus(@Query("lang") @NotNull String lang, @Query("interviewId") @NotNull String interviewId);

    /**
     * 获取当前版本
     * @param platform platform
     * @return a
     */
    @GET("v1/App/getAppVersion")
    @NotNull
    Observable<ApiResponse<AppVersion>> getAppVersion(@Query("platform") @NotNull String platform);

    /**
     * 上传答案
     * @param request 请求
     * @return resp
     */
    @POST("v1/App/uploadAnswer")
    @NotNull
    Observable<ApiResponse<Object>> uploadAnswer(@Body @NotNull QuestionStatusRequest request);

    /**
     * 隐私开关 状态
     * @param interviewId interviewId
     * @param isAgree 是否同意
     * @return r
     */
    @PUT("v1/App/setUserPrivacyConsent")
    @NotNull
    Observable<ApiResponse<AppVersion>> setUserPrivacyConsent(@Query("interviewId") @NotNull String interviewId, @Query("isAgree") boolean isAgree);

    /**
     * Each helper takes the service, every argument, a mask and a handler that must be null. The
     * set bits in the mask name the omitted parameters: 1 for the first, 2 for the second, 4 for
     * the third and 8 for the fourth.
     */
    final class DefaultImpls {
        @GET("v1/App/getAppVersion")
        @NotNull
        public static Observable getAppVersionCN(InterviewService service, String platform, String server, int mask, Object handler) {
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getAppVersionCN");
            } else {
                // Mask 2 or 3 sends server: CN, and platform is passed exactly as given.
                if ((mask & 2) != 0) {
                    server = "CN";
                }

                return service.getAppVersionCN(platform, server);
            }
        }

        @PUT
        @NotNull
        public static Observable uploadToBlob(InterviewService service, String url, RequestBody body, String contentMd5, String blobType, int mask, Object handler) {
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: uploadToBlob");
            } else {
                // blobType is the fourth parameter (bit 8), so mask 8 or 12 sends x-ms-blob-type
                // BlockBlob and mask 0 keeps the caller's value. url, body and contentMd5 are
                // never replaced.
                if ((mask & 8) != 0) {
                    blobType = "BlockBlob";
                }

                // Delegates to the Retrofit proxy, so the returned Observable is cold and the PUT
                // only happens once something subscribes.
                return service.uploadToBlob(url, body, contentMd5, blobType);
            }
        }
    }
}
