package f.c.a;

import android.content.Context;
import android.util.Log;

import c.b.a.f0;

import com.bramelor.newlassov2.MyAppGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * Applies {@link MyAppGlideModule} and registers the components of {@link f.c.a.u.b.a}.
 */
public final class c_2 extends b {
    public final MyAppGlideModule a;

    public c_2() {
        a = new MyAppGlideModule();
        // The result is discarded.
        Log.isLoggable("Glide", Log.DEBUG);
    }

    @Override
    public void a(
            @f0 Context context, @f0 g_2 builder) {
        a.a(context, builder);
    }

    @Override
    public void b(@f0 Context context, @f0 f_2 glide, @f0 n_2 registry) {
        // The components of f.c.a.u.b.a are registered first, then the app module's.
        new f.c.a.u.b.a().b(context, glide, registry);

        a.b(context, glide, registry);
    }

    @Override
    public boolean c() {
        return a.c();
    }

    @f0
    @Override
    public d_2 e() {
        return new d_2();
    }

    @f0
    @Override
    public Set<Class<?>> d() {
        // Returns an empty set, so no classes are listed.
        return Collections.emptySet();
    }
}
