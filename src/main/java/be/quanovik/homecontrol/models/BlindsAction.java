/*
 * Helpers that keep blinds movement state in an Action's extras JSON and estimate how far a moving
 * blind has travelled. createBlindsExtras writes a state code, and for a moving blind also the
 * start time and a clamped start value. getBlindsProperties reads that JSON back, together with
 * speeds scaled from value2 and value3, into a BlindsProperties. BlindsProperties then turns
 * elapsed time into a percentage from 0 to 100.
 */
package be.quanovik.homecontrol.models;

import com.google.gson.JsonObject;

import mobi.zennotix.json.utils.JsonUtils;

public class BlindsAction extends Action
{
	/**
	 * State codes stored under the extras key state; 253 is the default when the key is absent.
	 */
	public static final int NOT_MOVING = 253;
	public static final int MOVING_BOT = 254;
	public static final int MOVING_TOP = 255;

	public static BlindsProperties getBlindsProperties( Action action )
	{
		JsonObject extras = action.getExtrasAsJson();
		BlindsProperties result = new BlindsProperties();

		// Speeds are value2 and value3 times ten; for example value2 = 5 gives an upspeed of 50.0.
		result.upspeed = action.getValue2() * 10.0f;
		result.downspeed = action.getValue3() * 10.0f;

		int savedstate = JsonUtils.getInt( extras, "state", NOT_MOVING );

		result.moving = savedstate != NOT_MOVING;

		if( result.moving )
		{
			// Only state 255 counts as moving up; 254, or any other code except 253, means moving
			// down.
			result.movingUp = JsonUtils.getInt( extras, "state", MOVING_TOP ) == MOVING_TOP;
			result.startTime = JsonUtils.getLong( extras, "start", System.currentTimeMillis() );
			result.startValue = JsonUtils.getInt( extras, "startValue", 0 );
		}

		return result;
	}

	public static JsonObject createBlindsExtras( int state )
	{
		// A blind moving down starts at 100; every other state starts at 0.
		return createBlindsExtras( state, state == MOVING_BOT ? 100 : 0 );
	}

	public static JsonObject createBlindsExtras( int state, int start )
	{
		JsonObject result = new JsonObject();
		result.addProperty( "state", state );
		if( state != NOT_MOVING )
		{
			// Start is clamped to the range 0 to 100, so -5 becomes 0 and 120 becomes 100.
			if( start < 0 )
			{
				start = 0;
			}
			else if( start > 100 )
			{
				start = 100;
			}


			result.addProperty( "start", System.currentTimeMillis() );
			result.addProperty( "startValue", start );
		}
		return result;
	}

	public static final class BlindsProperties
	{
		public boolean moving;
		public boolean movingUp;
		public long startTime;
		public int startValue;
		public float upspeed;
		public float downspeed;

		public int getPercentageDone()
		{
			if( movingUp )
			{
				return calculatePercentageDone( System.currentTimeMillis(), startTime, upspeed );
			}
			else
			{
				return calculatePercentageDone( System.currentTimeMillis(), startTime, downspeed );
			}
		}

		public static int calculatePercentageDone( long now, long startTime, float percPerMillisecond )
		{
			// Elapsed milliseconds divided by the speed, rounded, then clamped to 0 to 100. For
			// example, 2000 ms at 50.0 gives 40. A speed of 0 gives an infinite quotient that
			// clamps to 100, and a negative elapsed time clamps to 0.
			int result = Math.round( ( now - startTime ) / percPerMillisecond );
			result = result < 0 ? 0 : result;
			result = 100 < result ? 100 : result;
			return result;
		}
	}
}
