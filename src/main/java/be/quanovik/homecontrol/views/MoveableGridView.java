/*
 * Lets the user drag a long-pressed grid cell to reorder it. onItemLongClick captures the cell as
 * a bitmap and shows it in a floating ImageView placed in its own window. onTouchEvent moves that
 * image with the finger, reports each new cell under the finger through DragListener.drag, and
 * scrolls the grid near its top and bottom edges; UP or CANCEL ends the drag. The floating view is
 * added to the window on attach and removed on detach, and drag handling only runs while a
 * DragListener is set.
 */
package be.quanovik.homecontrol.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

public class MoveableGridView extends GridView {

	// Drag listening
	private int dragPosition;
	private DragListener dragListener;
	/**
	 * Holds the adapter item that was checked when the drag began. It is kept by value because
	 * positions shift during a drag, so stopDragging can find it again and re-check it.
	 */
	private Object checkedItem;

	private boolean dragging;
	private Point dragAnchor;
	private final ImageView dragView;

	public MoveableGridView(Context context) {
		this(context, null);
	}

	public MoveableGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MoveableGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Remark "Initialize dragView" : Set up view to be dragged (outside of scrollable area)
		dragView = new ImageView(context);
		dragView.setBackgroundColor(Color.TRANSPARENT);
		dragView.setPadding(0, 0, 0, 0);
		// ImageView.setAlpha(int) takes values from 0 to 255, so 176 draws the dragged copy about
		// 69% opaque.
		dragView.setAlpha(128 + 48);
		dragView.setVisibility(GONE);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		WindowManager manager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		// updateViewLayout in dragView needs the image already added to the window manager, so it
		// is added here, hidden, at (0, 0).
		manager.addView(dragView, Utils.createLayoutParams(0, 0));
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		WindowManager manager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

		manager.removeView(dragView);
	}

	/**
	 * Has the AdapterView.OnItemLongClickListener signature, but the class does not declare that
	 * interface, so the owner must route long clicks here. It always starts a drag and returns
	 * true.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		boolean result = false;
		int[] xy = new int[2];
		view.getLocationInWindow(xy);

		// Snapshot the cell's drawing cache as the image that follows the finger
		view.setDrawingCacheEnabled(true);
		Bitmap cache = Bitmap.createBitmap(view.getDrawingCache());
		view.setDrawingCacheEnabled(false);
		dragPosition = position;
		// The anchor is the cell's center. A 200x160 cell at window (100, 300) gives anchor (100,
		// 80) and start point (200, 380), which dragView shifts back to (100, 300) so the image
		// first lies exactly over the cell.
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
				// class sees them.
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
						int x = (int) ev.getX();
						int y = (int) ev.getY();

						// adjust for moving in scrollable space
						int[] xy = new int[2];
						getLocationInWindow(xy);

						dragView(x + xy[0], y + xy[1]);
						int itemPosition = pointToPosition(x, y);
						if (itemPosition >= 0) {
							if (action == MotionEvent.ACTION_DOWN || itemPosition != dragPosition) {
								if (dragPosition != itemPosition && dragListener != null) {
									// Reports only a change of cell, then makes the new cell the
									// origin. Moving from cell 2 over 3 to 4 gives drag(2, 3),
									// then drag(3, 4).
									dragListener.drag(dragPosition, itemPosition);
								}
								dragPosition = itemPosition;
							}
						}

						// The edge zones reach 50 px in from the top and bottom, and each is split
						// in half for two speeds. With a height of 1000, y above 975 scrolls 120
						// px, 951 to 975 scrolls 60, below 25 scrolls -120, and 25 to 49 scrolls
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
		stopDragging();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// getCheckedItemPosition is -1 when nothing is checked; getItemAtPosition then returns
			// null, and stopDragging finds no match for it.
			checkedItem = getItemAtPosition(getCheckedItemPosition());
			setItemChecked(getCheckedItemPosition(), false);
		}

		dragAnchor = new Point(ax, ay);
		dragView.setImageBitmap(bm);
		dragView.setVisibility(VISIBLE);
		dragView(x, y);
		dragging = true;
	}

	private void stopDragging() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			for (int i = 0; i < getCount(); i++) {
				// Searches by equals because the listener may have moved the item to another
				// position during the drag.
				if (getItemAtPosition(i).equals(checkedItem)) {
					setItemChecked(i, true);
					break;
				}
			}
		}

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
			// FLAG_NOT_TOUCHABLE lets touches pass through the floating image to the grid below,
			// so the grid keeps receiving the gesture. FLAG_LAYOUT_NO_LIMITS lets the image move
			// partly off screen.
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
