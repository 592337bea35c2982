/*
 * Inflates the shared grid layout and keeps only the grid view; subclasses find and drive the
 * progress bar and empty text themselves.
 */
package be.quanovik.homecontrol.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.views.MoveableGridView;

/**
 * A page showing a reorderable grid; its layout also holds a progress bar (progressbar_gridview)
 * and an empty text (textview_empty) that subclasses set up.
 */
public abstract class GridFragment extends NavigationFragment {

    protected MoveableGridView gridView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_grid, container, false);
        // The cast means fragment_grid must hold a MoveableGridView with this id; otherwise a
        // ClassCastException is thrown when the view is created.
        gridView = (MoveableGridView) view.findViewById(R.id.gridview);
        return view;
    }
}
