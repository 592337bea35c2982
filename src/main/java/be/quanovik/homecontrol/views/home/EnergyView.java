/*
 * Shows the current power usage of the first energy channel for the configured system. Attaching
 * to a window registers with the NikoNetworkManager holder and starts the channel loader. When
 * channels finish loading, the view chains into the live loader, which queries the first channel's
 * measurements from the last three minutes and publishes the last row as W or kW text. A CONNECTED
 * status from the command service restarts the chain, and detaching unregisters the listener. The
 * order matters: the live loader reads mEnergyChannelList, which only the channel loader fills.
 */
package be.quanovik.homecontrol.views.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.activities.AbstractActivity;
import be.quanovik.homecontrol.commandservice.service.AbstractCommandService;
import be.quanovik.homecontrol.commandservice.utils.CommandServiceMessenger;
import be.quanovik.homecontrol.contentproviders.EnergyChannelsContentProvider;
import be.quanovik.homecontrol.contentproviders.EnergyLiveContentProvider;
import be.quanovik.homecontrol.energy.LiveMeasurement;
import be.quanovik.homecontrol.energy.utils.NumberUtils;
import be.quanovik.homecontrol.interfaces.CommandServiceHolder;
import be.quanovik.homecontrol.models.EnergyChannel;
import be.quanovik.homecontrol.network.NikoNetworkManager;
import be.quanovik.homecontrol.utils.ResourceUtils;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.Vector;

