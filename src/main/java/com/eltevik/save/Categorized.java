/*
 * Lets a screen switch the category whose offers it shows, given a category code.
 */
package com.eltevik.save;

public interface Categorized {
	
	public void changeCategory(Integer categoryCode);
	
}
