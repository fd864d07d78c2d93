/*
 * Stand-in for Realm Java (io.realm), which no registry here serves: the library's names for the
 * members the app calls; not the library.
 */
package io.realm;

/** Names one object store; every Realm opened with the same name shares it. */
public class RealmConfiguration {

    private final String name;

    private RealmConfiguration(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    public static class Builder {

        private String name = "default.realm";

        public Builder() {
        }

        /** The store's name, also the name of its file. */
        public Builder name(String name) {
            if (name == null || name.isEmpty()) {
                throw new IllegalArgumentException("A non-empty filename must be provided");
            }
            this.name = name;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(name);
        }
    }
}
