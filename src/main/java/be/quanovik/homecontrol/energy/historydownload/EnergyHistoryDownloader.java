/*
 * Downloads energy history for one or more channels in slices of at most 31 days, then converts it
 * into graph data, showing a progress dialog throughout. A run starts in
 * startEnergyHistoryDownload, which validates the argument bundle and launches a data-check task.
 * The channel ids that task returns are turned into an ordered list of DownloadParts, fetched one
 * at a time through the command service under command ids of 7000 plus the part index. When the
 * last part succeeds, a conversion task runs, and its completion ends the run through
 * finishEnergyHistoryDownload. The isBusy flag is checked at each stage so late results are
 * ignored. Cancel clicks, command failures and service errors all end in reset.
 */
package be.quanovik.homecontrol.energy.historydownload;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import be.quanovik.homecontrol.BuildConfig;
import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.commands.GetEnergyDataCommand;
import be.quanovik.homecontrol.commandservice.service.AbstractCommandService;
import be.quanovik.homecontrol.commandservice.utils.CommandServiceMessenger;
import be.quanovik.homecontrol.energy.DownloadProgressEvent;
import be.quanovik.homecontrol.energy.utils.Constants;
import be.quanovik.homecontrol.interfaces.CommandServiceHolder;
import be.quanovik.homecontrol.interfaces.CommandServiceHolderListener;
import be.quanovik.homecontrol.models.EnergyChannel;
import be.quanovik.homecontrol.tasks.EnergyHistoryGraphDataCheck;
import be.quanovik.homecontrol.tasks.EnergyHistoryGraphDataConversion;
import be.quanovik.homecontrol.utils.BusProvider;
import be.quanovik.homecontrol.utils.Handler;
import be.quanovik.homecontrol.utils.Log;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Date;

import mobi.zennotix.utils.TaskUtils;

