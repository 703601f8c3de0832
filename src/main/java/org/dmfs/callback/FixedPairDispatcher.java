/*
 * Implements PairDispatcher by calling the callback once, synchronously, with the given key and
 * the constant 1 as the second value.
 */
package org.dmfs.callback;

import java.io.IOException;

import org.dmfs.mimedir.exceptions.ProcessingException;
import org.dmfs.mimedir.exceptions.UnsupportedValueException;

public final class FixedPairDispatcher implements PairDispatcher {
   private final int fixedValue;

   public FixedPairDispatcher() {
      // Set only here, so every dispatch passes 1 as the second int.
      this.fixedValue = 1;
   }

   public final void dispatch(int key, IntPairCallback callback) throws IOException, InstantiationException, ProcessingException, UnsupportedValueException {
      callback.accept(key, this.fixedValue);
   }
}
