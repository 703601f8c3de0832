package org.dmfs.stream;

import java.io.IOException;

/**
 * Thrown when a filter fails; an IOException, since filters read streams.
 */
public final class FilterException extends IOException {
}
