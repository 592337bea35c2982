/*
 * Shows the settings page for one video door station. It takes the station id from the "id"
 * argument and loads two things through cursor loaders: the station row and the station's button
 * rows. From these it fills in the preview image, the name and a list of doorbell items, and it
 * lets the user refresh the preview or rename the station. The loaded station in mVds is shared by
 * both actions. Each does nothing until that row has arrived, and each writes its change back to
 * the station provider, matched on the vid. Tapping a doorbell item opens the button detail page
 * with that button's data.
 */
package be.quanovik.homecontrol.fragments.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.contentproviders.VdsButtonContentProvider;
import be.quanovik.homecontrol.contentproviders.VdsContentProvider;
import be.quanovik.homecontrol.fragments.NavigationFragment;
import be.quanovik.homecontrol.models.Vds;
import be.quanovik.homecontrol.models.VdsButton;
import be.quanovik.homecontrol.nacs.gateway.GatewayAPI;
import be.quanovik.homecontrol.nacs.tasks.VdsPreviewTask;
import be.quanovik.homecontrol.nacs.tasks.VdsSetNameTask;
import be.quanovik.homecontrol.navigation.PageChange;
import be.quanovik.homecontrol.views.nacs.DoorbellListItem;

import butterknife.ButterKnife;

/**
 * VdsDetailFragment
 * VDS detail
 */
