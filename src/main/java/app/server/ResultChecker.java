/*
 * Maps each ApiResponse to a one-item stream on success, or to an error stream holding an
 * ApiException with the server's code and message. This lets flatMap route server failures into
 * the error path.
 */
package app.server;

import app.errors.api.ApiException;
import app.interview.model.ApiResponse;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import org.jetbrains.annotations.NotNull;

public final class ResultChecker<T extends Object, R> implements Function {
    public static final ResultChecker INSTANCE = new ResultChecker();

    @Override
    public Object apply(Object response) {
        // Because the Function is raw, any input that is not an ApiResponse fails here with a
        // ClassCastException.
        return checkResponse((ApiResponse) response);
    }

    public final Observable<ApiResponse<T>> checkResponse(@NotNull ApiResponse<T> apiResponse) {
        if (apiResponse.getCode() != ApiResponse.SUCCESS_CODE) {
            //关于服务器返回error的处理
            ApiException apiException = new ApiException(apiResponse.getMessage());
            apiException.setErrorCode(apiResponse.getCode());
            return Observable.error(apiException);
        } else {
            return Observable.just(apiResponse);
        }
    }
}
