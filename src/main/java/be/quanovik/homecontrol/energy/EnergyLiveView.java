/*
 * Draws, on every onDraw, a header with the channel's icon and its newest value, then a graph of
 * all values the presenter returns. The graph maps time to x, from the oldest value to now over at
 * least one minute, and power to y using the smallest fitting scale from a fixed list. The trace
 * runs flat from the last value to the right edge, and the area between the trace and zero is
 * filled. Sizes are in dp and are multiplied by the density on each draw.
 */
package be.quanovik.homecontrol.energy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.energy.utils.Constants;
import be.quanovik.homecontrol.energy.utils.NumberUtils;
import be.quanovik.homecontrol.models.EnergyChannel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Live graph of one channel: the newest value in the header (W, or kW above 1000 W) and a trace
 * of the recent values against time, up to now. Values come from the presenter on every draw;
 * EnergyLiveFragment asks for a redraw every second.
 */
public class EnergyLiveView extends View {

    /**
     * Margins and label sizes in dp; drawing multiplies them by the screen density.
     */
    private static final float TOP_OFFSET = 50.0f;
    private static final float BOTTOM_OFFSET = 10.0f;
    private static final float BOTTOM_LABEL_HEIGHT = 20.0f;
    private static final float LEFT_OFFSET = 10.0f;
    private static final float RIGHT_OFFSET = 10.0f;
    /**
     * Width of the column left of the plot that holds the y labels.
     */
    private static final float SCALE_WIDTH = 40.0f;

    /**
     * The time axis spans at least this long, so a few values don't fill the whole width.
     */
    private static final long MIN_TIME_SPAN = 60 * 1000L;

    /**
     * Candidate y scales in W, smallest first.
     */
    private static final List<Scale> scales = new ArrayList<>();
    static {
        // Each step becomes a Scale built with that step and 6; pickScale chooses among them in
        // this order.
        float[] steps = {10, 20, 50, 100, 200, 300, 400, 500, 600, 1000, 1500, 2000, 3000, 4000, 5000, 6000, 7000,
                10000, 20000, 30000};
        for (float step : steps) {
            scales.add(new Scale(step, 6));
        }
    }

