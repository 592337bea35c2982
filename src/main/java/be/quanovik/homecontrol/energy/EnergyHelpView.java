/*
 * Builds the whole help layout in code: a title, a scrolling column of legend rows and a fixed
 * cancel button below it. Each legend row is a TextView with a left drawable, either an icon from
 * resources or a colour swatch, both sized to 32 dp. All sizes go through dp(), which uses the
 * density read once in the constructor. The cancel button only closes anything once the dialog has
 * attached a listener to it through getCancelButton.
 */
package be.quanovik.homecontrol.energy;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.energy.views.EnergyCancelButton;

/**
 * Content of the energy help dialog: what the icons and bar colours of the energy graphs mean,
 * and a cancel button that the dialog uses to close itself.
 */
public class EnergyHelpView extends LinearLayout {

    private static final int BACKGROUND_COLOR = 0xfffcffef;
    private static final int TEXT_COLOR = 0xff333333;
    private static final int ICON_SIZE_DP = 32;

    private final EnergyCancelButton cancelButton;
    /**
     * Screen density, read once; dp() turns every size in this view into pixels with it.
     */
    private final float density;

    public EnergyHelpView(Context context) {
        super(context);
        density = getResources().getDisplayMetrics().density;

        setOrientation(VERTICAL);
        setBackgroundColor(BACKGROUND_COLOR);
        int padding = dp(15);
        // 15 dp of padding on all four sides.
        setPadding(padding, padding, padding, padding);

        TextView title = new TextView(context);
        title.setText(R.string.energy);
        title.setTextColor(TEXT_COLOR);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        // The title spans the full width, with its natural height.
        addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // The rows scroll when the screen is too low; the button stays below them.
        LinearLayout rows = new LinearLayout(context);
        rows.setOrientation(VERTICAL);
        // Icon rows first, in a fixed order; each row pairs a drawable with a string resource.
        rows.addView(row(icon(R.drawable.energie_icon_stekker), R.string.energy_help_consumption));
        rows.addView(row(icon(R.drawable.energie_icon_zonnepanelen), R.string.energy_help_solar));
        rows.addView(row(icon(R.drawable.energie_icon_teller), R.string.energy_help_meter));
        rows.addView(row(icon(R.drawable.energie_icon_kost), R.string.energy_help_cost));
        rows.addView(row(icon(R.drawable.moon), R.string.energy_help_night));
        // The same colours as the bars of the history graphs.
        rows.addView(row(swatch(0xffd3d0c5), R.string.energy_help_previous));
        rows.addView(row(swatch(0xff7acf18), R.string.energy_help_lower));
        rows.addView(row(swatch(0xffef112c), R.string.energy_help_higher));
        rows.addView(row(swatch(0xff466db2), R.string.energy_help_yield));
        rows.addView(row(icon(R.drawable.left), R.string.energy_help_browse));
        // Only the rows scroll, so the title stays on top.
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(rows);
        // Height 0 with weight 1 gives the scroll view all height left after the title and the
        // button.
        LayoutParams scrollParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f);
        scrollParams.topMargin = dp(10);
        addView(scrollView, scrollParams);

        cancelButton = new EnergyCancelButton(context);
        cancelButton.setText(android.R.string.cancel);
        // The button measures to the size it is offered, so it gets its fixed size here.
        LayoutParams buttonParams = new LayoutParams(dp(81), dp(36));
        // The button sits on the right edge, 10 dp below the rows.
        buttonParams.gravity = Gravity.RIGHT;
        buttonParams.topMargin = dp(10);
        addView(cancelButton, buttonParams);
    }

    /**
     * The button that closes the dialog.
     */
    public View getCancelButton() {
        return cancelButton;
    }

    /**
     * The drawable sits left of the text with 10 dp between them and must already have bounds,
     * which icon() and swatch() set.
     */
    private TextView row(Drawable icon, int textResId) {
        TextView row = new TextView(getContext());
        row.setText(textResId);
        row.setTextColor(TEXT_COLOR);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setCompoundDrawables(icon, null, null, null);
        row.setCompoundDrawablePadding(dp(10));
        row.setPadding(0, dp(4), 0, dp(4));
        return row;
    }

    private Drawable icon(int resId) {
        Drawable icon = getResources().getDrawable(resId);
        // Every icon is scaled to a 32 dp square, whatever its own size.
        icon.setBounds(0, 0, dp(ICON_SIZE_DP), dp(ICON_SIZE_DP));
        return icon;
    }

    /**
     * Solid square of the given colour with the same size as the icons, so colour rows line up
     * with icon rows.
     */
    private Drawable swatch(int color) {
        ShapeDrawable swatch = new ShapeDrawable(new RectShape());
        swatch.getPaint().setColor(color);
        swatch.setBounds(0, 0, dp(ICON_SIZE_DP), dp(ICON_SIZE_DP));
        return swatch;
    }

    /**
     * Truncates: dp(15) at density 1.5 is 22 px, not 23.
     */
    private int dp(float value) {
        return (int) (value * density);
    }
}
