package f.c.a;

import android.content.Context;

import c.b.a.f0;

import app.config.GlideRequests;
import f.c.a.w.h_2;
import f.c.a.w.l_2;
import f.c.a.w.m_2;

/** Creates the {@link GlideRequests} for the given context. */
public final class d_2 implements l_2.b {
    /**
     * Each call builds a new GlideRequests from the given glide, factory, tree node and context.
     */
    @f0
    @Override
    public p a(
            @f0 f_2 glide,
            @f0 h_2 factory,
            @f0 m_2 treeNode,
            @f0 Context context) {
        return new GlideRequests(glide, factory, treeNode, context);
    }
}
