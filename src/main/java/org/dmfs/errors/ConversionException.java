/*
 * Checked exception type with only the implicit no-argument constructor.
 */
package org.dmfs.errors;

public final class ConversionException extends Exception
{
}
