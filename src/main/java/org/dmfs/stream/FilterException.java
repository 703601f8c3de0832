package org.dmfs.stream;

/**
 * Checked exception with no message or extra state.
 */
public final class FilterException extends Exception {
}
