/*
 * Factory that RequestManagerRetriever calls to make request managers; it always returns the app's
 * GlideRequests, so requests made from any context use that type.
 */
package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import app.config.GlideRequests;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;

/** Creates the {@link GlideRequests} for the given context. */
public final class GeneratedRequestManagerFactory implements RequestManagerRetriever.RequestManagerFactory {
    /**
     * Each call builds a new GlideRequests from the given glide, factory, tree node and context.
     */
    @NonNull
    @Override
    public RequestManager build(
            @NonNull Glide glide,
            @NonNull Lifecycle factory,
            @NonNull RequestManagerTreeNode treeNode,
            @NonNull Context context) {
        // The Lifecycle parameter, named factory, is passed on as the lifecycle argument.
        return new GlideRequests(glide, factory, treeNode, context);
    }
}
