package org.dmfs.android.calendarcontent.secrets;

/**
 * Marker interface for classes that provide keying material for the obfuscation process.
 * 
 * 
 */
public interface SecretKeySource
{

}
