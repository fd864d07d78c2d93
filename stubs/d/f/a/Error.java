/*
 * Stand-in for Fetch2 (com.tonyodev.fetch2), the download manager, which no registry here serves.
 * Obfuscated names as the app calls them. Not the library.
 */
package d.f.a;

/** Why a request was refused or failed. */
public enum Error {
    REQUEST_ALREADY_EXIST,
    REQUEST_NOT_SUCCESSFUL,
    UNKNOWN_IO_ERROR
}
