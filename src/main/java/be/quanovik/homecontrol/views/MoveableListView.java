/*
 * Adds drag-to-reorder to NikoListView, but only after setDragEnabled(true). A long press routed
 * to onItemLongClick captures the row as a bitmap and shows it in a floating ImageView in its own
 * window. onTouchEvent moves the image with the finger, reports row changes through
 * DragListener.drag, and scrolls near the edges until UP or CANCEL. The floating view is added on
 * attach and removed on detach, and touch handling changes only while a DragListener is set.
 */
package be.quanovik.homecontrol.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;

public class MoveableListView extends NikoListView {

	// Drag listening
	private int dragPosition;
	private DragListener dragListener;
	private Object checkedItem;

	private boolean dragging;
	/**
	 * Starts out false. It gates only the start of a drag; a drag already running finishes
	 * normally even if this flag is turned off.
	 */
	private boolean dragEnabled;
	private Point dragAnchor;
	private final ImageView dragView;

	public boolean isDragEnabled() {
		return dragEnabled;
	}

	public void setDragEnabled(boolean dragEnabled) {
		this.dragEnabled = dragEnabled;
	}

	public MoveableListView(Context context) {
		this(context, null);
	}

	public MoveableListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MoveableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Remark "Initialize dragView" : Set up view to be dragged (outside of scrollable area)
		dragView = new ImageView(context);
		dragView.setBackgroundColor(Color.TRANSPARENT);
		dragView.setPadding(0, 0, 0, 0);
		dragView.setAlpha(128 + 48);
		dragView.setVisibility(GONE);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		WindowManager manager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		// Adding the hidden image now lets dragView call updateViewLayout on it later.
		manager.addView(dragView, Utils.createLayoutParams(0, 0));
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		WindowManager manager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

		manager.removeView(dragView);
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returning false leaves the long press unhandled, so AdapterView can go on to its default
		// long-press handling.
		if(!dragEnabled) {
			return false;
		}

		boolean result = false;
		int[] xy = new int[2];
		view.getLocationInWindow(xy);

		// Snapshot the cell's drawing cache as the image that follows the finger
		view.setDrawingCacheEnabled(true);
		Bitmap cache = Bitmap.createBitmap(view.getDrawingCache());
		view.setDrawingCacheEnabled(false);
		dragPosition = position;
		// Anchoring at the row's center places the image exactly over the row at first. A 720x96
		// row at window (0, 400) gives anchor (360, 48) and start point (360, 448), which dragView
		// shifts back to (0, 400).
		int offsetX = view.getWidth() / 2;
		int offsetY = view.getHeight() / 2;
		startDragging(cache,
				offsetX,
				offsetY,
				xy[0] + offsetX,
				xy[1] + offsetY);
		result = true;

		if (dragListener != null) {
			dragListener.startDrag(position);
		}

		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragListener != null && dragView != null) {
			int action = ev.getAction();
			switch (action) {
				// UP and CANCEL are consumed only while a drag is running; otherwise the base
				// list handles them.
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if (dragging) {
						stopDragging();
						if (dragListener != null) {
							dragListener.stopDrag();
						}
						return true;
					}
					break;

				case MotionEvent.ACTION_MOVE:
					if (dragging) {
						// These are list-local coordinates. pointToPosition uses them directly,
						// while the floating image needs them offset by the list's position in the
						// window.
						int x = (int) ev.getX();
						int y = (int) ev.getY();

						// adjust for moving in scrollable space
						int[] xy = new int[2];
						getLocationInWindow(xy);

						dragView(x + xy[0], y + xy[1]);
						// Gives -1 over dividers or empty space, so no move is reported there.
						int itemPosition = pointToPosition(x, y);
						if (itemPosition >= 0) {
							if (action == MotionEvent.ACTION_DOWN || itemPosition != dragPosition) {
								if (dragPosition != itemPosition && dragListener != null) {
									// Fires once per row crossed, each time starting from the last
									// reported row. Dragging from row 5 down across rows 6 and 7
									// gives drag(5, 6), then drag(6, 7).
									dragListener.drag(dragPosition, itemPosition);
								}
								dragPosition = itemPosition;
							}
						}

						// With a height of 800, the lower bound is 750. A y above 775 scrolls 120
						// px, 751 to 775 scrolls 60, below 25 scrolls -120, and 25 to 49 scrolls
						// -60, each over 500 ms.
						int scrollSpeed = 0;
						if (y > getLowerBound()) {
							// scroll the list up a bit
							scrollSpeed = y > (getHeight() + getLowerBound()) / 2 ? 120 : 60;
						} else if (y < getUpperBound()) {
							// scroll the list down a bit
							scrollSpeed = y < getUpperBound() / 2 ? -120 : -60;
						}
						if (scrollSpeed != 0) {
							smoothScrollBy(scrollSpeed, 500);
						}
						// Consuming MOVE during a drag keeps the list itself from scrolling or
						// pressing rows under the same gesture.
						return true;
					}

			}
			return super.onTouchEvent(ev);
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * Gets the y position below which a drag scrolls the content forward.
	 */
	private int getLowerBound() {
		return getHeight() - 50;
	}

	/**
	 * Gets the y position above which a drag scrolls the content back.
	 */
	private int getUpperBound() {
		return 50;
	}

	public void setDragListener(DragListener listener) {
		this.dragListener = listener;
	}

	private void startDragging(Bitmap bm, int ax, int ay, int x, int y) {

		// Nothing ends an earlier drag here; the new anchor and bitmap replace the old ones.
		dragAnchor = new Point(ax, ay);
		dragView.setImageBitmap(bm);
		dragView.setVisibility(VISIBLE);
		dragView(x, y);
		dragging = true;
	}

	private void stopDragging() {

		dragging = false;
		dragAnchor = null;
		if (dragView != null) {
			dragView.setVisibility(GONE);
			dragView.setImageDrawable(null);
		}
	}

	private void dragView(int x, int y) {
		WindowManager manager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		if (dragAnchor != null) {
			x = x - dragAnchor.x;
			y = y - dragAnchor.y;
		}
		WindowManager.LayoutParams params = Utils.createLayoutParams(x, y);

		manager.updateViewLayout(dragView, params);
	}

	private static class Utils {
		private static WindowManager.LayoutParams createLayoutParams(int x, int y) {
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			params.gravity = Gravity.TOP | Gravity.LEFT;
			params.x = x;
			params.y = y;
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			params.width = WindowManager.LayoutParams.WRAP_CONTENT;
			// A not-touchable, not-focusable window lets the list keep the touch stream, and
			// no-limits layout lets the image move past the screen edges.
			params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
					WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
					WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
			params.format = PixelFormat.TRANSLUCENT;
			params.windowAnimations = 0;
			return params;
		}
	}

	public interface DragListener {
		void drag(int from, int to);

		void startDrag(int position);

		void stopDrag();
	}

}
