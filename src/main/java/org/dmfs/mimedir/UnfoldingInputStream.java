package org.dmfs.mimedir;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A FilterInputStream, which "unfolds" CR/LF sequences in an input stream.
 */
public final class UnfoldingInputStream extends FilterInputStream {
	private static final byte TAB = 9;
	private static final byte LF = 10;
	private static final byte CR = 13;
	private static final byte SPACE = 32;
	private int readPos = 0;
	private int bufferEnd = 0;
	/**
	 * Valid only while prefetchBuffer is non-null.
	 */
	private int prefetchLength;
	private final int bufferSize;
	private byte[] buffer;
	private byte[] prefetchBuffer = null;
	private final boolean quotedPrintable;

	/**
	 * Always non-quoted-printable; the other constructor is private.
	 */
	public UnfoldingInputStream(InputStream in) {
		this(in, false);
	}

	/**
	 * Constructs a new UnfoldingInputStream using a given InputStream and a buffer of 8192 bytes.
	 * 
	 * @param in
	 *            The InputStream to read from.
	 * @param quotedPrintable
	 *            Specifies whether the data is encoded as Quoted Printable or not.
	 */
	private UnfoldingInputStream(InputStream in, boolean quotedPrintable) {
		super(in);
		bufferSize = 8192;
		buffer = new byte[bufferSize];
		this.quotedPrintable = quotedPrintable;
	}

	/**
	 * Resets readPos and returns the new end; returns -1 or 0 at end of input, and hands over a
	 * prefetched chunk before reading again.
	 */
	private final int fillBuffer() throws IOException {
		readPos = 0;

		if (prefetchBuffer == null) {
			bufferEnd = in.read(buffer, 0, bufferSize);
			return bufferEnd;
		}
		else {
			// Replaces the buffer array, so callers must re-read this.buffer after calling.
			buffer = prefetchBuffer;
			prefetchBuffer = null;
			bufferEnd = prefetchLength;
			return bufferEnd;
		}

	}

	@Override
	public final int read() throws IOException {
		// Delegates to the block read so folding rules apply to single bytes too.
		byte[] buf = new byte[1];

		if (read(buf, 0, 1) == 1) {
			return buf[0] & 0xff;
		}
		else {
			return -1;
		}
	}

	@Override
	public final int read(byte[] target, final int start, final int length) throws IOException {
		if (length == 0) {
			// nothing asked, nothing read; -1 would end the stream
			return 0;
		}
		final boolean quotedPrintable = this.quotedPrintable;

		// state constants
		final int NO_FOLDING = 0;
		final int FOUND_CR = 1;
		final int FOUND_CRLF = 2;
		final int FOUND_QP_CRLF = 3;

		int state = NO_FOLDING;

		int avail;
		int end;
		int pos;

		if (readPos >= bufferEnd) {
			// refill buffer
			end = fillBuffer();
			pos = readPos;
			avail = end;
		}
		else {
			pos = readPos;
			end = bufferEnd;
			avail = end - pos;
		}

		byte[] buffer = this.buffer;

		final int targetEnd = start + length;
		int writePos = start;

		while (avail > 0) {
			while (writePos < targetEnd && pos < end) {
				final byte b = buffer[pos++];
				// Written before the state is checked; dropping a fold means stepping writePos
				// back.
				target[writePos++] = b;

				// nothing to do unless we are inside a line break
				if (state == NO_FOLDING && b != CR && b != LF) {
					continue;
				}

				switch (state) {
				case NO_FOLDING:
					if (b == CR) {
						state = FOUND_CR;
					}
					else if (b == LF) {
						// a bare LF counts as line break in quoted printable mode
						if (quotedPrintable) {
							state = FOUND_QP_CRLF;
						}
					}
					continue;

				case FOUND_CR:
					switch (b) {
					case LF:
						state = FOUND_CRLF;
						continue;
					case CR:
						state = FOUND_CR;
						continue;
					default:
						state = NO_FOLDING;
						continue;
					} // switch b

				case FOUND_CRLF:
					switch (b) {
					case LF:
						if (quotedPrintable) {
							state = FOUND_QP_CRLF;
						}
						else {
							state = NO_FOLDING;
						}
						continue;
					case CR:
						state = FOUND_CR;
						continue;
					case SPACE:
					case TAB:
						// drop CR, LF and the white space
						writePos -= 3;
						state = NO_FOLDING;
						continue;
					default:
						state = NO_FOLDING;
						continue;
					} // switch b

				case FOUND_QP_CRLF:
					switch (b) {
					case LF:
						state = FOUND_QP_CRLF;
						continue;
					case CR:
						state = FOUND_CR;
						continue;
					case TAB:
					case SPACE:
						// drop LF and the white space
						writePos -= 2;
						state = NO_FOLDING;
						continue;
					default:
						state = NO_FOLDING;
						continue;
					} // switch b

				} // switch state

			} // end writing until target full or input buffer empty

			// The target still has room, so keep reading; a refill of -1 or 0 ends the outer loop.
			if (writePos < targetEnd) {
				// the input buffer has run empty, refill it
				avail = fillBuffer();
				buffer = this.buffer;
				pos = readPos;
				end = avail;
				continue;
			}

			// the target is full
			if (state == NO_FOLDING) {
				break;
			}

			// we are inside a line break, look ahead to find out whether it is folded
			if (pos >= end) {
				end = fillBuffer();
				pos = readPos;
				if (end <= 0) {
					// end of file
					break;
				}
				buffer = this.buffer;
				avail = end;
			}

			final byte b = buffer[pos];

			if (state == FOUND_CRLF || quotedPrintable && state == FOUND_QP_CRLF) {
				if (b == SPACE || b == TAB) {
					pos++;
					// The white space is not in the target here, so only the break bytes are taken
					// back: 2 for CRLF, 1 for a bare LF.
					writePos -= (state == FOUND_CRLF ? 2 : 1);
					state = NO_FOLDING;
					continue;
				}
			}
			else if (b == LF) {
				// Uses bufferEnd rather than end; both hold the current buffer's length at this
				// point.
				if (pos + 1 < bufferEnd) {
					// lookahead is inside buffer
					final byte nextByte = buffer[pos + 1];
					if (nextByte == SPACE || nextByte == TAB) {
						// skip LF and white space and drop the CR we've written
						pos += 2;
						writePos--;
						state = NO_FOLDING;
						continue;
					}
				}
				else {
					// lookahead is outside buffer, prefetch the next chunk
					prefetchBuffer = new byte[bufferSize];
					// The chunk is kept for the next fillBuffer if it does not start with white
					// space, so no bytes are lost.
					prefetchLength = in.read(prefetchBuffer, 0, bufferSize);
					if (prefetchLength <= 0) {
						prefetchBuffer = null;
					}
					else {
						final byte nextByte = prefetchBuffer[0];
						if (nextByte == SPACE || nextByte == TAB) {
							// continue in the prefetched buffer behind the white space
							buffer = this.buffer = prefetchBuffer;
							prefetchBuffer = null;
							avail = prefetchLength;
							bufferEnd = avail;
							// Skips the white space at index 0 of the new buffer; only the CR was
							// written, so one byte is taken back.
							readPos = 1;
							writePos--;
							state = NO_FOLDING;
							pos = 1;
							end = avail;
							continue;
						}
					}

				} // lookahead is outside buffer

			} // found LF in lookahead

			break;

		} // end of read loop

		this.readPos = pos;

		// Returns -1 when nothing was written, even if folding consumed input, so a chunk
		// consisting only of a fold ends the read early.
		return ((writePos - start) == 0 ? -1 : (writePos - start));
	}

}
