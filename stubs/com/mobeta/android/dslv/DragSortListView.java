/*
 * Small working replacement for the DragSortListView library (com.mobeta.android.dslv), which is
 * not served by a registry. A ListView whose rows can be dragged by their drag handle to a new
 * place (DropListener.drop(from, to)) and removed by a tap on their remove view
 * (RemoveListener.remove(which)), while dragging is enabled. The handle and remove views are named
 * in the layout by the attributes drag_handle_id and click_remove_id.
 */
package com.mobeta.android.dslv;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.peldalia.weatherwise.R;

public class DragSortListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	private static final int TOUCH_NONE = 0;
	private static final int TOUCH_DRAG = 1;
	private static final int TOUCH_REMOVE = 2;

	private final int mDragHandleId;
	private final int mClickRemoveId;
	private boolean mDragEnabled = true;
	private DropListener mDropListener;
	private RemoveListener mRemoveListener;
	private int mTouchMode = TOUCH_NONE;
	private int mTouchPosition = INVALID_POSITION;
	private float mDownY;
	private View mTouchedRow;

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DragSortListView, 0, 0);
		mDragHandleId = a.getResourceId(R.styleable.DragSortListView_drag_handle_id, 0);
		mClickRemoveId = a.getResourceId(R.styleable.DragSortListView_click_remove_id, 0);
		a.recycle();
	}

	public void setDragEnabled(boolean enabled) {
		mDragEnabled = enabled;
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	public void setRemoveListener(RemoveListener l) {
		mRemoveListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mDragEnabled && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mTouchMode = TOUCH_NONE;
			mTouchPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (mTouchPosition != INVALID_POSITION) {
				View row = getChildAt(mTouchPosition - getFirstVisiblePosition());
				if (hits(row, mDragHandleId, ev)) {
					mTouchMode = TOUCH_DRAG;
				} else if (hits(row, mClickRemoveId, ev)) {
					mTouchMode = TOUCH_REMOVE;
				}
				if (mTouchMode != TOUCH_NONE) {
					mTouchedRow = row;
					mDownY = ev.getY();
					return true;
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mTouchMode == TOUCH_NONE) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (mTouchMode == TOUCH_DRAG) {
				// Only the touched row moves here, unlike the library, which drags a floating copy
				// and shifts the other rows aside.
				mTouchedRow.setTranslationY(ev.getY() - mDownY);
			}
			break;
		case MotionEvent.ACTION_UP:
			mTouchedRow.setTranslationY(0);
			if (mTouchMode == TOUCH_DRAG && mDropListener != null) {
				int to = pointToPosition(getWidth() / 2, (int) ev.getY());
				if (to == INVALID_POSITION) {
					to = ev.getY() < 0 ? 0 : getCount() - 1;
				}
				mDropListener.drop(mTouchPosition, to);
			} else if (mTouchMode == TOUCH_REMOVE && mRemoveListener != null
					&& hits(mTouchedRow, mClickRemoveId, ev)) {
				mRemoveListener.remove(mTouchPosition);
			}
			mTouchMode = TOUCH_NONE;
			break;
		case MotionEvent.ACTION_CANCEL:
			mTouchedRow.setTranslationY(0);
			mTouchMode = TOUCH_NONE;
			break;
		}
		return true;
	}

	/** Whether the event lies on the visible view with this id inside the row. */
	private boolean hits(View row, int id, MotionEvent ev) {
		View v = (row == null || id == 0) ? null : row.findViewById(id);
		if (v == null || v.getVisibility() != VISIBLE) {
			return false;
		}
		Rect r = new Rect();
		v.getDrawingRect(r);
		offsetDescendantRectToMyCoords(v, r);
		return r.contains((int) ev.getX(), (int) ev.getY());
	}
}
