package be.quanovik.homecontrol.adapters.control;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ToggleButton;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.adapters.MoveableAdapter;
import be.quanovik.homecontrol.models.AbstractActionItem;
import be.quanovik.homecontrol.models.Action;
import be.quanovik.homecontrol.models.BlindsAction;
import be.quanovik.homecontrol.models.Thermostat;
import be.quanovik.homecontrol.models.ThermostatHVAC;
import be.quanovik.homecontrol.network.NikoNetworkManager;
import be.quanovik.homecontrol.utils.ResourceUtils;
import be.quanovik.homecontrol.views.MoveableListView;
import be.quanovik.homecontrol.views.NikoSpinner;
import be.quanovik.homecontrol.views.NikoToggleButton;
import be.quanovik.homecontrol.views.actioncontrols.ActionControl;
import be.quanovik.homecontrol.views.actioncontrols.BlindsView;
import be.quanovik.homecontrol.views.actioncontrols.ClimateView;
import be.quanovik.homecontrol.views.actioncontrols.DimmerView;
import be.quanovik.homecontrol.views.actioncontrols.FanView;
import be.quanovik.homecontrol.views.actionviews.AbstractActionView;
import be.quanovik.homecontrol.views.actionviews.BlindsActionView;
import be.quanovik.homecontrol.views.actionviews.DefaultActionView;
import be.quanovik.homecontrol.views.actionviews.DimmerActionView;
import be.quanovik.homecontrol.views.actionviews.FanActionView;
import be.quanovik.homecontrol.views.actionviews.JalouzieActionView;
import be.quanovik.homecontrol.views.actionviews.PushActionView;
import be.quanovik.homecontrol.views.actionviews.ThermostatActionView;
import be.quanovik.homecontrol.views.actionviews.ThermostatHVACActionView;
import be.quanovik.homecontrol.views.actionviews.ToggleActionView;

import java.util.ArrayList;

/**
 * Shows the action items built from a cursor as rows that can be reordered by dragging. One shared
 * ListenerReceiver turns view callbacks into OnActionPerformedListener calls.
 */
public class ActionsAdapter extends MoveableAdapter implements MoveableListView.DragListener
{
    /**
     * Listener for receiving callbacks for doing more complex actions such as thermostat mode changes, HVAC mode changes, ...
     */
    public interface OnActionPerformedListener extends ActionControl.OnMoreOverflowClickListener
    {
        /**
         * Returns a clicked action view's item object so it can be used in the firing context.
         * @param actionItem        the tapped action
         */
        void onQuickActionTouched(AbstractActionItem actionItem);

        /**
         * Called when the HVAC mode has been changed in a mode spinner
         * @param hvac          the HVAC item which is being edited
         * @param position      HVAC position in the list
         * @param newMode       the new mode selected
         */
        void onThermostatHVACModeChanged(ThermostatHVAC hvac, int position, ThermostatHVAC.ThermostatHVACMode newMode);

        /**
         * Called when the thermostat mode has been changed in the thermostat spinner
         * @param thermostat    the thermostat which is being edited
         * @param position      thermostat position in list
         * @param newMode       the new mode selected
         */
        void onThermostatModeChanged(Thermostat thermostat, int position, Thermostat.ThermostatMode newMode);

        /**
         * Called when edit mode of HVAC has been clicked and we want to jump to editing screen
         * @param hvac          the HVAC item which is being edited
         */
        void onThermostatHVACEditClicked(ThermostatHVAC hvac);

        /**
         * Called when a thermostat's target temperature has been changed while using the
         * climate view.
         * @param thermostat        the thermostat which is being edited
         * @param position          the position in the list
         * @param newTemperature    the new temperature
         */
        void onThermostatValueChanged(Thermostat thermostat, int position, int newTemperature);

        /**
         * Called when a HVAC's target temperature has been changed while using the
         * climate view.
         * @param hvac              the HVAC which is being edited
         * @param position          the position in the list
         * @param newTemperature    the new temperature
         */
        void onThermostatHVACValueChanged(ThermostatHVAC hvac, int position, int newTemperature);

