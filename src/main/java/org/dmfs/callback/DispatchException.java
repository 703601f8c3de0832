package org.dmfs.callback;

/**
 * Checked exception that carries only a message.
 */
public final class DispatchException extends Exception {
   public DispatchException(String msg) {
      super(msg);
   }
}
