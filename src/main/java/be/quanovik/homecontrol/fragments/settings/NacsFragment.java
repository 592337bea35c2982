/*
 * Settings screen for access control, shown as a list of rows. The number of rows depends on
 * whether access control is enabled and on the build type. Each list position maps to a row kind
 * in the same way in both NacsAdapter.getView and onItemClick. Rows are drawn by NacsSettingsItem,
 * a view holder that is reused through the view tag. An AsyncTask counts the online VDS entries
 * and writes the result into one of the rows. Tapping the toggle row changes the stored state,
 * rebuilds the adapter and syncs the new state in the background.
 */
package be.quanovik.homecontrol.fragments.settings;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import be.quanovik.homecontrol.BuildConfig;
import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.contentproviders.VdsContentProvider;
import be.quanovik.homecontrol.fragments.NavigationFragment;
import be.quanovik.homecontrol.nacs.NacsManager;
import be.quanovik.homecontrol.navigation.PageChange;
import be.quanovik.homecontrol.utils.log.NikoLog;
import be.quanovik.homecontrol.utils.log.Topic;
import be.quanovik.homecontrol.views.actioncontrols.VolumeView;

import butterknife.BindView;
import butterknife.ButterKnife;

public class NacsFragment extends NavigationFragment implements AdapterView.OnItemClickListener {

    private static final String TAG = "NacsFragment";
    /**
     * Replaced by reloadAdapter after a toggle, so code must not keep a reference to an older
     * adapter.
     */
    private NacsAdapter mAdapter;

    private ListView mList;

