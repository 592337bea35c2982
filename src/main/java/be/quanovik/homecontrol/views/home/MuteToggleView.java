/*
 * An image button that toggles a stored ringtone-mute flag. The flag is read from the NACS shared
 * preferences on inflation and on each attach, then flipped and written back on every click. After
 * each change the icon switches between the plain note drawable and the crossed one.
 */
package be.quanovik.homecontrol.views.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.utils.ResourceUtils;

public class MuteToggleView extends ImageView implements View.OnClickListener {

    private boolean mIsMuted = false;

    //
    // CONSTRUCTORS
    //

    public MuteToggleView(final Context context) {
        super(context);
    }

    public MuteToggleView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    //
    // OVERRIDE PARENT BEHAVIOR
    //

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The state is read before reloadUI, so the first icon drawn matches the stored flag.
        refreshMutedState();

        setClickable(true);
        setOnClickListener(this);

        reloadUI();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Reading again on attach picks up any change written to the preference while this view
        // was detached.
        refreshMutedState();
        reloadUI();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    //
    // LISTENERS
    //

    @Override
    public void onClick(final View view) {
        // The flag flips in memory first; saving and redrawing both use the new value.
        mIsMuted = !mIsMuted;

        saveMutedState();

        reloadUI();
    }

    //
    // HELPER METHODS
    //

    private void reloadUI() {
        if (mIsMuted) {
            setImageResource(R.drawable.ico_settings_note_black_crossed);
        } else {
            setImageResource(R.drawable.ico_settings_note_black);
        }
    }

    private void refreshMutedState() {
        mIsMuted = ResourceUtils.getNacsSharedPreferences(getContext()).getBoolean("nacs_ringtone_muted", false);
    }

    private void saveMutedState() {
        // commit writes synchronously, so the value is stored before reloadUI runs.
        ResourceUtils.getNacsSharedPreferences(getContext()).edit().putBoolean("nacs_ringtone_muted", mIsMuted).commit();
    }

}
