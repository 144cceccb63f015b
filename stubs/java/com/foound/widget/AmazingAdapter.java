/* Stand-in for the AmazingListView library (not served by any registry): a sectioned adapter that binds section headers. */
package com.foound.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

public abstract class AmazingAdapter extends BaseAdapter implements SectionIndexer {

	protected abstract void onNextPageRequested(int page);

	/** Shows or hides the header in a row view; displaySectionHeader is true for a section's first row. */
	protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);

	public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

	/** Fills the pinned header for the section of position. */
	public abstract void configurePinnedHeader(View header, int position, int alpha);

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View res = getAmazingView(position, convertView, parent);
		bindSectionHeader(res, position, position == getPositionForSection(getSectionForPosition(position)));
		return res;
	}
}
