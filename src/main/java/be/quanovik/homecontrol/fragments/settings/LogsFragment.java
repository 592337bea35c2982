/*
 * Shows the app's in-memory log lines in a list and lets the user share them as files. onCreate
 * registers the fragment on the MemoryLogging bus and onDestroy unregisters it. Each posted line
 * makes the adapter fetch a fresh buffer from MemoryLogging and scroll. On non-touch builds the
 * options menu gets a share action. Its intent carries two text files, main and remote logs,
 * written to cache storage and exposed through FileProvider. The intent text holds app version,
 * device, locale and gateway details.
 */
package be.quanovik.homecontrol.fragments.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import be.quanovik.homecontrol.BuildConfig;
import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.fragments.AbstractFragment;
import be.quanovik.homecontrol.nacs.utils.IdentifierUtils;
import be.quanovik.homecontrol.network.NikoNetworkManager;
import be.quanovik.homecontrol.utils.BusProvider;
import be.quanovik.homecontrol.utils.CircularBuffer;
import be.quanovik.homecontrol.utils.MemoryLogging;
import be.quanovik.homecontrol.utils.ResourceUtils;

import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fragment for showing logs
 */
public class LogsFragment extends AbstractFragment {

    /**
     * Created in onCreateView, so it stays null until the view exists; log events that arrive
     * earlier are skipped by the null check in onLogMessageReceived.
     */
    private LoggerListAdapter mAdapter;

    public LogsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The bus can be null, so registration is conditional; it is paired with the unregister in
        // onDestroy, which keeps events from reaching a destroyed fragment.
        BusProvider.MainThreadBus bus = MemoryLogging.getInstance().getBus();
        if (bus != null) {
            bus.register(this);
        }

