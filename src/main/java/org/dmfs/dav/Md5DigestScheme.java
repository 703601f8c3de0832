package org.dmfs.dav;

import org.apache.http.impl.auth.DigestScheme;

/**
 * A {@link DigestScheme} that returns an "MD5" algorithm parameter in any letter case as "MD5" (all caps).
 * 
 */
public final class Md5DigestScheme extends DigestScheme
{
	@Override
	public final String getParameter(String name)
	{
		String value = super.getParameter(name);
		// Only the algorithm parameter is normalised, for example "md5" becomes "MD5"; every other
		// parameter and value passes through unchanged.
		if ("algorithm".equals(name) && "MD5".equalsIgnoreCase(value))
		{
			return "MD5";
		}
		return value;
	}
}
