/*
 * Declares a final class with no fields or methods.
 */
package org.dmfs.webcal;

public final class AttrRes
{
}
