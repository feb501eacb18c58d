/*
 * Builds Retrofit clients that decode JSON through Gson and return RxJava 2 types, over an OkHttp
 * client with logging and equal connect and read timeouts. Every overload funnels into
 * createRetrofit(long), where the timeout also picks the base URL. handleResult and handleErrors
 * wrap response streams. ErrorHandler reacts only to ApiException, which ResultChecker creates
 * from non-success codes, so applying handleResult before handleErrors lets server codes reach it.
 */
package app.server;

import app.config.TlsSocketFactory;
import app.interview.model.ApiResponse;
import app.util.ApiLoggingInterceptor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.bramelor.newlassov2.model.AppProfile;

import io.reactivex.Observable;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import org.jetbrains.annotations.NotNull;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public final class RetrofitFactory {

    /**
     * 创建网络实例
     */
    @NotNull
    public static final Retrofit createRetrofit(long timeOut) {
        // A timeout of exactly 16 seconds selects the fixed version-API host. Any other value uses
        // the regional URL derived from the app profile's domain type.
        boolean useFixedBaseUrl = timeOut == 16L;
        OkHttpClient.Builder okHttpBuilder =
                new OkHttpClient.Builder().addInterceptor(new ApiLoggingInterceptor())
                        .connectTimeout(timeOut, TimeUnit.SECONDS)
                        .readTimeout(timeOut, TimeUnit.SECONDS);
        // Before Lollipop, connections use TlsSocketFactory paired with the platform's default
        // X509 trust manager.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
            okHttpBuilder.sslSocketFactory(new TlsSocketFactory(), systemTrustManager());
        Gson gson = new GsonBuilder().create();
        String baseUrl;
        if (useFixedBaseUrl)
            baseUrl = "https://api.example/api/";
        else
            baseUrl = AppProfile.Companion.toRegionalUrl(AppProfile.Companion.getDomainType().getBaseUrl());
        // -Dinterview.api.baseUrl=http://127.0.0.1:PORT/api/ points every API call at that server instead.
        baseUrl = System.getProperty("interview.api.baseUrl", baseUrl);
        Retrofit.Builder builder =
                new Retrofit.Builder().baseUrl(baseUrl).addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                        .addConverterFactory(GsonConverterFactory.create(gson)).client(okHttpBuilder.build());
        Retrofit retrofit = builder.build();
        return retrofit;
    }

    /**
     * createRetrofit with the default timeout of 15 seconds
     */
    @NotNull
    public static Retrofit createRetrofit() {
        // Mask bit 1 is set, which forces 15 seconds, so the 0L passed here has no effect.
        return createRetrofitWithDefaults(0L, 1, null);
    }

    /**
     * The version API's client: a timeout of 16 seconds selects the fixed base URL
     */
    @NotNull
    public static Retrofit createVersionRetrofit(long timeOut) {
        return createRetrofit(timeOut);
    }

    /**
     * 创建网络实例，未指定超时时间时默认15秒
     */
    @NotNull
    public static Retrofit createRetrofitWithDefaults(long timeOut, int defaultMask, Object unused) {
        // For example, (0, 1) gives 15 seconds and (30, 0) gives 30 seconds; (16, 0) also switches
        // to the fixed base URL.
        return createRetrofit((defaultMask & 1) != 0 ? 15L : timeOut);
    }

    /**
     * 获取系统默认的证书信任管理器
     */
    private static X509TrustManager systemTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null key store initialises the factory with the system's default trusted
            // certificates.
            factory.init((KeyStore) null);
            // The first X509 manager found is returned. If there is none, or a security exception
            // occurs, an IllegalStateException is thrown.
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    return (X509TrustManager) trustManager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No X509TrustManager available");
    }

    /**
     * 检查结果标识
     */
    @NotNull
    public static final <T extends Object> Observable<ApiResponse<T>> handleResult(@NotNull Observable<ApiResponse<T>> source) {
        // Success responses pass through as they are; a non-success code becomes an ApiException
        // error.
        return source
                .flatMap(ResultChecker.INSTANCE);
    }

    /**
     * 处理异常数据
     */
    @NotNull
    public static final <T extends Object> Observable<ApiResponse<T>> handleErrors(@NotNull Observable<ApiResponse<T>> source) {
        // Relayed codes end the stream empty; other failures stay errors for the subscriber.
        return source
                .onErrorResumeNext(ErrorHandler.INSTANCE);
    }
}
