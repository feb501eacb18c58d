/*
 * FrameLayout that inflates the ui_uploading_mask layout and adds it as a child in every
 * constructor. It keeps findViewById results by id in a map that is created on the first lookup
 * and emptied by clearViewCache.
 */
package app.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.bramelor.newlassov2.R;

import java.util.HashMap;

import org.jetbrains.annotations.Nullable;

public final class UploadingMaskView extends FrameLayout {
    public HashMap viewCache;
    private final  void initView() {
        // Inflating with attachToRoot false returns the layout's own root, which addView then
        // attaches; with true the root would already have a parent and addView would fail.
        addView(LayoutInflater.from(this.getContext()).inflate(R.layout.ui_uploading_mask, this, false));
    }

    public UploadingMaskView(@Nullable Context context) {
        super(context);
        this.initView();
    }

    public UploadingMaskView(@Nullable Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.initView();
    }

    public UploadingMaskView(@Nullable Context context, @Nullable AttributeSet attrs, int style) {
        super(context, attrs, style);
        this.initView();
    }

    public void clearViewCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }

    }

    public View getViewById(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap<>();
        }

        // Ids become Integer keys; a missing view is stored as null, which get also returns, so
        // each later call searches again.
        View view = (View)this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }
}
