/*
 * Adds an active flag and a Sink to ByteFilter: notifySink hands an active filter to the sink and
 * then resets it, which clears the flag.
 */
package org.dmfs.stream;

public abstract class SinkFilter extends ByteFilter {
   private Sink sink;
   private boolean active = false;

   public SinkFilter(Sink sink) {
      this.sink = sink;
   }

   public abstract void drainTo(SinkFilter target) throws FilterException;

   protected final void setActive(boolean active) {
      this.active = active;
   }

   public abstract byte[] getBytes();

   public void reset() {
      this.active = false;
   }

   public final boolean isActive() {
      return this.active;
   }

   protected final void notifySink() throws FilterException {
      if(this.active && this.sink != null) {
         this.sink.onComplete(this);
         // reset runs after onComplete, so the sink can still read getBytes before the state is
         // cleared.
         this.reset();
      }

   }
}
