/*
 * Abstract Android view holding the shared plumbing for energy history graphs: it pulls all data
 * through an EnergyHistoryListener, which holds three tariff series for the current period and
 * three for the previous one. Per-position and whole-period totals add the three series and clamp
 * values against the graph direction: inverted graphs keep only values at or below zero, normal
 * graphs only values at or above zero. getScale turns those totals into a Scale, which drawScale
 * then labels. drawTotalIconAndValue draws the header icon and the period total in the unit from
 * getUnit.
 */
package be.quanovik.homecontrol.energy.history;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.drawable.Drawable;
import android.view.View;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.energy.Scale;
import be.quanovik.homecontrol.energy.utils.Constants;
import be.quanovik.homecontrol.energy.utils.Constants.EnergyType;
import be.quanovik.homecontrol.energy.utils.Constants.GraphType;
import be.quanovik.homecontrol.energy.utils.CurrencyUtils;
import be.quanovik.homecontrol.energy.utils.NumberUtils;
import be.quanovik.homecontrol.models.EnergyChannel;

import java.util.Date;
import java.util.List;

public abstract class EnergyHistoryView extends View {

    /**
     * Sizes in density-independent pixels; the getters below turn them into whole pixels by
     * multiplying by display density and truncating, e.g. TOP_OFFSET at density 2.0 gives 100 px.
     */
    private static final float BOTTOM_OFFSET = 10.0f;
    private static final float BOTTOM_LABEL_HEIGHT = 30.0f;
    private static final float SCALE_WIDTH = 28.0f;
    private static final float TOP_OFFSET = 50.0f;
    private static final float LEFT_OFFSET = 10.0f;
    private static final float RIGHT_OFFSET = 10.0f;

    /**
     * Each tariff list is read as at least three inner series, indexed 0 to 2, each holding one
     * value per graph position; null entries are skipped wherever values are summed.
     */
    public interface EnergyHistoryListener {
        public List<List<Float>> getPreviousTariffs();
        public List<List<Float>> getCurrentTariffs();
        public EnergyChannel getChannel();
        public boolean isInverted();
        public Date getStartDate();
        public GraphType getGraphType();
        public boolean hasPrevious();
        public boolean hasNext();
    }

    private final EnergyHistoryListener listener;

    public EnergyHistoryView(Context context, EnergyHistoryListener listener) {
        super(context);
        if (listener == null) {
            throw new IllegalArgumentException("Listener cannot be null");
        }
        this.listener = listener;
        // Forces software rendering on API 11 and later, where layer types exist; older platforms
        // skip the call.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    public int getBottomLabelHeight() {
        return (int)(BOTTOM_LABEL_HEIGHT * getResources().getDisplayMetrics().density);
    }

    public int getBottomOffset() {
        return (int)(BOTTOM_OFFSET * getResources().getDisplayMetrics().density);
    }

    public int getLeftOffset() {
        return (int)(LEFT_OFFSET * getResources().getDisplayMetrics().density);
    }

    public int getRightOffset() {
        return (int)(RIGHT_OFFSET * getResources().getDisplayMetrics().density);
    }

    public int getScaleWidth() {
        return (int)(SCALE_WIDTH * getResources().getDisplayMetrics().density);
    }

    public int getTopOffset() {
        return (int)(TOP_OFFSET * getResources().getDisplayMetrics().density);
    }

    /**
     * Same rules as getTotal, applied to the previous period's tariffs.
     */
    private float getPreviousTotal() {
        float previousTotal = 0.0f;
        List<List<Float>> tarrifs = getPreviousTarrifs();
        boolean isInverted = isInverted();
        if (tarrifs != null && tarrifs.size() != 0) {
            // A non-empty outer list must hold at least three series, or get(i) throws
            // IndexOutOfBoundsException.
            for (int i = 0; i < 3; i++) {
                for (Float f : tarrifs.get(i)) {
                    if (f != null && !(!isInverted && f < 0.0f)) {
                        previousTotal += f;
                    }
                }
            }
            if (isInverted && previousTotal > 0.0f || !isInverted && previousTotal < 0.0f) {
                return 0.0f;
            }
            return previousTotal;
            }
        else {
            return 0.0f;
        }
    }
    
