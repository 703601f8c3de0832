/*
 * Calendar component types that a calendar resource may support or allow.
 */
package org.dmfs.dav.resources;

public enum ComponentType
{
	VAVAILABILITY, VEVENT, VTODO, VTIMEZONE, VJOURNAL, VFREEBUSY, VPOLL
}
