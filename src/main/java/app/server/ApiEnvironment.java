/*
 * Maps each of the seven environment constants to the base URL of the API it targets; getBaseUrl
 * is their only behaviour, and the constants carry no other state.
 */
package app.server;

import kotlin.NoWhenBranchMatchedException;

import org.jetbrains.annotations.NotNull;

public enum ApiEnvironment {
    GLOBAL,
    CN,
    W,
    X,
    V,
    M,
    L;

    @NotNull
    public final String getBaseUrl() {
        // Every constant has its own case, so the default throw is reached only if a constant is
        // added without one; CN and W return the same URL.
        switch (this) {
            case GLOBAL:
                return "https://api.example/api/";
            case CN:
                return "https://test-api.example/api/";
            case W:
                return "https://test-api.example/api/";
            case X:
                return "https://preview-api.example/api/";
            case V:
                return "https://staging-api.example/api/";
            case M:
                return "https://eval-api.example/api/";
            case L:
                return "https://cluster-api.example/api/";
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
