/*
 * Stand-in for Realm's database (io.realm): live results of a query, read from the store again
 * whenever it has changed.
 */
package io.realm;

import java.util.AbstractList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final RealmQuery<E> query;
    private final String[] sortFields;
    private final Sort[] sorts;
    private List<E> rows;
    private long version = -1;

    RealmResults(RealmQuery<E> query, String[] sortFields, Sort[] sorts) {
        this.query = query;
        this.sortFields = sortFields;
        this.sorts = sorts;
    }

    /**
     * No thread or closed-instance check guards this read, unlike Realm, which throws
     * IllegalStateException.
     */
    private List<E> rows() {
        if (version != query.store.version) {
            rows = query.evaluate(sortFields, sorts);
            version = query.store.version;
        }
        return rows;
    }

    @Override
    public E get(int index) {
        return rows().get(index);
    }

    @Override
    public int size() {
        return rows().size();
    }

    public RealmResults<E> sort(String field, Sort sort) {
        return new RealmResults<>(query, new String[]{field}, new Sort[]{sort});
    }

    /** Emits these results now, then after each committed transaction until unsubscribed. */
    public Observable<RealmResults<E>> asObservable() {
        final RealmResults<E> results = this;
        return Observable.create(new Observable.OnSubscribe<RealmResults<E>>() {
            @Override
            public void call(final Subscriber<? super RealmResults<E>> subscriber) {
                subscriber.onNext(results);
                final Runnable listener = new Runnable() {
                    @Override
                    public void run() {
                        if (!subscriber.isUnsubscribed()) subscriber.onNext(results);
                    }
                };
                // Listeners run synchronously inside each commit on the committing thread, whereas
                // Realm delivers change notifications later on the looper thread.
                query.store.listeners.add(listener);
                subscriber.add(Subscriptions.create(new Action0() {
                    @Override
                    public void call() {
                        query.store.listeners.remove(listener);
                    }
                }));
            }
        });
    }
}
