package org.dmfs.range.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.List;

import org.dmfs.range.TagRange;

/**
 * An InputStream that returns all requested ranges, possibly with supplied content before and after the range.
 * 
 */
public final class RangeInputStream extends InputStream {
	/**
	 * The beginning of the stream's content.
	 */
	private byte[] intro = null;

	/**
	 * The end of the stream's content.
	 */
	private byte[] outro = null;

	/**
	 * The position in the intro.
	 */
	private int introPos = 0;

	/**
	 * The position in the outro.
	 */
	private int outroPos = 0;

	/**
	 * The position within the current range.
	 */
	private int rangePos = 0;

	/**
	 * The range iterator. This is used to iterate over all ranges that can be returned by this stream.
	 */
	private Iterator rangeIterator;

	/**
	 * The current range.
	 */
	private TagRange currentRange;

	/**
	 * The underlying file.
	 */
	private RandomAccessFile file;


	/**
	 * Creates a new RangeInputStream.
	 * 
	 * @param ranges
	 *            The ranges to return, must contain at least one range.
	 * @param file
	 *            The file the ranges are read from.
	 */
	public RangeInputStream(List/* <TagRange> */ranges, RandomAccessFile file) {
		// The first range is taken at once, so an empty list is rejected here and currentRange is
		// never null after construction.
		this.rangeIterator = ranges.iterator();
		if (!this.rangeIterator.hasNext()) {
			throw new IllegalArgumentException("ranges must contain at least one range.");
		}
		this.currentRange = (TagRange) this.rangeIterator.next();

		this.file = file;
	}


	/**
	 * Set the data to return as the stream's intro. If the stream already has an intro, it will be replaced.
	 * 
	 * @param intro
	 *            The intro as byte array. This must not be <code>null</code>.
	 * @return This RangeInputStream for convenience.
	 */
	public final RangeInputStream setIntro(byte[] intro) {
		if (intro == null) {
			throw new NullPointerException("intro must not be null!");
		}
		this.intro = intro;
		this.introPos = 0;
		return this;
	}


	/**
	 * Set the data to return as the stream's outro. If the stream already has an outro, it will be replaced.
	 * 
	 * @param outro
	 *            The outro as byte array. This must not be <code>null</code>.
	 * @return This RangeInputStream for convenience.
	 */
	public final RangeInputStream setOutro(byte[] outro) {
		if (outro == null) {
			throw new NullPointerException("outro must not be null!");
		}
		this.outro = outro;
		this.outroPos = 0;
		return this;
	}


	@Override
	public final int read() throws IOException {
		byte[] buf = new byte[1];
		// The byte is masked to 0..255 so a data byte of 0xFF is not confused with the -1
		// end-of-stream value.
		return read(buf, 0, 1) != -1 ? buf[0] & 0xff : -1;
	}


	@Override
	public final int read(byte[] b, int off, int len) throws IOException {
		if (b == null) {
			throw new NullPointerException("buffer must not be null");
		}
		// This check uses off before it is validated as non-negative; a negative off is rejected a
		// few lines later.
		if (len > b.length - off) {
			throw new IndexOutOfBoundsException("len must not be larger than the size of the buffer");
		}
		if (len < 0) {
			throw new IndexOutOfBoundsException("len must not be negative");
		}
		if (off < 0) {
			throw new IndexOutOfBoundsException("the offset must not be negative");
		}

		int ret = 0;

		/*
		 * (Perhaps) read from intro
		 */
		if (this.intro != null && this.introPos < this.intro.length) {
			/*
			 * make sure we don't read more data from intro than requested
			 */
			if (this.intro.length - this.introPos < len) {
				// The intro is shorter than the request, so all of it is copied and the rest of
				// len is taken from the ranges.
				ret = this.intro.length - this.introPos;
				System.arraycopy(this.intro, this.introPos, b, off, ret);
				len -= ret;
				off += ret;
				this.introPos = this.intro.length;
			}
			else {
				System.arraycopy(this.intro, this.introPos, b, off, len);
				this.introPos += len;
				// The request fits fully in the intro, so it returns here without touching the
				// file.
				return len;
			}
		}

		/*
		 * (Perhaps) read from range
		 */
		while (this.currentRange != null && this.currentRange.getStartOffset() + this.rangePos + len > this.currentRange.getEndOffset()) {
			/*
			 * read last bytes of current range
			 */
			int toRead = (int) (this.currentRange.getEndOffset() - this.currentRange.getStartOffset() - this.rangePos) + 1;
			// Each range's end offset is inclusive, so the bytes left are end - start - rangePos +
			// 1. Example: start 100, end 109, rangePos 4 gives 6 bytes.
			this.file.seek(this.currentRange.getStartOffset() + this.rangePos);
			int read = this.file.read(b, off, toRead);
			if (read == -1) {
				// the file ends inside the range, so nothing more of it is read
				read = 0;
			}
			this.rangePos += read;
			off += read;
			len -= read;
			ret += read;

			// After the current range is exhausted, reading moves to the next range from its
			// start; once none remain, currentRange becomes null and the outro is served.
			if (this.rangeIterator.hasNext()) {
				this.rangePos = 0;
				this.currentRange = (TagRange) this.rangeIterator.next();
				this.file.seek(this.currentRange.getStartOffset());
			}
			else {
				this.currentRange = null;
			}
		}
		/*
		 * read range
		 */
		if (this.currentRange != null) {
			// The file is sought on every read because the position may have moved while other
			// ranges were read.
			this.file.seek(this.currentRange.getStartOffset() + this.rangePos);
			int read = this.file.read(b, off, len);
			/*
			 * handle EOF
			 */
			if (read == -1) {
				// End of file inside a range ends the ranges, so the outro follows in this read.
				read = 0;
				this.currentRange = null;
			}
			else {
				this.rangePos += read;
			}
			ret += read;
		}
		if (this.currentRange == null) {
			/*
			 * (Perhaps) read from outro
			 */
			if (this.outro != null && this.outroPos < this.outro.length) {
				if (this.outro.length - this.outroPos < len) {
					System.arraycopy(this.outro, this.outroPos, b, off, this.outro.length - this.outroPos);
					ret += this.outro.length - this.outroPos;
					this.outroPos += this.outro.length - this.outroPos;
				}
				else {
					System.arraycopy(this.outro, this.outroPos, b, off, len);
					ret += len;
					this.outroPos += len;
				}
			}

			/*
			 * We did read nothing.
			 */
			if (ret <= 0) {
				// -1 is returned only once intro, every range and the outro are all used up.
				ret = -1;
			}
		}

		return ret;
	}

}
