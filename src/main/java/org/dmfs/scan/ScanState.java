/*
 * Lists the lifecycle states a scanner moves through while reading.
 */
package org.dmfs.scan;

public enum ScanState
{
	DEFAULT, START, END, FINISHED
}
