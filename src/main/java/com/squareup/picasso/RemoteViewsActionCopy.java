/*
 * Puts a loaded image into one view of a RemoteViews, then hands the RemoteViews to the system so
 * a widget or notification redraws. On success it sets the bitmap. On failure it sets the
 * placeholder resource if there is one. Both paths end in p(), which each subclass implements:
 * AppWidgetAction updates every listed widget and NotificationAction reposts the notification. The
 * optional Callback hears the outcome after p() runs, and a() removes it. k() identifies the
 * target by value, from the RemoteViews and the view id, rather than through a weak reference.
 */
package com.squareup.picasso;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

/**
 * Request whose target is one view inside a RemoteViews. Subclasses decide where the updated
 * RemoteViews is pushed.
 */
public abstract class RemoteViewsActionCopy extends ActionCopy<RemoteViewsActionCopy.RemoteViewsTarget> {
    /**
     * n is the id of the view inside m that receives the image. o is left non-final because a()
     * sets it to null.
     */
    public final int n;
    public final RemoteViews m;
    public Callback o;
    public RemoteViewsTarget p;

    public RemoteViewsActionCopy(Picasso picasso, Request request, RemoteViews remoteViews, int viewId, int placeholderResourceId, int resourceId, int errorResourceId, Object tag, String key, Callback callback) {
        // Passes no target, no error drawable and noCache false. This constructor takes the
        // placeholder id first, while the superclass takes it last; keep the positions aligned.
        super(picasso, null, request, resourceId, errorResourceId, placeholderResourceId, null, key, tag, false);
        this.m = remoteViews;
        this.n = viewId;
        this.o = callback;
    }

    @Override
    public void a() {
        // Dropping the callback means no success or failure is reported after this point.
        super.a();
        if (this.o != null) {
            this.o = null;
        }

    }

    @Override
    public void b(Bitmap result, Picasso.LoadedFrom from) {
        // p pushes the change before the callback runs, so the callback sees the view already
        // updated.
        this.m.setImageViewBitmap(this.n, result);
        this.p();
        if (this.o != null) {
            this.o.onSuccess();
        }

    }

    @Override
    public void c(Exception exception) {
        // g holds the placeholder id. Zero means none, and the view keeps its current image.
        if (this.g != 0) {
            this.o(this.g);
        }

        if (this.o != null) {
            this.o.onError(exception);
        }

    }

    /**
     * Sets a drawable resource on view n and pushes at once, so every call costs one widget or
     * notification update.
     */
    public void o(int drawableResId) {
        this.m.setImageViewResource(this.n, drawableResId);
        this.p();
    }

    public abstract void p();

    /**
     * Built lazily and reused. Two requests for the same view id in equal RemoteViews give equal
     * targets.
     */
    @Override
    public RemoteViewsTarget k() {
        if (this.p == null) {
            this.p = new RemoteViewsTarget(this.m, this.n);
        }

        return this.p;
    }

    public static class RemoteViewsTarget {
        public final RemoteViews remoteViews;
        public final int viewId;

        public RemoteViewsTarget(RemoteViews remoteViews, int viewId) {
            this.remoteViews = remoteViews;
            this.viewId = viewId;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            } else if (object != null && RemoteViewsTarget.class == object.getClass()) {
                RemoteViewsTarget that = (RemoteViewsTarget) object;
                // The int view ids are compared first, so the RemoteViews comparison runs only
                // when the ids already match.
                return this.viewId != that.viewId ? false : this.remoteViews.equals(that.remoteViews);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            // Example: a RemoteViews hash of 5 and view id 3 give 31*5+3 = 158. This matches
            // equals, which compares the same two fields.
            int result = this.remoteViews.hashCode();
            result = 31 * result + this.viewId;
            return result;
        }
    }

    public static class AppWidgetAction extends RemoteViewsActionCopy {
        public final int[] q;

        /**
         * Widget ids follow viewId here, and the placeholder id comes near the end. The super call
         * puts each value back into the order the parent expects.
         */
        public AppWidgetAction(Picasso picasso, Request request, RemoteViews remoteViews, int viewId, int[] appWidgetIds, int resourceId, int errorResourceId, String key, Object tag, int placeholderResourceId, Callback callback) {
            super(picasso, request, remoteViews, viewId, placeholderResourceId, resourceId, errorResourceId, tag, key, callback);
            this.q = appWidgetIds;
        }

        @Override
        public void p() {
            // The same RemoteViews is applied to every widget id in q.
            AppWidgetManager manager = AppWidgetManager.getInstance(this.a.context);
            manager.updateAppWidget(this.q, this.m);
        }
    }

    public static class NotificationAction extends RemoteViewsActionCopy {
        public final Notification s;
        public final int q;
        public final String r;

        /**
         * The same reordering as AppWidgetAction: notification id, Notification and tag are kept
         * here, and the rest is passed up in the parent's order.
         */
        public NotificationAction(Picasso picasso, Request request, RemoteViews remoteViews, int viewId, int notificationId, Notification notification, String notificationTag, int resourceId, int errorResourceId, String key, Object tag, int placeholderResourceId, Callback callback) {
            super(picasso, request, remoteViews, viewId, placeholderResourceId, resourceId, errorResourceId, tag, key, callback);
            this.q = notificationId;
            this.r = notificationTag;
            this.s = notification;
        }

        @Override
        public void p() {
            // Utils.getService is given the platform's name for the notification service, and the
            // result is cast to NotificationManager.
            NotificationManager manager = (NotificationManager) Utils.getService(this.a.context, "notification");
            // A notification with the same tag r and id q is replaced, not added.
            manager.notify(this.r, this.q, this.s);
        }
    }
}
