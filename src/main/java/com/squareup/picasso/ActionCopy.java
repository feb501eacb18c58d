/*
 * Base for one image request, it holds the Picasso instance, the request, resource ids, key, tag
 * and the target. The target is held through a weak reference that points back to this action.
 * Subclasses supply b for a loaded bitmap and c for a failure. a() only sets the flag that l()
 * reports. k() reads the target through the weak reference, so callers must expect null. Getters d
 * through j hand out the constructor's values unchanged; h() reads the priority from the request.
 */
package com.squareup.picasso;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * Holds one request for a target of type T. The target is only weakly reachable, so it can be
 * collected while the request is pending.
 */
public abstract class ActionCopy<T> {
    public final Picasso a;
    public final Request b;
    public final WeakReference<T> c;
    /**
     * e, f_4 and g hold the resource id, error resource id and placeholder resource id, in the
     * order the constructor receives them.
     */
    public final int e;
    public final int f_4;
    public final int g;
    public final Drawable h;
    /**
     * d holds the constructor's noCache value.
     */
    public final boolean d;
    public final String i;
    public final Object j;
    public boolean l;
    /**
     * Nothing in this class sets k, so m() reports false unless other code assigns it.
     */
    public boolean k;

    public ActionCopy(Picasso picasso, T target, Request request, int resourceId, int errorResourceId, int placeholderResourceId, Drawable errorDrawable, String key, Object tag, boolean noCache) {
        this.a = picasso;
        this.b = request;
        // Once the target is collected, the reference is enqueued on picasso.k. RequestWeakReference keeps a
        // pointer back to this object, so the queue entry leads to it.
        this.c = target == null ? null : new RequestWeakReference<>(this, target, picasso.referenceQueue);
        this.e = resourceId;
        this.f_4 = errorResourceId;
        this.d = noCache;
        this.g = placeholderResourceId;
        this.h = errorDrawable;
        this.i = key;
        // Without an explicit tag, the object itself serves as the tag.
        this.j = tag == null ? this : tag;
    }

    /**
     * Each subclass applies the bitmap to its own target. RemoteViewsActionCopy, for example, sets
     * it on a view, pushes the change and then calls back.
     */
    public abstract void b(Bitmap bitmap, Picasso.LoadedFrom from);

    public abstract void c(Exception exception);

    /**
     * Sets the flag that l() reports; nothing here clears it.
     */
    public void a() {
        this.l = true;
    }

    public String d() {
        return this.i;
    }

    public int e() {
        return this.e;
    }

    public int f() {
        return this.f_4;
    }

    public Picasso g() {
        return this.a;
    }

    public Picasso.Priority h() {
        return this.b.priority;
    }

    public Request i() {
        return this.b;
    }

    public Object j() {
        return this.j;
    }

    /**
     * Returns null when no target was given or after it has been collected.
     */
    public T k() {
        return this.c == null ? null : this.c.get();
    }

    public boolean l() {
        return this.l;
    }

    public boolean m() {
        return this.k;
    }

    /**
     * The action field is set at construction and holds its owner strongly, so the action stays
     * reachable for as long as this reference does.
     */
    public static class RequestWeakReference<M> extends WeakReference<M> {
        public final ActionCopy action;

        public RequestWeakReference(ActionCopy action, M referent, ReferenceQueue<? super M> queue) {
            super(referent, queue);
            this.action = action;
        }
    }
}
