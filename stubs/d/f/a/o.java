/*
 * Stand-in for Fetch2 (com.tonyodev.fetch2), the download manager, which no registry here serves.
 * Obfuscated names as the app calls them. Not the library.
 */
package d.f.a;

/** Priority. */
public enum o {
    LOW,
    NORMAL,
    HIGH
}
