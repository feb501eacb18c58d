/*
 * A screen for network errors with one button that opens the system settings. It also keeps an
 * id-to-view cache that is created lazily.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.bramelor.newlassov2.R;

import com.jakewharton.rxbinding2.view.RxView;

import io.reactivex.functions.Consumer;

import java.util.HashMap;

import org.jetbrains.annotations.Nullable;

public final class NetworkErrorActivity extends AppCompatActivity {

    public HashMap viewCache;

    /**
     * Must be called after the layout is replaced, or findCachedView keeps returning views from
     * the old one.
     */
    public void clearViewCache() {
        if (this.viewCache != null)
            this.viewCache.clear();
    }

    /**
     * Checks the cache first and calls findViewById only on a miss. A null result is stored too,
     * but get returns null for it, so that id is looked up again on every call.
     */
    public View findCachedView(int id) {
        if (this.viewCache == null)
            this.viewCache = new HashMap();
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        if (view == null) {
            view = findViewById(id);
            this.viewCache.put(Integer.valueOf(id), view);
        }
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_error);

        RxView.clicks(findViewById(R.id.btnGotoSetting)).subscribe(new Consumer<Object>() {

            @Override
            public final void accept(Object it) {
                // Request code 0 is passed, but this class has no onActivityResult, so the result
                // goes unused.
                NetworkErrorActivity.this.startActivityForResult(
                        new Intent("android.settings.SETTINGS"), 0);
            }
        });

    }
}
