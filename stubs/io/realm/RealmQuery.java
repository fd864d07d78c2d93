/*
 * Stand-in for Realm Java (io.realm), which no registry here serves: the library's names for the
 * members the app calls; not the library.
 */
package io.realm;

import java.util.ArrayList;
import java.util.List;

/** A query on one model class: String equality conditions, all of which must hold. */
public class RealmQuery<E> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<String[]> conditions = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    /** Keeps the objects whose field equals value. */
    public RealmQuery<E> equalTo(String field, String value) {
        if (Realm.field(clazz, field) == null) {
            throw new IllegalArgumentException("Invalid query: field '" + field + "' does not exist in " + clazz.getSimpleName());
        }
        conditions.add(new String[]{field, value});
        return this;
    }

    /** Copies of the matching stored objects, in the order they were first stored. */
    public RealmResults<E> findAll() {
        return new RealmResults<>(realm.find(clazz, conditions));
    }
}