    private float getTotal() {
        float total = 0.0f;
        // Sums every value of the current period; in a normal graph negative values are dropped
        // before summing, while an inverted graph keeps all values and only clamps the final sum.
        List<List<Float>> tarrifs = getCurrentTariffs();
        boolean isInverted = isInverted();

        if (tarrifs != null && tarrifs.size() != 0) {
            for (int i = 0; i < 3; i++) {
                for (Float f : tarrifs.get(i)) {
                    if (f != null && (isInverted || !(f < 0.0f))) {
                        total += f;
                    }
                }
            } 
            // Clamping example: inverted values -3 and 5 sum to 2, which points the wrong way and
            // gives 0.
            if (isInverted && total > 0.0f || (!isInverted && total < 0.0f)) {
                return 0.0f;
            }
            return total;
        }
        else {
            return 0.0f;
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes exactly the size in each measure spec, whatever its mode, so an unspecified spec
        // can yield zero.
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    private int measureHeight(int measureSpec) {
        return MeasureSpec.getSize(measureSpec);
    }

    private int measureWidth(int measureSpec) {
        return MeasureSpec.getSize(measureSpec);
    }
    
    protected void clearCanvas(Canvas canvas) {
        Paint clearPaint = new Paint();
        // Fills the whole clip area with an opaque background colour, erasing earlier drawing.
        clearPaint.setColor(0xfffcffef);
        canvas.drawPaint(clearPaint);
    }
    
    protected void drawScale(Canvas canvas, int extraBottomOffset, Scale scale) {
     // Draw scale
        EnergyType energyType = EnergyType.values()[getEnergyType()];
        GraphType graphType = getGraphType();
        float density = getResources().getDisplayMetrics().density;
        
        int leftOffset = getLeftOffset();
        int bottomOffset = getBottomOffset();
        int topOffset = getTopOffset();
        int bottomLabelHeight = getBottomLabelHeight();

        int height = getHeight();
        // Vertical room left for bars once the header, bottom margin and bottom labels are
        // removed.
        int graphHeight = height - topOffset - bottomOffset - bottomLabelHeight;

        List<String> scaleLabels = scale.scaleLabels(energyType, graphType);
        
        Paint paint = new Paint();
        paint.setColor(0xff808080);
        paint.setAntiAlias(true);
        paint.setTextAlign(Align.LEFT);
        paint.setTextSize(14 * density);
        // Draw from bottom up
        float startY = height - (bottomOffset + bottomLabelHeight);
        for (int i = 0; i < scaleLabels.size(); i++) {
            String label = scaleLabels.get(i);
            // Spreads labels evenly from the bottom baseline to the top of the graph area, e.g.
            // five labels over 200 px land at offsets 0, 50, 100, 150 and 200.
            float labelYOffset = (i / (scaleLabels.size() - 1.0f)) * graphHeight;
            canvas.drawText(label, leftOffset, extraBottomOffset + startY - labelYOffset, paint);
        }
    }
    protected void drawTotalIconAndValue(Canvas canvas) {
        boolean isInverted = isInverted();
        int energyType = getEnergyType();
        GraphType graphType = getGraphType();
        String unit = getUnit();
        float density = getContext().getResources().getDisplayMetrics().density;
        
        // Draw the total
        Drawable totalIcon = null;
        // A consumption graph whose energy type is none of electricity, gas or water leaves
        // totalIcon null, so the energy type must be one of those three.
        if (graphType == GraphType.CONSUMPTION) {
            if (energyType == EnergyType.ELECTRICITY.ordinal() && !isInverted) {
                totalIcon = this.getResources().getDrawable(R.drawable.energie_icon_stekker);
            }
            else if (energyType == EnergyType.ELECTRICITY.ordinal() && isInverted) {
                totalIcon = this.getResources().getDrawable(R.drawable.energie_icon_zonnepanelen);
            } else if (energyType == EnergyType.GAS.ordinal() || energyType == EnergyType.WATER.ordinal()) {
                totalIcon = this.getResources().getDrawable(R.drawable.energie_icon_teller);
            }
        } else {
            totalIcon = this.getResources().getDrawable(R.drawable.energie_icon_kost);
        }
        // Horizontal bounds and bottom scale with density, but the top edge is a fixed -10 px.
        totalIcon.setBounds((int)(5*density), -10, (int)(65*density), (int)(50*density));
        totalIcon.draw(canvas);
        
        Paint paint2 = new Paint();
        paint2.setTextAlign(Align.LEFT);
        paint2.setTextSize(18 * density);
        paint2.setAntiAlias(true);
        paint2.setColor(0xff000000);

        float total = getTotal();
        float totalAbs = Math.abs(total);
        String totalString = null;
        // getUnit only returns "Wh", "dl" or the currency code, so one branch fills totalString.
        if (unit.equals("Wh")) {
            if (totalAbs < 1000) {
                // Picks the largest unit that keeps the magnitude under 1000, e.g. 2500 Wh is
                // shown via numberToString(2.5, 3) plus " kWh".
                totalString = NumberUtils.numberToString(total, 1) + " Wh";
            } else if (totalAbs < 1000 * 1000) {
                totalString = NumberUtils.numberToString(total / 1000 , 3) + " kWh";
            } else {
                totalString = NumberUtils.numberToString(total / 1000000.0f, 3) + " MWh";
            }
        } else if (unit.equals("dl")) {
            // Raw values in decilitres; 10000 dl make one cubic metre.
            totalString = NumberUtils.numberToString(total / 10000.0f , 2) + " m3";
        } else if (unit.equals(CurrencyUtils.getCurrencyCode(getContext()))) {
            // Cost values are stored at 10000 times the currency amount, e.g. 12345 is formatted
            // as 1.2345.
            totalString = CurrencyUtils.formatCurrency(getContext(), total * 0.0001f);
        }
        canvas.drawText(totalString, 60 * density, 28 * density, paint2);
    }
    
    protected List<List<Float>> getCurrentTariffs() {
        return listener.getCurrentTariffs();
    }
    protected int getEnergyType() {
        EnergyChannel channel = listener.getChannel();
        if (channel != null) {
            // An energy type as an EnergyType ordinal; with no channel the view behaves as
            // electricity.
            return channel.getEnergy();
        } 
        return EnergyType.ELECTRICITY.ordinal();
    }
    protected Date getStartDate() {
        return listener.getStartDate();
    }
    protected GraphType getGraphType() {
        return listener.getGraphType();
    }
    protected List<List<Float>> getPreviousTarrifs() {
        return listener.getPreviousTariffs();
    }
    protected boolean hasPrevious() {
        return listener.hasPrevious();
    }
    protected boolean hasNext() {
        return listener.hasNext();
    }
    protected Scale getScale(List<Scale> scales) {
        boolean isInverted = isInverted();
        GraphType graphType = getGraphType();
        
        // Both bounds start at zero, so the chosen range always includes zero even when every
        // value has the same sign.
        float min = 0;
        float max = 0;

        // previousCount returns 0 for a null previous list, which keeps
        // getPreviousTotalValueForPosition from being called on null here.
        for (int i = 0, l = previousCount(); i < l; i++) {
            float value = getPreviousTotalValueForPosition(i);
            if (value > max) {
                max = value;
            }
            if (value < min) {
                min = value;
            }
        }

        for (int i = 0, l = currentCount(); i < l; i++) {
            float value = getCurrentTotalValueForPosition(i);
            if (value > max) {
                max = value;
            }
            if (value < min) {
                min = value;
            }
        }

        if (graphType == GraphType.COST) {
            // Uses the same 0.0001 factor as the cost total, so the scale is picked in currency
            // units rather than raw values.
            min = min * 0.0001f;
            max = max * 0.0001f;
        }

        // If all values are zero, and we are an inverter, make sure we have something negative to make the default scale go down instead of up
        if (isInverted && min == 0 && max == 0) {
            min = -0.001f;
        }

        return Scale.pickScale(min, max, scales);
    }
    
    /**
     * Electricity consumption is counted in Wh and any other consumption in dl; every other graph
     * type falls to the currency code.
     */
    protected String getUnit() {
        String currencyCode = CurrencyUtils.getCurrencyCode(getContext());
        switch (listener.getGraphType()) {
            case CONSUMPTION:
                if (getEnergyType() == Constants.EnergyType.ELECTRICITY.ordinal()) {
                    return "Wh";
                }
                return "dl";
            default : 
                return currencyCode;
        }
    }
    
    protected boolean isInverted() {
        return listener.isInverted();
    }
    /**
     * Unlike getTotal, negative values are summed too before the direction clamp, e.g.
     * normal-graph values 5, -8 and 2 give -1 and then 0.
     */
    protected float getCurrentTotalValueForPosition(int pos) {
        List<List<Float>> tarrifsRaw = getCurrentTariffs();
        boolean isInverted = isInverted();
        
        float total = 0.0f;

        if (tarrifsRaw == null || tarrifsRaw.size() == 0) {
            return total;
        }
        
        for (int i = 0; i < 3; i++) {                   
            // Series may differ in length; a series shorter than pos adds nothing at that
            // position.
            if (tarrifsRaw.get(i).size() > pos) {
                Float f = tarrifsRaw.get(i).get(pos);
                if (f != null) {
                    total += f;
                }
            }
        }
        if (isInverted && total > 0 || !isInverted && total < 0) {
            return 0.0f;
        }
        return total;
    }
    
    /**
     * Number of graph positions: the length of the longest of the first three series, or 0 for a
     * null or empty list.
     */
    protected int currentCount() {
        List<List<Float>> tarrifsRaw = getCurrentTariffs();
        if (tarrifsRaw == null || tarrifsRaw.size() == 0) {
            return 0;
        }

        int longest = 0;
        for (int i = 0; i < 3; i++) {
            if (tarrifsRaw.size() > i) {
                if (tarrifsRaw.get(i).size() > longest) {
                    longest = tarrifsRaw.get(i).size();
                }
            }
        }
        return longest;
    }
    
    protected float getPreviousTotalValueForPosition(int pos) {
        float total = 0;
        // No null check here, so callers must ensure previous tariffs exist, as getScale does
        // through previousCount.
        List<List<Float>> tarrifsRaw = getPreviousTarrifs();
        boolean isInverted = isInverted();

        for (int i = 0; i < 3; i++) {                   
            // Check if we have this value
            if (tarrifsRaw.get(i).size() > pos) {
                Float f = tarrifsRaw.get(i).get(pos);
                if (f != null) {
                    total += f;
                }
            }
        }
        if (isInverted && total > 0 || !isInverted && total < 0) {
            return 0.0f;
        }
        return total;
    }
    
    protected int previousCount() {
        List<List<Float>> tarrifsRaw = getPreviousTarrifs();
        int longest = 0;
        for (int i = 0; i < 3; i++) {
            // Unlike currentCount, this also tolerates fewer than three series, counting only
            // those present.
            if (tarrifsRaw != null && tarrifsRaw.size() > i) {
                if (tarrifsRaw.get(i).size() > longest) {
                    longest = tarrifsRaw.get(i).size();
                }
            }
        }

        return longest;
    }
}
