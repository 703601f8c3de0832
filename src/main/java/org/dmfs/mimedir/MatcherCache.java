package org.dmfs.mimedir;

import java.util.HashMap;

final class MatcherCache extends ThreadLocal
{

	/**
	 * One map per thread from Pattern to Matcher, because Matcher instances are not thread-safe.
	 */
	@Override
	public final Object initialValue()
	{
		/*
		 * the matchers themselves are created lazily as needed
		 */
		return new HashMap();
	}
}