public class EnergyHistoryDownloader implements CommandServiceHolderListener, CommandServiceMessenger.CommandServiceMessengerListener,
        EnergyHistoryGraphDataCheck.EnergyHistoryGraphDataCheckListener, EnergyHistoryGraphDataConversion.EnergyHistoryGraphDataConversionListener,
        DialogInterface.OnClickListener {
    /**
     * Receives the outcome of a run; callbacks is cleared right after the call, so a run reports
     * at most once.
     */
    public interface EnergyHistoryManagerCallbacks {

        void downloadFinished(boolean succes);
    }

    public static final String TAG = "EnergyHistoryDownloader";


    /**
     * Bundle keys written by createEnergyHistoryDownloadParams and read back by fillArguments;
     * both sides must use the same keys.
     */
    private static final String CHANNEL_ID = "channelId";
    private static final String GRAPH_PERIOD = "graphPeriod";
    private static final String PERIOD = "period";
    private static final String PREVIOUS_START_TIMESTAMP = "previousStartTimestamp";
    private static final String PREVIOUS_END_TIMESTAMP = "previousEndTimestamp";
    private static final String CURRENT_START_TIMESTAMP = "currentStartTimestamp";
    private static final String CURRENT_END_TIMESTAMP = "currentEndTimestamp";
    private static final String GRAPH_TYPE = "graphType";
    private static final String SYSTEM = "system";

    // energy data cmds get id 7000 + part id
    private static final float PROGRESS_START = 0.0f;
    /**
     * Fractions of the dialog bar, which updateProgressDialogProgress scales by 100. Downloading
     * fills 0 to 0.60, and conversion fills the remaining 0.40 up to 1.0.
     */
    private static final float PROGRESS_CHECKDATA = 0.01f; // same as 1%
    private static final float PROGRESS_DOWNLOADDATA = 0.60f; // same as 60%
    private static final float PROGRESS_CONVERTDATA = 1.0f; // same as 100%
    private static final float PROGRESS_FINISH = 1.0f;

    /**
     * One time slice for one channel. Its progress runs from 0 to 1, and getDownloadProgress sums
     * it over all parts, so the whole part of that sum is the number of completed parts.
     */
    private class DownloadPart {
        private int cmdid = -1;
        public final long start;
        public final long end;
        public final int channelID;
        private float progress;

        public DownloadPart(long start, long end, int channelID) {
            this.start = start;
            this.end = end;
            this.channelID = channelID;
            progress = 0;
        }

        /**
         * The id can be assigned only once, while it is still -1; later calls leave it unchanged.
         */
        public void setId(int cmdid) {
            if(this.cmdid == -1)
                this.cmdid = cmdid;
        }

        @Override
        public String toString() {
            return cmdid + ") Start:" + " " +
                    new Date(start) + " - " + "End: " +
                    new Date(end);
        }

        /**
         * Once a part has reached exactly 1.0, later partial progress reports from
         * onCommandProgressed cannot pull it back.
         */
        public void updateProgress(float progress){
            if(this.progress != 1.0f){
                this.progress = progress;
            }
        }

        public float getProgress() {
            return progress;
        }

        /**
         * Parts compare by channel and time range only; the command id and progress are ignored.
         */
        @Override
        public boolean equals(Object object) {
            if(!(object instanceof DownloadPart)){
                return false;
            }
            DownloadPart other = (DownloadPart) object;
            return (other.channelID == this.channelID
                    && other.start == this.start
                    && other.end == this.end);
        }

        public int getId() {
            return cmdid;
        }
    }


    /**
     * Ordered list of the current run's parts; a part's index here is also its id, so its command
     * id is 7000 plus the index.
     */
    private final ArrayList<DownloadPart> downloadParts;
    private Context context;
    private CommandServiceHolder commandServiceHolder;
    private EnergyHistoryGraphDataConversion conversionTask;
    private EnergyHistoryGraphDataCheck checkTask;
    private EnergyChannel channel;
    /**
     * Range bounds, filled from the argument bundle, where 0 counts as missing. Parts run from
     * previousStartTimestamp to currentEndTimestamp.
     */
    private long previousStartTimestamp, previousEndTimestamp, currentStartTimestamp, currentEndTimestamp;
    /**
     * handlerReset carries the delayed reset after a cancel click so that reset can remove it;
     * handlerUI is used to post the reset on a service error.
     */
    private Handler handlerUI, handlerReset;
    private EnergyHistoryManagerCallbacks callbacks;
    private ProgressDialog progressDialog;
    /**
     * True from a successful start until finishEnergyHistoryDownload; every callback checks it so
     * results from a finished or reset run do nothing.
     */
    private boolean isBusy = false;
    private Constants.GraphType graphType = Constants.GraphType.CONSUMPTION;
    private Constants.Period period = Constants.Period.HOUR;
    private Constants.GraphPeriod graphPeriod = Constants.GraphPeriod.DAY;
    /**
     * Set by a cancel click or by reset. It makes progress updates switch the bar to
     * indeterminate, and it makes the next successful command result end the run instead of
     * starting another part.
     */
    private boolean cancelDownload = false;
    private String system;
    /**
     * 31 days in milliseconds: 31 × 24 × 3,600,000 = 2,678,400,000.
     */
    public static final long INTERVAL_DATA_SET = 31L * 24L * 3600000L;

    public CommandServiceHolder getCommandServiceHolder() {
        return commandServiceHolder;
    }

    public void setCommandServiceHolder(CommandServiceHolder commandServiceHolder) {
        this.commandServiceHolder = commandServiceHolder;
    }


    /**
     * Registers with the event bus; destroy is what unregisters it.
     */
    public EnergyHistoryDownloader(Context context) {
        this.context = context;
        handlerUI = new Handler(this);
        handlerReset = new Handler(this);

        resetProgressDialog();
        downloadParts = new ArrayList<>();
        BusProvider.getBus().register(this);

    }

    /**
     * Builds a fresh dialog each time. The cancel text sits on the positive button, and this class
     * is its click listener.
     */
    private void resetProgressDialog() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(R.string.system);
        progressDialog.setMessage(context.getString(R.string.energy_downloading));
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.cancel), this);
    }


    /**
     * Returns false without changes while a run is active; returns false when the bundle is
     * incomplete, in which case the fields have already been overwritten. Callbacks are stored
     * before doDataCheck so that any path ending the run can report to them.
     */
    public boolean startEnergyHistoryDownload(Bundle args, EnergyHistoryManagerCallbacks callbacks) {
        if (isBusy) {
            return false;
        }
        if (!fillArguments(args)) {
            return false;
        }
        this.callbacks = callbacks;
        isBusy = true;
        resetProgressDialog();
        showProgressDialog();
        updateProgressDialogCancelButtonEnabled(true);
        progressDialog.setProgress(0);
        progressDialog.setIndeterminate(false);
        cancelDownload = false;
        doDataCheck();

        return true;
    }

    /**
     * Every field is read even after an earlier check has failed, so the fields always reflect the
     * bundle. Enums come back from ordinals, and an UNKNOWN value rejects the bundle. The channel
     * itself is not checked.
     */
    private boolean fillArguments(Bundle args) {
        boolean filledArgs = true;
        channel = args.getParcelable(CHANNEL_ID);
        previousStartTimestamp = args.getLong(PREVIOUS_START_TIMESTAMP);
        filledArgs &= (previousStartTimestamp != 0l);
        previousEndTimestamp = args.getLong(PREVIOUS_END_TIMESTAMP);
        filledArgs &= (previousEndTimestamp != 0l);
        currentStartTimestamp = args.getLong(CURRENT_START_TIMESTAMP);
        filledArgs &= (currentStartTimestamp != 0l);
        currentEndTimestamp = args.getLong(CURRENT_END_TIMESTAMP);
        filledArgs &= (currentEndTimestamp != 0l);
        system = args.getString(SYSTEM);
        filledArgs &= (system != null);
        graphType = Constants.GraphType.fromOrdinal(args.getInt(GRAPH_TYPE));
        filledArgs &= (graphType != Constants.GraphType.UNKNOWN);
        graphPeriod = Constants.GraphPeriod.fromOrdinal(args.getInt(GRAPH_PERIOD));
        filledArgs &= (graphPeriod != Constants.GraphPeriod.UNKNOWN);
        period = Constants.Period.fromOrdinal(args.getInt(PERIOD));
        filledArgs &= (period != Constants.Period.UNKNOWN);

        return filledArgs;
    }

    /**
     * Any earlier check task is detached before it is cancelled, so its result cannot reach
     * onDataCheckPostExecute.
     */
    private void doDataCheck() {
        Log.d(TAG, "doDataCheck()");
        if (!isBusy) {
            return;
        }
        if (checkTask != null) {
            checkTask.setListener(null);
            checkTask.cancel(true);
        }
        updateProgressDialogMessage(context.getString(R.string.energy_checking_data));
        updateProgressDialogProgress(PROGRESS_START);
        progressDialog.setIndeterminate(false);
        updateProgressDialogCancelButtonEnabled(true);

        checkTask = new EnergyHistoryGraphDataCheck(context, channel, period, graphPeriod, graphType,
                currentStartTimestamp, previousStartTimestamp, currentEndTimestamp, previousEndTimestamp, system);
        checkTask.setListener(this);
        TaskUtils.executeParallel(checkTask);
    }

    /**
     * With no command service holder yet, the same part is retried every 3 seconds until one is
     * set.
     */
    private void doEnergyDataDownload(final DownloadPart part) {
        Log.d(TAG, "doEnergyDataDownload: " + part);
        progressDialog.setIndeterminate(true);
        Bundle args = GetEnergyDataCommand.createEnergyDataBundle(part.channelID, part.start, part.end);
        if (commandServiceHolder != null) {
            // Part 3, for example, is sent as command 7003; onCommandResult subtracts 7000 to find
            // it again.
            int cmdId = part.getId() + 7000;
            commandServiceHolder.startCommandForResult(cmdId, GetEnergyDataCommand.class, args, args);
        } else {
            new Handler(this).postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, "No command service holder");
                    doEnergyDataDownload(part);
                }
            }, 3000);
        }
        updateProgressDialogCancelButtonEnabled(true);
    }

    /**
     * Buttons exist only after show(), so the listener swap must come after it. The replacement
     * listener stops the default dismiss and routes the click to onClick(null, 0).
     */
    private void showProgressDialog() {
        progressDialog.show();
        // Replace the button's click listener so the dialog stays open
        // while the cancel is handled in the callback
        progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                EnergyHistoryDownloader.this.onClick(null, 0);
            }
        });
    }

    private void updateProgressDialogMessage(String message) {
        if (progressDialog != null) {
            progressDialog.setMessage(message);
        }
    }

    /**
     * Progress 0.3 becomes 30 on the 0–100 bar. A value of 0 or below leaves the indeterminate
     * state as it is, and while cancelling the value is ignored.
     */
    private void updateProgressDialogProgress(float progress) {
        // Cancelling an download - we should wait for all incoming results
        // so do not update progress as it will be 100% immediately
        if (cancelDownload) {
            progressDialog.setIndeterminate(true);
            return;
        }
        // Not indeterminate
        // so check if we have to set it to false
        if (progress > 0f) {
            progressDialog.setIndeterminate(false);
        }

        progressDialog.setProgress((int) (progress * 100f));
        Log.e("PROGRESS", "Set to " + progress);
    }


    private void updateProgressDialogCancelButtonEnabled(boolean isEnabled) {
        if (progressDialog == null) {
            return;
        }
        Button cancelButton = progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (cancelButton != null) {
            cancelButton.setKeepScreenOn(true);
            cancelButton.setEnabled(true);
        }
    }

    /**
     * Detaches and cancels both tasks so neither can call back, reports to the caller, dismisses
     * the dialog, then clears callbacks and isBusy. Calling it twice reports only once, because
     * callbacks is already null the second time.
     */
    private void finishEnergyHistoryDownload(final boolean succeeded) {
        Log.d(TAG, "finishEnergyHistoryDownload");
        if (checkTask != null) {
            checkTask.setListener(null);
            checkTask.cancel(true);
        }
        if (conversionTask != null) {
            conversionTask.setListener(null);
            conversionTask.cancel(true);
        }
        if (callbacks != null) {
            callbacks.downloadFinished(succeeded);
        }
        if (progressDialog != null) {
            progressDialog.setProgress(0);
            updateProgressDialogMessage("Finish");
            updateProgressDialogProgress(PROGRESS_FINISH);
            hideProgressDialog();
        }
        callbacks = null;
        isBusy = false;
        Log.d("DOWNLOADER", "download ended at " + System.currentTimeMillis());
    }

    private void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * The data period is derived from the graph period: WEEK and MONTH use DAY, YEAR uses MONTH,
     * and any other value, such as DAY, uses HOUR.
     */
    public static Bundle createEnergyHistoryDownloadParams(EnergyChannel channel, Constants.GraphPeriod graphPeriod, Constants.GraphType graphType,
                                                           long currentStartTimestamp, long previousStartTimestamp, long currentEndTimestamp, long previousEndTimestamp, String system) {
        Bundle args = new Bundle();
        args.putParcelable(CHANNEL_ID, channel);
        args.putLong(PREVIOUS_START_TIMESTAMP, previousStartTimestamp);
        args.putLong(PREVIOUS_END_TIMESTAMP, previousEndTimestamp);
        args.putLong(CURRENT_START_TIMESTAMP, currentStartTimestamp);
        args.putLong(CURRENT_END_TIMESTAMP, currentEndTimestamp);
        args.putInt(GRAPH_PERIOD, graphPeriod.ordinal());
        args.putInt(GRAPH_TYPE, graphType.ordinal());
        args.putString(SYSTEM, system);
        switch (graphPeriod) {
            case WEEK:
            case MONTH:
                args.putInt(PERIOD, Constants.Period.DAY.ordinal());
                break;
            case YEAR:
                args.putInt(PERIOD, Constants.Period.MONTH.ordinal());
                break;
            default:
                args.putInt(PERIOD, Constants.Period.HOUR.ordinal());
                break;
        }
        return args;
    }

    /**
     * Ends the run as failed, then removes any delayed reset still pending from a cancel click.
     */
    public void reset() {
        cancelDownload = true;
        finishEnergyHistoryDownload(false);
        if(handlerReset != null) {
            handlerReset.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Must be the last call; after it the instance no longer receives bus events.
     */
    public void destroy() {
        reset();
        BusProvider.getBus().unregister(this);
    }

    @Override
    public void onCommandServiceHolderError(CommandServiceHolderError error) {
        handlerUI.post(new Runnable() {
            @Override
            public void run() {
                reset();
            }
        });
    }

    @Override
    public void onCommandResult(int commandId, int result, Bundle data) {
        DownloadPart part = null;
        // RESULT_FAILED ends the run before the part is even looked up.
        if (result == AbstractCommandService.RESULT_FAILED) {
            reset();
            return;
        }
        int partIndex = commandId - 7000;
        if (partIndex < 1000 && partIndex >= 0 && downloadParts.size() > partIndex) {
            part = downloadParts.get(partIndex);
        }
        if (part != null) {
            Log.d(TAG, "onCommandResult():" + (int)getDownloadProgress() + "/" + downloadParts.size());
            if (!isBusy) {
                Log.e(TAG, "Command result for " + part.toString() + " but " + this.getClass().getSimpleName() + " is busy");
                return;
            }
            // Marking the part complete must come before downloadNextPart, which picks the next
            // index from the summed progress.
            part.updateProgress(1.0f); // Download part is completed

            // Only RESULT_SUCCESS moves the run on; any other result resets it. After a cancel, the next
            // result ends the run instead of starting another part.
            if (result == AbstractCommandService.RESULT_SUCCESS) {

                if (cancelDownload) {
                    reset();
                } else if (!downloadNextPart()) {
                    Log.d(TAG, "onCommandResult():Download finished");
                    updateProgressDialogMessage("Downloading finished");
                    updateProgressDialogProgress(PROGRESS_DOWNLOADDATA);
                    doDataToHistoryConversion();
                } else {
                    float progress = getDownloadProgress();
                    // With 4 parts and 2 done: 0.60 × (2 / 4) = 0.30, so the bar shows 30%.
                    float progressValue = PROGRESS_DOWNLOADDATA * (progress / downloadParts.size());
                    updateProgressDialogProgress(progressValue);
                }
            } else {
                reset();
            }
        }
    }

    /**
     * Starts the part at the index given by the truncated progress sum; this works because parts
     * finish in order. With 3 parts, a sum of 2.0 starts part 2, and a sum of 3.0 returns false to
     * signal that all parts are done.
     */
    private boolean downloadNextPart() {
        float progress = getDownloadProgress();
        Log.d(TAG, "downloadNextPart():"+progress+" / " + downloadParts.size());
        if(progress < downloadParts.size()){
            doEnergyDataDownload(downloadParts.get((int)progress));

            updateProgressDialogMessage(context.getString(R.string.energy_downloading_data));
            return true;
        }
        return false;
    }

    private float getDownloadProgress() {
        float maxNumber = 0.0f;
        for(int i = 0; i < downloadParts.size(); i++){
            maxNumber += downloadParts.get(i).getProgress();
        }
        return maxNumber;
    }

    /**
     * Any conversion task still running is detached and cancelled first, so only the new task
     * reports back.
     */
    private void doDataToHistoryConversion() {
        Log.d(TAG, "doDataToHistoryConversion()");
        Log.d("DOWNLOADER", "convert data to history at " + System.currentTimeMillis());
        if (conversionTask != null && !conversionTask.isCancelled()) {
            Log.d(TAG, "cancelling conversion task");
            conversionTask.setListener(null);
            conversionTask.cancel(true);
        }
        updateProgressDialogMessage(context.getString(R.string.start_history_conversion));
        updateProgressDialogProgress(PROGRESS_DOWNLOADDATA);
        progressDialog.setIndeterminate(false);
        updateProgressDialogCancelButtonEnabled(true);

        conversionTask = new EnergyHistoryGraphDataConversion(context, channel, period, graphPeriod, graphType,
                currentStartTimestamp, previousStartTimestamp, currentEndTimestamp, previousEndTimestamp, system);
        conversionTask.setListener(this);
        TaskUtils.executeParallel(conversionTask);
    }

    @Override
    public void onCommandServiceStatusChanged(Class<? extends AbstractCommandService> serviceClass, AbstractCommandService.Status status) {
        // Any status change of the command service ends the current run as failed.
        reset();
    }

    @Override
    public void onAlarmReceived(int id, int type, String message) {

    }

    @Override
    public void onDataCheckPostExecute(Integer[] checkResult) {
        Log.d(TAG, "onDataCheckPostExecute()");
        Log.d(TAG, "check data started at " + System.currentTimeMillis());
        if (!isBusy) {
            Log.e(TAG, "onDataCheckPostExecute !this.isBusy => return");
            return;
        }
        int[] parcelableResult = new int[checkResult.length];
        for (int i = 0; i < parcelableResult.length; i++) {
            parcelableResult[i] = checkResult[i];
        }
        updateProgressDialogMessage("Data check succeeded");
        updateProgressDialogProgress(PROGRESS_CHECKDATA);
        progressDialog.setIndeterminate(false);
        updateProgressDialogCancelButtonEnabled(true);


        // split the period into parts of at most 31 days
        downloadParts.clear();

        // create download list
        for(int i = 0; i < parcelableResult.length; i++) {
            long start = previousStartTimestamp;
            long end = previousStartTimestamp + INTERVAL_DATA_SET;
            while(end < currentEndTimestamp){
                downloadParts.add(new DownloadPart(start, end, parcelableResult[i]));
                start = end;
                end += INTERVAL_DATA_SET;
            }
            end = currentEndTimestamp;
            downloadParts.add(new DownloadPart(start, end, parcelableResult[i]));
        }
        // Create command ids for each part
        for (int id = 0; id < downloadParts.size(); id++){
            downloadParts.get(id).setId(id);
        }
        Log.d(TAG, "dataCheck - need to download " + downloadParts.size() + " chuncks of data");
        // An empty check result means nothing needs fetching, so the run goes straight to
        // conversion.
        if(downloadParts.isEmpty()) {
            doDataToHistoryConversion();
        } else {
            //Download occurs:
            Log.d(TAG, "Downloading from "+downloadParts.get(0) +" TO "+downloadParts.get(downloadParts.size()-1));
            downloadNextPart();
        }
    }


    @Override
    public void onEnergyHistoryGraphDataConversionPostExecute(boolean succeeded) {
        Log.d(TAG, "onEnergyHistoryGraphDataConversionPostExecute(" + succeeded + ")");
        if (!isBusy) {
            Log.e(TAG, "onEnergyHistoryGraphDataConversionPostExecute(" + succeeded + ")but it is busy");
            return;
        }
        updateProgressDialogMessage("Conversion succeeded");
        updateProgressDialogProgress(PROGRESS_CONVERTDATA);
        progressDialog.setIndeterminate(false);

        finishEnergyHistoryDownload(true);
    }

    @Override
    public void onDataCheckProgress(float progress) {
        Log.d(TAG, "onDataCheckProgress - " + progress);
    }

    @Override
    public void onEnergyHistoryGraphDataConversionProgress(float progress) {
        // Maps conversion progress onto the last 40% of the bar: progress 0.5 gives 0.4 × 0.5 +
        // 0.6 = 0.8, which shows 80%.
        final float PROGRESS_CONVERSION = PROGRESS_CONVERTDATA - PROGRESS_DOWNLOADDATA;
        if (!isBusy){
            return;
        }
        updateProgressDialogProgress(PROGRESS_CONVERSION * progress + PROGRESS_DOWNLOADDATA);
    }

    @Override
    public void onExecutingTasksChanged(int tasks) {

    }

    @Override
    public void onCommandProgressed(int commandId, int result, float progress) {
        // On IS_TOUCH builds, partial progress is ignored, so the bar moves only when a part
        // completes.
        if(BuildConfig.IS_TOUCH){
            return;
        }
        int index = commandId - 7000;
        if(index < 1000 && index >= 0 && downloadParts.size() > index){
            downloadParts.get(index).updateProgress(progress);
            float progressValue = PROGRESS_DOWNLOADDATA * (getDownloadProgress() / downloadParts.size());
            updateProgressDialogProgress(progressValue);
        }

    }

    @Subscribe
    public void onDownloadProgress(DownloadProgressEvent downloadProgressEvent) {

    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        cancelDownload = true;
        updateProgressDialogMessage(context.getString(R.string.cancelling_data_fetch));
        updateProgressDialogProgress(-1.0f);
        handlerReset.postDelayed(new Runnable() {
            @Override
            public void run() {
                reset();
            }
        }, 5000);
    }

}
