/*
 * Splits input into logical lines, unfolding continuations: a line feed followed by a space or tab
 * is dropped along with that whitespace, and carriage returns are skipped. Each byte also goes to
 * rawBuffer as read, while unfoldedBuffer keeps only the text. A line feed followed by any other
 * byte completes the line: the filter turns active and feed returns true, so FilterRunner notifies
 * the sink.
 */
package org.dmfs.stream;

import java.io.UnsupportedEncodingException;

public final class LineUnfoldFilter extends SinkFilter {
   private ChunkedByteBuffer unfoldedBuffer;
   private ChunkedByteBuffer rawBuffer;
   private boolean pendingNewline;
   private final String charset = null;

   public LineUnfoldFilter(Sink sink) {
      this(sink, (byte)0);
   }

   private LineUnfoldFilter(Sink sink, byte unused) {
      super(sink);
      this.pendingNewline = false;
      this.rawBuffer = new ChunkedByteBuffer(160);
      this.unfoldedBuffer = new ChunkedByteBuffer(160);
   }

   public final void finish() throws FilterException {
      this.setActive(true);
   }

   public final void drainTo(SinkFilter target) {
      int size = this.rawBuffer.size();
      if(size > 0) {
         // Only the last raw byte is passed on; for an active filter this is the byte that ended
         // the line.
         target.feed(this.rawBuffer.byteAt(size - 1));
      }

   }

   /**
    * Bytes A, LF, space, B leave unfoldedBuffer as AB and keep all four in rawBuffer; bytes A, LF,
    * C return true at C, which sits in rawBuffer but not in unfoldedBuffer.
    */
   protected final boolean feed(byte value) {
      this.rawBuffer.append(value);
      if(this.pendingNewline) {
         this.pendingNewline = false;
         // a line break not followed by space or tab ends the logical line
         if(value != 32 && value != 9) {
            this.setActive(true);
            return true;
         }
      } else {
         switch(value) {
         case 10:
            this.pendingNewline = true;
            break;
         case 13:
            this.pendingNewline = false;
            break;
         default:
            this.pendingNewline = false;
            this.unfoldedBuffer.append(value);
         }
      }

      this.setActive(false);
      return false;
   }

   public final String getString() throws UnsupportedEncodingException {
      // charset is always null, so the platform default charset decodes the bytes.
      return this.charset == null?new String(this.unfoldedBuffer.toByteArray()):new String(this.unfoldedBuffer.toByteArray(), this.charset);
   }

   public final byte[] getBytes() {
      return this.rawBuffer.toByteArray();
   }

   public final void reset() {
      int last = Integer.MAX_VALUE;
      // a filter finished without any input has no terminating byte
      if(this.isActive() && this.rawBuffer.size() > 0) {
         last = this.rawBuffer.byteAt(this.rawBuffer.size() - 1);
      }

      super.reset();
      this.rawBuffer.reset();
      this.unfoldedBuffer.reset();
      this.pendingNewline = false;
      // the byte that ended the previous line starts the next one
      if(last < Integer.MAX_VALUE) {
         this.feed((byte)last);
      }

   }
}
