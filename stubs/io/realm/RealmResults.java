/*
 * Stand-in for Realm Java (io.realm), which no registry here serves. Not the library.
 */
package io.realm;

import java.util.AbstractList;
import java.util.List;

/** The result of a query: a read-only list of copies of the stored objects. */
public class RealmResults<E> extends AbstractList<E> {

    private final List<E> items;

    RealmResults(List<E> items) {
        this.items = items;
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}
