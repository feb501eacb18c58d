/*
 * Abstract base for the app's Glide module that adds two hooks on top of AppGlideModule: a
 * request-manager factory, null unless overridden, and the set of module classes to exclude, which
 * every subclass must supply.
 */
package com.bumptech.glide;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.module.AppGlideModule;

import java.util.Set;

/**
 * Extended by {@link GeneratedAppGlideModuleImpl}, which applies the app's Glide module.
 */
public abstract class GeneratedAppGlideModule extends AppGlideModule {
    /**
     * Defaults to null; GeneratedAppGlideModuleImpl overrides it to return a
     * GeneratedRequestManagerFactory.
     */
    @Nullable
    public RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return null;
    }

    @NonNull
    public abstract Set<Class<?>> getExcludedModuleClasses();
}
