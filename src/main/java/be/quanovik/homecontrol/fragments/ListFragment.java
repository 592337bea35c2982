/*
 * Inflates the shared list layout and links the list to its empty text, so subclasses only have to
 * fill the adapter and switch the progress bar.
 */
package be.quanovik.homecontrol.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.views.MoveableListView;

/**
 * A page showing a reorderable list, with a progress bar (progressbar_listview) and an empty
 * text for subclasses to switch between.
 */
public abstract class ListFragment extends NavigationFragment {

    protected MoveableListView listView;
    protected View mEmptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        listView = (MoveableListView) view.findViewById(R.id.listview);
        mEmptyView = view.findViewById(R.id.textview_empty);
        // From here on, AdapterView shows mEmptyView in place of the list whenever the adapter is
        // null or empty, and hides it again when rows arrive.
        listView.setEmptyView(mEmptyView);
        return view;
    }
}
