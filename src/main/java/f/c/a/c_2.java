package f.c.a;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.bramelor.newlassov2.MyAppGlideModule;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.integration.okhttp3.OkHttpLibraryGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * Applies {@link MyAppGlideModule} and registers the components of {@link OkHttpLibraryGlideModule}.
 */
public final class c_2 extends b {
    public final MyAppGlideModule a;

    public c_2() {
        a = new MyAppGlideModule();
        // The result is discarded.
        Log.isLoggable("Glide", Log.DEBUG);
    }

    @Override
    public void applyOptions(
            @NonNull Context context, @NonNull GlideBuilder builder) {
        a.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // The components of OkHttpLibraryGlideModule are registered first, then the app module's.
        new OkHttpLibraryGlideModule().registerComponents(context, glide, registry);

        a.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return a.isManifestParsingEnabled();
    }

    @NonNull
    @Override
    public d_2 getRequestManagerFactory() {
        return new d_2();
    }

    @NonNull
    @Override
    public Set<Class<?>> getExcludedModuleClasses() {
        // Returns an empty set, so no classes are listed.
        return Collections.emptySet();
    }
}
