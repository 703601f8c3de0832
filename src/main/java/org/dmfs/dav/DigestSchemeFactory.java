/*
 * Supplies a new Md5DigestScheme for every request, ignoring the given parameters.
 */
package org.dmfs.dav;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.params.HttpParams;

public final class DigestSchemeFactory implements AuthSchemeFactory
{

	@Override
	public final AuthScheme newInstance(HttpParams params)
	{
		return new Md5DigestScheme();
	}

}
