/*
 * Tests the energy rules on fixed local times in one zone. It checks sample counts and start and
 * end indexes per period across month ends and the spring clock change. It checks the conversion
 * of stored ten-minute samples into consumption and cost history rows per tariff, tariff lookup
 * when a week program has no rows, and the choice of a graph scale. The conversion test stores
 * tariffs and week programs through storeTariffs, inserts samples, runs
 * EnergyHistoryGraphDataConversion through convert and reads the result back with history. All
 * data goes through the content providers under SYSTEM.
 */
package be.quanovik.homecontrol.energy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import be.quanovik.homecontrol.contentproviders.EnergyDataContentProvider;
import be.quanovik.homecontrol.contentproviders.EnergyHistoryContentProvider;
import be.quanovik.homecontrol.contentproviders.TariffsContentProvider;
import be.quanovik.homecontrol.contentproviders.WeekProgramsContentProvider;
import be.quanovik.homecontrol.energy.utils.Constants;
import be.quanovik.homecontrol.models.EnergyChannel;
import be.quanovik.homecontrol.models.Tariff;
import be.quanovik.homecontrol.models.WeekProgram;
import be.quanovik.homecontrol.tasks.EnergyHistoryGraphDataConversion;
import be.quanovik.homecontrol.utils.EnergyUtils;

