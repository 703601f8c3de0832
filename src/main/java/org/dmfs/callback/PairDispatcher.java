/*
 * Declares how a key is handed to an IntPairCallback; FixedPairDispatcher pairs every key with 1.
 */
package org.dmfs.callback;

import java.io.IOException;

import org.dmfs.mimedir.exceptions.ProcessingException;
import org.dmfs.mimedir.exceptions.UnsupportedValueException;

public interface PairDispatcher {
   void dispatch(int key, IntPairCallback callback) throws IOException, InstantiationException, ProcessingException, UnsupportedValueException;
}
