/*
 * Keeps partner pins in a list that the balloon overlay base class reads through size() and
 * createItem(), so pins must be added with addOverlay. Tapping a pin's balloon opens a dialog for
 * that partner. Each of its buttons logs an analytics event, then opens the partner detail screen,
 * a call dialog, the partner website or a map search for the address. Every dialog and intent uses
 * the context taken from the map view at construction.
 */
package com.eltevik.save.map;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.flurry.android.FlurryAgent;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;
import com.readystatesoftware.mapviewballoons.BalloonOverlayView;
import com.eltevik.save.PartnerDetailActivity;
import com.eltevik.save.R;
import com.eltevik.save.Util;
import com.eltevik.save.data.Partner;
import com.eltevik.save.util.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/*
* A class for drawing an ItemizedOverlay of partners on the map. It handles 
* physically adding the Overlay, putting in a click listener, and the code for 
* what to do when the item is clicked.
* 
*/

public class PartnerItemizedOverlay<Item extends OverlayItem> extends
		BalloonItemizedOverlay<PartnerOverlayItem> {

	private static final String TAG = PartnerItemizedOverlay.class.getName();

	private ArrayList<PartnerOverlayItem> overlays = new ArrayList<PartnerOverlayItem>();
	
	private Context context;

	public PartnerItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		// boundCenter sets the marker's bounds so the image is centered on each pin's point.
		super(boundCenter(defaultMarker), mapView);
		context = mapView.getContext();
	}

	public void addOverlay(PartnerOverlayItem overlay) {
		overlays.add(overlay);
		// Clears the remembered focused index before the item list is re-read, so it cannot point
		// at a position from the previous list.
		setLastFocusedIndex(-1);
		// Makes the base class rebuild its items by calling size() and createItem(i) for each
		// index; without it the new pin is not shown.
		populate();
	}

	@Override
	protected PartnerOverlayItem createItem(int i) {
		return overlays.get(i);
	}

	@Override
	public int size() {
		return overlays.size();
	}

	// configures popup when balloon is clicked
	@Override
	protected boolean onBalloonTap(int index, PartnerOverlayItem item) {
		showPartnerMoreDialog(item.getPartner());
		// Returning true tells the base class the tap was handled here.
		return true;
	}

	protected void showPartnerMoreDialog(final Partner partner)
	{
		final Dialog dialog = new Dialog(this.context);

		dialog.setContentView(R.layout.partner_more_dialog);
		dialog.setCancelable(true);
		dialog.setTitle(partner.getName());

		Map<String, String> paramsSDmore = new HashMap<String, String>();		    
		paramsSDmore.put("ButtonName", "MapPinDetails");
						        
		FlurryAgent.logEvent("ButtonPressed", paramsSDmore);
		
		Button button = (Button) dialog.findViewById(R.id.detailsButton);
		button.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				Map<String, String> paramsSDpartner = new HashMap<String, String>();		    
				paramsSDpartner.put("ButtonName", "MapPinDetailsPartner");
								        
				FlurryAgent.logEvent("ButtonPressed", paramsSDpartner);
				
				Intent intent = new Intent(PartnerItemizedOverlay.this.context, PartnerDetailActivity.class);
				// The detail screen receives the partner only as its id, under the key partnerId.
				intent.putExtra("partnerId", partner.getId());
				PartnerItemizedOverlay.this.context.startActivity(intent);
			}
		});

		button = (Button) dialog.findViewById(R.id.callButton);
		button.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v) 
			{
				Map<String, String> paramsSDcall = new HashMap<String, String>();		    
				paramsSDcall.put("ButtonName", "MapPinDetailsPhone");
								        
				FlurryAgent.logEvent("ButtonPressed", paramsSDcall);
				
				PartnerItemizedOverlay.this.showCallDialog(partner);
			}
		});
		// The variable button still refers to the call button here, so on a device without
		// telephony that button is hidden, while its listener stays set.
		if(!Util.deviceHasTelephony(PartnerItemizedOverlay.this.context)) {
			L.i(TAG,"device does not have phone capabilities; hiding call button");
			button.setVisibility(View.GONE);
		}
		
		button = (Button) dialog.findViewById(R.id.websiteButton);
		button.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				Map<String, String> paramsSDweb = new HashMap<String, String>();		    
				paramsSDweb.put("ButtonName", "MapPinDetailsWebsite");
								        
				FlurryAgent.logEvent("ButtonPressed", paramsSDweb);
				
				Util.launchWebsite(partner.getWebsite(), partner,"Map", PartnerItemizedOverlay.this.context);
			}	
		});
		
		button = (Button) dialog.findViewById(R.id.directionsButton);
		button.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				Map<String, String> paramsSDdir = new HashMap<String, String>();		    
				paramsSDdir.put("ButtonName", "MapPinDetailsDirections");
								        
				FlurryAgent.logEvent("ButtonPressed", paramsSDdir);
				
				// Builds "geo:0,0?q=<address>(<name>)": a search for the address with the name in
				// parentheses as label. The query is encoded, so a "#" or "&" stays part of it.
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
					    Uri.parse("geo:0,0?q="+Uri.encode(partner.getAddress()+"("+partner.getName()+")")));
				PartnerItemizedOverlay.this.context.startActivity(intent);
			}
		});

		dialog.show();

	}

	protected void showCallDialog(final Partner partner)
	{
		final Dialog dialog = new Dialog(context);

		dialog.setContentView(R.layout.call_dialog);
		dialog.setCancelable(true);
		dialog.setTitle(partner.getName());

		Button button = (Button) dialog.findViewById(R.id.callNumberButton);
		// The string resource is formatted with the phone number, so the label shows the number
		// that will be dialled.
		button.setText(context.getString(R.string.button_title_call_number, partner.getPhone()));
		button.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// fromParts encodes the number as the tel URI's scheme-specific part, so a
				// character such as # stays in the number instead of being read as a fragment.
				Uri number = Uri.fromParts("tel", partner.getPhone(), null);
				Intent intent = new Intent(Intent.ACTION_CALL, number);
				// NEW_TASK lets the call start even when the stored context is not an activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				PartnerItemizedOverlay.this.context.startActivity(intent);
			}           
		});


		button = (Button) dialog.findViewById(R.id.cancelButton);
		button.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// Only this call dialog is closed; the partner dialog opened before it stays on
				// screen.
				dialog.dismiss();
			}
		});

		dialog.show();

	}

	@Override
	protected BalloonOverlayView<PartnerOverlayItem> createBalloonOverlayView() {
		// Each balloon view gets the map view's context and the base class's bottom offset, which
		// places the balloon that far above the marker.
		return new PartnerBalloonOverlayView<PartnerOverlayItem>(getMapView()
				.getContext(), getBalloonBottomOffset());
	}

	// markers are always drawn without a shadow
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, false);
	}
}
