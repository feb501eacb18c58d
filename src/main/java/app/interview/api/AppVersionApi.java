/*
 * Declares a Retrofit GET for the app-version endpoint that returns an RxJava Observable of the
 * wrapped AppVersion. It also holds a static helper that takes the interface instance, both
 * arguments, a bit mask and a handler, fills in a default server header, then calls the interface
 * method.
 */
package app.interview.api;

import app.interview.model.ApiResponse;
import app.interview.model.AppVersion;

import io.reactivex.Observable;

import org.jetbrains.annotations.NotNull;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

public interface AppVersionApi {
    @GET("v1/App/getAppVersion")
    @NotNull
    Observable<ApiResponse<AppVersion>> getAppVersion(@Query("platform") @NotNull String platform, @Header("server") @NotNull String server);

    final class DefaultImpls {
        @GET("v1/App/getAppVersion")
        @NotNull
        public static Observable getAppVersion(AppVersionApi api, String platform, String server, int mask, Object handler) {
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getAppVersionCN");
            } else {
                // Server is the second parameter, so bit 2 marks it as omitted. Mask 2 (or 3)
                // sends the header server: CN, while mask 0 sends the caller's server value
                // unchanged.
                if ((mask & 2) != 0) {
                    server = "CN";
                }

                return api.getAppVersion(platform, server);
            }
        }
    }
}
