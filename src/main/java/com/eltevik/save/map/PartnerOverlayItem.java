package com.eltevik.save.map;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.eltevik.save.data.Partner;

/**
 * A map pin that carries the partner it stands for.
 */
public class PartnerOverlayItem extends OverlayItem {

	private Partner partner;

	public PartnerOverlayItem(GeoPoint point, String title, String snippet, Partner partner) {
		super(point, title, snippet);
		this.partner = partner;
	}

	public Partner getPartner() {
		return partner;
	}
}
