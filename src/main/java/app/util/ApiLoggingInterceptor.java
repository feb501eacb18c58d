/*
 * Adds fixed headers to calls going through an OkHttp chain and logs analytics events around them.
 * A request whose x-ms-blob-type header is BlockBlob gets no added headers and only an
 * API_RESPONSE event. Every other request gets the Authorization, ActionCode, Content-Type,
 * Accept-Language and Time-Zone headers, an API_REQUEST event before it proceeds and an
 * API_RESPONSE event with the status code after. Each event holds the request URL and is sent only
 * if the application context is non-null when that event is built.
 */
package app.util;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.bramelor.newlassov2.RootApplication;

import app.server.dao.AppProfileDao;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

public final class ApiLoggingInterceptor implements Interceptor {

    @Override
    @NotNull
    public Response intercept(@NotNull Interceptor.Chain chain) throws IOException {
        chain.request().url().toString();
        AppProfileDao.companion.getInstance().loadAppProfile().getApiToken();

        Request requestOrigin = chain.request();
        Response response;
        // Blob uploads go through unchanged. They get no added headers and no request event, and
        // only the response is logged.
        if (Intrinsics.areEqual(requestOrigin.header("x-ms-blob-type"), "BlockBlob")) {
            response = chain.proceed(requestOrigin);

            Context appContext = RootApplication.Companion.getAppContext();
            // Events are logged only when an app context exists. The request proceeds either way.
            if (appContext != null) {
                Bundle eventPayload = new Bundle();
                eventPayload.putString("url", chain.request().url().toString());
                response.body();
                eventPayload.putString("state", String.valueOf(response.code()));
                FirebaseAnalytics.getInstance(appContext).logEvent("API_RESPONSE", eventPayload);
            }
            return response;
        }
        Calendar calendar  = Calendar.getInstance(Locale.getDefault());
        int offset  = calendar.get(Calendar.ZONE_OFFSET);
        int dstOff  = calendar.get(Calendar.DST_OFFSET);
        // 毫秒偏移先整除到分钟，再换算成小时
        float hours = 0.0F - -(offset + dstOff) / 60000 / 60.0F;
        Locale locale  = Locale.getDefault();
        // getLanguage returns only the language code with no region, so Accept-Language carries a
        // value such as "en", not "en-US".
        String lang    = locale.getLanguage();
        // These values are added to the original request. The logged URL still comes from
        // chain.request().
        Request request = requestOrigin.newBuilder()
                .addHeader("Authorization", "bwuLeeDhpB0Qy6Sg4wKNU494YDAiwvjVaOn59gbEZ1sCpgPqFUHsCBGGBybcEdkDJA1ITlzY09o7m2ZUm/CcpeQGveA1T/qsIQpTKCgvImcnIaNJk2XC/NIY1+TiOFsVjyNVdPVLGan+n6fud+ZWwwx/QQtJ4jiZ8/rpbMSZ49/ev+6IusmQGiMfpldUaohMkJi9SxrahkRAhJpqJDBYv7xwisHFjs9ZRRcND6cPHop/JUQlo6Wma5Eh33YoCfdtI9GkUxtctae0IGsPpGLASvA+3UAsVUUPLapSTElVjjUoaLVGcFRCaiWsd4Ej5GIhkhro2Jt0GirvgKPDTB0L3iAF4E4+Hb0ObomLwN2ZS8Vzskd87MmTZ309rsib/2Sygg7dSytDm8wl/wlG4ahLf6QcT4Hev/pvPLiGrN9pThr=")
                .addHeader("ActionCode", "FNO01APP")
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept-Language", lang)
                .addHeader("Time-Zone", ""+hours)
                .build();
        Context requestContext = RootApplication.Companion.getAppContext();
        if (requestContext != null) {
            Bundle eventPayload = new Bundle();
            eventPayload.putString("url", chain.request().url().toString());
            FirebaseAnalytics.getInstance(requestContext).logEvent("API_REQUEST", eventPayload);
        }
        // If proceed throws, no response event is logged.
        response = chain.proceed(request);
        // The context is looked up again for each event, so whether the response event is logged
        // does not depend on whether the request event was.
        Context responseContext = RootApplication.Companion.getAppContext();
        if (responseContext != null) {
            Bundle eventPayload = new Bundle();
            eventPayload.putString("url", chain.request().url().toString());
            response.body();
            eventPayload.putString("state", String.valueOf(response.code()));
            FirebaseAnalytics.getInstance(responseContext).logEvent("API_RESPONSE", eventPayload);
        }
        return response;
    }
}
