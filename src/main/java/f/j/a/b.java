package f.j.a;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.IOException;

public class b extends d0 {
    public static final String d = "android_asset";
    // length of the "file:///android_asset/" prefix
    public static final int e = ("file:///android_asset/")
            .length();
    public final Context a;
    public final Object b = new Object();
    public AssetManager c;

    public b(Context context) {
        this.a = context;
    }

    public static String j(b0 request) {
        return request.d.toString()
                .substring(e);
    }

    @Override
    public boolean c(b0 request) {
        // Accepts only file URIs whose first path segment is android_asset.
        Uri uri = request.d;
        return ("file".equals(uri.getScheme()) &&
                !uri.getPathSegments()
                        .isEmpty() &&
                d.equals(uri.getPathSegments()
                        .get(0)));
    }

    @Override
    public d0.a f(b0 request, int flags) throws IOException {
        // The AssetManager is fetched once, under lock b, on first use.
        if (this.c == null) {
            synchronized (this.b) {
                if (this.c == null) {
                    this.c = this.a.getAssets();
                }
            }
        }
        // A missing asset makes open throw IOException, which reaches the caller; flags are not
        // used.
        k.y source = k.p.l(
                this.c.open(j(request)));
        return new d0.a(source, w.e_2.DISK);
    }
}