import org.joda.time.DateTimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EnergyRulesTest {

    /**
     * System that every tariff, program and sample is stored under; TariffDataManager and the
     * conversion are given the same value so they find those rows.
     */
    private static final String SYSTEM = "serial1";

    /**
     * Both the Java and the Joda default zones are set so that code using either library sees the
     * same zone; the expected 23-hour day requires a zone with a spring clock change.
     */
    @Before
    public void brussels() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Brussels"));
        DateTimeZone.setDefault(DateTimeZone.forID("Europe/Brussels"));
    }

    /**
     * Parses yyyyMMddHHmm as wall-clock time in that zone, whatever the default, and returns epoch
     * milliseconds.
     */
    private static long at(String local) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
        format.setTimeZone(TimeZone.getTimeZone("Europe/Brussels"));
        return format.parse(local).getTime();
    }

    /** Days follow the calendar across the spring change; months follow their own lengths. */
    @Test
    public void samplesAndIndexesAcrossMonthEndAndDst() throws Exception {
        long days = at("201703250000");
        // Three whole days between the two midnights, even though one of those days is only 23
        // hours long.
        assertEquals(3, EnergyUtils.getNumberOfSamplesInPeriod(Constants.Period.DAY, days, at("201703280000")));
        // An end short of the second midnight (the 23-hour day ends an hour later on the wall
        // clock) counts only the first full day.
        assertEquals(1, EnergyUtils.getNumberOfSamplesInPeriod(Constants.Period.DAY, days, at("201703262300")));
        // Indexes count ten-minute samples from the period's start, six per hour: day 1 starts
        // after 24 hours, at 144.
        assertEquals(24 * 6, EnergyUtils.getStartIndex(Constants.Period.DAY, 1, days));
        // 26 March 2017 has 23 hours.
        assertEquals((24 + 23) * 6, EnergyUtils.getEndIndex(Constants.Period.DAY, 1, days));
        // Hourly samples over the same three days: 72 wall-clock hours minus the hour the clock
        // skips, 71.
        assertEquals(71, EnergyUtils.getNumberOfSamplesInPeriod(Constants.Period.HOUR, days, at("201703280000")));

        long months = at("201701010000");
        assertEquals(3, EnergyUtils.getNumberOfSamplesInPeriod(Constants.Period.MONTH, months, at("201704010000")));
        // Month 1 starts after a 31-day month: 31 × 24 × 6 = 4464 samples.
        assertEquals(31 * 24 * 6, EnergyUtils.getStartIndex(Constants.Period.MONTH, 1, months));
        assertEquals((31 + 28) * 24 * 6, EnergyUtils.getEndIndex(Constants.Period.MONTH, 1, months));
        // Month 3 starts after 31 + 28 + 31 days, less the hour lost to the spring change that
        // falls inside them.
        assertEquals(((31 + 28 + 31) * 24 - 1) * 6, EnergyUtils.getStartIndex(Constants.Period.MONTH, 3, months));

        long hours = at("201701312200");
        // Four hours from 22:00 to 02:00 across a month boundary; hour 3 starts 3 × 6 = 18 samples
        // in.
        assertEquals(4, EnergyUtils.getNumberOfSamplesInPeriod(Constants.Period.HOUR, hours, at("201702010200")));
        assertEquals(18, EnergyUtils.getStartIndex(Constants.Period.HOUR, 3, hours));
    }

    /**
     * 600 W every 10 minutes from Monday 2 January 2017. Week program 1: Monday 00:00 to Tuesday
     * 06:00 is zone 2 (night, 0.18 a kWh), the rest zone 1 (day, 0.25 a kWh).
     */
    @Test
    public void convertsSamplesIntoRowsByTariff() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        storeTariffs(context, "0_20160101000000_2500_1800_0_0_1_0", "1_1_0_0_0_1800_2", "1_1_0_1_1800_10080_1");
        long start = at("201701020000");
        long end = at("201702020000");
        List<ContentValues> rows = new ArrayList<>();
        // One 600 W sample every 600000 ms (ten minutes) up to but not including end, so six
        // samples fall in each hour.
        for (long t = start; t < end; t += 600000) {
            ContentValues values = new ContentValues();
            values.put("channel", 3);
            values.put("timestamp", t);
            values.put("value", 600);
            values.put("system", SYSTEM);
            rows.add(values);
        }
        context.getContentResolver().bulkInsert(EnergyDataContentProvider.CONTENT_URI, rows.toArray(new ContentValues[0]));
        // Id 3 matches the channel column of the inserted samples.
        EnergyChannel channel = new EnergyChannel();
        channel.setId(3);
        channel.setEnergy(0);
        channel.setType(1);

        convert(context, channel, Constants.Period.HOUR, start, at("201701040000"));
        Map<String, Float> hour = history(context, Constants.Period.HOUR);
        // Hour rows for the first two days: 48 hourly timestamps, each with six type and tariff
        // combinations, gives 288 rows.
        assertEquals(48 * 3 * 2, hour.size());
        // Keys are type_tariff_timestamp. At 05:00 on Tuesday it is still night, so the whole 600
        // Wh (six 600 W samples of ten minutes) falls in tariff 1 and tariff 0 holds 0.
        assertEquals(600f, hour.get(Constants.GraphType.CONSUMPTION.ordinal() + "_1_" + at("201701030500")), 0.01f);
        assertEquals(0f, hour.get(Constants.GraphType.CONSUMPTION.ordinal() + "_0_" + at("201701030500")), 0.01f);
        // From 06:00 the day tariff 0 takes the hour; its cost of 0.6 kWh × 0.25 = 0.15 is stored
        // as 1500.
        assertEquals(600f, hour.get(Constants.GraphType.CONSUMPTION.ordinal() + "_0_" + at("201701030600")), 0.01f);
        assertEquals(1500f, hour.get(Constants.GraphType.COST.ordinal() + "_0_" + at("201701030600")), 0.01f);

        convert(context, channel, Constants.Period.DAY, start, at("201701040000"));
        Map<String, Float> day = history(context, Constants.Period.DAY);
        // Monday is night all day: 24 × 600 = 14400 in tariff 1.
        assertEquals(14400f, day.get("0_1_" + start), 0.1f);
        // Tuesday splits into 18 day hours (18 × 600 = 10800) and 6 night hours (3600).
        assertEquals(10800f, day.get("0_0_" + at("201701030000")), 0.1f);
        assertEquals(3600f, day.get("0_1_" + at("201701030000")), 0.1f);
        // 10.8 kWh at 0.25 plus 3.6 kWh at 0.18, in 1e-4 of the currency.
        assertEquals(27000f, day.get("1_0_" + at("201701030000")), 1f);
        // Night cost: 3.6 × 0.18 = 0.648, stored as 6480; cost rows use the same tariff index as
        // consumption rows.
        assertEquals(6480f, day.get("1_1_" + at("201701030000")), 1f);

        // From Monday 2 January to 2 February: 744 hours, five Mondays of 30 night hours.
        convert(context, channel, Constants.Period.MONTH, start, end);
        Map<String, Float> month = history(context, Constants.Period.MONTH);
        // Night: 150 × 600 = 90000 Wh; the day value gets the other 594 hours.
        assertEquals(150 * 600f, month.get("0_1_" + start), 1f);
        assertEquals((744 - 150) * 600f, month.get("0_0_" + start), 1f);
    }

    /** A gas tariff naming week program 2, which has no rows: zone 0 and cost 0. */
    @Test
    public void tariffWithoutWeekProgramRows() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        storeTariffs(context, "0_20160101000000_2500_1800_0_0_2_1");
        // Reads the tariffs and week programs of SYSTEM that storeTariffs has just written.
        TariffDataManager manager = new TariffDataManager(context, SYSTEM);
        Date date = new Date(at("201701030500"));
        assertEquals(0, manager.tariffZone(date, 1));
        assertEquals(0, manager.tariffCost(date, 1));
    }

    /**
     * Splits each line on '_' and stores lines whose first field is "0" as Tariff rows and all
     * others as WeekProgram rows; the model classes parse the field arrays themselves, and each
     * provider gets one bulk insert after all lines are parsed.
     */
    private static void storeTariffs(Context context, String... lines) {
        List<ContentValues> tariffs = new ArrayList<>();
        List<ContentValues> programs = new ArrayList<>();
        for (String line : lines) {
            String[] values = line.split("_");
            if (values[0].equals("0")) {
                Tariff tariff = new Tariff();
                tariff.setSystem(SYSTEM);
                tariff.constructFromValues(values);
                tariffs.add(tariff.getContentValues());
            } else {
                WeekProgram program = new WeekProgram();
                program.setSystem(SYSTEM);
                program.constructFromValues(values);
                programs.add(program.getContentValues());
            }
        }
        context.getContentResolver().bulkInsert(TariffsContentProvider.CONTENT_URI, tariffs.toArray(new ContentValues[0]));
        context.getContentResolver().bulkInsert(WeekProgramsContentProvider.CONTENT_URI, programs.toArray(new ContentValues[0]));
    }

    private static void convert(Context context, EnergyChannel channel, Constants.Period period, long start, long end)
            throws InterruptedException {
        // null means not finished yet; the listener stores the success flag. It is an array so the
        // anonymous listener can write to it.
        final Boolean[] done = new Boolean[1];
        // Built for the given period over start to end; the other arguments are the same on every
        // call.
        EnergyHistoryGraphDataConversion conversion = new EnergyHistoryGraphDataConversion(context, channel, period,
                Constants.GraphPeriod.DAY, Constants.GraphType.CONSUMPTION, start, start, end, start, SYSTEM);
        conversion.setListener(new EnergyHistoryGraphDataConversion.EnergyHistoryGraphDataConversionListener() {
            @Override
            public void onEnergyHistoryGraphDataConversionProgress(float progress) {
            }

            @Override
            public void onEnergyHistoryGraphDataConversionPostExecute(boolean success) {
                done[0] = success;
            }
        });
        conversion.execute();
        // Up to 600 rounds of 20 ms, about 12 seconds: the sleep gives the background work time,
        // and idling the main looper runs the callbacks it has posted, including the one that sets
        // done.
        for (int i = 0; i < 600 && done[0] == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Fails both on a timeout (done still null) and on a conversion that reports false.
        assertEquals(Boolean.TRUE, done[0]);
    }

    /** Rows of one period keyed by type_tariff_timestamp. */
    private static Map<String, Float> history(Context context, Constants.Period period) {
        // Same key layout as the assertions build (type ordinal, tariff index, timestamp); if two
        // rows shared a key, the last one read would win.
        Map<String, Float> rows = new HashMap<>();
        Cursor cursor = context.getContentResolver().query(EnergyHistoryContentProvider.CONTENT_URI,
                new String[]{"type", "tariff", "timestamp", "value"}, "period = ?",
                new String[]{String.valueOf(period.ordinal())}, null);
        while (cursor.moveToNext()) {
            rows.put(cursor.getInt(0) + "_" + cursor.getInt(1) + "_" + cursor.getLong(2), cursor.getFloat(3));
        }
        cursor.close();
        return rows;
    }

    /** The smallest scale that holds the data; mixed signs shift it down in whole steps. */
    @Test
    public void scaleTickChoice() {
        // Five candidate steps with 6 labels each, so every scale spans five steps from its lowest
        // label.
        List<Scale> scales = new ArrayList<>();
        for (float step : new float[]{10, 20, 50, 100, 500}) {
            scales.add(new Scale(step, 6));
        }
        // The smallest step whose five steps reach 130: 10 and 20 reach only 50 and 100, while 50
        // reaches 250.
        Scale positive = Scale.pickScale(0, 130, scales);
        assertEquals(50f, positive.stepValue, 0f);
        assertEquals(Arrays.asList("  0", "50", "100", "150", "200", "250"),
                positive.scaleLabels(Constants.EnergyType.ELECTRICITY, Constants.GraphType.CONSUMPTION));

        // Step 50 shifted down to -250 tops out at 0, short of 10; step 100 shifted down three
        // steps spans -300 to 200 and holds both ends.
        Scale mixed = Scale.pickScale(-240, 10, scales);
        assertEquals(100f, mixed.stepValue, 0f);
        assertEquals(-300f, mixed.minValue(), 0f);

        // With nothing above zero the whole scale lies below it: five steps of 50 from -250, so
        // the top label is 0.
        Scale negative = Scale.pickScale(-130, 0, scales);
        assertEquals(50f, negative.stepValue, 0f);
        assertEquals(-250f, negative.minValue(), 0f);
        assertEquals(0f, negative.maxValue(), 0f);

        // Five steps of 100 reach only 500, while 500 reaches 2500; at this size the labels are in
        // thousands.
        Scale large = Scale.pickScale(0, 2400, scales);
        assertEquals(500f, large.stepValue, 0f);
        assertEquals(Arrays.asList("  0", "0.50", "1.0", "1.5", "2.0", "2.5"),
                large.scaleLabels(Constants.EnergyType.ELECTRICITY, Constants.GraphType.CONSUMPTION));
        // No scale holds 99999, so the last and largest one is returned, the very same instance.
        assertTrue(Scale.pickScale(0, 99999, scales) == scales.get(scales.size() - 1));
    }
}
