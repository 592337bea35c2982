/*
 * Displays one HVAC thermostat's power, fan speed, heating or cooling choice and program, and
 * turns taps on the screen into commands sent through the inherited command helpers. The caller
 * must hand in the thermostat with setThermostatHVAC before the view is built, because building
 * the view wires the listeners and draws straight from that object; setSource and setParent are
 * optional. Each tap changes the shared thermostatHVAC object and sends an
 * ExecuteThermostatHVACCommand. Cursor loader results for the same location and system then
 * replace that object by id and redraw every section. The loader is restarted whenever the command
 * service reports CONNECTED.
 */
package be.quanovik.homecontrol.fragments.control;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.commands.ExecuteThermostatHVACCommand;
import be.quanovik.homecontrol.commands.ListThermostatHVACCommand;
import be.quanovik.homecontrol.commandservice.service.AbstractCommandService;
import be.quanovik.homecontrol.contentproviders.ThermoStatsHVACContentProvider;
import be.quanovik.homecontrol.fragments.NavigationFragment;
import be.quanovik.homecontrol.models.ThermostatHVAC;

/**
 * Doubles as its own loader callback, so every restartLoader call in this class routes back to
 * onCreateLoader and onLoadFinished below.
 */
public class HVACActionFragment extends NavigationFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Only loader id this fragment accepts; onCreateLoader and onLoadFinished throw
     * IllegalArgumentException for any other id.
     */
    protected static final int LOADER_ACTIONS = 1;
    /**
     * Model shared by all click listeners and update methods; listeners change it in place, and
     * onLoadFinished swaps in a fresh instance with the same id.
     */
    private ThermostatHVAC thermostatHVAC;
    private View rootView;

    /**
     * Title text colours read from resources in onCreateView and applied by updatePower, so they
     * hold no useful value before the view exists.
     */
    private int mTitleColorEnabled;
    private int mTitleColorDisabled;

    /**
     * Picks the root background colour: Favorites gets favorites_bg, and Control or null passed to
     * setSource gets control_bg.
     */
    public enum Source {
        Control, Favorites
    }

    /**
     * Stays null unless setSource is called; onCreateView then leaves the layout's own background
     * untouched.
     */
    private Source mSrc;

    /**
     * Fragment restored by the back button; when null, the back button pops the back stack
     * instead.
     */
    private Fragment parent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Cached before updateView runs below, because updatePower needs both colours.
        mTitleColorEnabled = getResources().getColor(R.color.hvac_title);
        mTitleColorDisabled = getResources().getColor(R.color.hvac_title_disabled);

        rootView = inflater.inflate(R.layout.dialog_hvac, container, false);

        // Listener wiring and the first draw both dereference thermostatHVAC, so setThermostatHVAC
        // must already have been called at this point.
        activateButtons();
        updateView();
        // Reloads the thermostat rows; onLoadFinished redraws once the row with this thermostat's
        // id arrives.
        getLoaderManager().restartLoader(LOADER_ACTIONS, null, this);
        startCommandForResult(14, ListThermostatHVACCommand.class);

        // Repeats setSource's colouring for a source set before the view existed; setSource alone
        // could not apply it then, because rootView was still null.
        if(mSrc != null) {
            if(mSrc == Source.Favorites) {
                rootView.setBackgroundColor(getResources().getColor(R.color.favorites_bg));
            }
            else
            {
                rootView.setBackgroundColor(getResources().getColor(R.color.control_bg));
            }
        }

        // On screens where is_wide is false the back button is hidden, but activateButtons has
        // already given it a listener.
        if (!getResources().getBoolean(R.bool.is_wide))
        {
            rootView.findViewById(R.id.hvac_back).setVisibility(View.GONE);
        }

        return rootView;
    }


    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Can be called before or after the view is created; the background changes now only if
     * rootView exists, otherwise onCreateView applies it.
     */
    public void setSource(Source src) {
        mSrc = src;
        if(rootView != null) {
            if(mSrc == Source.Favorites) {
                rootView.setBackgroundColor(getResources().getColor(R.color.favorites_bg));
            }
            else
            {
                rootView.setBackgroundColor(getResources().getColor(R.color.control_bg));
            }
        }
    }

    /**
     * Must run before onCreateView, and the object passed in is changed in place by the click
     * listeners.
     */
    public void setThermostatHVAC(ThermostatHVAC thermostatHVAC) {
        this.thermostatHVAC = thermostatHVAC;
    }

    public void setParent(Fragment fragment) {
        parent = fragment;
    }

    /**
     * Every listener edits the model and calls itemIsUpdated, which only sends a command; within
     * this class the screen is redrawn by updateView from onCreateView and onLoadFinished, not by
     * the listeners.
     */
    private void activateButtons() {
        rootView.findViewById(R.id.btn_dialog_power).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Power toggling is ignored while eco-save or protect is active, matching
                // updateModus, which hides the controls in those states.
                if (thermostatHVAC.isThermostatHVACEcosave() || thermostatHVAC.isThermostatHVACProtect())
                    return;

                thermostatHVAC.setThermostatHVACPower(!thermostatHVAC.isThermostatHVACPower());
                itemIsUpdated();
            }
        });

        // One listener serves all three fan cards, told apart by comparing the clicked view with
        // each card; taps are ignored while power is off.
        OnClickListener fanClickListener = new OnClickListener() {
            @SuppressWarnings("rawtypes")
            public void onClick(View v) {
                if (!thermostatHVAC.isThermostatHVACPower())
                    return;

                thermostatHVAC.getThermostatHVACFanSpeed();

                // Slow, medium and fast map to speeds 1, 2 and 3, the same values updateFanSpeed
                // checks; a view matching none of them still sends the unchanged model.
                if (v.equals(rootView.findViewById(R.id.layout_hvac_fan_slow))) {
                    thermostatHVAC.setThermostatHVACFanSpeed(1);
                } else if (v.equals(rootView.findViewById(R.id.layout_hvac_fan_medium))) {
                    thermostatHVAC.setThermostatHVACFanSpeed(2);
                } else if (v.equals(rootView.findViewById(R.id.layout_hvac_fan_fast))
                        ) {
                    thermostatHVAC.setThermostatHVACFanSpeed(3);
                }
                itemIsUpdated();
            }
        };
        rootView.findViewById(R.id.layout_hvac_fan_slow).setOnClickListener(fanClickListener);
        rootView.findViewById(R.id.layout_hvac_fan_medium).setOnClickListener(fanClickListener);
        rootView.findViewById(R.id.layout_hvac_fan_fast).setOnClickListener(fanClickListener);

        // One listener for the five program cards; card mode_N sets the mode built by fromInt(N),
        // so mode_3 becomes fromInt(3).
        OnClickListener modeClickListener = new OnClickListener() {
            @SuppressWarnings("rawtypes")
            public void onClick(View v) {
                if (!thermostatHVAC.isThermostatHVACPower())
                    return;

                thermostatHVAC.getThermostatHVACMode().toInt();
                if (v.equals(rootView.findViewById(R.id.layout_hvac_mode_0))) {
                    thermostatHVAC.setThermostatHVACMode(ThermostatHVAC.ThermostatHVACMode.fromInt(0));
                } else if (v.equals(rootView.findViewById(R.id.layout_hvac_mode_1))) {
                    thermostatHVAC.setThermostatHVACMode(ThermostatHVAC.ThermostatHVACMode.fromInt(1));
                } else if (v.equals(rootView.findViewById(R.id.layout_hvac_mode_2))) {
                    thermostatHVAC.setThermostatHVACMode(ThermostatHVAC.ThermostatHVACMode.fromInt(2));
                } else if (v.equals(rootView.findViewById(R.id.layout_hvac_mode_3))) {
                    thermostatHVAC.setThermostatHVACMode(ThermostatHVAC.ThermostatHVACMode.fromInt(3));
                } else if (v.equals(rootView.findViewById(R.id.layout_hvac_mode_4))) {
                    thermostatHVAC.setThermostatHVACMode(ThermostatHVAC.ThermostatHVACMode.fromInt(4));
                }
                itemIsUpdated();
            }
        };
        rootView.findViewById(R.id.layout_hvac_mode_0).setOnClickListener(modeClickListener);
        rootView.findViewById(R.id.layout_hvac_mode_1).setOnClickListener(modeClickListener);
        rootView.findViewById(R.id.layout_hvac_mode_2).setOnClickListener(modeClickListener);
        rootView.findViewById(R.id.layout_hvac_mode_3).setOnClickListener(modeClickListener);
        rootView.findViewById(R.id.layout_hvac_mode_4).setOnClickListener(modeClickListener);

        // Heating maps to heating mode 1 and cooling to 2, the values updateHeat compares against.
        OnClickListener heatClickListener = new OnClickListener() {
            @SuppressWarnings("rawtypes")
            public void onClick(View v) {
                if (!thermostatHVAC.isThermostatHVACPower())
                    return;

                thermostatHVAC.getThermostatHVACHeatingMode();
                if (v.equals(rootView.findViewById(R.id.layout_hvac_heat_heating))) {
                    thermostatHVAC.setThermostatHVACHeatingMode(1);
                } else if (v.equals(rootView.findViewById(R.id.layout_hvac_heat_cooling))) {
                    thermostatHVAC.setThermostatHVACHeatingMode(2);
                }
                itemIsUpdated();
            }
        };
        rootView.findViewById(R.id.layout_hvac_heat_heating).setOnClickListener(heatClickListener);
        rootView.findViewById(R.id.layout_hvac_heat_cooling).setOnClickListener(heatClickListener);

        // With a parent, that fragment replaces the contents of framelayout_actions under the
        // ActionsFragment tag; without one, the activity's back stack is popped.
        View backButton = rootView.findViewById(R.id.hvac_back);
        backButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (parent != null)
                {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.framelayout_actions, parent, ActionsFragment.class.getSimpleName());
                    ft.commit();
                }
                else
                    getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Redraws every section from the current model; each part reads thermostatHVAC, so it must not
     * be null here.
     */
    private void updateView() {
        updateModus();
        updatePower();
        updateFanSpeed();
        updateHeat();
        updateProgram();
    }

    @SuppressWarnings("rawtypes")
    private void updateModus() {

        int textResource;
        // Protect is checked before eco-save, and both before power, so a thermostat flagged
        // protect and eco-save at once shows the protect text and icon; on and off share the same
        // status icon.
        if (thermostatHVAC.isThermostatHVACProtect())
        {
            textResource = R.string.hvac_modus_protect;
            ((ImageView) rootView
                    .findViewById(R.id.toggle_hvac_power))
                    .setImageResource(R.drawable.ico_hvac_settings_protect);
        }
        else if (thermostatHVAC.isThermostatHVACEcosave())
        {
            textResource = R.string.hvac_modus_eco;
            ((ImageView) rootView
                    .findViewById(R.id.toggle_hvac_power))
                    .setImageResource(R.drawable.ico_hvac_settings_eco);
        }
        else if (thermostatHVAC.isThermostatHVACPower())
        {
            textResource = R.string.hvac_modus_on;
            ((ImageView) rootView
                    .findViewById(R.id.toggle_hvac_power))
                    .setImageResource(R.drawable.ico_hvac_settings_status);
        }
        else
        {
            ((ImageView) rootView
                    .findViewById(R.id.toggle_hvac_power))
                    .setImageResource(R.drawable.ico_hvac_settings_status);
            textResource = R.string.hvac_modus_off;
        }

        // Eco-save or protect shows the explanation text and hides the whole control layout;
        // otherwise the reverse.
        rootView.findViewById(R.id.txt_hvac_ecoprotect).setVisibility(thermostatHVAC.isThermostatHVACEcosave() || thermostatHVAC.isThermostatHVACProtect() ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.layout_control).setVisibility(thermostatHVAC.isThermostatHVACEcosave() || thermostatHVAC.isThermostatHVACProtect() ? View.GONE : View.VISIBLE);
        ((TextView)rootView.findViewById(R.id.txt_hvac_modus)).setText(textResource);
    }

    /**
     * Greys out every card, title and icon when power is off, without touching which option is
     * selected.
     */
    @SuppressWarnings("rawtypes")
    private void updatePower() {
        boolean isEnabled = thermostatHVAC.isThermostatHVACPower();
        // Middle cards (medium fan, programs 1 to 3) switch a plain background colour, while the
        // first and last card of each group switch top and bottom drawables below.
        rootView.findViewById(R.id.layout_hvac_fan_medium)
                .setBackgroundColor(
                        isEnabled ? getResources().getColor(R.color.card_bgcolor) :
                                getResources().getColor(R.color.card_bgcolor_inactive));
        rootView.findViewById(R.id.layout_hvac_mode_1)
                .setBackgroundColor(
                        isEnabled ? getResources().getColor(R.color.card_bgcolor) :
                                getResources().getColor(R.color.card_bgcolor_inactive));
        rootView.findViewById(R.id.layout_hvac_mode_2)
                .setBackgroundColor(
                        isEnabled ? getResources().getColor(R.color.card_bgcolor) :
                                getResources().getColor(R.color.card_bgcolor_inactive));
        rootView.findViewById(R.id.layout_hvac_mode_3)
                .setBackgroundColor(
                        isEnabled ? getResources().getColor(R.color.card_bgcolor) :
                                getResources().getColor(R.color.card_bgcolor_inactive));

        ((TextView) rootView.findViewById(R.id.title_hvac_fan)).setTextColor(isEnabled ? mTitleColorEnabled : mTitleColorDisabled);
        ((TextView) rootView.findViewById(R.id.title_hvac_heat)).setTextColor(isEnabled ? mTitleColorEnabled : mTitleColorDisabled);
        ((TextView) rootView.findViewById(R.id.title_hvac_program)).setTextColor(isEnabled ? mTitleColorEnabled : mTitleColorDisabled);

        rootView.findViewById(R.id.layout_hvac_fan_slow)
                .setBackgroundResource(isEnabled ? R.drawable.card_bg_top :
                                R.drawable.card_bg_top_inactive);
        rootView.findViewById(R.id.layout_hvac_heat_heating)
                .setBackgroundResource(isEnabled ? R.drawable.card_bg_top :
                                R.drawable.card_bg_top_inactive);
        rootView.findViewById(R.id.layout_hvac_mode_0)
                .setBackgroundResource(isEnabled ? R.drawable.card_bg_top :
                                R.drawable.card_bg_top_inactive);
        rootView.findViewById(R.id.layout_hvac_fan_fast)
                .setBackgroundResource(isEnabled ? R.drawable.card_bg_bottom :
                                R.drawable.card_bg_bottom_inactive);
        rootView.findViewById(R.id.layout_hvac_heat_cooling)
                .setBackgroundResource(isEnabled ? R.drawable.card_bg_bottom :
                                R.drawable.card_bg_bottom_inactive);
        rootView.findViewById(R.id.layout_hvac_mode_4)
                .setBackgroundResource(isEnabled ? R.drawable.card_bg_bottom :
                                R.drawable.card_bg_bottom_inactive);


        // From Honeycomb onward View.setAlpha takes a float; older releases use ImageView.setAlpha
        // with 0 to 255, so 0.2f becomes 51 because 0.2 × 255 = 51.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            float alpha = isEnabled ? 1.0f : 0.2f;
            rootView.findViewById(R.id.img_hvac_fan_slow).setAlpha(alpha);
            rootView.findViewById(R.id.img_hvac_fan_medium).setAlpha(alpha);
            rootView.findViewById(R.id.img_hvac_fan_fast).setAlpha(alpha);
            rootView.findViewById(R.id.img_hvac_heat_heating).setAlpha(alpha);
            rootView.findViewById(R.id.img_hvac_heat_cooling).setAlpha(alpha);
            rootView.findViewById(R.id.img_hvac_mode_0).setAlpha(alpha);
            rootView.findViewById(R.id.img_hvac_mode_1).setAlpha(alpha);
            rootView.findViewById(R.id.img_hvac_mode_2).setAlpha(alpha);
            rootView.findViewById(R.id.img_hvac_mode_3).setAlpha(alpha);
            rootView.findViewById(R.id.img_hvac_mode_4).setAlpha(alpha);
        } else {
            int alpha = isEnabled ? 255 : 51;
            ((ImageView) rootView.findViewById(R.id.img_hvac_fan_slow)).setAlpha(alpha);
            ((ImageView) rootView.findViewById(R.id.img_hvac_fan_medium)).setAlpha(alpha);
            ((ImageView) rootView.findViewById(R.id.img_hvac_fan_fast)).setAlpha(alpha);
            ((ImageView) rootView.findViewById(R.id.img_hvac_heat_heating)).setAlpha(alpha);
            ((ImageView) rootView.findViewById(R.id.img_hvac_heat_cooling)).setAlpha(alpha);
            ((ImageView) rootView.findViewById(R.id.img_hvac_mode_0)).setAlpha(alpha);
            ((ImageView) rootView.findViewById(R.id.img_hvac_mode_1)).setAlpha(alpha);
            ((ImageView) rootView.findViewById(R.id.img_hvac_mode_2)).setAlpha(alpha);
            ((ImageView) rootView.findViewById(R.id.img_hvac_mode_3)).setAlpha(alpha);
            ((ImageView) rootView.findViewById(R.id.img_hvac_mode_4)).setAlpha(alpha);
        }
    }

    /**
     * The marker for a fan speed shows only with power on and a matching value, so speed 2 with
     * power off hides all three markers; INVISIBLE keeps their layout space.
     */
    @SuppressWarnings("rawtypes")
    private void updateFanSpeed() {
        boolean isEnabled = thermostatHVAC.isThermostatHVACPower();
        int fan = thermostatHVAC.getThermostatHVACFanSpeed();

        rootView.findViewById(R.id.toggle_hvac_fan_slow).setVisibility((isEnabled && fan == 1) ? View.VISIBLE : View.INVISIBLE);
        rootView.findViewById(R.id.toggle_hvac_fan_medium).setVisibility((isEnabled && fan == 2) ? View.VISIBLE : View.INVISIBLE);
        rootView.findViewById(R.id.toggle_hvac_fan_fast).setVisibility((isEnabled && fan == 3) ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Same rule as the fan markers: heat mode 1 shows the heating marker and 2 the cooling marker,
     * and only while power is on.
     */
    @SuppressWarnings("rawtypes")
    private void updateHeat() {
        boolean isEnabled = thermostatHVAC.isThermostatHVACPower();
        int heat = thermostatHVAC.getThermostatHVACHeatingMode();
        rootView.findViewById(R.id.toggle_hvac_heat_heating).setVisibility((isEnabled && heat == 1) ? View.VISIBLE : View.INVISIBLE);
        rootView.findViewById(R.id.toggle_hvac_heat_cooling).setVisibility((isEnabled && heat == 2)? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Marks the active program card, using the mode's integer from toInt to pick one of the five
     * toggles.
     */
    @SuppressWarnings("rawtypes")
    private void updateProgram() {
        boolean isEnabled = thermostatHVAC.isThermostatHVACPower();
        int mode = thermostatHVAC.getThermostatHVACMode().toInt();
        // an active overrule means no program is selected
        if (thermostatHVAC.getThermostatHVACOverrule() != 0) {
            // -1 matches no toggle from 0 to 4, so mode 2 with a nonzero overrule hides all five
            // program markers.
            mode = -1;
        }

        rootView.findViewById(R.id.toggle_hvac_mode_0).setVisibility((isEnabled && mode == 0) ? View.VISIBLE : View.INVISIBLE);
        rootView.findViewById(R.id.toggle_hvac_mode_1).setVisibility((isEnabled && mode == 1) ? View.VISIBLE : View.INVISIBLE);
        rootView.findViewById(R.id.toggle_hvac_mode_2).setVisibility((isEnabled && mode == 2) ? View.VISIBLE : View.INVISIBLE);
        rootView.findViewById(R.id.toggle_hvac_mode_3).setVisibility((isEnabled && mode == 3) ? View.VISIBLE : View.INVISIBLE);
        rootView.findViewById(R.id.toggle_hvac_mode_4).setVisibility((isEnabled && mode == 4) ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Does nothing without a model; otherwise builds one bundle from the id, the model and its
     * mode and passes it as both bundle arguments.
     */
    private void itemIsUpdated() {

        if (thermostatHVAC == null)
            return;

        Bundle bundle = ExecuteThermostatHVACCommand.createThermostatHVACBundle(thermostatHVAC.getId(), thermostatHVAC, thermostatHVAC.getThermostatHVACMode());
        startCommandForResult(15, ExecuteThermostatHVACCommand.class, bundle, bundle);
    }

    /**
     * After the command service reconnects, the loader restarts so the shown state is read again
     * from the content provider.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public void onCommandServiceStatusChanged(
            Class<? extends AbstractCommandService> service,
            AbstractCommandService.Status status) {
        super.onCommandServiceStatusChanged(service, status);
        if (status == AbstractCommandService.Status.CONNECTED) {
            getLoaderManager().restartLoader(LOADER_ACTIONS, null, this);
        }
    }

    /**
     * Returns null when no thermostat is set, because the query needs its location.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (thermostatHVAC != null) {
            Uri action;
            String[] selectionArguments;

            CursorLoader loader = null;
            switch (id) {
                case LOADER_ACTIONS:
                    action = ThermoStatsHVACContentProvider.CONTENT_URI;
                    // Filters rows by this thermostat's location and by getSystem(), sorted by the
                    // sequence column; the matching row is picked by id in onLoadFinished.
                    selectionArguments = new String[] {
                            String.valueOf(thermostatHVAC.getLocation()),
                            getSystem() };
                    loader = new CursorLoader(getActivity(), action, null,
                            "location = ? AND system = ?", selectionArguments,
                            "sequence");
                    break;
                default:
                    throw new IllegalArgumentException(
                            "This is not a correct loader.");
            }

            return loader;
        }
        return null;
    }

    /**
     * The id check runs first so an unexpected loader fails before its cursor is read.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LOADER_ACTIONS:
                break;
            default:
                throw new IllegalArgumentException(
                        "This is not a correct loader.");
        }
        // An empty cursor makes moveToFirst false, leaving the current model and screen unchanged.
        if (data.moveToFirst()) {
            do {
                ThermostatHVAC thermostatHVACTmp = new ThermostatHVAC();
                thermostatHVACTmp.constructFromCursor(data);
                // Each row is built into a temporary object and kept only if its id equals the
                // current model's; a match replaces the model and redraws at once.
                if (thermostatHVACTmp.getId() == thermostatHVAC.getId()) {
                    thermostatHVAC = thermostatHVACTmp;
                    updateView();
                }
            } while (data.moveToNext());
        }
    }

    /**
     * The model was copied out of the cursor, so there is no cursor reference to drop here.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

}
