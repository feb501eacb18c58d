/*
 * Turns a SearchView's query text into an RxJava stream of SearchViewQueryTextEvent. The initial
 * value is the current query marked unsubmitted, followed by one unsubmitted event per text change
 * and one submitted event per submit. Subscribing installs a QueryTextListener as the view's
 * single OnQueryTextListener, replacing any earlier one, and disposing removes it.
 */
package app.rxbinding.widget;

import android.widget.SearchView;

import com.jakewharton.rxbinding2.InitialValueObservable;
import com.jakewharton.rxbinding2.internal.Preconditions;
import com.jakewharton.rxbinding2.widget.SearchViewQueryTextEvent;
import io.reactivex.Observer;
import io.reactivex.android.MainThreadDisposable;

public final class SearchViewQueryTextObservable extends InitialValueObservable<SearchViewQueryTextEvent> {
    public final SearchView view;

    public SearchViewQueryTextObservable(SearchView view) {
        this.view = view;
    }

    @Override
    public void subscribeListener(Observer<? super SearchViewQueryTextEvent> observer) {
        // Off the main thread the check fails, and the method returns without touching the view.
        if (!Preconditions.checkMainThread(observer)) {
            return;
        }

        QueryTextListener listener = new QueryTextListener(this.view, observer);
        this.view.setOnQueryTextListener(listener);
        observer.onSubscribe(listener);
    }

    @Override
    public SearchViewQueryTextEvent getInitialValue() {
        return SearchViewQueryTextEvent.create(this.view, this.view.getQuery(), false);
    }

    public static final class QueryTextListener extends MainThreadDisposable implements SearchView.OnQueryTextListener {
        public final SearchView view;
        public final Observer<? super SearchViewQueryTextEvent> observer;

        public QueryTextListener(SearchView view, Observer<? super SearchViewQueryTextEvent> observer) {
            this.view = view;
            this.observer = observer;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Returning true marks the change as handled; after disposal, false lets SearchView
            // fall back to its default behaviour.
            if (!this.isDisposed()) {
                this.observer.onNext(SearchViewQueryTextEvent.create(this.view, newText, false));
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            if (!this.isDisposed()) {
                this.observer.onNext(SearchViewQueryTextEvent.create(this.view, query, true));
                return true;
            } else {
                return false;
            }
        }

        /**
         * MainThreadDisposable runs this once on the main thread when the subscription is
         * disposed.
         */
        @Override
        public void onDispose() {
            this.view.setOnQueryTextListener((SearchView.OnQueryTextListener)null);
        }
    }
}
