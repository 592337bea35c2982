/*
 * Holds one location's id and name, read from a locations cursor, together with the actions
 * attached to it during SupportInfo.reload. Actions are kept in insertion order and can be counted
 * or copied out as an array.
 */
package be.quanovik.homecontrol.support;

import android.database.Cursor;

import java.util.Iterator;
import java.util.LinkedList;

import mobi.zennotix.utils.database.DatabaseUtils;

public class SupportLocation {

    public final int id;
    public final String originalName;
    private LinkedList<SupportAction> actionList;

    public SupportLocation(Cursor cursr){
        // Reads the "id" and "original_name" columns through DatabaseUtils and delegates to the
        // field constructor.
        this(DatabaseUtils.getInt(cursr, "id", "locations")
                , DatabaseUtils.getString(cursr, "original_name", "locations"));
    }

    public SupportLocation(int pId, String pOriginalName){
        id = pId;
        originalName = pOriginalName;

        actionList = new LinkedList<>();
    }

    public void addAction(SupportAction act){
        actionList.add(act);
    }

    /**
     * Copies the list into a new array in insertion order; a location without actions gives an
     * empty array.
     */
    public SupportAction[] getActions(){
        SupportAction[] actions = new SupportAction[actionList.size()];

        Iterator<SupportAction> ite = actionList.iterator();
        int i = 0;
        while(ite.hasNext()){
            actions[i] = ite.next();
            i++;
        }

        return actions;
    }

    /**
     * SupportInfo.reload sums these counts over all locations for the action total it reports.
     */
    public int numberOfActions(){
        return actionList.size();
    }

    @Override
    public String toString() {
        return "SupportLocation{" +
                "id=" + id +
                ", originalName='" + originalName + '\'' +
                ", actionList=" + actionList +
                '}';
    }
}
