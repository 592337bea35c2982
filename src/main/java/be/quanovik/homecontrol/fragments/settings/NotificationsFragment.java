/*
 * Lists the alarms of the current system from AlarmContentProvider through a CursorLoader, and
 * lets the user confirm an unconfirmed alarm by tapping it. When the view is created, and again
 * whenever the command service reports CONNECTED, it starts GetAlarmsCommand with request code 9
 * and restarts the loader so the list queries the provider again. The loader callbacks swap each
 * cursor into an adapter that lives as long as the fragment, and they show or hide the empty-text
 * view. A tap sends ConfirmAlarmCommand with request code 12. In remote mode it also shows a
 * progress dialog, which the result for 12 or onDestroyView closes.
 */
package be.quanovik.homecontrol.fragments.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.adapters.NotificationsCursorAdapter;
import be.quanovik.homecontrol.commands.ConfirmAlarmCommand;
import be.quanovik.homecontrol.commands.GetAlarmsCommand;
import be.quanovik.homecontrol.commandservice.service.AbstractCommandService;
import be.quanovik.homecontrol.contentproviders.AlarmContentProvider;
import be.quanovik.homecontrol.fragments.NavigationFragment;
import be.quanovik.homecontrol.models.Alarm;
import be.quanovik.homecontrol.network.NikoNetworkManager;

import mobi.zennotix.utils.DialogUtils;

/**
 * <p>Fragment for the notifications lists</p>
 */
public class NotificationsFragment
					extends NavigationFragment
                    implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    // UI References
    protected NotificationsCursorAdapter notificationsCursorAdapter;
    protected TextView mTableHeader;
    protected ListView listViewNotifications;
    protected TextView textEmpty;
    protected ProgressDialog progressDialog;

    // Loaders
    protected final int LOADER_NOTIFICATIONS = 100;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter is built once per fragment instance, before any view exists, so it outlives
		// view recreation; onCreateView attaches it to each new ListView.
		notificationsCursorAdapter = new NotificationsCursorAdapter(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_notifications, container, false);

		listViewNotifications = (ListView) view.findViewById(R.id.listView_notifications);
        textEmpty = (TextView) view.findViewById(R.id.txt_empty);
        // The empty-state text is the string resource lowercased.
        textEmpty.setText(getString(R.string.list_notifications_txt_empty).toLowerCase());
		listViewNotifications.setAdapter(notificationsCursorAdapter);
        listViewNotifications.setOnItemClickListener(this);

		mTableHeader = (TextView) view.findViewById(R.id.alarm_table_header);
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onResume() {
		super.onResume();
        setActionBarTitle(R.string.notifications);
		// The header is visible only in remote mode; the check is repeated on every resume rather
		// than done once when the view is built.
		mTableHeader.setVisibility(NikoNetworkManager.isInRemoteMode() ? View.VISIBLE : View.GONE);
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This class's onCommandResult reacts only to request code 12, so the result for code 9 is
        // left to the superclass.
        startCommandForResult(9, GetAlarmsCommand.class);

        // Force the loader to rerun?
        getLoaderManager().restartLoader(LOADER_NOTIFICATIONS, null, this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closing the dialog and destroying the loader here keeps the dialog and the loader
        // callbacks, which touch textEmpty and the adapter, from outliving the view.
        DialogUtils.close(progressDialog);
        getLoaderManager().destroyLoader(LOADER_NOTIFICATIONS);
    }

    //
    // AdapterView.OnItemClickListener
    //

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only clicks from this fragment's own list are handled.
        if (parent == listViewNotifications) {
            // The adapter returns its cursor positioned on the clicked row, and Alarm reads its
            // fields from that row.
            Cursor cursor = (Cursor) notificationsCursorAdapter.getItem(position);
            Alarm clickedAlarm = new Alarm();
            clickedAlarm.constructFromCursor(cursor);
            // Tapping an alarm that is already confirmed does nothing.
            if (!clickedAlarm.isConfirmed()) {
                if (isInRemoteMode()) {
                    // The last two arguments make the dialog indeterminate and cancelable by the
                    // user.
                    progressDialog = ProgressDialog.show(getActivity(), getString(R.string.system), getString(R.string.label_loading), true, true);
                }
                Bundle args = new Bundle();
                // The alarm id goes to ConfirmAlarmCommand under the key "id".
                args.putInt("id", clickedAlarm.getId());
                startCommandForResult(12, ConfirmAlarmCommand.class, args);
            }
        }
    }


    //
    // Commands handling
    //

	@Override
	public void onCommandServiceStatusChanged(Class<? extends AbstractCommandService> commanderServiceClass, AbstractCommandService.Status status) {
		super.onCommandServiceStatusChanged(commanderServiceClass, status);
        // Other statuses are ignored; on CONNECTED the same fetch and reload as in onViewCreated
        // run again, so the list refreshes once the service can be reached.
        if (status == AbstractCommandService.Status.CONNECTED) {
            startCommandForResult(9, GetAlarmsCommand.class);

            // Force the loader to rerun?
            getLoaderManager().restartLoader(LOADER_NOTIFICATIONS, null, this);
        }
	}

    @Override
    public void onCommandResult(int requestCode, int resultCode, Bundle resultData) {
        super.onCommandResult(requestCode, resultCode, resultData);
        // Code 12 matches the confirm request from onItemClick, so the progress dialog closes when
        // that command returns.
        if (requestCode == 12) {
            DialogUtils.close(progressDialog);
        }
    }


    //
    // LoaderCallbacks<Cursor>
    //

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Unknown loader ids get no loader.
        if(id != LOADER_NOTIFICATIONS) {
            return null;
        } else {
            // The empty text is hidden while the query runs; onLoadFinished shows it again only if
            // no rows come back.
            textEmpty.setVisibility(View.GONE);
            // All columns are queried, only rows whose system column equals getSystem(), in the
            // provider's default order.
            return new CursorLoader(getActivity(),
                    AlarmContentProvider.CONTENT_URI, // URI
                    null,                                           // Projection
                    "system = ?" ,   // Selection
                    new String[]{getSystem()},                      // SelectionArgs
                    null
            );
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if(loader.getId() == LOADER_NOTIFICATIONS) {
            // Zero rows shows the empty text, for example a system with no alarms; any other count
            // hides it.
            if(data.getCount() == 0) {
                textEmpty.setVisibility(View.VISIBLE);
            } else {
                textEmpty.setVisibility(View.GONE);
            }
            // The adapter starts showing the new rows; the loader, not this fragment, owns the
            // cursor's lifetime.
            notificationsCursorAdapter.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if(loader.getId() == LOADER_NOTIFICATIONS) {
            textEmpty.setVisibility(View.GONE);
            // Swapping in null drops the adapter's hold on the cursor the loader is about to
            // release.
            notificationsCursorAdapter.swapCursor(null);
        }
    }

}
