package be.quanovik.homecontrol.energy;

import be.quanovik.homecontrol.energy.utils.Constants;
import be.quanovik.homecontrol.energy.utils.NumberUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Generate a non-logarithmic value scale for a plot
 */
public class Scale {
    /**
     * These fields are package-visible, and pickScale rewrites offset on every scale it examines.
     */
    float stepValue;    // the value between two scale-steps
    int numberOfValues; // the number of scale-steps
    float offset;       // a shift of the scale, uses multiple of stepvalue

    public Scale(float stepValue, int numberOfValues) {
        this.stepValue = stepValue;
        this.numberOfValues = numberOfValues;
        offset = 0;
    }

    /**
     * This is the top tick value. With stepValue 100, 6 values and offset -2, min is -200, max is
     * 300 and range is 500.
     */
    public float maxValue() {
        return stepValue * ((numberOfValues - 1) + offset);
    }

    public float minValue() {
        return stepValue * offset;
    }

    /**
     * This is the span from the lowest to the highest tick, and it does not depend on offset.
     */
    public float range() {
        return stepValue * (numberOfValues - 1);
    }

    /**
     * The value is a tick index, not a data value: tick i shows stepValue * (i + offset) /
     * divisor. Smaller magnitudes get more decimals.
     */
    String wattLabel(float value, float divisor) {
        float n = (value * stepValue + stepValue * offset) / divisor;
        String s;

        if (n == 0) s = "  0";
        else if (Math.abs(n) < 1) s = NumberUtils.numberToString(new Float(n), 2);
        else if (Math.abs(n) < 10) s = NumberUtils.numberToString(new Float(n), 1);
        else s = NumberUtils.numberToString(new Float(n), 0);

        return s;
    }

    String euroLabel(float value) {
        float n = (value * stepValue + stepValue * offset);
        String s;

        if (n == 0) s = "  0";
        else if (Math.abs(n) < 1) s = NumberUtils.numberToString(new Float(n), 2);
        else if (Math.abs(n) < 10) s = NumberUtils.numberToString(new Float(n), 1);
        else s = NumberUtils.numberToString(new Float(n), 0);

        return s;
    }

    /**
     * This works like wattLabel, with a third decimal below 0.1.
     */
    String m3Label(float value, float divisor) {
        float n = (value * stepValue + stepValue * offset) / divisor;
        String s;

        if (n == 0) s = "  0";
        else if (Math.abs(n) < 0.1) s = NumberUtils.numberToString(new Float(n), 3);
        else if (Math.abs(n) < 1) s = NumberUtils.numberToString(new Float(n), 2);
        else if (Math.abs(n) < 10) s = NumberUtils.numberToString(new Float(n), 1);
        else s = NumberUtils.numberToString(new Float(n), 0);
        return s;
    }


    /**
     * Given the energy type and the graph type, generate the ticks text
     */
    public List<String> scaleLabels(Constants.EnergyType type, Constants.GraphType graphType) {
        List<String> ret = new ArrayList<>();

        // Cost labels never use a unit divider. Types other than electricity, gas and water get an
        // empty list.
        if (graphType == Constants.GraphType.COST) {
            for (int i = 0; i < numberOfValues; i++) {
                ret.add(euroLabel(i));
            }
            // return now, we have the cost as values and not the usage...
            return ret;
        }
        if (type == Constants.EnergyType.ELECTRICITY) {
            int divider = 1;
            // The divider follows the larger of max and |min|: 600000 or more shows in millions,
            // 1000 or more in thousands, so a 2000 tick reads as 2.
            if (maxValue() >= 600000 || Math.abs(minValue()) >= 600000) divider = 1000000;
            else if (maxValue() >= 1000 || Math.abs(minValue()) >= 1000) divider = 1000;
            for (int i = 0; i < numberOfValues; i++) {
                ret.add(wattLabel(i, divider));
            }
        } else if (type == Constants.EnergyType.GAS || type == Constants.EnergyType.WATER) {
            // Gas and water always divide by 10000, whatever the scale size.
            int divider = 10000;
            for (int i = 0; i < numberOfValues; i++) {
                ret.add(m3Label(i, divider));
            }

        }

        return ret;
    }

    /**
     * True only if the scale covers minValue to maxValue and the data spans at least 30% of its
     * range.
     */
    boolean isFitForFor(float minValue, float maxValue) {
        boolean ret = true;
        if (maxValue() < maxValue) ret = false;
        else if (minValue() > minValue) ret = false;
        else {
            // give it a space of 30% of the graph
            if ((maxValue - minValue) / range() < 0.3) {
                ret = false;
            }
        }
        return ret;
    }


    /**
     * Find a scale in the list of defined ones, that is the nearest one, that shows the values
     * unclipped.
     *
     * @param min    the minimal value in the vector
     * @param max    the maximum value in the vector
     * @param scales the list of defined scales
     * @return the scale that fits the range of the data
     */
    public static Scale pickScale(float min, float max, List<Scale> scales) {
        // The list must not be empty. Scales are tried in list order, so order them by increasing
        // range to get the smallest one that fits.
        Scale ret = scales.get(scales.size() - 1);
        float range = Math.abs(max - min);
        for (int j = 0; j < scales.size(); j++) {
            Scale scale = scales.get(j);
            // Offsets left by earlier calls are cleared, since the same scale objects are reused.
            scale.offset = 0;
            // For mixed data with stepValue 100 and min -250, offset steps down to -3, giving min
            // -300.
            if (scale.range() >= range) {
                if (min >= 0 && max >= 0) {
                    // do nothing, everything is ok
                } else if (min < 0 && max <= 0) {
                    // only negative values
                    scale.offset = -5;
                    while (min < scale.minValue()) scale.offset--;
                    if (max > scale.maxValue()) continue;
                } else {
                    // we have a range below and above 0
                    // find the minimum offset
                    while (min < scale.minValue()) scale.offset--;
                    // see if we now fit
                    if (max > scale.maxValue()) continue;
                }
                // For only-negative data the offset starts at -5 and steps down until min fits.
                ret = scale;
                break;
            }
        }
        return ret;
    }
}
