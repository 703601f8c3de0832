/*
 * Declares the callback that a PairDispatcher invokes with two ints; its checked exceptions pass
 * straight back out of dispatch.
 */
package org.dmfs.callback;

import java.io.IOException;

import org.dmfs.mimedir.exceptions.ProcessingException;
import org.dmfs.mimedir.exceptions.UnsupportedValueException;

public interface IntPairCallback {
   /**
    * Receives a pair of ints.
    */
   public void accept(int first, int second) throws IOException, InstantiationException, ProcessingException, UnsupportedValueException;
}
