/*
 * Exposes the database helper through which an activity reaches its data access objects.
 */
package com.eltevik.save;

import com.eltevik.save.data.DatabaseHelper;

public interface DatabaseUser {
	
	public DatabaseHelper getHelper();
}
