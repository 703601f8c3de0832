package org.dmfs.callback;

/**
 * Exception that carries only a message; unchecked, since it escapes from element callbacks that
 * declare no exceptions.
 */
public final class DispatchException extends RuntimeException {
   public DispatchException(String msg) {
      super(msg);
   }
}
