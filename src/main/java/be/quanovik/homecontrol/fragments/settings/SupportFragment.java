/*
 * The page lists rows whose item ids, not positions, choose what a tap does: the first three open
 * pages and the fourth sends the support mail. Sending first shows a blocking progress dialog and
 * reloads SupportInfo with the application context. When the load succeeds, a background task
 * builds the ACTION_SEND intent with the report as text and the log file as a FileProvider
 * attachment, and then closes the dialog and opens the chooser. The dialog is closed on every
 * path: failed load, detached fragment, finished task and destroyed view.
 */
package be.quanovik.homecontrol.fragments.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import be.quanovik.homecontrol.BuildConfig;
import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.adapters.SettingsAdapter;
import be.quanovik.homecontrol.fragments.NavigationFragment;
import be.quanovik.homecontrol.navigation.PageChange;
import be.quanovik.homecontrol.support.SupportHelper;
import be.quanovik.homecontrol.support.SupportInfo;

import java.io.File;
import java.io.PrintWriter;

import mobi.zennotix.utils.DialogUtils;

/**
 * Support page: leads to the diagnostics (info), the helpdesk contact and the terms and
 * conditions, and, on a phone, sends a support e-mail. The e-mail carries the support report
 * (SupportInfo.toEmail) and, as attachment, the detailed logs.
 */
public class SupportFragment extends NavigationFragment implements
        AdapterView.OnItemClickListener,
        SupportInfo.OnInfoLoadedListener {

    private static final String TAG = "SupportFragment";

    /**
     * File name given to SupportHelper for the attachment; the chooser's receiving app sees this
     * name through the FileProvider URI.
     */
    protected static final String ATTACHMENT_NAME = "nhcapp-support.txt";

    protected ListView listViewSupport;
    protected SettingsAdapter settingsAdapter;
    protected ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // the ids are those of SettingsFragment for the same pages
        settingsAdapter = new SettingsAdapter(getActivity());
        // The third argument is the item id that onItemClick tests, so rows are matched by id and
        // do not depend on the order they were added in.
        settingsAdapter.add(new SettingsAdapter.SettingsItem(R.drawable.config_info_icon, R.string.info, 3));
        settingsAdapter.add(new SettingsAdapter.SettingsItem(R.drawable.settings_contact_icon, R.string.contact, 4));
        settingsAdapter.add(new SettingsAdapter.SettingsItem(R.drawable.settings_tac_icon, R.string.accepttac_title, 5));
        // the touch panel has no mail app
        if (!BuildConfig.IS_TOUCH) {
            // Only phone builds get this row, so on the touch panel id 6 never reaches
            // onItemClick.
            settingsAdapter.add(new SettingsAdapter.SettingsItem(R.drawable.settings_mail_icon, R.string.settings_support_send_mail, 6));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        listViewSupport = (ListView) view.findViewById(R.id.listView_settings);
        listViewSupport.setAdapter(settingsAdapter);
        listViewSupport.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionBarTitle(R.string.settings_support_title);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        DialogUtils.close(progressDialog);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Tests id, not position, so a row added or left out, like the mail row, does not shift
        // what the other rows do.
        if (id == 3) {
            startPage(new PageChange(Info2Fragment.class));
        } else if (id == 4) {
            startPage(new PageChange(ContactFragment.class));
        } else if (id == 5) {
            startPage(new PageChange(TacFragment.class));
        } else if (id == 6) {
            sendSupportMail();
        }
    }

    /**
     * Collects the support information (about ten seconds), then builds the e-mail.
     */
    protected void sendSupportMail() {
        // The arguments make the dialog indeterminate and not cancelable, so the user waits until
        // OnSupportInfoLoaded or onDestroyView closes it.
        progressDialog = ProgressDialog.show(getActivity(), getString(R.string.settings_support_title),
                getString(R.string.settings_support_collecting), true, false);
        // Uses the application context, so the load does not hold on to the activity; the result
        // comes back in OnSupportInfoLoaded on this fragment.
        SupportInfo.reload(getActivity().getApplicationContext(), this);
    }

    @Override
    public void OnSupportInfoLoaded(boolean loadedSuccessfully) {
        Activity activity = getActivity();
        // On a failed load, or when the fragment has lost its activity, the dialog is closed and
        // no mail is built.
        if (!loadedSuccessfully || activity == null) {
            DialogUtils.close(progressDialog);
            return;
        }

        // Context and subject are taken on the main thread before the task starts, so the
        // background code needs nothing from the fragment.
        final Context context = activity.getApplicationContext();
        final String subject = getString(R.string.settings_support_mail_subject);
        new AsyncTask<Void, Void, Intent>() {
            @Override
            protected Intent doInBackground(Void... params) {
                // Built in the background because writing the log file does file I/O.
                Intent intent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type leads the chooser to list e-mail apps.
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(Intent.EXTRA_TEXT, SupportInfo.toEmail(context));

                // the logs, which hold no personal data, go in the attachment
                Pair<File, PrintWriter> attachment = SupportHelper.prepareAttachmentFile(context, ATTACHMENT_NAME);
                // When no file could be prepared the mail is still sent, with the report text but
                // no attachment.
                if (attachment != null) {
                    SupportInfo.getDetailedLogAttachment(attachment.second);
                    // Closed before the URI is handed out, so the written logs are flushed to the
                    // file before the mail app reads it.
                    attachment.second.close();
                    // The authority is the package name plus ".fileprovider", which must match the
                    // FileProvider declared for the app, or getUriForFile throws.
                    intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", attachment.first));
                    // Lets the chosen mail app read the attachment URI without needing storage
                    // permission of its own.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                return intent;
            }

            @Override
            protected void onPostExecute(Intent intent) {
                DialogUtils.close(progressDialog);
                // The dialog is closed even when the fragment is gone, but the chooser is only
                // started while the fragment is still added.
                if (isAdded()) {
                    startActivity(Intent.createChooser(intent, getString(R.string.settings_support_send_mail)));
                }
            }
        }.execute();
    }
}
