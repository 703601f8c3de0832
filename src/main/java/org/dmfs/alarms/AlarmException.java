/*
 * Checked exception that SyncAlarm throws, with a cause, when an alarm cannot be read.
 */
package org.dmfs.alarms;

public final class AlarmException extends Exception
{

}
