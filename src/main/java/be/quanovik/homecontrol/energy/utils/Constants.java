/*
 * Holds the enums for meter kinds, energy kinds, data periods and graph settings. Each enum's
 * fromOrdinal turns a stored integer back into a constant and returns UNKNOWN for any index
 * outside the range instead of throwing.
 */
package be.quanovik.homecontrol.energy.utils;

public interface Constants {
	enum Period {
		HOUR,
		DAY,
		MONTH,
		UNKNOWN;

		/**
		 * E.g. 2 gives MONTH, 3 gives UNKNOWN itself, and -1 or 4 also give UNKNOWN; reordering
		 * the constants changes which stored integer maps to which value.
		 */
		public static Period fromOrdinal(int i) {
			Period[] types = Period.values();
			if (i >= 0 && i < types.length) {
				return types[i];
			} else {
				return UNKNOWN;
			}
		}
	}
	
	enum EnergyMeterType {
		GLOBAL_METER, SUB_METER, SOLAR_METER, UNKNOWN;
		
		public static EnergyMeterType fromOrdinal(int ordinal) {
			EnergyMeterType[] types = values();
			if (ordinal >= 0 && ordinal < types.length) {
				return types[ordinal];
			}
			return UNKNOWN;
		}
	}
	
	enum EnergyType {
		ELECTRICITY, GAS, WATER, UNKNOWN;
		
		public static EnergyType fromOrdinal(int ordinal) {
			EnergyType[] types = values();
			if (ordinal >= 0 && ordinal < types.length) {
				return types[ordinal];
			}
			return UNKNOWN;
		}
	}
	
	enum GraphType {
		CONSUMPTION, COST, UNKNOWN;
		
		public static GraphType fromOrdinal(int ordinal) {
			GraphType[] types = values();
			if (ordinal >= 0 && ordinal < types.length) {
				return types[ordinal];
			}
			return UNKNOWN;
		}
	}
	
	enum GraphPeriod {
		LIVE, DAY, WEEK, MONTH, YEAR, UNKNOWN;
		
		public static GraphPeriod fromOrdinal(int ordinal) {
			GraphPeriod[] types = values();
			if (ordinal >= 0 && ordinal < types.length) {
				return types[ordinal];
			}
			return UNKNOWN;
		}
	}
}
