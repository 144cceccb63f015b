package com.eltevik.save.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.maps.OverlayItem;
import com.readystatesoftware.mapviewballoons.BalloonOverlayView;
import com.eltevik.save.R;
import com.eltevik.save.SaveConstants;
import com.eltevik.save.data.Category;
import com.eltevik.save.util.L;

import java.util.HashMap;
import java.util.Map;

/**
 * The balloon view shown for a partner pin on the map. It is a subclass of a
 * framework-provided abstract class called BalloonOverlayView, and decides which
 * information is shown in each balloon and how that data is laid out.
 * <p>
 * This class inflates R.layout.partner_balloon_overlay and fills its title view.
 */

public class PartnerBalloonOverlayView<Item extends OverlayItem> extends BalloonOverlayView<PartnerOverlayItem> {
	private TextView title;
	private TextView snippet;

	/**
	 * Create a new BalloonOverlayView.
	 * 
	 * @param context - the application's context.
	 * @param balloonBottomOffset - the offset on how far the bottom of the balloon
	 *        should be placed above the anchor point of the item marker overlay
	 *        that owns it.
	 */
	public PartnerBalloonOverlayView(Context context, int balloonBottomOffset) {
		super(context, balloonBottomOffset);
	}

	/**
	 * Sets up the content view's subviews.
	 */
	@Override
	protected void setupView(Context context, final ViewGroup parent) {
		// setup our balloon's views:
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with parent as root attaches the layout to the balloon's container, so
		// findViewById on the returned view searches that container.
		View v = inflater.inflate(R.layout.partner_balloon_overlay, parent);
		title = (TextView) v.findViewById(R.id.partner_balloon_title);
	}

	/**
	 * Sets the view data from a given overlay item.
	 */
	@Override
	protected void setBalloonData(PartnerOverlayItem item, ViewGroup parent) {
		// Each time a balloon is filled for a pin, one "ButtonPressed" event with ButtonName
		// "MapPin" is logged before the title is set.
		Map<String, String> paramsSDevents = new HashMap<String, String>();
		paramsSDevents.put("ButtonName", "MapPin");	           
		FlurryAgent.logEvent("ButtonPressed", paramsSDevents);
		
		title.setText(item.getTitle());

		// only the partner's first category is used
		Integer categoryCode = null;
		// The loop exits after the first element, so categoryCode is the id of the first category
		// in iteration order. An empty collection leaves it null.
		for (Category category : item.getPartner().getCategories()) {
			categoryCode = category.getCatId();
			break;
		}
		
		Integer imageResId = null;  // stays null when no category matches
		// Only the four listed ids map to a drawable. Any other id, or none, is logged below and
		// the balloon keeps its title.
		switch (categoryCode == null ? 0 : categoryCode) {
			case SaveConstants.CATEGORY_LODGING:
				imageResId = R.drawable.lodging_btn;
				break;
			case SaveConstants.CATEGORY_RESTAURANTS:
				imageResId = R.drawable.restaurants_btn;
				break;
			case SaveConstants.CATEGORY_ATTRACTIONS:
				imageResId = R.drawable.attractions_btn;
				break;
			case SaveConstants.CATEGORY_SHOPPING:
				imageResId = R.drawable.shopping_btn;
				break;
		}
		
		if (imageResId == null) {
			L.e(PartnerBalloonOverlayView.class.getName(), "No category match for categoryCode " + categoryCode);
		}
	}
}