    public NacsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_nacs, container, false);

        mList = (ListView) view.findViewById(R.id.listView_settings);
        mList.setOnItemClickListener(this);
        mAdapter = new NacsAdapter(view.getContext());
        mList.setAdapter(mAdapter);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // On first attach this runs before onCreateView and the adapter is still null; only a
        // later re-attach refreshes rows.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionBarTitle(R.string.nacs_btn_settings);
        // The count is queried again on every resume, so VDS changes made on other pages show up
        // when returning.
        updateNumberOfVDS();

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void updateNumberOfVDS() {
        NikoLog.d(Topic.UI_UPDATE, TAG, "updateNumberOfVDS()");
        // The query runs off the main thread and takes the application context as its parameter,
        // so the background work holds no activity reference.
        new AsyncTask<Context, Void, Cursor>() {

            @Override
            protected Cursor doInBackground(Context... params) {
                NikoLog.d(Topic.UI_UPDATE, TAG, "updateNumberOfVDS():doInBackground");
                // Selects only rows whose online column is 1, sorted by name; only the cursor's
                // row count is used.
                String selection = "online = ?";
                String[] selectionArgs = {"1"};
                String sortOrder = "name";
                Uri uri = VdsContentProvider.CONTENT_URI;
                return params[0].getContentResolver().query(uri, null, selection, selectionArgs, sortOrder);
            }

            @Override
            protected void onPostExecute(Cursor cursor) {
                super.onPostExecute(cursor);
                NikoLog.d(Topic.UI_UPDATE, TAG, "updateNumberOfVDS():onPostExecute");
                // isPaused comes from the parent class. Results that arrive while paused are
                // dropped, but the cursor is closed in both cases. A null cursor is shown as 0.
                if (!isPaused) {
                    if (cursor != null) {
                        mAdapter.setNumberOfVds(cursor.getCount());
                    } else {
                        mAdapter.setNumberOfVds(0);
                    }
                    mAdapter.notifyDataSetChanged();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }

        }.execute(getAbstractActivity().getApplicationContext());
    }

    /**
     * Touch-build positions. They must agree with the 4 rows getCount returns for touch builds and
     * with onItemClick.
     */
    private static final int POSITION_TOGGLE_T2 = 0;
    private static final int POSITION_VDSES_T2 = 1;
    private static final int POSITION_CHIMEPICKER_T2 = 2;
    private static final int POSITION_ADVANCED_T2 = 3;

    /**
     * Positions for other builds, matching getCount's 5 rows.
     */
    private static final int POSITION_TOGGLE = 0;
    private static final int POSITION_VDSES = 1;
    private static final int POSITION_TOGGLE_NOTOFICATION_DISCONNECTED = 2;
    private static final int POSITION_TOGGLE_NOTOFICATION_CONNECTED = 3;
    private static final int POSITION_ADVANCED = 4;

    class NacsAdapter extends BaseAdapter {

        private Context mContext;
        /**
         * -1 means the count has not arrived yet; bindViewVdses then leaves the number empty.
         */
        private int numberOfVds = -1;

        public void setNumberOfVds(int count) {
            numberOfVds = count;
        }

        public NacsAdapter(Context context) {
            mContext = context;
        }


        @Override
        public int getCount() {
            // With access control off only the toggle row exists, so every other position is
            // unreachable until it is enabled.
            if (!NacsManager.from(getActivity()).isNacsEnabled()) {
                return 1;
            } else if (BuildConfig.IS_TOUCH) {
                return 4;
            }
            return 5;
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup arg2) {
            if (BuildConfig.IS_TOUCH) {
                switch (position) {
                    case POSITION_TOGGLE_T2:
                        return NacsSettingsItem.from(mContext, convertView).bindViewToggle();
                    case POSITION_VDSES_T2:
                        return NacsSettingsItem.from(mContext, convertView).bindViewVdses(numberOfVds);
                    case POSITION_CHIMEPICKER_T2:
                        return NacsSettingsItem.from(mContext, convertView).bindViewChimepicker();
                    case POSITION_ADVANCED_T2:
                        return NacsSettingsItem.from(mContext, convertView).bindViewAdvanced();
                }
            } else {
                switch (position) {
                    case POSITION_TOGGLE:
                        return NacsSettingsItem.from(mContext, convertView).bindViewToggle();
                    case POSITION_VDSES:
                        return NacsSettingsItem.from(mContext, convertView).bindViewVdses(numberOfVds);
                    case POSITION_TOGGLE_NOTOFICATION_DISCONNECTED:
                        return NacsSettingsItem.from(mContext, convertView).bindViewSendNotificationDisconnected();
                    case POSITION_TOGGLE_NOTOFICATION_CONNECTED:
                        return NacsSettingsItem.from(mContext, convertView).bindViewSendNotificationConnected();
                    case POSITION_ADVANCED:
                        return NacsSettingsItem.from(mContext, convertView).bindViewAdvanced();
                }
            }
            // Any position not mapped above falls back to the toggle row.
            return NacsSettingsItem.from(mContext, convertView).bindViewToggle();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (BuildConfig.IS_TOUCH) {
            switch (position) {
                case POSITION_TOGGLE_T2:
                    onToggleClick(view);
                    break;
                case POSITION_VDSES_T2:
                    startPage(new PageChange(VdsListFragment.class));
                    break;
                case POSITION_CHIMEPICKER_T2:
                    startPage(new PageChange(ChimePickerFragment.class));
                    break;
                case POSITION_ADVANCED_T2:
                    startPage(new PageChange(AdvancedNacsFragment.class));
                    break;
            }
        } else {
            switch (position) {
                case POSITION_TOGGLE:
                    onToggleClick(view);
                    break;
                case POSITION_VDSES:
                    startPage(new PageChange(VdsListFragment.class));
                    break;
                // The notification rows do nothing when tapped.
                case POSITION_TOGGLE_NOTOFICATION_DISCONNECTED:
                    break;
                case POSITION_TOGGLE_NOTOFICATION_CONNECTED:
                    break;
                case POSITION_ADVANCED:
                    startPage(new PageChange(AdvancedNacsFragment.class));
                    break;
            }
        }
    }


    /**
     * A fresh adapter makes the list re-read getCount after the enabled state changes. Its count
     * starts again at -1, so the VDS query is started again.
     */
    protected void reloadAdapter(View view) {
        mAdapter = new NacsAdapter(view.getContext());
        mList.setAdapter(mAdapter);
        updateNumberOfVDS();
    }

    private void onToggleClick(View view) {
        final Context context = getActivity();
        // The new state is stored and the list rebuilt before the background sync runs, so the UI
        // reflects the toggle at once.
        boolean newState = !NacsManager.from(context).isNacsEnabled();
        NikoLog.d(Topic.UI_UPDATE, TAG, "Setting Access Control to " + newState);
        NacsManager.from(context).setNacsEnabled(newState);
        reloadAdapter(view);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Uses the context captured above, the activity, rather than the view passed in.
                NacsManager.from(context).syncNacsEnabledState();
                return null;
            }
        }.execute();
    }

    /**
     * Inflates one settings row, binds its fields with ButterKnife and stores itself as the root
     * view's tag, so a recycled row can be bound to any row kind without inflating again.
     */
    public static class NacsSettingsItem {

        @BindView(R.id.textview)
        TextView textView;
        @BindView(R.id.imageview)
        ImageView imageView;
        @BindView(R.id.volumeview)
        VolumeView volumeView;
        @BindView(R.id.img_action)
        ImageView imgAction;
        @BindView(R.id.txtDescription)
        TextView txtDescription;
        @BindView(R.id.txtNumberVds)
        TextView txtNumberVds;
        private Context mContext;
        private View mRootView;

        public NacsSettingsItem(Context context) {
            mContext = context;
            mRootView = LayoutInflater.from(mContext).inflate(R.layout.nacs_listitem_settings, null);
            ButterKnife.bind(this, mRootView);
            mRootView.setTag(this);
        }

        public View getView() {
            return mRootView;
        }

        /**
         * Any recycled view passed here must have been built by this class, since its tag is cast
         * back to NacsSettingsItem.
         */
        public static NacsSettingsItem from(Context context, View recycled) {
            if (recycled == null) {
                return new NacsSettingsItem(context);
            }

            return (NacsSettingsItem) recycled.getTag();
        }

        /**
         * Every bind method sets the visibility of volumeView, imageView, imgAction and
         * txtDescription, because one holder can be reused for a different row kind.
         */
        public View bindViewSendNotificationDisconnected() {
            if (BuildConfig.IS_TOUCH) {
                txtDescription.setVisibility(View.GONE);
            }

            // The action icon shows a checked or a disabled image depending on the stored flag.
            if (NacsManager.from(mContext).isDisconnectedNotificationEnabled()) {
                imgAction.setImageResource(R.drawable.ico_action_accessory_checked);
            } else {
                imgAction.setImageResource(R.drawable.ico_settings_disabled);
            }

            volumeView.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            imgAction.setVisibility(View.VISIBLE);
            txtDescription.setVisibility(View.VISIBLE);

            // Listeners are cleared and the children made non-clickable so taps reach the ListView
            // and go to onItemClick.
            textView.setOnClickListener(null);
            imgAction.setOnClickListener(null);
            textView.setClickable(false);
            imgAction.setClickable(false);

            textView.setVisibility(View.GONE);

            return getView();
        }

        public View bindViewSendNotificationConnected() {
            if (BuildConfig.IS_TOUCH) {
                txtDescription.setVisibility(View.GONE);
            }

            if (NacsManager.from(mContext).isConnectedNotificationEnabled()) {
                imgAction.setImageResource(R.drawable.ico_action_accessory_checked);
            } else {
                imgAction.setImageResource(R.drawable.ico_settings_disabled);
            }

            volumeView.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            imgAction.setVisibility(View.VISIBLE);
            txtDescription.setVisibility(View.VISIBLE);

            textView.setOnClickListener(null);
            imgAction.setOnClickListener(null);
            textView.setClickable(false);
            imgAction.setClickable(false);

            return getView();
        }

        public View bindViewToggle() {
            textView.setText(R.string.access_control_configuration_enabled);
            if (BuildConfig.IS_TOUCH) {
                txtDescription.setVisibility(View.GONE);
            } else {
                txtDescription.setText(R.string.access_control_configuration_enabled_description);
            }

            if (NacsManager.from(mContext).isNacsEnabled()) {
                imgAction.setImageResource(R.drawable.ico_action_accessory_checked);
            } else {
                imgAction.setImageResource(R.drawable.ico_settings_disabled);
            }

            volumeView.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            imgAction.setVisibility(View.VISIBLE);
            txtDescription.setVisibility(View.VISIBLE);

            textView.setOnClickListener(null);
            imgAction.setOnClickListener(null);
            textView.setClickable(false);
            imgAction.setClickable(false);

            return getView();
        }

        public View bindViewVdses(int numberOfVds) {
            // toLowerCase() without arguments uses the default locale.
            textView.setText(mContext.getString(R.string.access_control_configuration_stations).toLowerCase());

            volumeView.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            imgAction.setVisibility(View.GONE);
            txtDescription.setVisibility(View.GONE);

            // Any real count, including 0, is printed; only -1 shows an empty label.
            if (numberOfVds != -1) {
                txtNumberVds.setText(numberOfVds + "");
            } else {
                txtNumberVds.setText("");
            }

            textView.setOnClickListener(null);
            imgAction.setOnClickListener(null);
            textView.setClickable(false);
            imgAction.setClickable(false);

            return getView();
        }

        public View bindViewAdvanced() {
            textView.setText(mContext.getString(R.string.nacs_btn_settings_advanced).toLowerCase());

            volumeView.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            imgAction.setVisibility(View.GONE);
            txtDescription.setVisibility(View.GONE);

            textView.setOnClickListener(null);
            imgAction.setOnClickListener(null);
            textView.setClickable(false);
            imgAction.setClickable(false);

            return getView();
        }

        public View bindViewChimepicker() {
            textView.setText(R.string.nacs_btn_settings_choosechime);

            volumeView.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            imgAction.setVisibility(View.GONE);
            txtDescription.setVisibility(View.GONE);

            textView.setOnClickListener(null);
            imgAction.setOnClickListener(null);
            textView.setClickable(false);
            imgAction.setClickable(false);

            return getView();
        }
    }
}
