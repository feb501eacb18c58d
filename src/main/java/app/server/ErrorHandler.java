/*
 * Turns a failure in an RxJava chain into a replacement stream of API responses. Codes 110, 111,
 * 121, 123, 99206 and 99208, and any code above 90000, are handled at application level: a fresh
 * ApiException is published on the application's event relay and the stream completes empty, so
 * the subscriber sees neither data nor an error. Every other failure is passed on unchanged as an
 * error. It is used through the shared raw INSTANCE with onErrorResumeNext.
 */
package app.server;

import com.bramelor.newlassov2.RootApplication;

import app.errors.api.ApiException;
import app.interview.model.ApiResponse;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import org.jetbrains.annotations.NotNull;

public final class ErrorHandler<T extends Object, R> implements Function<Throwable, Observable<ApiResponse<T>>> {
    public static final ErrorHandler INSTANCE = new ErrorHandler();

    @Override
    public final Observable<ApiResponse<T>> apply(@NotNull Throwable result) {
        // Only ApiException carries a code; any other Throwable skips the switch and is re-emitted
        // as it is.
        if (result instanceof ApiException) {
            switch (((ApiException) result).getErrorCode()) {
                case 110:
                case 99206:
                case 99208:
                case 111:
                case 121:
                case 123: {
                    // The copy keeps the message, or an empty string when it is null, plus the
                    // code. For example, code 111 goes to the relay and the stream ends with no
                    // error.
                    ApiException apiException = new ApiException(result.getMessage() == null ? "" : result.getMessage());
                    apiException.setErrorCode(((ApiException) result).getErrorCode());
                    RootApplication.Companion.getEventRelay().accept(apiException);
                    return Observable.empty();
                }

                default: {
                    // For example, code 95000 is relayed and swallowed, while code 500 is
                    // re-emitted as the original error.
                    if (((ApiException) result).getErrorCode() > 90000) {
                        ApiException apiException = new ApiException(result.getMessage() == null ? "" : result.getMessage());
                        apiException.setErrorCode(((ApiException) result).getErrorCode());
                        RootApplication.Companion.getEventRelay().accept(apiException);
                        return Observable.empty();
                    } else {
                        ApiException apiException = new ApiException(result.getMessage() == null ? "" : result.getMessage());
                        apiException.setErrorCode(((ApiException) result).getErrorCode());
                        return Observable.error(result);
                    }
                }
            }
        }

        return Observable.error(result);
    }
}
