package f.j.a;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

import okio.Okio;
import okio.Source;

public class b extends RequestHandler {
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

    public static String j(Request request) {
        return request.uri.toString()
                .substring(e);
    }

    @Override
    public boolean canHandleRequest(Request request) {
        // Accepts only file URIs whose first path segment is android_asset.
        Uri uri = request.uri;
        return ("file".equals(uri.getScheme()) &&
                !uri.getPathSegments()
                        .isEmpty() &&
                d.equals(uri.getPathSegments()
                        .get(0)));
    }

    @Override
    public RequestHandler.Result load(Request request, int flags) throws IOException {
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
        Source source = Okio.source(
                this.c.open(j(request)));
        return new RequestHandler.Result(source, Picasso.LoadedFrom.DISK);
    }
}
