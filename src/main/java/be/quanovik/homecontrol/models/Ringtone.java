/*
 * Maps a ringtone number to its display name string and raw audio resource, building a new
 * Ringtone on each call.
 */
package be.quanovik.homecontrol.models;

import android.content.Context;
import android.content.res.Resources;

import be.quanovik.homecontrol.R;

public class Ringtone {

    public int fileRes;
    public String name;
    /**
     * Matches the five numbered cases in get, 1 to 5.
     */
    public static final int RINGTONE_COUNT = 5;

    public static Ringtone get(Context context, int ringtonenr){
        Resources resources = context.getResources();

        Ringtone ringtone = new Ringtone();
        // Numbers 2 to 5 pick their own tone; 1 and any other value, such as 0, -1 or 6, fall
        // through to the first tone, so callers always get a usable result.
        switch(ringtonenr){
            case 2:
                ringtone.name = resources.getString(R.string.nacs_ringtone_2);
                ringtone.fileRes = R.raw.niko_selected_e2_ringtone;
                break;

            case 3:
                ringtone.name = resources.getString(R.string.nacs_ringtone_3);
                ringtone.fileRes = R.raw.niko_selected_f2_ringtone;
                break;

            case 4:
                ringtone.name = resources.getString(R.string.nacs_ringtone_4);
                ringtone.fileRes = R.raw.niko_selected_f3_ringtone;
                break;

            case 5:
                ringtone.name = resources.getString(R.string.nacs_ringtone_5);
                ringtone.fileRes = R.raw.niko_selected_g2_ringtone;
                break;

            case 1:
            default:
                ringtone.name = resources.getString(R.string.nacs_ringtone_1);
                ringtone.fileRes = R.raw.niko_selected_a2_ringtone;
                break;
        }

        return ringtone;
    }

}
