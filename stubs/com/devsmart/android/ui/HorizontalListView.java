/*
 * Small working replacement for DevSmart's HorizontalListView (com.devsmart.android.ui), which no
 * package registry serves. An AdapterView that lays its adapter's views side by side, scrolls them
 * sideways with a drag, and reports a tap on a view to the item click listener.
 */
package com.devsmart.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	private int mScrollOffset = 0;
	private boolean mDataChanged = true;
	private final GestureDetector mGesture;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// This detector handles no fling, so a swipe moves the list only as far as the finger
		// drags, whereas DevSmart's view keeps a fling going with a scroller.
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				scrollByOffset((int) distanceX);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
						OnItemClickListener listener = getOnItemClickListener();
						if (listener != null) {
							listener.onItemClick(HorizontalListView.this, child, i, mAdapter.getItemId(i));
						}
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		mScrollOffset = 0;
		mObserver.onChanged();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	private void scrollByOffset(int dx) {
		int contentWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			contentWidth += getChildAt(i).getMeasuredWidth();
		}
		mScrollOffset = Math.max(0, Math.min(mScrollOffset + dx, contentWidth - getWidth()));
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mAdapter == null) {
			removeAllViewsInLayout();
			return;
		}
		if (mDataChanged) {
			// Each position gets its view again, handing the old view of that position back as the
			// convert view.
			View[] old = new View[getChildCount()];
			for (int i = 0; i < old.length; i++) {
				old[i] = getChildAt(i);
			}
			removeAllViewsInLayout();
			// Builds a view for every adapter item, not only those within the visible width as
			// DevSmart's view does.
			for (int i = 0; i < mAdapter.getCount(); i++) {
				View child = mAdapter.getView(i, i < old.length ? old[i] : null, this);
				LayoutParams params = child.getLayoutParams();
				if (params == null) {
					params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				}
				addViewInLayout(child, -1, params, true);
			}
			mDataChanged = false;
		}
		int height = bottom - top;
		int x = -mScrollOffset;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams params = child.getLayoutParams();
			int widthSpec = params.width >= 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			int heightSpec = params.height >= 0 ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(height, params.height == LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
			child.measure(widthSpec, heightSpec);
			child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		super.dispatchTouchEvent(event);
		return mGesture.onTouchEvent(event);
	}
}
