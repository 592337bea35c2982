/*
 * Contract for log entries: a millisecond timestamp and one line rendered with a given date
 * format.
 */
package be.quanovik.homecontrol.support;

import java.text.DateFormat;

public interface IHistoryElement
{

    public long getTimeStamp();

    public String getPrintableString(DateFormat DATE_FORMAT);
}
