package be.quanovik.homecontrol.energy;

import android.content.Context;

import be.quanovik.homecontrol.energy.utils.DateUtil;
import be.quanovik.homecontrol.models.Tariff;
import be.quanovik.homecontrol.models.WeekProgram;
import be.quanovik.homecontrol.utils.ContentProviderUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class that wraps the tariff and program lists and provides methods to
 * find the tariff and cost for a given date and energy type
 */
public class TariffDataManager {
    private List<Tariff> tariffs;
    private Map<String, List<WeekProgram>> programs;

    /**
     * Week programs are grouped under "program.energy"; program 3 for energy 1 goes under "3.1".
     * tariffZone(Date, int, int) builds the same key.
     */
    public TariffDataManager(Context context, String deviceId) {
        tariffs = ContentProviderUtils.getTariffsList(context, deviceId);
        programs = new HashMap<>();
        List<WeekProgram> weekPrograms = ContentProviderUtils.getWeeekProgramsList(context, deviceId);
        for (WeekProgram wp : weekPrograms) {
            String key = wp.getProgram() + "." + wp.getEnergy();
            if (programs.get(key) == null) programs.put(key, new ArrayList<>());
            programs.get(key).add(wp);
        }
    }

    /**
     * Return the tariff zone where the date falls in
     */
    public int tariffZone(Date date, int energyId) {
        // Without an applicable tariff the zone is 1; with a tariff but no covering program it is
        // 0.
        int ret = 1;
        Tariff tariff = tariff(date, energyId);
        if (tariff == null) return ret;

        ret = tariffZone(date, tariff.getWeekprogram(), energyId);

        return ret;
    }

    /**
     * Return the tariff cost for on a given date
     */
    public int tariffCost(Date date, int energyId) {
        // The cost is 0 when no tariff applies or the zone is outside 1 to 4.
        int ret = 0;
        Tariff tariff = tariff(date, energyId);
        if (tariff == null) return ret;
        int tariffZone = tariffZone(date, tariff.getWeekprogram(), energyId);
        if (tariffZone == 1) ret = tariff.getTariff1();
        else if (tariffZone == 2) ret = tariff.getTariff2();
        else if (tariffZone == 3) ret = tariff.getTariff3();
        else if (tariffZone == 4) ret = tariff.getTariff4();
        return ret;
    }

    /**
     * This walks backwards, so with tariffs in ascending start order the latest one starting at or
     * before date wins. Start dates are epoch milliseconds. Returns null if none applies.
     */
    protected Tariff tariff(Date date, int energyId) {
        Tariff ret = null;
        // start at the end of the tariffs list and move back till we find
        // a start date that is before our date
        for (int i = tariffs.size() - 1; i >= 0; i--) {
            Tariff tariff = tariffs.get(i);
            if (tariff.getEnergy() == energyId) {
                if (new Date(tariff.getStartDate()).before(date) ||
                        new Date(tariff.getStartDate()).equals(date)) {
                    ret = tariff;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Return the tariff zone of the week program that covers the minute of the week of the date
     */
    protected int tariffZone(Date date, int week_program, int energyId) {
        String key = week_program + "." + energyId;
        List<WeekProgram> wpList = programs.get(key);
        Date weekStart = DateUtil.startOfTheWeek(date);
        long minutesSinceWeekStart = (date.getTime() - weekStart.getTime()) / 60000;
        // 10079 is the last minute of a 7 × 1440 = 10080-minute week, so 10079 becomes 10019.
        if (minutesSinceWeekStart >= 10079) {
            // from the last minute of the week on, shift back by one hour
            minutesSinceWeekStart -= 60;
        }
        int ret = 0;
        if (wpList == null) return ret;
        for (int j = 0; j < wpList.size(); j++) {
            WeekProgram wp = wpList.get(j);
            // Program intervals are in minutes, start inclusive and end exclusive. The result is 0
            // if none covers the minute.
            if (wp.getStart() <= minutesSinceWeekStart && wp.getEnd() > minutesSinceWeekStart) {
                // found it
                ret = wp.getTariff();
                break;
            }
        }
        return ret;
    }


}
