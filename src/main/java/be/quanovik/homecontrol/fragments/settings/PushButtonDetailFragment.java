/*
 * Detail page for one push button, identified by the "id" argument and stored as a row in
 * ActionsContentProvider. Each onResume restarts a loader for that row, and onLoadFinished turns
 * the row into a PushButton. reloadUI then fills in the title, name and subscription icon. Three
 * clicks open picker pages that receive the button's unique id, and subscribe toggles and saves
 * the flag. Until the loader has delivered a row, mButton is null and every handler and reloadUI
 * returns without acting.
 */
package be.quanovik.homecontrol.fragments.settings;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.contentproviders.ActionsContentProvider;
import be.quanovik.homecontrol.fragments.NavigationFragment;
import be.quanovik.homecontrol.models.PushButton;
import be.quanovik.homecontrol.navigation.PageChange;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

public class PushButtonDetailFragment extends NavigationFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Both views are assigned by ButterKnife.bind in onCreateView.
     */
    @BindView(R.id.txt_name)
    TextView mTxtName;
    @BindView(R.id.btn_subscribe_check)
    ImageView mBtnSubscribeCheck;

    /**
     * Unique id from the "id" argument; null when no arguments were given.
     */
    private String mActionUniqueId;

    /**
     * Null until the loader delivers a matching row; replaced by a new object on each load.
     */
    private PushButton mButton;

    private static final int LOADER_ACTION = 0x01;

    /**
     * The fragment manager needs a no-argument constructor; input arrives through getArguments.
     */
    public PushButtonDetailFragment() {
        // Mandatory empty constructor for the fragment manager.
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieve the arguments.
        if (getArguments() != null) {
            mActionUniqueId = getArguments().getString("id");
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings_vdsbuttondetail, container, false);
        ButterKnife.bind(this, v);
        // If mButton survives from an earlier view of this fragment, the new views are filled at
        // once; otherwise this does nothing.
        reloadUI();
        return v;
    }

    //
    // OnClick
    //

    @OnClick(R.id.btn_doorlock)
    void selectDoorlock() {
        // Pickers need the button's unique id, so clicks before the load do nothing.
        if (mButton == null) return;
        Bundle pushButtonDoorlock = new Bundle();
        pushButtonDoorlock.putString("id", mButton.getUniqueId());
        startPage(new PageChange(PushButtonDoorlockPickerFragment.class, pushButtonDoorlock));
    }

    @OnClick(R.id.btn_ringtone)
    void selectRingtone() {
        if (mButton == null) return;
        Bundle ringtoneArgs = new Bundle();
        ringtoneArgs.putString("id", mButton.getUniqueId());
        startPage(new PageChange(PushButtonRingtonePickerFragment.class, ringtoneArgs));
    }

    @OnClick(R.id.btn_action)
    void selectAction() {
        if (mButton == null) return;
        Bundle actionArgs = new Bundle();
        actionArgs.putString("id", mButton.getUniqueId());
        startPage(new PageChange(PushButtonManualactionPickerFragment.class, actionArgs));
    }

    @OnClick(R.id.btn_subscribe)
    void onSubscribe() {
        if (mButton == null) return;
        // The flag is flipped, saved with saveMetadata, then the icon redrawn: a subscribed button
        // becomes unsubscribed and shows ico_settings_disabled.
        mButton.setSubscribed(!mButton.isSubscribed());
        mButton.saveMetadata();

        mBtnSubscribeCheck.setImageResource(mButton.isSubscribed() ? R.drawable.ico_action_accessory_checked : R.drawable.ico_settings_disabled);
    }

    //
    // Lifecycle
    //

    @Override
    public void onResume() {
        super.onResume();

        // Restarting on each resume rereads the row, so changes made on a picker page show up
        // after returning.
        getLoaderManager().restartLoader(LOADER_ACTION, null, this);
        reloadUI();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Disable the indeterminate progress indicator
        getActivity().setProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    private void reloadUI() {

        // The subscription icon becomes visible only once a button has loaded.
        if (mButton != null) {
            setActionBarTitle(mButton.getShortenedName());
            mTxtName.setText(mButton.getShortenedName());
            mBtnSubscribeCheck.setImageResource(mButton.isSubscribed() ? R.drawable.ico_action_accessory_checked : R.drawable.ico_settings_disabled);
            mBtnSubscribeCheck.setVisibility(View.VISIBLE);
        }
    }

    //
    // LoaderManager.LoaderCallbacks<Cursor>
    //

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        if (i != LOADER_ACTION) {
            return null;
        }

        // Matches rows of the current system whose original_name starts with the literal "#bell#"
        // and whose unique_id is the argument id; results are sorted by original_name.
        final String selection = "system = ? AND original_name LIKE '#bell#%' AND unique_id = ?";
        final String[] selectionArgs = new String[]{getSystem(), mActionUniqueId};

        return new CursorLoader(getActivity(),
                ActionsContentProvider.CONTENT_URI,
                null,
                selection,
                selectionArgs,
                "original_name");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == LOADER_ACTION) {
            // Only the first row is used, and nothing changes when the query returns no rows.
            cursor.moveToFirst();
            if(cursor.getCount() != 0) {
                // PushButton is built with the loader's context and read from the current row.
                mButton = new PushButton(loader.getContext());
                mButton.constructFromCursor(cursor);
                reloadUI();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

}
