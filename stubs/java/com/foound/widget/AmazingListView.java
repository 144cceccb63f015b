/* Stand-in for the AmazingListView library (not served by any registry): a ListView with a section header pinned at its top. */
package com.foound.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class AmazingListView extends ListView {
	private View pinnedHeader;
	private boolean pinnedHeaderVisible;
	private AmazingAdapter adapter;
	private OnScrollListener appScrollListener;

	public AmazingListView(Context context) {
		super(context);
		init();
	}

	public AmazingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AmazingListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// the header follows the scrolling; the app's own listener is chained
		super.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (appScrollListener != null) {
					appScrollListener.onScrollStateChanged(view, scrollState);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				configurePinnedHeader();
				if (appScrollListener != null) {
					appScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
			}
		});
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		appScrollListener = l;
	}

	public void setPinnedHeaderView(View view) {
		pinnedHeader = view;
		// a TextView relayouts through its LayoutParams when its text is set
		if (view != null && view.getLayoutParams() == null) {
			view.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		requestLayout();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		this.adapter = adapter instanceof AmazingAdapter ? (AmazingAdapter) adapter : null;
		super.setAdapter(adapter);
	}

	public boolean isPinnedHeaderVisible() {
		return pinnedHeaderVisible;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measurePinnedHeader();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		configurePinnedHeader();
	}

	private void measurePinnedHeader() {
		if (pinnedHeader != null) {
			int width = Math.max(0, getMeasuredWidth() - getPaddingLeft() - getPaddingRight());
			pinnedHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		}
	}

	/** Fills the header for the first visible row and lays it out at the top; hidden when the list is empty. */
	private void configurePinnedHeader() {
		if (pinnedHeader == null) {
			return;
		}
		int first = getFirstVisiblePosition();
		pinnedHeaderVisible = adapter != null && adapter.getCount() > 0 && first < adapter.getCount();
		if (pinnedHeaderVisible) {
			adapter.configurePinnedHeader(pinnedHeader, first, 255);
			// the header has no parent, so it is measured and laid out again here
			measurePinnedHeader();
			pinnedHeader.layout(getPaddingLeft(), getPaddingTop(),
					getPaddingLeft() + pinnedHeader.getMeasuredWidth(),
					getPaddingTop() + pinnedHeader.getMeasuredHeight());
		}
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (pinnedHeaderVisible) {
			canvas.save();
			canvas.translate(pinnedHeader.getLeft(), pinnedHeader.getTop());
			pinnedHeader.draw(canvas);
			canvas.restore();
		}
	}
}
