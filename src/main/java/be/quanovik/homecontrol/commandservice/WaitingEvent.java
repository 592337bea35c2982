/*
 * Records one sent command that still awaits its answer: its action id, command class and send
 * time. Equality and hash use a random UUID made per instance, so two records for the same action
 * stay distinct in sets and maps, while isForAction matches them by action id and class.
 */
package be.quanovik.homecontrol.commandservice;

import java.util.UUID;

public class WaitingEvent
{

	private static final String TAG = "WaitingEvent";

	public final int ACTION_ID;
	public final Class CMD_CLASS;
	public final long TIME_STARTED;

	private final String uniqueId;

	public WaitingEvent(int actionId, Class cmdClass, long timeStarted)
	{
		ACTION_ID = actionId;
		CMD_CLASS = cmdClass;
		TIME_STARTED = timeStarted;

		// Random per instance, which is what keeps equal-looking events apart.
		uniqueId = UUID.randomUUID().toString();
	}

	public boolean isForAction(WaitingEvent waitingEvent)
	{
		return ACTION_ID == waitingEvent.ACTION_ID && CMD_CLASS.equals(waitingEvent.CMD_CLASS);
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		WaitingEvent that = (WaitingEvent) o;

		return uniqueId.equals(that.uniqueId);
	}

	@Override
	public int hashCode()
	{
		return uniqueId.hashCode();
	}

	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder();

		result.append(CMD_CLASS.getSimpleName()).append("(id=").append(ACTION_ID).append(") - ");
		// Age is computed when toString runs, so the text changes between calls; it reads like
		// "**Cmd(id=3) - Sent 120 ms ago ** (uuid)".
		result.append("Sent ").append(System.currentTimeMillis() - TIME_STARTED).append(" ms ago ");

		result.insert(0, "**");
		result.append("**");

		result.append(" (").append(uniqueId).append(")");

		return result.toString();
	}
}
