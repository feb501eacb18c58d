package app.config;

import com.bumptech.glide.request.RequestOptions;

/**
 * The generated options class whose instances GlideRequests keeps as its default request options.
 */
public final class GlideRequestOptions extends RequestOptions implements Cloneable {
}
