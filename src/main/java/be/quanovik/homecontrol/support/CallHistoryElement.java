/*
 * Records one intercom call event (the Vds, the pressed VdsButton, a status code and the creation
 * time) and renders them as one printable line. The status picks the verb; for example, status 2
 * yields the date, then "Answered call from VDS" with the quoted VDS name, then "button" with the
 * quoted button bname.
 */
package be.quanovik.homecontrol.support;

import be.quanovik.homecontrol.models.Vds;
import be.quanovik.homecontrol.models.VdsButton;

import java.text.DateFormat;
import java.util.Date;

/**
 * A class for a history element line
 */
public class CallHistoryElement implements IHistoryElement
{

    protected Vds vds;
    protected VdsButton button;
    protected int status;
    protected long time;

    /**
     * Status codes for the constructor; any other value leaves the verb out of the printed line.
     */
    public static final int RECEIVED = 1;
    public static final int ANSWERDED = 2;
    public static final int HUNG_UP = 3;
    public static final int IGNORED = 4;

    public CallHistoryElement(Vds vds, VdsButton button, int status)
    {
        this.vds = vds;
        this.button = button;
        this.status = status;
        this.time = System.currentTimeMillis();
    }

    @Override
    public String getPrintableString(final DateFormat DATE_FORMAT)
    {
        String value = DATE_FORMAT.format(new Date(getTimeStamp())) + " ";

        switch (status)
        {
            case RECEIVED:
                value += "Received";
                break;
            case ANSWERDED:
                value += "Answered";
                break;
            case HUNG_UP:
                value += "Hung up";
                break;
            case IGNORED:
                value += "Ignored";
                break;
            // An unknown status adds nothing, so the line reads the date followed by two spaces
            // and then "call from".
            default:
                break;
        }
        // vds and button are dereferenced here, so both must be non-null when the line is printed.
        value += " call from VDS \"" + vds.getName() + "\"";
        value += " button \"" + button.bname + "\"";
        return value;
    }

    @Override
    public long getTimeStamp()
    {
        return time;
    }
}
