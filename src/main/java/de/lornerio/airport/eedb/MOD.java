package de.lornerio.airport.eedb;

public class MOD {
	
	public static final String VERSION = "1.0.0";
	public static final String LTO = "LTO";


	// mode: take-off (TO), climb-out (CO), approach (AP), idle (ID)
	public static enum MODE {
		/**
		 * Order matters: ordinals index ICAOTHR, ICAOTIM and MACH, so reordering shifts every
		 * table.
		 */
		TO, CO, AP, ID
	}

	// modes for timeline 
	public static enum MODX {
		AF, AG, ID, TG, CI, CF
	}


	// for loops over modes
	public static final int I[] = {
		MODE.TO.ordinal(),
		MODE.CO.ordinal(),
		MODE.AP.ordinal(),
		MODE.ID.ordinal()
	};

	// x-times max thrust
	public static final double ICAOTHR[] = {1.0, 0.85, 0.30, 0.07};

	// time-in-mode in seconds
	public static final double ICAOTIM[] = {42.0, 132.0, 240.0, 1560.0};

	// average Mach number
	public static final double MACH[] = {0.10, 0.20, 0.10, 0.0};


	// convert LSP modes to LTO modes
	public static MODE LSP2LTO(MODX m) {
		// CI and CF, and any mode not listed, map to climb-out.
		if (m==MODX.AF)
			return MODE.AP;
		else if (m==MODX.AG || m==MODX.ID)
			return MODE.ID;
		else if (m==MODX.TG)
			return MODE.TO;
		else
			return MODE.CO;
	}

}
