package f.c.a;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.module.AppGlideModule;

import java.util.Set;

/**
 * Extended by {@link c_2}, which applies the app's Glide module.
 */
public abstract class b extends AppGlideModule {
    /**
     * Defaults to null; c_2 overrides it to return a d_2.
     */
    @Nullable
    public RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return null;
    }

    @NonNull
    public abstract Set<Class<?>> getExcludedModuleClasses();
}
