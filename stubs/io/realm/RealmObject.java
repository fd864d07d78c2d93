/*
 * Stand-in for Realm Java (io.realm), which no registry here serves. Not the library.
 */
package io.realm;

/** Base class of the stored models. Their fields are what the store keeps. */
public abstract class RealmObject {
}
