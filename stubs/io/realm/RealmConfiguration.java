/*
 * Stand-in for Realm Java (io.realm), which no registry here serves.
 * Real class name, with the obfuscated member names the app calls. Not the library.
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

    /** Builder (real name: Builder). */
    public static class a {

        private String name = "default.realm";

        public a() {
        }

        /** name: the store's name, also the name of its file. */
        public a d(String name) {
            if (name == null || name.isEmpty()) {
                throw new IllegalArgumentException("A non-empty filename must be provided");
            }
            this.name = name;
            return this;
        }

        /** build. */
        public RealmConfiguration a() {
            return new RealmConfiguration(name);
        }
    }
}
