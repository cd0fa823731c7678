/*
 * Lays out every adapter view in one row and scrolls the row with the view's own scroll offset;
 * the only reuse is the old child at each position. Adapter changes just set a flag and request
 * layout. The next onMeasure rebuilds all children, onLayout places them and recomputes the
 * largest scroll, and the clamped scrollTo keeps every scroll inside that range. All touches are
 * intercepted and fed to one GestureDetector, which drags, flings through the Scroller, or turns a
 * tap into an item click.
 */
package eu.calrator.coupani.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * Shows every view of its adapter side by side, left to right, and scrolls them sideways with the
 * view's own scroll x. Child i is adapter position i. A tap calls the OnItemClickListener with the
 * position of the child under the finger.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	/**
	 * The adapter whose data observer is registered; null shows nothing.
	 */
	private ListAdapter adapter;
	// the children no longer match the adapter and are rebuilt on the next measure
	private boolean dataChanged = false;
	// the largest scroll x, so that the last child's right edge reaches the right edge
	private int maxScrollX = 0;
	/**
	 * Drives flings; computeScroll reads its position on every frame until it stops.
	 */
	private final Scroller scroller;
	private final GestureDetector gestureDetector;

	/**
	 * Shared by setAdapter and the adapter's change callbacks, so the same instance is the one
	 * registered and unregistered.
	 */
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Children are not rebuilt here but on the next measure, which requestLayout
			// schedules.
			dataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A touch stops a running fling where it is. Returning true claims the gesture, so
				// the detector goes on to get its later events.
				scroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// A sideways drag keeps a scrolling parent (the detail's list) from taking the touch.
				if (Math.abs(distanceX) > Math.abs(distanceY)) {
					// The request lasts until the gesture ends, so the parent cannot take over
					// mid-drag.
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				// distanceX is the previous x minus the current x, positive when the finger moves
				// left, so adding it moves the content with the finger.
				scrollTo(getScrollX() + (int) distanceX, 0);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Velocity is negated for the same reason as in onScroll, and the fling is bounded
				// to 0..maxScrollX. E.g. a leftward swipe at -1000 px/s starts a fling towards
				// larger scroll x.
				scroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, maxScrollX, 0, 0);
				invalidate();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Tap x in content coordinates: with children at 10..110, 110..260 and 260..460
				// and scroll x 170, a tap at 50 gives 220 and clicks position 1.
				final int x = (int) e.getX() + getScrollX();
				for (int i = 0; i < getChildCount(); i++) {
					final View child = getChildAt(i);
					if (x >= child.getLeft() && x < child.getRight()) {
						// The child index is the adapter position. A tap on the padding or past
						// the last child clicks nothing.
						performItemClick(child, i, adapter.getItemId(i));
						break;
					}
				}
				return true;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	/**
	 * Setting the same adapter again is allowed; the strip then starts again from the left.
	 */
	@Override
	public void setAdapter(ListAdapter gAdapter) {
		// Unregistering first keeps the old adapter from flagging this view after the switch.
		if (adapter != null) {
			adapter.unregisterDataSetObserver(observer);
		}
		adapter = gAdapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		// A fling over the old data is stopped and the scroll reset before anything is rebuilt.
		scroller.forceFinished(true);
		scrollTo(0, 0);
		// Marks the children stale and schedules layout even when the new adapter is null, which
		// empties the strip.
		observer.onChanged();
	}

	@Override
	public int getCount() {
		return adapter == null ? 0 : adapter.getCount();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	/**
	 * Asks the adapter for every view again, handing it the old child at the same position to reuse.
	 */
	private void rebuildChildren() {
		// Old children are saved before removal so each can be offered to the adapter as the
		// convert view of the same position.
		final View[] old = new View[getChildCount()];
		for (int i = 0; i < old.length; i++) {
			old[i] = getChildAt(i);
		}
		// The InLayout variants add and remove without requesting another layout, which matters
		// because this runs inside onMeasure.
		removeAllViewsInLayout();
		for (int i = 0; i < getCount(); i++) {
			// With more positions than old children, the extra positions get null and a new view;
			// surplus old children are dropped.
			final View child = adapter.getView(i, i < old.length ? old[i] : null, this);
			LayoutParams params = child.getLayoutParams();
			if (params == null) {
				// ViewGroup's default params are wrap_content both ways.
				params = generateDefaultLayoutParams();
			}
			addViewInLayout(child, -1, params, true);
		}
		dataChanged = false;
	}

	/**
	 * Children get their own width; the strip is as high as its highest child unless its height
	 * is exact.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (dataChanged) {
			rebuildChildren();
		}
		final int verticalPadding = getPaddingTop() + getPaddingBottom();
		// An unspecified width spec lets each child take the width it asks for, whatever the
		// strip's own width.
		final int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int width = getPaddingLeft() + getPaddingRight();
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			final LayoutParams params = child.getLayoutParams();
			child.measure(getChildMeasureSpec(unspecified, 0, params.width),
					getChildMeasureSpec(heightMeasureSpec, verticalPadding, params.height));
			width += child.getMeasuredWidth();
			height = Math.max(height, child.getMeasuredHeight());
		}
		// resolveSize caps the summed width at the parent's limit, so the content may be wider
		// than the view and the rest is reached by scrolling.
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(height + verticalPadding, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int x = getPaddingLeft();
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(),
					getPaddingTop() + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		// E.g. child widths 100, 150 and 200 with 10 px padding on each side end at x 460. In a
		// 300 px view maxScrollX is 460 + 10 - 300 = 170, and content narrower than the view gives
		// 0.
		maxScrollX = Math.max(0, x + getPaddingRight() - (right - left));
		// Re-clamps the current scroll, e.g. when fewer items have shrunk maxScrollX below it.
		scrollTo(getScrollX(), 0);
	}

	/**
	 * Keeps the scroll x between 0 and the largest scroll x; there is no vertical scroll.
	 */
	@Override
	public void scrollTo(int x, int y) {
		// min is applied before max, so a maxScrollX of 0 always yields 0; any y is dropped.
		super.scrollTo(Math.max(0, Math.min(x, maxScrollX)), 0);
	}

	@Override
	public void computeScroll() {
		// Called while drawing. Invalidating again asks for the next frame until the Scroller
		// reports the fling finished.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			invalidate();
		}
	}

	/**
	 * All touches go to the gesture detector; the children get none.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Taps on children arrive only through performItemClick, never as the children's own
		// clicks.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Since onDown always returns true, the view keeps getting each gesture's events.
		return gestureDetector.onTouchEvent(event);
	}
}
