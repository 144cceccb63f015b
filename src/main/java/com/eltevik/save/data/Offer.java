/*
 * Common read-only view of deals and LTOs: a name and the partner behind it.
 */
package com.eltevik.save.data;

public interface Offer {

    public String getName();

    public Partner getPartner();
}
