package org.dmfs.mimedir;

/**
 * Holds a content line and delegates to it.
 */
public class ContentLineHolder
{
	/**
	 * Every call goes to this line, so its features decide what writeTo and toString produce.
	 */
	protected final ContentLine line;


	/**
	 * Instantiate a new content line holder instance with a delegate.
	 * 
	 * @param contentLine
	 *            the content line to delegate to
	 */
	public ContentLineHolder(ContentLine contentLine)
	{
		this.line = contentLine;
	}


	/**
	 * Return the name of the content line.
	 */
	public final String getName()
	{
		return line.getName();
	}


	public final void writeTo(FoldingWriter writer)
	{
		line.writeTo(writer);
	}


	/**
	 * Returns this content line as a string.
	 */
	@Override
	public String toString()
	{
		return line.toString();
	}
}
