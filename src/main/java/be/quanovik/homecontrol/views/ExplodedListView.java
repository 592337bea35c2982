/*
 * Each adapter change triggers a full rebuild: every item view is requested anew from the adapter,
 * wrapped in a clickable FrameLayout tagged with its position, and added with optional divider
 * views between items. Clicks on those wrappers are turned back into item-click callbacks carrying
 * the stored position.
 */
package be.quanovik.homecontrol.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A simple list view that uses a linear layout and loads its children from a list adapter. No scrolling support,
 * and no view recycling.
 */
public class ExplodedListView extends LinearLayout implements View.OnClickListener {
	private ListAdapter mListAdapter;
	private DataSetObserver mDataSetObserver;
	private AdapterView.OnItemClickListener mOnItemClickListener;
	private int mListSelectorResource;
	private int mListDividerHeightPixels;

	public ExplodedListView(Context context) {
		super(context);
		init(context, null);
	}

	public ExplodedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		setOrientation(VERTICAL);
		// The observer rebuilds on both change and invalidation; it stays registered on whichever
		// adapter setAdapter last received.
		mDataSetObserver = new DataSetObserver() {
			@Override
			public void onChanged() {
				relayout();
			}

			@Override
			public void onInvalidated() {
				relayout();
			}
		};

		// Reads listSelector and dividerHeight from the XML or theme; a missing selector becomes
		// -1, which skips the foreground, and a missing height becomes 0, which skips dividers.
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.listSelector,
				android.R.attr.dividerHeight });
		this.mListSelectorResource = a.getResourceId(0, -1);
		this.mListDividerHeightPixels = a.getDimensionPixelSize(1, 0);
	}

	public ListAdapter getAdapter() {
		return mListAdapter;
	}

	public void setAdapter(ListAdapter adapter) {
		// Unregistering first keeps the old adapter from triggering rebuilds after it is replaced;
		// a null adapter leaves the layout empty.
		if (this.mListAdapter != null) {
			this.mListAdapter.unregisterDataSetObserver(mDataSetObserver);
		}

		this.mListAdapter = adapter;

		if (this.mListAdapter != null) {
			this.mListAdapter.registerDataSetObserver(mDataSetObserver);
		}

		relayout();
	}

	public void setOnItemClickListener(final AdapterView.OnItemClickListener listener) {
		this.mOnItemClickListener = listener;
	}

	private void relayout() {
		removeAllViews();

		if (mListAdapter == null) {
			return;
		}

		int items = mListAdapter.getCount();
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		// Dividers go only between items, so three items with a 2-pixel divider give five
		// children: item, divider, item, divider, item.
		for (int i = 0; i < items; ++i) {
			FrameLayout frameLayout = new FrameLayout(getContext());
			// Add list divider above item
			if (i != 0 && mListDividerHeightPixels != 0) {
				View divider = new View(getContext());
				divider.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
						mListDividerHeightPixels));
				addView(divider);
			}

			frameLayout.setLayoutParams(lp);
			if (mListSelectorResource != -1) {
				frameLayout.setForeground(getResources().getDrawable(this.mListSelectorResource));
			}
			// A null convertView means every rebuild creates new item views.
			View view = mListAdapter.getView(i, null, ExplodedListView.this);
			// The position tag is what onClick reads back to report the item index.
			frameLayout.setTag(i);
			frameLayout.setClickable(true);
			frameLayout.setFocusable(true);
			frameLayout.setOnClickListener(ExplodedListView.this);
			frameLayout.addView(view);
			addView(frameLayout);
		}
	}

	@Override
	public void onClick(View v) {
		if (!(v instanceof FrameLayout)) {
			return;
		}

		// The tag holds a boxed Integer from relayout, unboxed here; the listener gets a null
		// parent, the adapter's view as the clicked view and an id of -1.
		int position = (int) v.getTag();
		if (mOnItemClickListener != null) {
			mOnItemClickListener.onItemClick(null, ((FrameLayout) v).getChildAt(0), position, -1);
		}
	}
}
