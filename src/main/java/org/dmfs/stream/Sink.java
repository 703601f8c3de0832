/*
 * Callback that receives a SinkFilter once it completes a match.
 */
package org.dmfs.stream;

public interface Sink {
   void onComplete(SinkFilter filter) throws FilterException;
}
