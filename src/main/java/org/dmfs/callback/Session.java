/*
 * Declares a session contract: it takes a list of items, reports a name and a key, tests type
 * support, steps with advance, wraps, unwraps and registers SyncElement objects, and stores string
 * pairs.
 */
package org.dmfs.callback;

import java.io.IOException;
import java.util.List;

import org.dmfs.sync.element.SyncElement;
import org.dmfs.mimedir.exceptions.ProcessingException;
import org.dmfs.mimedir.exceptions.UnsupportedValueException;

public interface Session {
   void setItems(List items);

   String getName();

   boolean supports(int type);

   /**
    * The throws clause matches IntPairCallback.accept, so dispatch failures can propagate out
    * through advance.
    */
   boolean advance() throws IOException, InstantiationException, ProcessingException, UnsupportedValueException;

   SyncElement wrap(SyncElement element) throws IOException, InstantiationException, ProcessingException;

   SyncElement unwrap(SyncElement element);

   void register(SyncElement element);

   SyncElement[] getCallbacks();

   String getKey();

   void put(String key, String value) throws IOException;
}
