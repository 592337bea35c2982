/*
 * Pairs a name with an array of values in final fields; the single-value constructor wraps its
 * value in a one-element array.
 */
package be.quanovik.homecontrol.utils.log;

public class DebugBusObject {
	public static final String REMOTE_SYNC_TIME = "REMOTE_SYNC_TIME";
	public final String name;
	public final Object[] values;
	
	public DebugBusObject(String name, Object[] values) {
		this.name = name;
		this.values = values;
	}
	public DebugBusObject(String name, Object value) {
		this(name, new Object[] {value});
	}
	
}