        /**
         * Called when a power action has been tapped
         * @param action        the action which has been tapped
         * @param on            true if the action should be on, false if we want to turn the action off
         */
        void onActionToggle(Action action, boolean on);

        /**
         * Called when the value of a fan action has been changed using the fan view
         * @param action            the fan action to be changed
         * @param percentage        the new value for the fan action
         */
        void onFanValueChanged(Action action, int percentage);

        /**
         * Called when the value of a dimmer action has been changed using the dimmer view
         * @param action            the dimmer action to be changed
         * @param percentage        the new value for the dimmer action
         */
        void onDimmerValueChanged(Action action, int percentage);

        /**
         * Callback for when a blinds action is controlled using the blinds view's up button
         * @param action            the action to be controlled
         */
        void onBlindsUp(Action action);

        /**
         * Callback for when a blinds action is controlled using the blinds view's down button
         * @param action            the action to be controlled
         */
        void onBlindsDown(Action action);

        /**
         * Callback for when a blinds action is paused
         * @param action            the action to be controlled
         */
        void onBlindsPause(Action action);

        /**
         * Callback for when a blinds action has reached its target
         * @param action            the action that has reached it's target
         */
        void onBlindsDone(Action action);
    }

    /**
     * Receiver instance which receives the callbacks from the views
     */
    private class ListenerReceiver implements View.OnClickListener, DimmerView.OnDimmerActionListener, BlindsView.OnBlindsValueChangedListener,
                                                FanView.OnFanValueChangedListener, AbstractActionView.OnQuickActionTouchListener, ActionControl.OnMoreOverflowClickListener,
                                                ClimateView.OnClimateViewValueChanged, AdapterView.OnItemSelectedListener
    {
        /**
         * A Handler created with no arguments binds to the Looper of the constructing thread, so
         * the adapter must be created on a thread with a Looper.
         */
        Handler dimmerHandler = new Handler();
        Handler fanHandler    = new Handler();

        /**
         * DELAY is fixed when the receiver is built: 500 ms in remote mode, 0 otherwise. A later
         * change of mode does not affect a receiver that already exists.
         */
        public final int DELAY;

        public ListenerReceiver()
        {

            final NikoNetworkManager networkManager = NikoNetworkManager.getInstance();

            if (networkManager.isInRemoteMode())
                DELAY = 500;
            else
                DELAY = 0;
        }

        @Override
        public void onBlindsDownTouched(final BlindsView view)
        {
            // The control's tag holds the row position set in bindView. The item is looked up when
            // the callback runs, not when the row was bound.
            final int position      = (int) view.getTag();
            final Action action    = (Action) getItem(position);

            if (onActionPerformedListener != null)
                onActionPerformedListener.onBlindsDown(action);
        }

        @Override
        public void onBlindsPauseTouched(final BlindsView view)
        {
            final int position      = (int) view.getTag();
            final Action action    = (Action) getItem(position);

            if (onActionPerformedListener != null)
                onActionPerformedListener.onBlindsPause(action);
        }

        @Override
        public void onBlindsUpTouched(final BlindsView view)
        {
            final int position      = (int) view.getTag();
            final Action action    = (Action) getItem(position);

            if (onActionPerformedListener != null)
                onActionPerformedListener.onBlindsUp(action);
        }

        @Override
        public void onBlindsDone(final BlindsView view)
        {
            final int position      = (int) view.getTag();
            final Action action    = (Action) getItem(position);

            if (onActionPerformedListener != null)
                onActionPerformedListener.onBlindsDone(action);
        }

        @Override
        public void onClick(View v)
        {
            // The action gets the inverse of the button's current checked state.
            NikoToggleButton toggleButton   = (NikoToggleButton) v;
            int position                    = (int) v.getTag();
            Action action                   = (Action) getItem(position);

            // If a button of a power action has been clicked, tell the activity.
            // (this does not mean that the action has effectively been toggled yet)
            if (onActionPerformedListener != null)
                onActionPerformedListener.onActionToggle(action, !toggleButton.isChecked());
        }

        @Override
        public void onDimmerValueChanged(final DimmerView view, final int percentage)
        {
            // Delay when connecting remotely
            dimmerHandler.removeCallbacksAndMessages(null);    // replaces the already scheduled task by this one so only the last one will be sent
            // Only the last value posted within DELAY reaches the listener, because each change
            // cancels the pending one. With DELAY 0 the post still waits for the next message loop
            // pass. The position and item are read when the runnable fires.
            dimmerHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    final int position   = (int) view.getTag();
                    final Action action = (Action) getItem(position);

                    // If the value has been changed, let the activity flow do something about it.
                    if ( onActionPerformedListener != null )
                        onActionPerformedListener.onDimmerValueChanged(action, percentage);
                }
            }, DELAY);
        }

        @Override
        public void onFanValueChanged(final FanView view, final int level)
        {
            // Delay when connecting remotely
            fanHandler.removeCallbacksAndMessages(null);    // replaces the already scheduled task by this one so only the last one will be sent
            fanHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    final int position  = (int) view.getTag();
                    final Action action = (Action) getItem(position);

                    // The callback is skipped when the level already equals the action's stored
                    // value. Dimmer changes have no such check.
                    if ((onActionPerformedListener != null) && (action.getValue() != level))
                    {
                        onActionPerformedListener.onFanValueChanged(action, level);
                    }
                }
            }, DELAY);
        }

        @Override
        public void onToggleFavoriteClicked(int position, boolean nowFavorite, AbstractActionView.ActionViewType type)
        {
            if (onActionPerformedListener != null)
                onActionPerformedListener.onToggleFavoriteClicked(position, nowFavorite, type);
        }

        @Override
        public void onRenameActionClicked(int position, AbstractActionView.ActionViewType type)
        {
            if ( onActionPerformedListener != null )
                onActionPerformedListener.onRenameActionClicked(position, type);
        }

        @Override
        public void onQuickActionTouched(int position)
        {
            // The item is looked up before the null check, so a bad position throws even with no
            // listener set.
            AbstractActionItem action = getItem(position);

            if (onActionPerformedListener != null)
                onActionPerformedListener.onQuickActionTouched(action);
        }

        @Override
        public void onClimateViewValueChanged(ClimateView climateView, int change)
        {
            // If the value has been changed, let the activity flow do something about it.
            int position = (int) climateView.getTag();

            // Items that are neither a Thermostat nor a ThermostatHVAC are ignored. The change is
            // passed on as the new temperature.
            if (getItem(position) instanceof Thermostat)
            {
                Thermostat thermostat = (Thermostat) getItem(position);
                if (onActionPerformedListener != null)
                    onActionPerformedListener.onThermostatValueChanged(thermostat, position, change);
            }
            else if (getItem(position) instanceof ThermostatHVAC)
            {
                ThermostatHVAC hvac = (ThermostatHVAC) getItem(position);
                if (onActionPerformedListener != null)
                    onActionPerformedListener.onThermostatHVACValueChanged(hvac, position, change);
            }
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            // The spinner's tag is this adapter's row position, and position is the index in the
            // spinner's own mode adapter. For a Thermostat row the mode adapter must hold
            // ThermostatModeItem objects; for an HVAC row it must hold ThermostatHVACModeItem
            // objects.
            int adapterPosition = (int) parent.getTag();

            if (getItem(adapterPosition) instanceof Thermostat)
            {
                Thermostat thermostat = (Thermostat)getItem(adapterPosition);
                ThermostatModeAdapter.ThermostatModeItem modeItem = (ThermostatModeAdapter.ThermostatModeItem)parent.getAdapter().getItem(position);
                Thermostat.ThermostatMode mode = modeItem.getMode();
                if ( onActionPerformedListener != null )
                    onActionPerformedListener.onThermostatModeChanged(thermostat, adapterPosition, mode);
            }
            else if (getItem(adapterPosition) instanceof ThermostatHVAC)
            {
                ThermostatHVAC hvac = (ThermostatHVAC) getItem(adapterPosition);
                ThermostatHVACModeAdapter.ThermostatHVACModeItem modeItem = (ThermostatHVACModeAdapter.ThermostatHVACModeItem) parent.getAdapter().getItem(position);
                ThermostatHVAC.ThermostatHVACMode mode = modeItem.getMode();
                if (onActionPerformedListener != null)
                    onActionPerformedListener.onThermostatHVACModeChanged(hvac, adapterPosition, mode);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {

        }
    }

    // **********************************************************************************************
    // region Members
    private final ArrayList<AbstractActionItem> items                    = new ArrayList<>();

    /** Instances */
    private    SparseArray<String>               locations;
    /**
     * Created with the adapter, so DELAY reflects the remote mode at that time.
     */
    private final ListenerReceiver               listenerReceiver        = new ListenerReceiver();

    /** Listeners */
    private OnActionPerformedListener              onActionPerformedListener;
    // endregion

    // **********************************************************************************************
    // region Getters and Setters

    public ArrayList<AbstractActionItem> getItems()
    {
        return items;
    }

    public OnActionPerformedListener getOnActionPerformedListener()
    {
        return onActionPerformedListener;
    }

    public void setOnActionPerformedListener(OnActionPerformedListener onActionPerformedListener)
    {
        this.onActionPerformedListener = onActionPerformedListener;
    }
    // endregion

    // **********************************************************************************************
    // region Default Methods

    public void swapItems(Cursor newCursor)
    {
        // Ignore new cursors while an item is being dragged
        if (newCursor == null || dragging)
            return;

        // A closed cursor leaves the list empty and still notifies.
        items.clear();
        if (!newCursor.isClosed() && newCursor.moveToFirst())
        {
            do
            {
                // Rows the factory cannot turn into an item (null) are dropped, so list positions
                // can differ from cursor positions.
                AbstractActionItem item = AbstractActionItem.constructAbstractActionItemFromCursor(newCursor);
                if ( item != null )
                    items.add(item);

            } while (newCursor.moveToNext());
        }
        // The cursor is neither kept nor closed here; its owner must close it.
        notifyDataSetChanged();
    }

    public void setLocations(SparseArray<String> locations)
    {
        this.locations = locations;
    }

    // endregion

    // **********************************************************************************************
    // region Inherited Methods
    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public int getViewTypeCount()
    {
        // One view type per Type value. Type.toInt() must return 0 up to count-1, or ListView's
        // recycler fails.
        return AbstractActionItem.Type.values().length;
    }

    @Override
    public int getItemViewType( int position )
    {
        AbstractActionItem item = getItem(position);
        return item.getType().toInt();
    }

    @Override
    public long getItemId(int position)
    {
        // Every row reports id 0, so ids cannot tell rows apart; callbacks use positions instead.
        return 0;
    }

    @Override
    public AbstractActionItem getItem(int position)
    {
        return items.get(position);
    }

    /**
     * The view class matches the item type. Recycled views are only reused for rows of the same
     * view type.
     */
    @Override
    protected View newView(int position, ViewGroup parent)
    {
        AbstractActionView view;
        AbstractActionItem item = getItem(position);
        Context context = parent.getContext();

        switch (item.getType())
        {
            case PUSH:
                view = new PushActionView(context);
                break;
            case TOGGLE:
                view = new ToggleActionView(context);
                break;
            case DIMMER:
                view = new DimmerActionView(context);
                break;
            case BLINDS:
                view = new BlindsActionView(context);
                break;
            case JALOUZIE:
                view = new JalouzieActionView(context);
                break;
            case FAN:
                view = new FanActionView(context);
                break;
            case THERMOSTAT:
                view = new ThermostatActionView(context);
                break;
            case THERMOSTATHVAC:
                view = new ThermostatHVACActionView(context);
                break;
            default:
                view = new DefaultActionView(context);
                break;
        }

        // Long presses are routed to this adapter.
        view.setOnLongClickListener(ActionsAdapter.this);
        return view;
    }

    @Override
    protected void bindView(int position, View view, Context context)
    {
        // Check if the view is of the correct type. If not return immediately.
        if (!(view instanceof AbstractActionView))
            return;

        // Views are recycled, so every field below must be set on each bind to clear state left by
        // a previous row.
        final AbstractActionItem item = getItem(position);
        AbstractActionView actionView = (AbstractActionView) view;

        // Dismiss popup
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            if ( actionView.getListPopupWindow() != null )
                actionView.getListPopupWindow().dismiss();
        }

        // Set Action Name
        actionView.getTextView().setText(item.getName());

        // Set position of action view in list since needed when doing an action performed callback.
        actionView.setPosition(position);

        // Set action Id of the action view item so it can be used in firing context.
        actionView.setActionId(item.getId());

        // Set the loading state
        actionView.setLoading(item.isSending());

        // Set quick action touch listener
        actionView.setOnQuickActionTouchListener(listenerReceiver);
        // Overflow actions (favorite, rename) are passed through unchanged with the row position.
        actionView.setOnMoreOverflowActionListener(listenerReceiver);

        // Add position as tag to the action control so we can retrieve it later
        actionView.getActionControl().setTag(position);

        // Set Location
        actionView.getTxtLocation().setVisibility(View.GONE);
        // The location text stays hidden when there is no map, no entry for the item's location,
        // or the lookup throws.
        if (locations != null)
        {
            try {
                String value = locations.get(item.getLocation(), null);
                if ( value != null )
                {
                    actionView.getTxtLocation().setText(value);
                    actionView.getTxtLocation().setVisibility(View.VISIBLE);
                }
            } catch (Exception e) { }
        }

        // Set correct type for the action view
        if (item instanceof Action)
            actionView.setType(AbstractActionView.ActionViewType.ACTION);
        else if (item instanceof Thermostat)
            actionView.setType(AbstractActionView.ActionViewType.THERMOSTAT);
        else if (item instanceof ThermostatHVAC)
            actionView.setType(AbstractActionView.ActionViewType.THERMOSTATHVAC);

        // Both the item type and the view class must match. On a mismatch the control is left
        // unbound.
        if (item.getType() == AbstractActionItem.Type.TOGGLE && actionView instanceof ToggleActionView)
        {
            bindView((ToggleActionView) actionView, context, (Action) item, position);
        }
        else if (item.getType() == AbstractActionItem.Type.PUSH && actionView instanceof PushActionView)
        {
            bindView((PushActionView) actionView, context, (Action) item, position);
        }
        else if (item.getType() == AbstractActionItem.Type.DIMMER && actionView instanceof DimmerActionView)
        {
            bindView((DimmerActionView) actionView, context, (Action) item, position);
            // Dimmer rows get their own new ListenerReceiver on every bind, replacing the shared
            // one set above. It has its own Handlers and reads the remote mode at bind time. The
            // override only calls super, so the behaviour is the same.
            actionView.setOnQuickActionTouchListener(new ListenerReceiver()
            {
                @Override
                public void onQuickActionTouched(int position)
                {
                    super.onQuickActionTouched(position);
                }
            });
        }
        else if ((item.getType() == AbstractActionItem.Type.BLINDS || item.getType() == AbstractActionItem.Type.JALOUZIE) && actionView instanceof BlindsActionView)
        {
            bindView((BlindsActionView) actionView, context, (Action) item, position);
        }
        else if (item.getType() == AbstractActionItem.Type.FAN && actionView instanceof FanActionView)
        {
            bindView((FanActionView) actionView, context, (Action) item, position);
        }
        else if (item.getType() == AbstractActionItem.Type.THERMOSTAT && actionView instanceof ThermostatActionView)
        {
            bindView((ThermostatActionView) actionView, context, (Thermostat) item, position);
        }
        else if (item.getType() == AbstractActionItem.Type.THERMOSTATHVAC && actionView instanceof ThermostatHVACActionView)
        {
            bindView((ThermostatHVACActionView) actionView, context, (ThermostatHVAC) item, position);
        }
    }

    private void bindView(final BlindsActionView actionView, Context context, final Action action, int position)
    {
        // The listener is detached while state is applied, so programmatic updates do not fire
        // blinds callbacks.
        BlindsAction.BlindsProperties blindsProperties = BlindsAction.getBlindsProperties(action);
        final BlindsView blindsView = actionView.getActionControl();

        // Disable Listener
        blindsView.setOnBlindsValueChangedListener(null);

        if (blindsProperties.moving)
        {
            if (blindsProperties.movingUp)
            {
                // A moving blind is animated from its start value and start time at the speed for
                // its direction, so the animation continues from where the movement began.
                blindsView.animateUp(blindsProperties.startValue, blindsProperties.startTime, blindsProperties.upspeed);
            }
            else
            {
                blindsView.animateDown(blindsProperties.startValue, blindsProperties.startTime, blindsProperties.downspeed);
            }
            blindsView.setState(BlindsView.State.ACTIVE_MOVING);
        }
        else
        {
            blindsView.stopAnimating();
            // A blind at rest shows its stored value and the up and down arrows.
            blindsView.setPercentageDelayed(action.getValue());
            blindsView.showUpDownArrows();
        }

        // Enable Listener
        blindsView.setOnBlindsValueChangedListener(listenerReceiver);
    }

    private void bindView(final DimmerActionView actionView, Context context, final Action action, int position)
    {
        // Setup the action view so that we can handle it.
        DimmerView dimmerView = actionView.getActionControl();

        // The listener is detached so setting the percentage does not echo back as a user change.
        dimmerView.setOnValueChangedListener(null);
        dimmerView.setPercentage(action.getValue());
        dimmerView.setOnValueChangedListener(listenerReceiver);
    }

    private void bindView(final ToggleActionView actionView, Context context, final Action action, int position)
    {
        ToggleButton toggleButton = actionView.getActionControl();
        toggleButton.setOnClickListener(null);
        // Values above 50 count as on. For example, 51 is checked and 50 is unchecked.
        toggleButton.setChecked(action.getValue() > 50);
        toggleButton.setOnClickListener(listenerReceiver);
    }

    private void bindView(final PushActionView actionView, Context context, final Action action, int position)
    {
        ToggleButton toggleButton = actionView.getActionControl();
        // Here the check-change listener is cleared, not the click listener. setOnClickListener
        // below replaces any previous one.
        toggleButton.setOnCheckedChangeListener(null);
        toggleButton.setChecked(action.getValue() > 50);
        toggleButton.setOnClickListener(listenerReceiver);
        actionView.setOnQuickActionTouchListener(listenerReceiver);
    }

    private void bindView(FanActionView fanActionView, Context context, Action action, int position)
    {
        FanView fanView = fanActionView.getActionControl();

        fanView.setOnFanValueChangedListener(null);
        fanView.setValue(action.getValue());
        fanView.setOnFanValueChangedListener(listenerReceiver);
    }

    private void bindView(ThermostatActionView thermostatActionView, Context context, Thermostat thermostat, int position)
    {
        ClimateView climateView = thermostatActionView.getActionControl();

        // The tag is set before the listener is attached, so a callback can find its row.
        climateView.setTag(position);
        climateView.setOnClimateViewValueChanged(null);
        climateView.setTargetCelcius(thermostat.getThermostatSetpoint());
        climateView.setCelcius(thermostat.getThermostatMeasured());
        climateView.setOnClimateViewValueChanged(listenerReceiver);
        climateView.setHVAC(false);

        NikoSpinner nikoSpinner = thermostatActionView.getSecondaryActionControl();
        // A nonzero overrule value marks the mode adapter as overruled. It is refreshed before the
        // selection is looked up.
        thermostatActionView.getModeAdapter().setOverruled(thermostat.getThermostatOverrule()!=0);
        thermostatActionView.getModeAdapter().notifyDataSetChanged();
        nikoSpinner.setTag(position);

        // The selection is applied before the item-selected listener is attached.
        int selection = thermostatActionView.getModeAdapter().getItemPosition(thermostat.getThermostatMode());
        nikoSpinner.initializeSelection(selection);
        nikoSpinner.setOnItemSelectedListener(listenerReceiver);
    }

    private void bindView(final ThermostatHVACActionView thermostatHVACActionView, final Context context, final ThermostatHVAC thermostatHVAC, final int position)
    {
        ClimateView climateView = thermostatHVACActionView.getActionControl();
        climateView.setHVAC(true);

        ImageView climateViewBlocked       = thermostatHVACActionView.getActionControlBlocked();
        final ImageView hvacModeChange     = thermostatHVACActionView.getSecondaryActionControl();

        View.OnClickListener editClickListener  =   new View.OnClickListener()
                                                    {
                                                        @Override
                                                        public void onClick(View v)
                                                        {
                                                            if (onActionPerformedListener != null)
                                                                onActionPerformedListener.onThermostatHVACEditClicked(thermostatHVAC);
                                                        }
                                                    };

        // show climate view: if power && !ecosave && !protect
        // show hvac status: if !power || protect || ecosave
        if ( thermostatHVAC.isThermostatHVACPower() && !thermostatHVAC.isThermostatHVACEcosave() && !thermostatHVAC.isThermostatHVACProtect() )
        {
            climateView.setTag(position);
            climateView.setAlwaysShowTemp(false);
            // A heating mode of 1 means heating; any other value means not heating.
            climateView.setHeating(thermostatHVAC.getThermostatHVACHeatingMode() == 1);
            climateView.setOnClimateViewValueChanged(null);
            climateView.setTargetCelcius(thermostatHVAC.getThermostatHVACSetpoint());
            climateView.setCelcius(thermostatHVAC.getThermostatHVACMeasured());
            climateView.setOnClimateViewValueChanged(listenerReceiver);

            climateView.setVisibility(thermostatHVAC.isSending()?View.GONE:View.VISIBLE);
            climateView.invalidate();
            hvacModeChange.setVisibility(thermostatHVAC.isSending() ? View.GONE : View.VISIBLE);
            climateViewBlocked.setVisibility(View.GONE);
        }
        else
        {
            climateView.setVisibility(View.GONE);
            hvacModeChange.setVisibility(View.GONE);

            climateViewBlocked.setVisibility(thermostatHVAC.isSending() ? View.GONE : View.VISIBLE);
            climateViewBlocked.setOnClickListener(editClickListener);

            // Icon priority is protect, then ecosave, then standby. Standby is the case where
            // power is off.
            if ( thermostatHVAC.isThermostatHVACProtect() )
                climateViewBlocked.setImageResource(R.drawable.ico_hvac_protect);
            else if ( thermostatHVAC.isThermostatHVACEcosave() )
                climateViewBlocked.setImageResource(R.drawable.ico_hvac_eco);
            else
                climateViewBlocked.setImageResource(R.drawable.ico_hvac_standby);
        }

        // The mode icon's tag and click handler are set even when it is hidden. Both the icon and
        // the blocked image open the edit screen.
        hvacModeChange.setTag(position);
        hvacModeChange.setImageResource(ResourceUtils.thermostatHVACModeIcon(thermostatHVAC.getThermostatHVACMode(), thermostatHVAC.getThermostatHVACOverrule()!=0));
        hvacModeChange.setOnClickListener(editClickListener);
    }

    @Override
    protected void moveItem(int originalPosition, int newPosition)
    {
        // newPosition is an index in the list after the item is removed. For example, moving 0 to
        // 2 in [A,B,C] gives [B,C,A].
        AbstractActionItem item = items.get(originalPosition);
        items.remove(item);
        items.add(newPosition, item);
    }
    // endregion

}
