/*
 * Growable byte buffer that keeps its data in a list of fixed-size arrays, so appending never
 * copies earlier bytes. size, byteAt and toByteArray rely on every chunk but the last being full,
 * with position counting the bytes in the last one. reset keeps only the first chunk for reuse.
 */
package org.dmfs.stream;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class ChunkedByteBuffer {
   private final int chunkSize;
   private final List chunks;
   private byte[] current;
   private int position;

   public ChunkedByteBuffer() {
      this(1024);
   }

   public ChunkedByteBuffer(int chunkSize) {
      this.chunks = new LinkedList();
      this.position = 0;
      if(chunkSize <= 0) {
         throw new IllegalArgumentException("capacity must be greater than 0 (" + chunkSize + " <= 0)");
      } else {
         this.chunkSize = chunkSize;
         this.addChunk();
      }
   }

   private void addChunk() {
      this.current = new byte[this.chunkSize];
      this.chunks.add(this.current);
      this.position = 0;
   }

   public final byte byteAt(int index) {
      if(index >= 0 && index < this.size()) {
         // With chunkSize 1024, index 2500 falls in chunk 2 at offset 2500 - 2048 = 452.
         int chunk = index / this.chunkSize;
         index -= this.chunkSize * chunk;
         return ((byte[])this.chunks.get(chunk))[index];
      } else {
         throw new IndexOutOfBoundsException();
      }
   }

   public final ChunkedByteBuffer append(byte value) {
      // A new chunk is added only when a byte arrives for a full one, so a full chunk can stay
      // last with position equal to chunkSize.
      if(this.position == this.chunkSize) {
         this.addChunk();
      }

      this.current[this.position++] = value;
      return this;
   }

   public final byte[] toByteArray() {
      byte[] array = new byte[this.size()];
      int to = 0;

      for(Iterator i = this.chunks.iterator(); i.hasNext(); ) {
         byte[] chunk = (byte[])i.next();
         // only the last chunk is partially filled
         System.arraycopy(chunk, 0, array, to, i.hasNext()?this.chunkSize:this.position);
         to += this.chunkSize;
      }

      return array;
   }

   public final void reset() {
      this.current = (byte[])this.chunks.get(0);
      this.chunks.clear();
      this.chunks.add(this.current);
      this.position = 0;
   }

   public final int size() {
      // Three chunks of 1024 with position 10 give 2 * 1024 + 10 = 2058.
      return (this.chunks.size() - 1) * this.chunkSize + this.position;
   }

   public final String toString() {
      // With a single chunk the string is built straight from it, skipping the copy into a
      // combined array.
      return this.chunks.size() == 1?new String(this.current, 0, this.position):new String(this.toByteArray());
   }
}