    /**
     * Formats the two end times of the time axis in 24-hour form.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    private EnergyLivePresenter presenter;

    public EnergyLiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPresenter(EnergyLivePresenter presenter) {
        this.presenter = presenter;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(0xfffcffef);
        // Without a presenter or a channel only the background is drawn.
        if (presenter == null || presenter.getChannel() == null) {
            return;
        }
        EnergyChannel channel = presenter.getChannel();

        // Null entries are dropped, so header and graph see only real values, the newest last.
        List<LiveMeasurement> values = new ArrayList<>();
        for (LiveMeasurement measurement : presenter.getMeasurements()) {
            if (measurement != null) {
                values.add(measurement);
            }
        }

        // With no values the header still shows the channel's icon, without a number.
        drawHeader(canvas, channel, values.isEmpty() ? null : values.get(values.size() - 1));
        if (!values.isEmpty()) {
            drawGraph(canvas, values);
        }
    }

    private void drawHeader(Canvas canvas, EnergyChannel channel, LiveMeasurement last) {
        float density = getResources().getDisplayMetrics().density;

        // The same icons as the totals of the history graphs.
        int iconResId = 0;
        // Energy and type are compared as ordinals of the Constants enums; any other energy draws
        // no icon.
        if (channel.getEnergy() == Constants.EnergyType.ELECTRICITY.ordinal()) {
            iconResId = channel.getType() == Constants.EnergyMeterType.SOLAR_METER.ordinal()
                    ? R.drawable.energie_icon_zonnepanelen : R.drawable.energie_icon_stekker;
        } else if (channel.getEnergy() == Constants.EnergyType.GAS.ordinal()
                || channel.getEnergy() == Constants.EnergyType.WATER.ordinal()) {
            iconResId = R.drawable.energie_icon_teller;
        }
        if (iconResId != 0) {
            Drawable icon = getResources().getDrawable(iconResId);
            // The icon fills a 50 dp box from x = 5 dp, left of the value text at x = 60 dp.
            icon.setBounds((int) (5 * density), 0, (int) (55 * density), (int) (50 * density));
            icon.draw(canvas);
        }

        if (last == null) {
            return;
        }
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(0xff000000);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(18 * density);
        canvas.drawText(formatPower(last.getValue()), 60 * density, 32 * density, paint);
    }

    private void drawGraph(Canvas canvas, List<LiveMeasurement> values) {
        float density = getResources().getDisplayMetrics().density;
        // Plot rectangle in pixels, e.g. a width of 1080 px at density 3 gives left = 150 and
        // right = 1050.
        float left = (LEFT_OFFSET + SCALE_WIDTH) * density;
        float right = getWidth() - RIGHT_OFFSET * density;
        float top = TOP_OFFSET * density;
        float bottom = getHeight() - (BOTTOM_OFFSET + BOTTOM_LABEL_HEIGHT) * density;
        // A view too small for any plot shows only the header.
        if (right <= left || bottom <= top) {
            return;
        }

        // Time axis: from the oldest value to now, the last value held until now.
        LiveMeasurement first = values.get(0);
        LiveMeasurement last = values.get(values.size() - 1);
        // Now, or the last timestamp if that lies in the future.
        long endTime = Math.max(System.currentTimeMillis(), last.getTimestamp());
        // E.g. values starting 20 s ago give start = now − 60 s; values starting 5 min ago give
        // start = the first timestamp.
        long startTime = Math.min(first.getTimestamp(), endTime - MIN_TIME_SPAN);

        // Like the history graphs, the scale always spans zero.
        float min = 0;
        // Both bounds start at 0, e.g. values 300 to 800 give min 0 and max 800.
        float max = 0;
        for (LiveMeasurement measurement : values) {
            min = Math.min(min, measurement.getValue());
            max = Math.max(max, measurement.getValue());
        }
        Scale scale = Scale.pickScale(min, max, scales);
        // Labels are always made as electricity consumption, whatever the channel's energy type.
        List<String> labels = scale.scaleLabels(Constants.EnergyType.ELECTRICITY, Constants.GraphType.CONSUMPTION);

        // Grid lines and scale labels, bottom up.
        Paint gridPaint = new Paint();
        gridPaint.setColor(0xffd3d0c5);
        gridPaint.setStrokeWidth(0f);
        Paint labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setColor(0xff808080);
        labelPaint.setTextAlign(Paint.Align.LEFT);
        labelPaint.setTextSize(12 * density);
        for (int i = 0; i < labels.size(); i++) {
            // With n labels, label i sits i/(n−1) of the way up: the first on the bottom line, the
            // last on the top line.
            float y = bottom - (i / (labels.size() - 1.0f)) * (bottom - top);
            canvas.drawLine(left, y, right, y, gridPaint);
            // Labels go in the left column, 4 dp lower so they centre on their grid line.
            canvas.drawText(labels.get(i), LEFT_OFFSET * density, y + 4 * density, labelPaint);
        }
        // Scale labels are divided by 1000 from 1000 W up (Scale.scaleLabels).
        boolean kiloWatt = scale.maxValue() >= 1000 || Math.abs(scale.minValue()) >= 1000;
        // The unit sits above the top grid line.
        canvas.drawText(kiloWatt ? "kW" : "W", LEFT_OFFSET * density, top - 8 * density, labelPaint);

        // Trace, and the area between it and zero.
        Path trace = new Path();
        // After the loop x and y hold the last point, from which the trace runs flat to the right
        // edge, that is, to endTime.
        float x = 0;
        float y = 0;
        for (int i = 0; i < values.size(); i++) {
            LiveMeasurement measurement = values.get(i);
            x = toX(measurement.getTimestamp(), startTime, endTime, left, right);
            y = toY(measurement.getValue(), scale, top, bottom);
            if (i == 0) {
                trace.moveTo(x, y);
            } else {
                trace.lineTo(x, y);
            }
        }
        trace.lineTo(right, y);

        float zeroY = toY(0, scale, top, bottom);
        Path area = new Path(trace);
        area.lineTo(right, zeroY);
        // The area closes back to the first value's x on the zero line, so it covers only the span
        // that has data.
        area.lineTo(toX(first.getTimestamp(), startTime, endTime, left, right), zeroY);
        area.close();

        Paint areaPaint = new Paint();
        areaPaint.setAntiAlias(true);
        areaPaint.setStyle(Paint.Style.FILL);
        // Alpha 0x80 makes the fill half transparent, so grid lines show through it.
        areaPaint.setColor(0x807acf18);
        canvas.drawPath(area, areaPaint);

        Paint tracePaint = new Paint();
        tracePaint.setAntiAlias(true);
        tracePaint.setStyle(Paint.Style.STROKE);
        tracePaint.setStrokeWidth(2 * density);
        tracePaint.setColor(0xff50791f);
        // The trace is drawn after the area, so it stays on top of the fill.
        canvas.drawPath(trace, tracePaint);

        // Times of both ends of the time axis.
        float timeY = getHeight() - BOTTOM_OFFSET * density;
        labelPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(timeFormat.format(new Date(startTime)), left, timeY, labelPaint);
        labelPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(timeFormat.format(new Date(endTime)), right, timeY, labelPaint);
    }

    private static float toX(long timestamp, long startTime, long endTime, float left, float right) {
        // Linear map: a timestamp halfway between start and end lands in the middle. endTime −
        // startTime is at least MIN_TIME_SPAN, since startTime is never later than endTime − 60 s.
        return left + (float) (timestamp - startTime) / (endTime - startTime) * (right - left);
    }

    /**
     * Values outside the largest scale are drawn at its edge.
     */
    private static float toY(float value, Scale scale, float top, float bottom) {
        // Clamps first, then maps the scale's minimum to bottom and its maximum to top.
        float clamped = Math.max(scale.minValue(), Math.min(scale.maxValue(), value));
        return bottom - (clamped - scale.minValue()) / scale.range() * (bottom - top);
    }

    /**
     * Formats like the energy text of the touch panel: "850 W", "1.500 kW".
     */
    private static String formatPower(int value) {
        // Compares the magnitude, strictly above 1000: 1000 shows in W, while 1001 and −1500 show
        // in kW with three decimals.
        if (Math.abs(value) > 1000) {
            return NumberUtils.numberToString(value / 1000f, 3) + " kW";
        }
        return NumberUtils.numberToString(value, 0) + " W";
    }
}
