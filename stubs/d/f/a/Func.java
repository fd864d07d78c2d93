/*
 * Stand-in for Fetch2 (com.tonyodev.fetch2), the download manager, which no registry here serves.
 * Obfuscated names as the app calls them. Not the library.
 */
package d.f.a;

/** A callback with one result. */
public interface Func<R> {
    void call(R result);
}
