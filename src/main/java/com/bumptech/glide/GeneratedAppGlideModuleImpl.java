/*
 * Glide module that forwards option setup, component registration and the manifest-parsing choice
 * to a MyAppGlideModule created in the constructor. OkHttp integration components are registered
 * ahead of that module's own components. It supplies GeneratedRequestManagerFactory, so request
 * managers are built as GlideRequests. The context given to the constructor is not stored.
 */
package com.bumptech.glide;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.bramelor.newlassov2.MyAppGlideModule;
import com.bumptech.glide.integration.okhttp3.OkHttpLibraryGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * Applies {@link MyAppGlideModule} and registers the components of {@link OkHttpLibraryGlideModule}.
 */
public final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    /**
     * Created once per module instance and reused by every forwarding call below.
     */
    public final MyAppGlideModule appGlideModule;

    public GeneratedAppGlideModuleImpl(Context context) {
        appGlideModule = new MyAppGlideModule();
        // The result is discarded.
        Log.isLoggable("Glide", Log.DEBUG);
    }

    @Override
    public void applyOptions(
            @NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // The components of OkHttpLibraryGlideModule are registered first, then the app module's.
        new OkHttpLibraryGlideModule().registerComponents(context, glide, registry);

        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // The app module decides whether Glide also reads modules declared in the manifest.
        return appGlideModule.isManifestParsingEnabled();
    }

    @NonNull
    @Override
    public GeneratedRequestManagerFactory getRequestManagerFactory() {
        // A new factory on each call; it holds no state.
        return new GeneratedRequestManagerFactory();
    }

    @NonNull
    @Override
    public Set<Class<?>> getExcludedModuleClasses() {
        // Returns an empty set, so no classes are listed.
        return Collections.emptySet();
    }
}
