/*
 * Stores emission masses and time-in-mode values for an aircraft group in one case-insensitive
 * map, next to public arrival and departure counts. Masses use keys like "co-to", built from the
 * lower-cased species and mode, and are kept non-negative.
 */
package de.lornerio.airport.eedb;

import java.util.HashMap;

//***********************************************************************
// ACG  - aircraft group
//***********************************************************************

public class ACG {

	private HashMap<String, Double> ht;

	public String name;
	public String APU;	
	public double narr;
	public double ndep;


	public ACG (String name) {
		this.name = name;
		ht = new HashMap<String, Double> ();
	}


	/**
	 * A missing, NaN or negative amount counts as 0 on either side, so adding 2.5 to an absent key
	 * stores 2.5.
	 */
	public void addMass (String trc, String mode, double d) {
		double dold = getMass(trc,mode);
		if (Double.isNaN(dold) || dold<0) dold = 0;
		if (Double.isNaN(d) || d<0) d = 0;
		ht.put(trc.toLowerCase() + "-" + mode.toLowerCase(), dold+d);
	}


	public void setMass (String trc, String mode, double d) {
		if (Double.isNaN(d) || d<0) d = 0;
		ht.put(trc.toLowerCase() + "-" + mode.toLowerCase(), d);
	}


	public double getMass (String trc, String mode) {

		Double dval = ht.get(trc.toLowerCase() + "-" + mode.toLowerCase());
		double d = dval==null ? Double.NaN : dval.doubleValue();

		// set NaN and negative values to 0.0
		if (Double.isNaN(d) || d<0) d = 0;

		return d;
	}



	public void setTIM (String mode, double d) {
		ht.put(mode.toLowerCase(), d);
	}


	/**
	 * Unlike getMass, a mode that was never set yields NaN, and stored values come back unclamped.
	 */
	public double getTIM (String mode) {

		Double dval = ht.get(mode.toLowerCase());
		double d = dval==null ? Double.NaN : dval.doubleValue();

		return d;
	}

}
