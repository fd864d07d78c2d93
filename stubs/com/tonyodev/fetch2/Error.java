/*
 * Stand-in for Fetch2 (com.tonyodev.fetch2), the download manager, which no registry here serves:
 * the library's names for the members the app calls; not the library.
 */
package com.tonyodev.fetch2;

/** Why a request was refused or failed. */
public enum Error {
    REQUEST_ALREADY_EXIST,
    REQUEST_NOT_SUCCESSFUL,
    UNKNOWN_IO_ERROR
}
