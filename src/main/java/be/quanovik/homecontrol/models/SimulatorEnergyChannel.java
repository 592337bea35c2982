/*
 * Produces fake energy readings for the simulator. One part is a live value that drifts up and
 * down within a range chosen by the inherited type. The other is a history of readings at
 * ten-minute steps, whose size depends on the hour of day. value and goingUp carry the live walk
 * from one generateNewLiveValue call to the next, with -1 meaning the walk has not started.
 * generateEnergyData shares only the Random with the walk and reads the inherited energy field to
 * pick its pattern.
 */
package be.quanovik.homecontrol.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;

import java.util.Calendar;
import java.util.Random;

public class SimulatorEnergyChannel extends EnergyChannel {

    /**
     * Codes compared against the inherited type field to pick value ranges.
     */
    public static int TYPE_GLOBAL_METER = 0;
    public static int TYPE_SUB_METER = 1;
    public static int TYPE_PRODUCER_METER = 2;

    protected Random random;
    /**
     * Current live reading; -1 makes the next generation pick a random starting point instead of
     * stepping.
     */
    protected int value;
    /**
     * Direction of the next step; it flips when the value hits either end of its range.
     */
    protected boolean goingUp;

    public SimulatorEnergyChannel(){
        random = new Random();
        value = -1;
        goingUp = true;
    }

    public int getValue(){
        return value;
    }

    public void generateNewLiveValue(){
        // Each range is given as a minimum and a width: global runs -200 to 1800, sub 15 to 975,
        // producer -760 to -15; any other type leaves value unchanged.
        if(type == TYPE_GLOBAL_METER)
            generateNewLiveValueBetween(-200, 2000);
        else if(type == TYPE_SUB_METER)
            generateNewLiveValueBetween(15, 960);
        else if(type == TYPE_PRODUCER_METER)
            generateNewLiveValueBetween(-760, 745);
    }

    private void generateNewLiveValueBetween(int minimum, int spread){
        // First call: a random start from minimum to minimum+spread-1, since a number from 0 to
        // 63999 modulo spread is below spread.
        if(this.value == -1)
            this.value = (int)(random.nextFloat() * 64000) % spread + minimum;
        else {
            // Later calls step by 5 to 54 in the current direction.
            int diff = (int)(random.nextFloat() * 64000) % 50 + 5;

            if(goingUp)
                this.value += diff;
            else
                this.value -= diff;
        }

        // Clamps to the range and turns around; e.g. a global value at 1790 going up by 20 reaches
        // 1810, is set to 1800, and goingUp becomes false.
        if(this.value <= minimum) {
            this.value = minimum;
            goingUp = true;
        }
        else if(this.value >= (minimum + spread)) {
            this.value = (minimum + spread);
            goingUp = false;
        }
    }

    public JsonArray generateEnergyData(long fromTimestamp, long toTimestamp){
        JsonArray jsonValues = new JsonArray();

        Calendar cal = Calendar.getInstance();
        int resSkip = 10;
        // Floors both millisecond timestamps to ten-minute boundaries so that points fall on whole
        // steps.
        fromTimestamp = fromTimestamp/(1000*60*resSkip)*(1000*60*resSkip);
        toTimestamp = toTimestamp/(1000*60*resSkip)*(1000*60*resSkip);
        long timeDiff = toTimestamp - fromTimestamp;
        long totalMinutes = timeDiff / (1000*60);
        // Counts both ends: from 00:00 to 01:00 gives 60 minutes, and 60/10 + 1 = 7 points.
        int numOfDataPoints = (int)(totalMinutes/resSkip + 1);

        if(energy == 0)
        {
            for(int i = 0; i < numOfDataPoints; i++){
                cal.setTimeInMillis(fromTimestamp + i * 60L * resSkip * 1000);
                // The hour comes from the default time zone of Calendar.getInstance, so the daily
                // pattern follows local time.
                int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);

                int energyValue;

                // Energy 0: the branches are tested in order, so hour 18 takes the first branch,
                // the evening branch covers 19 to 21 and the day branch covers 8 to 17; global
                // values can dip to -100 in the evening.
                if(type == TYPE_GLOBAL_METER) {
                    if (hourOfDay == 18 || hourOfDay == 7) {
                        energyValue = (rand() % 10000) + 6;
                    } else if (hourOfDay >= 18 && hourOfDay < 22) {
                        energyValue = (rand() % 4000) - 100;
                    } else if (hourOfDay >= 8 && hourOfDay < 19) {
                        energyValue = (rand() % 3600) + 6;
                    } else {
                        energyValue = (rand() % 1200) + 6;
                    }
                }
                else if(type == TYPE_SUB_METER){
                    if (hourOfDay == 18 || hourOfDay == 7) {
                        energyValue = (rand() % 6000) + 6;
                    } else if (hourOfDay >= 18 && hourOfDay < 22) {
                        energyValue = (rand() % 3000) + 6;
                    } else if (hourOfDay >= 8 && hourOfDay < 19) {
                        energyValue = (rand() % 900) + 6;
                    } else {
                        energyValue = (rand() % 300) + 6;
                    }
                }
                else if(type == TYPE_PRODUCER_METER){
                    // Producer readings are zero or negative: hours 7 and 19 give -900 to 0, hours
                    // 8 to 18 give -1800 to 0, and all other hours give 0.
                    if (hourOfDay == 19 || hourOfDay == 7) {
                        energyValue = (rand() % 901) - 900;
                    } else if (hourOfDay >= 8 && hourOfDay < 19) {
                        energyValue = (rand() % 1801) - 1800;
                    } else {
                        energyValue = 0;
                    }
                }
                else {
                    // Unknown types still emit a zero for each point, so the array length stays
                    // numOfDataPoints.
                    energyValue = 0;
                }

                jsonValues.add(new JsonPrimitive(energyValue));
            }
        }
        else if(energy == 1)
        {
            for(int i = 0; i < numOfDataPoints; i++){
                cal.setTimeInMillis(fromTimestamp + i * 60L * resSkip * 1000);
                int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);

                int energyValue;
                // Energy 1: 0 to 149 from hour 7 through 21, otherwise 0 to 49.
                if (hourOfDay >= 7 && hourOfDay < 22) {
                    energyValue = (rand() % 150);
                } else {
                    energyValue = (rand() % 50);
                }

                jsonValues.add(new JsonPrimitive(energyValue));
            }
        }
        else if(energy == 2)
        {
            for(int i = 0; i < numOfDataPoints; i++){
                cal.setTimeInMillis(fromTimestamp + i * 60L * resSkip * 1000);
                int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);

                int energyValue;
                // Energy 2 uses the same hour order as energy 0: 0 to 149 at hours 7 and 18, 0 to
                // 99 from 19 to 21, 0 to 19 from 8 to 17, otherwise 0 to 9.
                if (hourOfDay == 18 || hourOfDay == 7) {
                    energyValue = (rand() % 150);
                } else if (hourOfDay >= 18 && hourOfDay < 22) {
                    energyValue = (rand() % 100);
                } else if (hourOfDay >= 8 && hourOfDay < 19) {
                    energyValue = (rand() % 20);
                } else {
                    energyValue = (rand() % 10);
                }

                jsonValues.add(new JsonPrimitive(energyValue));
            }
        }

        // Any other energy value gives an empty array.
        return jsonValues;
    }

    private int rand(){
        // Returns a non-negative int from 0 to 63999, so each % n above yields 0 to n-1.
        return (int)(random.nextFloat() * 64000);
    }

}
