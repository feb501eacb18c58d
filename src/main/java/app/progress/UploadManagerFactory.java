package app.progress;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;

/**
 * Builds the UploadManager that lazyInstance holds; every invoke() call returns a new one.
 */
public final class UploadManagerFactory extends Lambda<UploadManager> implements Function0<UploadManager> {
    public static final UploadManagerFactory INSTANCE = new UploadManagerFactory();

    public UploadManagerFactory() {
        super(0);
    }

    @Override
    @NotNull
    public final UploadManager invoke() {
        return new UploadManager();
    }
}
