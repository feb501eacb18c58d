package f.c.a;

import c.b.a.f0;
import c.b.a.g0;

import f.c.a.w.l_2;
import f.c.a.x.a;

import java.util.Set;

/**
 * Extended by {@link c_2}, which applies the app's Glide module.
 */
public abstract class b extends a {
    /**
     * Defaults to null; c_2 overrides it to return a d_2.
     */
    @g0
    public l_2.b e() {
        return null;
    }

    @f0
    public abstract Set<Class<?>> d();
}