        // Without this the fragment's onCreateOptionsMenu is not called and the share action never
        // appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionBarTitle(R.string.info);
    }

    @Override
    public void onDestroy() {
        BusProvider.MainThreadBus bus = MemoryLogging.getInstance().getBus();
        if (bus != null) {
            bus.unregister(this);
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_settings_logs, container, false);

        ListView listView = (ListView) root.findViewById(R.id.list);
        // The adapter keeps the ListView so update() can move the selection after each refresh.
        mAdapter = new LoggerListAdapter(listView.getContext(), listView);
        listView.setAdapter(mAdapter);

        return root;
    }


    /**
     * Gets called when a new line is added to the log
     *
     * @param line the log line added
     */
    @Subscribe
    public void onLogMessageReceived(String line) {
        // The refresh is posted to the UI thread because notifyDataSetChanged and setSelection
        // touch views. The line argument is not used; the adapter re-reads the whole buffer
        // instead.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAdapter != null) {
                    mAdapter.update();
                }
            }
        });
    }

    /**
     * Shows the log buffer in reverse order, one monospace white-on-black TextView per entry,
     * recycling views the ListView passes back.
     */
    public class LoggerListAdapter extends BaseAdapter {

        private Context mContext;
        /**
         * Replaced as a whole on each update() by a new cloned() result, so the list only changes
         * between notifications.
         */
        private CircularBuffer<String> mData;
        private ListView mListView;

        /**
         * Public constructor
         *
         * @param context  the current context
         * @param listView the list view this adapter will be used with
         */
        public LoggerListAdapter(Context context, ListView listView) {
            mContext = context;
            mListView = listView;
            mData = MemoryLogging.getInstance().getLogs().cloned();

            MemoryLogging.getInstance().log("Create logviewer");
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public String getItem(int position) {
            // Maps list positions onto the buffer back to front. With 5 entries, position 0 reads
            // index 4 and position 4 reads index 0, so the last buffer entry is shown at the top.
            return mData.get(getCount() - (position + 1));
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String text = getItem(position);

            View v;
            // Styling is applied only when a view is first created; recycled views always came
            // from this method, so they are already styled TextViews and only need new text.
            if (convertView == null) {
                TextView textView = new TextView(mContext);
                textView.setTypeface(Typeface.MONOSPACE);
                textView.setTextSize(9f);
                textView.setTextColor(Color.WHITE);
                textView.setBackgroundColor(Color.BLACK);
                v = textView;
            } else {
                v = convertView;
            }
            ((TextView) v).setText(text);
            return v;
        }

        public void update() {
            mData = MemoryLogging.getInstance().getLogs().cloned();
            notifyDataSetChanged();
            // Selects the last list row, which by the reversed mapping in getItem holds buffer
            // index 0.
            mListView.setSelection(mData.size() - 1);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Touch builds get no logs menu at all.
        if (!BuildConfig.IS_TOUCH) {
            inflater.inflate(R.menu.nacs_menu_logs, menu);

            MenuItem menuItem = menu.findItem(R.id.menu_item_share);
            ShareActionProvider shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(menuItem);

            // The intent is built once, when the menu is created, so the shared files reflect the
            // logs at that moment and not later lines.
            Intent intent = getShareIntent();

            if (intent != null) {
                shareActionProvider.setShareIntent(intent);
                menuItem.setEnabled(true);
            } else {
                menuItem.setEnabled(false);
                menuItem.setVisible(false);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Dumps both log buffers to files, turns them into content URIs with the authority
     * "<package>.fileprovider", and adds a plain-text summary of app, device and gateway as the
     * message body.
     */
    private Intent getShareIntent() {
        Context context = getActivity().getApplicationContext();

        ArrayList<Uri> files = new ArrayList<Uri>(2);

        final StringBuilder sb = new StringBuilder();
        MemoryLogging.getInstance().getLogs().forEach(new CircularBuffer.Callback<String>() {
            @Override
            public void call(String s) {
                sb.append(s);
                sb.append("\n");
            }
        });
        // Every entry is followed by a newline, so the file has one log entry per line.
        File logFile = convertStringToFile(context, "nhcapp-main.log", sb.toString());
        files.add(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", logFile));

        // The builder is reused, so it is emptied first; otherwise the remote file would also
        // contain the main log.
        sb.delete(0, sb.length());
        MemoryLogging.getInstance().getRemoteLogs().forEach(new CircularBuffer.Callback<String>() {
            @Override
            public void call(String s) {
                sb.append(s);
                sb.append("\n");
            }
        });
        logFile = convertStringToFile(context, "nhcapp-remote.log", sb.toString());
        files.add(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", logFile));


        // Stays empty if the package lookup fails, so the summary's first line is still written
        // with just the app name.
        String version = "";
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
            // Gives versionName, then a fixed build tag, then versionCode in parentheses.
            version = info.versionName + " (#021dfe914) (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
        }

        SharedPreferences prefs = ResourceUtils.getNhcSharedPreferences(context);
        StringBuilder sbInfo = new StringBuilder();
        sbInfo.append(getString(R.string.app_name)).append(" ").append(version).append("\n");
        sbInfo.append(Build.BRAND).append(" ").append(Build.MODEL).append(" (Android ").append(Build.VERSION.RELEASE).append(" - ").append(Build.VERSION.SDK_INT).append(")").append("\n");
        sbInfo.append("# ").append(Locale.getDefault().getLanguage()).append("_").append(Locale.getDefault().getCountry()).append("\n");
        sbInfo.append("---").append("\n");
        sbInfo.append("IP Device ").append(IdentifierUtils.getIpAddress(context)).append("\n");

        // Remote mode reports the stored gateway serial, local mode the stored gateway IP; either
        // is an empty string when the preference is absent.
        if (NikoNetworkManager.getInstance().isInRemoteMode()) {
            sbInfo.append("ID Gateway ").append(prefs.getString("nhc_serial", "")).append("\n");
        } else {
            sbInfo.append("IP Gateway ").append(prefs.getString("nhc_ip", "")).append("\n");
        }

        sbInfo.append("---").append("\n");

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("text/plain");
        // Lets the receiving app read the FileProvider URIs in EXTRA_STREAM.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Logs");
        intent.putExtra(Intent.EXTRA_TEXT, sbInfo.toString());
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        return intent;
    }

    /**
     * Writes data to the external cache directory when one is available, otherwise to app-private
     * internal storage, overwriting any earlier file of that name. IOExceptions are printed, not
     * thrown. The result is null only when openFileOutput itself fails in the internal branch.
     */
    private File convertStringToFile(Context context, String fileName, String data) {
        File tempFile = null;
        FileOutputStream fos = null;
        try {
            // Create a new file in the cache directory
            if (context.getExternalCacheDir() != null) {
                tempFile = new File(context.getExternalCacheDir().getAbsolutePath() + "/" + fileName);
                fos = new FileOutputStream(tempFile);
            } else {
                fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                tempFile = context.getFileStreamPath(fileName);
            }
            // Add the string into the file
            byte[] dataBytes = data.getBytes();
            fos.write(dataBytes, 0, dataBytes.length);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes the stream when an exception skipped the close in the try block.
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return tempFile;
    }
}
