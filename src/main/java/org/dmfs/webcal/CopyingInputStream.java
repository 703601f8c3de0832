/*
 * Wraps a source stream so that each byte read through it is also written to a second output
 * stream. This lets one pass over the data both consume it and keep a copy. Closing it closes both
 * streams.
 */
package org.dmfs.webcal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class CopyingInputStream extends InputStream
{
    private final InputStream source;
    private final OutputStream copy;

    public CopyingInputStream(InputStream source, OutputStream copy)
    {
        this.source = source;
        this.copy = copy;
    }

    @Override
    public final void close() throws IOException
    {
        this.source.close();
        this.copy.close();
    }

    @Override
    public final int read() throws IOException
    {
        int c = this.source.read();
        // A negative value marks end of stream and must not be written to the copy.
        if (c >= 0)
        {
            this.copy.write(c);
        }
        return c;
    }

    @Override
    public final int read(byte[] buffer) throws IOException
    {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public final int read(byte[] buffer, int byteOffset, int byteCount) throws IOException
    {
        int c = this.source.read(buffer, byteOffset, byteCount);
        // Only the bytes actually read are copied, so a result of 0 or -1 writes nothing.
        if (c > 0)
        {
            this.copy.write(buffer, byteOffset, c);
        }
        return c;
    }
}
