package org.dmfs.android.calendarcontent.utils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Utility class that holds bytes. It is similar to a {@link StringBuilder} but it works with bytes instead of characters. The buffer holds the bytes in
 * multiple arrays to avoid re-allocation of a single array if the buffer outgrows its space. It remembers the size of the chunks and allocates a new array
 * once a chunk had been filled with data. The last byte array allocated may be only partially filled. Hence we always must know how much data was written
 * to the last chunk.
 * 
 */
public final class ChunkedByteBuffer
{
	/**
	 * A list that keeps references to all chunks.
	 */
	private final List chunks = new LinkedList();

	/**
	 * The size of the chunks in the buffer.
	 */
	private final int chunkSize;

	/**
	 * The current chunk.
	 */
	private byte[] currentChunk;

	/**
	 * The next write position in the current chunk.
	 */
	private int position = 0;


	/**
	 * Create a {@link ChunkedByteBuffer} with a chunk size of 1024 bytes.
	 */
	public ChunkedByteBuffer()
	{
		this(1024);
	}


	/**
	 * Create a {@link ChunkedByteBuffer} with a custom chunk size.
	 * 
	 * @param chunkSize
	 *            The size of the chunks.
	 */
	public ChunkedByteBuffer(int chunkSize)
	{
		// A zero chunk size would leave append unable to place any byte, so it is rejected up
		// front.
		if (chunkSize <= 0)
		{
			throw new IllegalArgumentException("capacity must be greater than 0 (" + chunkSize + " <= 0)");
		}

		this.chunkSize = chunkSize;
		// There is always at least one chunk, so toByteArray and toString never see an empty list.
		allocateChunk();
	}


	/**
	 * Allocate a new chunk and reset the write position.
	 */
	private void allocateChunk()
	{
		currentChunk = new byte[chunkSize];
		chunks.add(currentChunk);
		position = 0;
	}


	/**
	 * Appends a number of bytes to this buffer.
	 * 
	 * @param bytes
	 *            The bytes to collect.
	 * @param length
	 *            The numbers of bytes to collect.
	 * @return This {@link ChunkedByteBuffer} to append subsequent bytes.
	 */
	public final ChunkedByteBuffer append(byte[] bytes, int length)
	{
		// Also runs once for length 0, which may allocate a fresh chunk when the current one is
		// exactly full.
		int localSize = chunkSize;
		int offset = 0;
		int remaining = length;
		do
		{
			if (position == localSize)
			{
				/*
				 * Filled chunk, allocate a new chunk.
				 */
				allocateChunk();
			}

			/*
			 * Only put as much bytes as fit into the current chunk. If there are more bytes they will be copied into the next chunk in the next round.
			 */
			int size = Math.min(remaining, localSize - position);
			// bytes must hold at least length bytes from index 0; no offset into the source is
			// supported.
			System.arraycopy(bytes, offset, currentChunk, position, size);
			remaining -= size;
			position += size;
			offset += size;
		}
		while (remaining > 0);

		return this;
	}


	public final byte[] toByteArray()
	{
		int localChunkSize = chunkSize;
		// All chunks but the last are full. For example, chunk size 4 with 10 bytes gives 3 chunks
		// and position 2, so 2 * 4 + 2 = 10.
		byte[] target = new byte[(chunks.size() - 1) * localChunkSize + position];

		int offset = 0;
		for (Iterator it = chunks.iterator(); it.hasNext();)
		{
			byte[] next = (byte[]) it.next();
			// Only the last chunk is partially filled, so it copies just position bytes.
			System.arraycopy(next, 0, target, offset, it.hasNext() ? localChunkSize : position);
			offset += localChunkSize;
		}

		return target;
	}


	/**
	 * Bytes are decoded with the platform default charset, so a multi-byte character split across
	 * chunks still decodes correctly here.
	 */
	@Override
	public final String toString()
	{
		/*
		 * avoid recreating the array if there is only one
		 */
		return chunks.size() == 1 ? new String(currentChunk, 0, position) : new String(toByteArray());
	}
}
