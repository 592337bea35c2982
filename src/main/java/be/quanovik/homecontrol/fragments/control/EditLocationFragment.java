/*
 * Lets the user choose a new icon for a location and saves only its icon index through the
 * locations content provider. onCreate gets the Location parcel from saved state or from the
 * arguments and leaves at once if neither holds one. onCreateView binds the views with ButterKnife
 * and fills the name, the current icon and the icon grid. While the fragment is resumed, the
 * action bar shows a custom done/cancel view, and onPause restores the standard bar. Done saves
 * and then leaves, cancel only leaves, and both go through goBack, which detaches the custom view
 * before going back.
 */
package be.quanovik.homecontrol.fragments.control;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.adapters.control.LocationIconsBaseAdapter;
import be.quanovik.homecontrol.contentproviders.LocationsContentProvider;
import be.quanovik.homecontrol.fragments.NavigationFragment;
import be.quanovik.homecontrol.models.Location;
import be.quanovik.homecontrol.utils.log.NikoLog;

import butterknife.ButterKnife;

import com.obravia.android.device.ScreenUtils;

public class EditLocationFragment extends NavigationFragment implements AdapterView.OnItemClickListener {

    private static final String TAG = "EditLocationFragment";
    /**
     * Bundle key for the Parcelable Location read in onCreate.
     */
    public static final String EXTRA_LOCATION = "location";

    /**
     * Assigned by EditLocationFragment_ViewBinding when ButterKnife.bind runs, and set to null
     * again on unbind.
     */
    GridView gridViewIcons;
    ImageView imageViewIcon;
    TextView mTextName;

    /**
     * Changed in memory by icon clicks; onDoneClicked writes only its icon index to the database.
     */
    protected Location location;
    protected LocationIconsBaseAdapter locationIconsBaseAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_location, container, false);

        // Must run before the bound fields below are used.
        ButterKnife.bind(this, view);

        mTextName.setText(location.getName());
        imageViewIcon.setImageResource(location.getIconResourceId());

        gridViewIcons.setOnItemClickListener(this);
        locationIconsBaseAdapter = new LocationIconsBaseAdapter(getActivity());
        gridViewIcons.setAdapter(locationIconsBaseAdapter);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Restore actionbar
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setLogo(R.drawable.layerlist_actionbarlogo);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A smallest width of 600dp or more counts as a tablet. There the home button, logo and
        // title stay next to the custom view; on smaller screens the custom view stands alone.
        boolean isTablet = ScreenUtils.smallestScreenWidthDp(getActivity()) >= 600;

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar == null) {
            NikoLog.e(TAG, "onResume(): Failed to initialise actionBar properly");
            return;
        }

        actionBar.setDisplayHomeAsUpEnabled(isTablet);
        actionBar.setDisplayShowHomeEnabled(isTablet);
        actionBar.setDisplayUseLogoEnabled(isTablet);
        actionBar.setHomeButtonEnabled(isTablet);
        actionBar.setDisplayShowTitleEnabled(isTablet);
        actionBar.setDisplayShowCustomEnabled(true);

        // Inflates with the action bar's themed context so the done/cancel view follows the bar's
        // theme.
        LayoutInflater inflater = (LayoutInflater) actionBar.getThemedContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customNav = inflater.inflate(R.layout.view_ab_discard_done, null);

        customNav.findViewById(R.id.actionbar_done).setOnClickListener(view -> onDoneClicked());
        customNav.findViewById(R.id.actionbar_cancel).setOnClickListener(view -> onCancelClicked());

        // MATCH_PARENT on both axes makes the custom view fill the whole bar.
        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        actionBar.setCustomView(customNav, layout);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state is merged first and the arguments second. If both hold EXTRA_LOCATION, the
        // value from the arguments wins.
        Bundle bundle = new Bundle();
        if (savedInstanceState != null) {
            bundle.putAll(savedInstanceState);
        }
        if (getArguments() != null) {
            bundle.putAll(getArguments());
        }

        if (bundle.containsKey(EXTRA_LOCATION)) {
            location = bundle.getParcelable(EXTRA_LOCATION);
        }

        // Without a location there is nothing to edit, so the fragment leaves at once.
        if (location == null) {
            goBack();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Only clicks on the icon grid change the icon.
        if (adapterView == gridViewIcons) {
            Location.Icon icon = locationIconsBaseAdapter.getItem(i);
            // Turns the grid position of the icon into the index stored on the location. The
            // preview is updated straight from the icon's drawable.
            int newIconId = Location.iconPositionToIndex(icon.POSITION);
            location.setIconIndex(newIconId);
            imageViewIcon.setImageResource(icon.DRAWABLE_ID);
        }
    }

    protected void onDoneClicked() {
        ContentValues values = new ContentValues();
        // Only the icon column is updated; the name is left as it is.
        values.put("icon", location.getIconIndex());

        // Save to database
        String where = "unique_id = ?";
        // The row is matched by the location's unique id.
        String[] whereArgs = new String[] {location.getUniqueId()};
        getActivity().getContentResolver().update(LocationsContentProvider.CONTENT_URI, values, where, whereArgs);

        goBack();
    }

    protected void onCancelClicked() {
        goBack();
    }

    /**
     * Does nothing while the fragment has no activity. Otherwise it detaches the custom action-bar
     * view from its parent and then goes back through the activity.
     */
    private void goBack() {
        Activity activity = getActivity();
        if (activity != null) {
            // reset custom view
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            View customView = actionBar.getCustomView();
            ((ViewGroup)customView.getParent()).removeView(customView);

            activity.onBackPressed();
        }
    }
}
