/*
 * Base for filters that FilterRunner feeds byte by byte and then finishes.
 */
package org.dmfs.stream;

public abstract class ByteFilter {
   protected abstract void finish() throws FilterException;

   protected abstract boolean feed(byte value);
}
