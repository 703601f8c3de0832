/*
 * Reads an InputStream in blocks of up to 10240 bytes and feeds each byte to every registered
 * ByteFilter. When any filter reports a match for a byte, every active SinkFilter is notified,
 * which calls its Sink and resets it before the next byte. At the end of input each filter is
 * finished, and active SinkFilters are notified once more.
 */
package org.dmfs.stream;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

public final class FilterRunner {
   private final InputStream input;
   private final Set filters;
   private byte[] buffer;
   private int bytesRead = -1;
   private int savedIndex = -1;
   private int byteCount = -1;
   private boolean suspended = false;
   private boolean filtersChanged = false;

   public FilterRunner(InputStream in) {
      this.filters = new HashSet();
      this.input = in;
      this.buffer = new byte[10240];
   }

   public final void clearFilters() {
      this.filters.clear();
      this.filtersChanged = true;
   }

   public final void addFilter(ByteFilter filter) {
      this.filters.add(filter);
      this.filtersChanged = true;
   }

   public final void removeFilter(ByteFilter filter) {
      this.filters.remove(filter);
      this.filtersChanged = true;
   }

   /**
    * Feeds the input to all filters. Returns false if processing was suspended before the end of the input.
    */
   public final boolean pump() throws IOException, FilterException {
      // Filters are fed from an array snapshot, so sinks may add or remove filters during
      // callbacks without disturbing this loop; the order in which filters see a byte follows the
      // HashSet and is not fixed.
      ByteFilter[] filtersArray = (ByteFilter[])filters.toArray(new ByteFilter[filters.size()]);
      this.filtersChanged = false;
      int count;
      if(!this.suspended) {
         count = this.input.read(buffer);
         this.savedIndex = -1;
      } else {
         count = this.bytesRead;
         this.suspended = false;
      }

      // A read that returns zero or -1 ends the input.
      while(count > 0) {
         for(int ix = this.savedIndex + 1; ix < count; ++ix) {
            // Because byteCount starts at -1, it holds the zero-based index of the last byte fed,
            // for example 0 after the first byte.
            ++this.byteCount;
            byte value = buffer[ix];
            boolean matched = false;

            for(int i = 0; i < filtersArray.length; ++i) {
               matched |= filtersArray[i].feed(value);
            }

            // Notification waits until every filter has seen the byte, so all filters stay at the
            // same input position.
            if(matched) {
               for(int i = 0; i < filtersArray.length; ++i) {
                  ByteFilter filter = filtersArray[i];
                  if(filter instanceof SinkFilter && ((SinkFilter)filter).isActive()) {
                     ((SinkFilter)filter).notifySink();
                  }
               }
            }

            if(this.suspended) {
               this.savedIndex = ix;
               this.bytesRead = count;
               return false;
            }

            // A change made during a callback takes effect from the next byte, and the old array
            // is reused when the set keeps its size.
            if(this.filtersChanged) {
               filtersArray = (ByteFilter[])filters.toArray(filters.size() == filtersArray.length ? filtersArray : new ByteFilter[filters.size()]);
               this.filtersChanged = false;
            }
         }

         count = this.input.read(buffer);
         this.savedIndex = -1;
      }

      for(int ix = 0; ix < filtersArray.length; ++ix) {
         filtersArray[ix].finish();
      }

      for(int ix = 0; ix < filtersArray.length; ++ix) {
         ByteFilter filter = filtersArray[ix];
         if(filter instanceof SinkFilter && ((SinkFilter)filter).isActive()) {
            ((SinkFilter)filter).notifySink();
         }
      }

      return true;
   }

   public final int getByteCount() {
      return this.byteCount;
   }
}
