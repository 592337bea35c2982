/*
 * Home screen: inflates the home layout and sets the action bar title to an empty string.
 */
package be.quanovik.homecontrol.fragments.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.fragments.NavigationFragment;

public class HomeFragment extends NavigationFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_home, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();

		// This is set in onResume rather than once, so the title is reset each time the fragment
		// resumes.
		setActionBarTitle("");
	}
}
