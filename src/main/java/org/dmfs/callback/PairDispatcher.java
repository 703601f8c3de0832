package org.dmfs.callback;

import java.io.IOException;

import org.dmfs.mimedir.exception.ProcessingException;
import org.dmfs.mimedir.exception.UnsupportedValueException;

/**
 * Hands a key to the callback along with a value the dispatcher chooses.
 */
public interface PairDispatcher {
   void dispatch(int key, IntPairCallback callback) throws IOException, InstantiationException, ProcessingException, UnsupportedValueException;
}
