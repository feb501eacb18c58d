package app.progress;

import i.k2.t.j0;

import l.b.a.d_2;

/**
 * Builds the UploadManager that lazyInstance holds; every n() call returns a new one.
 */
public final class UploadManagerFactory extends j0<UploadManager> implements i.k2.s.a<UploadManager> {
    public static final UploadManagerFactory INSTANCE = new UploadManagerFactory();

    public UploadManagerFactory() {
        super(0);
    }

    @Override
    @d_2
    public final UploadManager n() {
        return new UploadManager();
    }
}
