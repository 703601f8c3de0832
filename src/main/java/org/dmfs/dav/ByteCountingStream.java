package org.dmfs.dav;

import java.io.OutputStream;

/**
 * A {@link OutputStream} that counts bytes but discards them. This stream is used to count the number of bytes that would be written if there was a real
 * output stream. It's used to get the exact Content-length used for streaming entities.
 * 
 */
final class ByteCountingStream extends OutputStream
{
	final StreamingHttpEntity entity;
	int count = 0;


	ByteCountingStream(StreamingHttpEntity entity)
	{
		this.entity = entity;
	}


	/**
	 * Counting always starts from zero. Writes via write(byte[], int, int) go through the
	 * inherited per-byte path, so they are counted too.
	 */
	@Override
	public final void write(int oneByte)
	{
		// just increase the byte counter, nothing to do otherwise
		++count;

	}


	@Override
	public final void write(byte[] buffer)
	{
		// This override avoids the per-byte loop for whole buffers.
		count += buffer.length;
	}
}
