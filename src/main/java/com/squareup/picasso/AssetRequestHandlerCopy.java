/*
 * Loads images packaged as app assets. canHandleRequest accepts file URIs whose first path segment
 * is android_asset. load cuts the fixed prefix off the URI text and opens the rest through the
 * AssetManager as an Okio source marked as coming from disk. The AssetManager is shared state, set
 * once on first load.
 */
package com.squareup.picasso;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.IOException;

import okio.Okio;
import okio.Source;

public class AssetRequestHandlerCopy extends RequestHandler {
    public static final String ANDROID_ASSET = "android_asset";
    // length of the "file:///android_asset/" prefix
    public static final int ASSET_PREFIX_LENGTH = ("file:///android_asset/")
            .length();
    public final Context context;
    public final Object lock = new Object();
    public AssetManager assetManager;

    public AssetRequestHandlerCopy(Context context) {
        this.context = context;
    }

    public static String getFilePath(Request request) {
        return request.uri.toString()
                .substring(ASSET_PREFIX_LENGTH);
    }

    @Override
    public boolean canHandleRequest(Request request) {
        // Accepts only file URIs whose first path segment is android_asset.
        Uri uri = request.uri;
        return ("file".equals(uri.getScheme()) &&
                !uri.getPathSegments()
                        .isEmpty() &&
                ANDROID_ASSET.equals(uri.getPathSegments()
                        .get(0)));
    }

    @Override
    public RequestHandler.Result load(Request request, int flags) throws IOException {
        // The AssetManager is fetched once, under the lock, on first use.
        if (this.assetManager == null) {
            // The second null check, inside the lock, stops two threads that both saw null from
            // each calling getAssets.
            synchronized (this.lock) {
                if (this.assetManager == null) {
                    this.assetManager = this.context.getAssets();
                }
            }
        }
        // A missing asset makes open throw IOException, which reaches the caller; flags are not
        // used.
        Source source = Okio.source(
                this.assetManager.open(getFilePath(request)));
        return new RequestHandler.Result(source, Picasso.LoadedFrom.DISK);
    }
}
