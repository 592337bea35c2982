/*
 * Holds a fixed text with a millisecond timestamp and prints it as the formatted date, a space,
 * then the text.
 */
package be.quanovik.homecontrol.support;

import java.text.DateFormat;
import java.util.Date;

public class BasicHistoryElement implements IHistoryElement
{
    private final String text;

    private final long time;

    /**
     * Stamps the element with the current wall-clock time at construction.
     */
    public BasicHistoryElement(String text)
    {
        this(text, System.currentTimeMillis());
    }

    public BasicHistoryElement(String text, long time)
    {
        this.text = text;
        this.time = time;
    }

    @Override
    public String getPrintableString(final DateFormat DATE_FORMAT)
    {
        return DATE_FORMAT.format(new Date(getTimeStamp())) + " " + text;
    }

    @Override
    public long getTimeStamp()
    {
        return time;
    }
}