public class VdsDetailFragment extends NavigationFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader ids that onCreateLoader and onLoadFinished switch on, so the two values must stay
     * distinct within this fragment's loader manager.
     */
    protected static final int LOADER_VDS = 1;
    protected static final int LOADER_VDSBUTTON = 2;

    // bound by VdsDetailFragment_ViewBinding
    ImageView     mImgPreview;
    View          mBtnRefresh;
    TextView      mTxtName;
    View          mBtnRename;
    LinearLayout  mGroupBells;

    /**
     * One item per row of the last button cursor, with index i holding the row read at loop step
     * i; the whole array is replaced on each button load.
     */
    private DoorbellListItem[]  mDoorbells;
    /**
     * Both loaders use this id as their only selection value.
     */
    private String              mVdsId;
    /**
     * Stays null until a non-empty station cursor arrives; refreshPreviewImage and rename return
     * early while it is null.
     */
    private Vds                 mVds;
    /**
     * Kept so that onPause can cancel a rename dialog that is still open; both dialog buttons
     * clear it again.
     */
    private AlertDialog         mRenameDialog;

    /**
     * TASK: retrieve a preview from the gateway
     */
    static class GetVdsPreviewTask extends VdsPreviewTask {

        /**
         * Holds the activity passed in at construction, so the subclass callbacks can reach the
         * progress indicator and the content resolver.
         */
        protected FragmentActivity mActivity;
        public GetVdsPreviewTask(FragmentActivity activity) {
            super(activity);
            mActivity = activity;
        }
    };

    /**
     * Listener for when a vds button is touched
     */
    private View.OnClickListener mOnButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The cast holds because updateButtons sets this listener only on DoorbellListItem
            // views.
            VdsButton btn = ((DoorbellListItem)v).getButtonData();

            // open button detail page
            Bundle params = new Bundle();
            // The button is passed as a Parcelable, so the detail page receives the button data
            // itself rather than an id to look up.
            params.putParcelable("button", btn);
            PageChange page = new PageChange(VdsButtonDetailFragment.class, params);
            startPage(page);
        }
    };

    /**
     * Default constructor
     */
    public VdsDetailFragment() {

    }

    /**
     * Inflate view
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // inflate layout and bind views
        final View v = inflater.inflate(R.layout.fragment_settings_vdsdetail, container, false);
        // Binding must happen before the listener setup below, which dereferences mBtnRefresh and
        // mBtnRename.
        ButterKnife.bind(this, v);

        // check arguments
        if(getArguments() != null) {
            mVdsId = getArguments().getString("id");
        }
        // Without an id there is nothing to query, so the page navigates back; the rest of the
        // method still runs and returns the inflated view.
        if(mVdsId == null) {
            getNavigationActivity().onBackPressed();
        }

        // setup listeners
        mBtnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshPreviewImage();
            }
        });
        mBtnRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rename();
            }
        });

        return v;
    }

    /**
     * On attached to parent activity
     * @param activity
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * On returning data
     */
    @Override
    public void onResume() {
        super.onResume();

        // enable loaders
        getLoaderManager().restartLoader(LOADER_VDS, null, this);
        // restartLoader discards any earlier loader with the same id, so every resume queries both
        // providers again and rebuilds the button list.
        getLoaderManager().restartLoader(LOADER_VDSBUTTON, null, this);
    }

    /**
     * Clean up
     */
    @Override
    public void onPause() {
        super.onPause();

        // remove loading indicators
        if(getActivity() != null) {
            // Switches off the indicator that a running preview refresh turned on in onPreExecute,
            // so it does not keep spinning after the page pauses.
            getActivity().setProgressBarIndeterminateVisibility(false);
        }

        // dismiss dialogs
        if(mRenameDialog != null)
        {
            // The reference is dropped after cancelling, so a later pause does not touch a dialog
            // that is already gone.
            mRenameDialog.cancel();
            mRenameDialog = null;
        }
    }

    /**
     * Create data loader
     * @param id
     * @param args
     * @return
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        switch(id) {
            case LOADER_VDSBUTTON:
                // Buttons of this station come sorted by bid; updateButtons numbers the items in
                // cursor order, so bid order decides which button becomes item 1.
                String[] slct1Args = {mVdsId};
                return new CursorLoader(getActivity(), VdsButtonContentProvider.CONTENT_URI, null, "vid = ?", slct1Args, "bid");
            case LOADER_VDS:
                String[] sltc2Args = {mVdsId};
                // Only the first row of this cursor is used in onLoadFinished, so the name
                // ordering matters only if several rows share the vid.
                return new CursorLoader(getActivity(), VdsContentProvider.CONTENT_URI, null, "vid = ?", sltc2Args, "name");
            default:
                return null;
        }

    }

    /**
     * Data received
     * @param loader
     * @param cursor
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // feed adapters
        switch(loader.getId()) {
            case LOADER_VDSBUTTON:
                updateButtons(cursor);
                break;
            case LOADER_VDS:

                // update VDS
                cursor.moveToFirst();
                // An empty cursor leaves mVds and the UI unchanged; if no row has ever arrived,
                // refresh and rename keep returning early.
                if(cursor.getCount() != 0) {

                    // update UI
                    mVds = new Vds();
                    // A new Vds is built on every load, so mVds reflects the latest station row
                    // that was read.
                    mVds.constructFromCursor(cursor);
                    reloadUI();
                }

                break;
        }
    }

    /**
     * Ignore loader resets
     * @param loader
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Ask for new preview image
     */
    private void refreshPreviewImage() {

        // nothing to refresh without a VDS
        if(mVds == null) { return; }

        // retrieve preview image from VDS
        new GetVdsPreviewTask(getActivity()) {

            /**
             * Update UI
             *
             */
            @Override
            protected void onPreExecute() {

                super.onPreExecute();

                // show loading indicator
                mActivity.setProgressBarIndeterminateVisibility(true);
            }

            /**
             * Fetch the preview image and store it
             * @param params
             * @return
             */
            @Override
            protected Bitmap doInBackground(String... params) {

                // The station address passed to execute below reaches the base task as params; a
                // null result skips the storing step and is handed to onPostExecute as is.
                Bitmap img = super.doInBackground(params);
                if(img != null)
                {
                    // This runs on the background thread; the image goes into the captured mVds
                    // and then, through its content values, into the stored row matched on vid.
                    mVds.setPreviewImage(img);

                    // update database
                    ContentValues values = mVds.getContentValues();
                    String q = "vid = ?";
                    String[] a = {values.getAsString("vid")};
                    // A failing provider update is swallowed, and the fetched image is still
                    // returned and shown.
                    try {
                        mActivity.getContentResolver().update(VdsContentProvider.CONTENT_URI, values, q, a);
                    }
                    catch(Exception e) {

                    }
                }

                return img;
            }

            /**
             * Update UI
             * @param result
             */
            @Override
            protected void onPostExecute(Bitmap result) {

                super.onPostExecute(result);

                // A null pointer here, such as when the fragment no longer has an activity, is
                // swallowed, so a late result is simply dropped.
                try {

                    // update UI
                    mImgPreview.setImageBitmap(result);

                    // remove loading indicators
                    VdsDetailFragment.this.getActivity().setProgressBarIndeterminateVisibility(false);
                }
                catch(NullPointerException e) {}
            }

        }.execute(mVds.getAddress());
    }

    /**
     * Rename VDS
     */
    private void rename() {

        // nothing to rename without a VDS
        if(mVds == null) { return; }

        // build input dialog
        final EditText txtInput = new EditText(getActivity());
        txtInput.setSingleLine();
        txtInput.setText(mVds.getName());
        txtInput.setTextColor(getResources().getColor(android.R.color.black));
        // SRC_ATOP applies light_gray to the drawable's visible pixels and keeps their shape.
        txtInput.getBackground().setColorFilter(getResources().getColor(R.color.light_gray), PorterDuff.Mode.SRC_ATOP);
        // Names are capped at 16 characters: further typing is refused, and longer pasted text is
        // cut to its first 16 characters.
        txtInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(16)});

        // show dialog
        mRenameDialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(getString(R.string.nacs_txt_settings_title_rename).toLowerCase())
                .setView(txtInput)
                .setPositiveButton(getString(android.R.string.ok).toLowerCase(), new DialogInterface.OnClickListener() {

                    /**
                     * OK was pressed
                     */
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // set new name
                        mVds.setName(txtInput.getText().toString());

                        // send new name to gateway
                        new VdsSetNameTask(getActivity(), GatewayAPI.getInstance(getActivity()), mVds.getVid(), mVds.getName()).execute();

                        // update provider
                        ContentValues values = mVds.getContentValues();
                        String q = "vid = ?";
                        String[] a = {values.getAsString("vid")};
                        // The local station row is updated right away, without waiting for the
                        // gateway task started above.
                        getActivity().getContentResolver().update(VdsContentProvider.CONTENT_URI, values, q, a);

                        // dismiss dialog
                        dialog.dismiss();
                        // Cleared so that onPause does not try to cancel a dialog that has already
                        // closed.
                        mRenameDialog = null;
                    }

                })
                .setNegativeButton(getString(android.R.string.cancel).toLowerCase(), new DialogInterface.OnClickListener() {

                    /**
                     * Cancel was pressed
                     */
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mRenameDialog = null;
                    }

                })
                .setCancelable(true)
                .show();

        // set focus on text field at end of text
        txtInput.setSelection(txtInput.getText().length());
    }

    /**
     * Update UI
     */
    private void reloadUI() {

        // update UI
        setActionBarTitle(getString(R.string.nacs_txt_settings_title_detail, mVds.getName()));

        // Without a preview the default drawable is shown, so a station with no image still has a
        // placeholder.
        if(mVds.getPreview() != null) {
            mImgPreview.setImageBitmap(mVds.getPreviewImage());
        }
        else {
            mImgPreview.setImageResource(R.drawable.nacs_default);
        }
        mTxtName.setText(mVds.getName());
    }

    /**
     * Feed views with cursor data
     * @param cursor
     */
    private void updateButtons(Cursor cursor) {

        // create views
        createDoorlockButtons(cursor.getCount());
        int i = 0;
        // moveToNext starts at the first row because a freshly loaded cursor sits before it; i
        // counts the rows read, so it stays within the array sized from getCount.
        for(; cursor.moveToNext(); ++i) {
            VdsButton action = new VdsButton();
            action.constructFromCursor(cursor);

            // push data
            mDoorbells[i].setData(action);
            // Every item shares one listener, which finds its button through the data set on that
            // item.
            mDoorbells[i].setOnClickListener(mOnButtonClickListener);
        }
    }

    /**
     * Create doorbells
     * @param size
     */
    private void createDoorlockButtons(int size) {

        // remove state if we have changed cursor
        mGroupBells.removeAllViews();

        // create views
        mDoorbells = new DoorbellListItem[size];
        // The views are rebuilt from scratch each time; with a size of 0 the group is just left
        // empty.
        for(int i = 0; i < size; ++i) {
            // Positions are 1-based: three buttons give items numbered 1, 2 and 3.
            mDoorbells[i] = createListItem(i + 1);
            mGroupBells.addView(mDoorbells[i]);
        }
    }

    /**
     * Inflate list item
     * @param position
     * @return
     */
    private DoorbellListItem createListItem(int position) {

        // inflate layout
        LayoutInflater inflater = LayoutInflater.from(mGroupBells.getContext());
        // Inflating with the group as parent gives the item its layout params without attaching
        // it, because the caller adds it. The root of this layout must be a DoorbellListItem, or
        // the cast fails.
        DoorbellListItem item = (DoorbellListItem)inflater.inflate(R.layout.nacs_listitem_doorbell, mGroupBells, false);
        item.setPosition(position);

        return item;
    }
}
