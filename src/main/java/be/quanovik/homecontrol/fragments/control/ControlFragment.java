/*
 * Presents a list of locations. On layouts with an actions pane, it shows the chosen location's
 * actions beside the list; on other layouts, choosing a location opens a separate actions page.
 * onCreateView puts the LocationsFragment into the child fragment manager, and the listener
 * callbacks then swap child fragments inside the pane. mSelectedLocation and mSelectedPosition
 * record the last selection shown, so choosing it again does not rebuild the pane, and onPause
 * clears them. Editing an HVAC item replaces the actions with an HVACActionFragment and adds an
 * entry to both the child and the parent back stacks.
 */
package be.quanovik.homecontrol.fragments.control;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.fragments.NavigationFragment;
import be.quanovik.homecontrol.models.Location;
import be.quanovik.homecontrol.models.ThermostatHVAC;
import be.quanovik.homecontrol.navigation.PageChange;

// Hosts the locations list and, when the layout has an actions pane, the actions of the selected location
public class ControlFragment extends NavigationFragment implements LocationsFragment.LocationsFragmentListener {
	
	/**
	 * Unique id of the location whose actions fill the pane. While it is null, the equals check in
	 * onLocationSelected is false, so the first selection always builds an actions fragment.
	 */
	private String mSelectedLocation = null;
	/**
	 * List position of that selection; -1 together with a null id means nothing is selected.
	 */
	private int mSelectedPosition = -1;
	/**
	 * Removed from the parent fragment manager on deselection, but only when it has been set.
	 */
	private FragmentManager.OnBackStackChangedListener backStackListener;
	private HVACActionFragment hvacFragment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final FragmentManager fragmentManager = getChildFragmentManager();

		// Create root view
		View root = inflater.inflate(R.layout.fragment_control, container, false);
		View actionsFragment = root.findViewById(R.id.framelayout_actions);

		LocationsFragment locationsFragment;
		// Finds the list instance that survived a recreation by its tag, so it is reused instead
		// of a second one being created.
		locationsFragment = (LocationsFragment) fragmentManager.findFragmentByTag("locationsfragment");
		if (locationsFragment == null) {
			locationsFragment = new LocationsFragment();
		}
		// The list keeps a checked row only when the actions are shown beside it in the same
		// layout.
		locationsFragment.setCheckable((actionsFragment != null));

		FragmentTransaction transaction = fragmentManager.beginTransaction();

		// Uses the same tag as the lookup above, so the next onCreateView finds this instance.
		transaction.replace(R.id.framelayout_locations, locationsFragment, "locationsfragment");
		transaction.commit();
		return root;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Clearing the selection means that after a resume, choosing the same location rebuilds
		// the pane instead of being ignored.
		mSelectedLocation = null;
		mSelectedPosition = -1;
	}

	@Override public void onLocationSelected(int position, final Location inLocation) {
		// Without an actions pane in this layout, the actions are opened as a separate page
		if(getView() == null || getView().findViewById(R.id.framelayout_actions) == null) {
			Bundle locationBundle = new Bundle();
			locationBundle.putInt("locationId", inLocation.getId());
			locationBundle.putString("locationName", inLocation.getName());
			startPage(new PageChange(ActionsFragment.class, locationBundle));
		}
		else {
			final String uniqueId = inLocation.getUniqueId();

			// A new fragment is built only if the id or the position differs. For example, the
			// same location at position 3 chosen twice builds once, while the same id at another
			// position builds again.
			if (!uniqueId.equals(mSelectedLocation) || position != mSelectedPosition) {
				final ActionsFragment actionsFragment = new ActionsFragment();
				
				// Clicking edit first deselects this location, which pops the parent back stack
				// and removes the child fragments. It then opens the HVAC editor with this actions
				// fragment as its parent.
				actionsFragment.setHVACListener(new ActionsFragment.HVACEditListener() {
					@Override
					public void onHVACEditClicked(ThermostatHVAC clickedHVAC) {
						ControlFragment.this.onLocationDeselected(position, inLocation);

						addHVACFragment(actionsFragment, clickedHVAC, HVACActionFragment.Source.Control);
					}

				});
				actionsFragment.setLocationId(inLocation.getId());

				FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

				transaction.replace(R.id.framelayout_actions, actionsFragment, ActionsFragment.class.getSimpleName());

				transaction.commit();
			}

			// Stored on both paths, so a later repeat of this selection is a no-op.
			mSelectedLocation = uniqueId;
			mSelectedPosition = position;
		}
	}

	@Override public void onLocationDeselected(final int position, Location location) {
		// Only a layout with an actions pane has child fragments to remove
		if(getView() != null && getView().findViewById(R.id.framelayout_actions) != null) {

			FragmentManager fragmentManager = getChildFragmentManager();
			FragmentManager fragmentManager1 = getFragmentManager();
			if (backStackListener != null) {
				fragmentManager1.removeOnBackStackChangedListener(backStackListener);
			}
			// Pops the entry that addHVACFragment pushed onto the parent back stack, if there is
			// one.
			if (fragmentManager1.getBackStackEntryCount() != 0) {
				fragmentManager1.popBackStack();
			}
			// Looks up the fragment by the tag given when it was placed in the pane.
			ActionsFragment actionsFragment = (ActionsFragment) fragmentManager
                .findFragmentByTag(ActionsFragment.class.getSimpleName());

			if (actionsFragment != null) {
				// Remove ActionsFragment
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.remove(actionsFragment);
				transaction.commit();
			}

			HVACActionFragment hvacFragment = (HVACActionFragment) fragmentManager
                .findFragmentByTag(HVACActionFragment.class.getSimpleName());
			if (hvacFragment != null) {
				// Remove HVACActionFragment
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.remove(hvacFragment);
				transaction.commit();
			}
		}
	}

	/**
	 * Replaces the pane's contents with a new HVAC editor set up with the source, the HVAC item
	 * and the parent actions fragment.
	 */
	protected void addHVACFragment(ActionsFragment actionsFragment, ThermostatHVAC clickedHVAC, HVACActionFragment.Source source) {
		final FragmentManager fragmentManager = getChildFragmentManager();
		final FragmentManager fragmentManager1 = getFragmentManager();

		FragmentTransaction transaction = fragmentManager.beginTransaction();
		hvacFragment = new HVACActionFragment();
		hvacFragment.setSource(source);
		hvacFragment.setThermostatHVAC(clickedHVAC);

		hvacFragment.setParent(actionsFragment);
		transaction.replace(R.id.framelayout_actions, hvacFragment, HVACActionFragment.class.getSimpleName());
		// Putting the change on the child back stack means a back press restores the earlier pane
		// contents.
		transaction.addToBackStack(null);
		transaction.commit();
		// Commits an empty transaction onto the parent manager's back stack so that the parent
		// gains an entry; onLocationDeselected pops one entry when the count is non-zero.
		fragmentManager1.beginTransaction().addToBackStack(null).commit();
	}
}
