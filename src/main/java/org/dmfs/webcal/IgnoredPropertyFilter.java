/*
 * Ignores empty lines and lines starting with DTSTAMP, LAST-MODIFIED, CREATED or SEQUENCE.
 * Matching is by prefix and works only in all-upper or all-lower case.
 */
package org.dmfs.webcal;

import android.text.TextUtils;

import org.dmfs.scan.core.digest.LineFilter;

final class IgnoredPropertyFilter implements LineFilter
{

    @Override
    public final boolean isIgnored(String string)
    {
        return TextUtils.isEmpty(string) || string.startsWith("DTSTAMP") || string.startsWith("LAST-MODIFIED")
                || string.startsWith("CREATED") || string.startsWith("SEQUENCE") || string.startsWith("dtstamp")
                || string.startsWith("last-modified")
                || string.startsWith("created") || string.startsWith("sequence");
    }
}