public class EnergyView extends RelativeLayout
    implements LoaderManager.LoaderCallbacks<Cursor>,
        CommandServiceMessenger.CommandServiceMessengerListener
{

    private static final String TAG = "EnergyView";

    /**
     * Both loaders run on the hosting activity's shared LoaderManager, so these ids tell the
     * callbacks which query a result belongs to.
     */
    private static final int LOADER_CHANNELS = 1;
    private static final int LOADER_LIVE = 100;

    @BindView(R.id.txt_usage)
    TextView mTxtUsage;

    private final int mEnergyChannelSelected;
    /**
     * Set by the channel loader and emptied on reset; it stays null until one of those has run.
     */
    private Vector<EnergyChannel> mEnergyChannelList;
    private CommandServiceHolder commandServiceHolder;

    //
    // CONSTRUCTORS
    //

    public EnergyView(final Context context) {
        super(context);
        mEnergyChannelSelected = 0;
    }

    public EnergyView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mEnergyChannelSelected = 0;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Binds mTxtUsage once the children are inflated; publishUsage writes to it.
        ButterKnife.bind(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Registering before the load means a later CONNECTED status also triggers a reload.
        registerCommandServiceMessengerListener();
        restartChannelsLoader();
    }

    @Override
    protected void onDetachedFromWindow() {
        unregisterCommandServiceMessengerListener();

        super.onDetachedFromWindow();
    }

    private void restartChannelsLoader() {
        // The context must be an AbstractActivity, or the cast throws ClassCastException.
        // restartLoader discards any earlier channel query and runs a fresh one.
        AbstractActivity activity = (AbstractActivity) getContext();
        activity.getSupportLoaderManager().restartLoader(LOADER_CHANNELS, null, this);
    }

    //=====================================================//
    //  Callbacks for CursorLoader & LoaderCallbacks       //
    //=====================================================//

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        Loader<Cursor> loader = null;

        switch (id) {
            case LOADER_CHANNELS:
                loader = new CursorLoader(getContext(),
                        EnergyChannelsContentProvider.CONTENT_URI,
                        null,
                        "system = ?",
                        new String[]{ getSystem() },
                        null
                );

                break;

            case LOADER_LIVE:

                // Live measurements of the first channel within the last 3 minutes
                String[] args1 = {
                        String.valueOf((mEnergyChannelList.size() > 0) ? mEnergyChannelList.get(0).getId() : -1),
                        getSystem(),
                        String.valueOf(System.currentTimeMillis() - 180000L)
                };

                // The channel argument falls back to -1 when the list is empty. The time bound is
                // now minus 180000 ms, so at now = 1,000,000 only rows with a timestamp above
                // 820,000 match.
                loader = new CursorLoader(getContext(),
                        EnergyLiveContentProvider.CONTENT_URI,
                        null,
                        "channel = ? AND system = ? AND timestamp > ?",
                        args1,
                        null
                );

                break;

            default:
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(final android.support.v4.content.Loader<Cursor> loader, final Cursor cursor) {
        switch (loader.getId()) {
            case LOADER_CHANNELS:
                // The list is replaced on each channel load. An empty result leaves it empty and
                // skips the live loader, so the previous usage text stays.
                mEnergyChannelList = new Vector<EnergyChannel>(cursor.getCount());
                if (cursor.getCount() == 0) {
                    return;
                }

                // get channel values
                while (cursor.moveToNext()) {
                    EnergyChannel channel = new EnergyChannel();
                    channel.constructFromCursor(cursor);
                    // add channel into array
                    mEnergyChannelList.add(channel);
                }
                ((AbstractActivity) this.getContext())
                        .getSupportLoaderManager()
                        .restartLoader(LOADER_LIVE, null, this);
                break;

            case LOADER_LIVE:
                if (cursor.getCount() == 0)
                    return;

                LiveMeasurement live = new LiveMeasurement();
                // No sort order is requested, so the last row is the newest reading only if the
                // provider's default ordering puts it there.
                cursor.moveToLast();
                live.constructFromCursor(cursor);
                publishUsage(live.getValue());

                break;

            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        if (loader.getId() == LOADER_CHANNELS) {
            // Reset leaves an empty list rather than null, so a later live query falls back to
            // channel -1.
            mEnergyChannelList = new Vector<EnergyChannel>(0);
        }
    }

    private String getSystem() {
        SharedPreferences sharedPreferences = ResourceUtils.getNhcSharedPreferences(getContext());

        // The stored serial filters both queries; when the key is missing, the fallback default
        // becomes the selection argument.
        return sharedPreferences.getString("nhc_serial", "");
    }

    //=====================================================//
    //  CommandServiceMessengerListener implementation     //
    //=====================================================//

    @Override
    public void onAlarmReceived(int alarmId, int alarmType, String message) {
    }

    @Override
    public void onCommandProgressed(int commandId, int what, float progress) {
    }

    @Override
    public void onCommandResult(int commandId, int resultCode, Bundle results) {
    }

    @Override
    public void onCommandServiceStatusChanged(Class<? extends AbstractCommandService> commandServiceClass, AbstractCommandService.Status status) {
        // Only CONNECTED triggers a reload; other statuses leave the displayed value as it is.
        if (status == AbstractCommandService.Status.CONNECTED) {
            restartChannelsLoader();
        }
    }

    @Override
    public void onExecutingTasksChanged(int remainingTaskCount) {
    }

    //
    // HELPER METHODS
    //

    private void registerCommandServiceMessengerListener() {
        // The null check prevents a second registration if the view is attached again without
        // first being detached.
        if (commandServiceHolder == null && getContext() != null) {
            commandServiceHolder = NikoNetworkManager.getInstance();
            commandServiceHolder.registerCommandServiceMessengerListener(this, false);
        }
    }

    private void unregisterCommandServiceMessengerListener() {
        if (commandServiceHolder != null) {
            commandServiceHolder.unregisterCommandServiceMessengerListener(this);
            // Clearing the holder lets the next attach register again.
            commandServiceHolder = null;
        }
    }

    private void publishUsage(int value) {
        String result = "";

        // A negative reading clears the text.
        if (value < 0) {
            mTxtUsage.setText(result);
            return;
        }

        // 1500 is divided to 1.5 and formatted with argument 3 plus " kW". Exactly 1000 is not
        // greater than 1000, so it takes the W branch with argument 0.
        if(value > 1000) {
            Float value2 = value / 1000.0f;
            result = NumberUtils.numberToString(value2, 3) + " kW";
        } else {
            result = NumberUtils.numberToString(value, 0) + " W";
        }

        mTxtUsage.setText(result);
    }
}
