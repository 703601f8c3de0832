package org.dmfs.stream;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * Case-insensitive byte matcher for a pattern, with a fallback table; matched bytes are kept for
 * getBytes and drainTo.
 */
public final class StringMatchFilter extends SinkFilter {
   private int position;
   private final byte[] upperPattern;
   private final byte[] lowerPattern;
   private final int[] failure;
   private final byte[] matchedBytes;
   private boolean found;
   private final Integer stopByte;
   private boolean matching;
   private Boolean initialMatch;

   public StringMatchFilter(String pattern, Sink sink) throws UnsupportedEncodingException {
      this(pattern, sink, (Integer)null);
   }

   private StringMatchFilter(String pattern, Sink sink, Integer stopByte) throws UnsupportedEncodingException {
      super(sink);
      this.position = 0;
      this.matching = true;
      this.initialMatch = null;
      this.found = false;
      // Upper- and lowercase forms are compared index by index, so they must encode to the same
      // UTF-8 length, whatever the device's language.
      this.upperPattern = pattern.toUpperCase(Locale.ENGLISH).getBytes("UTF-8");
      this.lowerPattern = pattern.toLowerCase(Locale.ENGLISH).getBytes("UTF-8");
      int length = this.upperPattern.length;
      // fallback table: pattern index to resume from after a mismatch, -1 to restart
      int[] failure = new int[length];
      // An empty pattern throws here, because index 0 is out of range.
      failure[0] = -1;
      int pos = -1;

      for(int i = 1; i < length; ++i) {
         // A mismatch falls back along the table to the next shorter prefix that may go on here.
         while(pos >= 0 && this.upperPattern[i] != this.upperPattern[pos + 1]) {
            pos = failure[pos];
         }
         if(this.upperPattern[i] == this.upperPattern[pos + 1]) {
            ++pos;
         }
         failure[i] = pos;
      }

      this.failure = failure;
      this.matchedBytes = new byte[this.upperPattern.length];
      this.stopByte = stopByte;
      // With a stop byte, matching is off until that byte has been seen.
      this.matching = stopByte == null;
   }

   /**
    * The marker argument is ignored; this constructor allows matching from the start and after
    * every reset.
    */
   public StringMatchFilter(String pattern, Sink sink, Integer stopByte, byte marker) throws UnsupportedEncodingException {
      this(pattern, sink, stopByte);
      this.initialMatch = Boolean.TRUE;
      this.matching = true;
   }

   protected final void finish() {
   }

   public final void drainTo(SinkFilter target) {
      if(this.found) {
         for(int i = 0; i < this.matchedBytes.length; ++i) {
            target.feed(this.matchedBytes[i]);
         }
      }

   }

   protected final boolean feed(byte value) {
      int ptrn = this.position;
      // Stores the byte as it appeared in the input, so matchedBytes keeps the case from the input
      // rather than the pattern's.
      if(this.matching && (this.upperPattern[ptrn] == value || this.lowerPattern[ptrn] == value)) {
         this.matchedBytes[ptrn] = value;
         ++ptrn;
         if(ptrn == this.upperPattern.length) {
            this.position = 0;
            this.setActive(true);
            return true;
         }
      } else if(this.stopByte == null) {
         // Walks the fallback chain until the current byte continues a shorter prefix or position
         // reaches 0.
         while(ptrn > 0) {
            int fallback = this.failure[ptrn - 1];
            ptrn = fallback + 1;
            if(this.upperPattern[ptrn] == value || this.lowerPattern[ptrn] == value) {
               ++ptrn;
               break;
            }
         }
      } else {
         // matching may only start right after the stop byte
         int stop = this.stopByte.intValue();
         this.matching = value == stop;
         ptrn = 0;
      }

      this.position = ptrn;
      this.setActive(false);
      return false;
   }

   public final void markFound() {
      this.found = true;
   }

   public final byte[] getBytes() {
      byte[] copy = new byte[this.matchedBytes.length];
      System.arraycopy(this.matchedBytes, 0, copy, 0, this.matchedBytes.length);
      return copy;
   }

   /**
    * Without a stop byte and without an initial match setting, matching is on again after reset.
    */
   public final void reset() {
      boolean match = false;
      super.reset();
      this.position = 0;
      if(this.initialMatch != null) {
         match = this.initialMatch.booleanValue();
      } else if(this.stopByte == null) {
         match = true;
      }

      this.matching = match;
   }
}
