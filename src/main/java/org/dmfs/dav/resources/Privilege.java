package org.dmfs.dav.resources;

public enum Privilege
{
	/* contains all privileges to write */
	write,
	/* allows PUT */
	write_content,
	/* allows PROPPATCH */
	write_properties,
	/* allows ACL */
	write_acl,
	/* allows local downsync */
	read,
	/* read the privilege of the current user */
	read_current_user_privilege_set,
	/* syncing and GET of freebusy, no sync of events */
	read_free_busy,
	/* allows GET of the ACL */
	read_acl,
	/* delete lock for resource */
	unlock,
	/* binding of additional resources in the collection, PUT */
	bind,
	/* removes elements of the collection */
	unbind,
	/* allows any operation */
	all
}
