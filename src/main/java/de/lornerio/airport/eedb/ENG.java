/*
 * Holds one engine's descriptive parameters and a map of emission indices and fuel flows per
 * species and LTO mode, keyed like "nox-to". getLTOEmission sums fuel flow times time-in-mode
 * times index over the ICAO modes defined in MOD. toString writes a parameter section and then a
 * semicolon-separated table of per-mode values with LTO totals, optionally followed by each mode's
 * percentage share. Both read fuel flow from the "FF" entries, so a missing FF entry makes
 * getLTOEmission return NaN.
 */
package de.lornerio.airport.eedb;

import java.util.HashMap;

//***********************************************************************
// ENG  - engine
//***********************************************************************

public class ENG {
	
	public static final String VERSION = "1.0.0";

	private HashMap<String, Double> ht;

	public String UID;
	public String ENG;
	public String MNF;
	public String ETP;
	public String ETP_PM;
	public String CMB;
	public double BYP;
	public double BYP_PM;
	public double PRR;
	public double PRR_PM;
	public double ROP;
	public double ROP_PM;

	public String FTD;

	public int ISRC;
	public String SRC;
	public boolean SSB;
	public String SSU;
	
	public String SRG[];
	
	// parameter and method
	public String PMM;

	// initialize engine
	public ENG(String uid) {
		UID = uid;
		ht = new HashMap<String, Double>();
	}

	// is the combustor of DAC type?
	public boolean isDAC() {
		if (CMB!=null && CMB.toLowerCase().contains("dac"))
			return true;
		else
			return false;
	}

	// is the engine of MTF type?
	public boolean isMTF() {
		if (ETP!=null && ETP.toLowerCase().contains("mtf"))
			return true;
		else
			return false;
	}

	public void set(String trc, String mode, double d) {
		ht.put(trc.toLowerCase() + "-" + mode.toLowerCase(), d);
	}

	/**
	 * Returns NaN for a species-mode pair that was never set; getLTOEmission and toString both
	 * test for this.
	 */
	public double get(String trc, String mode) {
		Double d = ht.get(trc.toLowerCase() + "-" + mode.toLowerCase());
		return d == null ? Double.NaN : d.doubleValue();
	}

	// get LTO emission 
	public double getLTOEmission(String trc) {
		return getLTOEmission(trc, true, true);
	}


	// get LTO emission 
	public double getLTOEmission(String trc, boolean arr, boolean dep) {

		double ff, ei, tim, sum;
		sum = 0;

		// emission = sum (ff * tim * ei ) for all LTO phases

		for (MOD.MODE m : MOD.MODE.values()) {

			// skip approach mode if arrival excluded 
			if (!arr && m==MOD.MODE.AP) continue;
			
			// skip  TO and CO modes if departure excluded
			if (!dep && (m==MOD.MODE.TO || m==MOD.MODE.CO)) continue;
			
			// ICAOTIM is indexed by mode ordinal, so it must follow the TO, CO, AP, ID order of
			// MOD.MODE.
			tim = MOD.ICAOTIM[m.ordinal()];

			// split idle time-in-mode into arrival and departure parts
			if (m==MOD.MODE.ID) {
				// Idle time is split 9:26 to arrival and 17:26 to departure. With the 1560 s idle
				// time, arrival alone gets 540 s, departure alone gets 1020 s, and both together
				// get the full 1560 s.
				double t = 0;
				if (arr) t += tim * 9./26.;
				if (dep) t += tim * 17./26.;
				tim = t;
			}

			// calculate LTO emission
			ff = trc.equalsIgnoreCase("FF") ? 1 :  get("FF", m.toString());
			ei = get(trc, m.toString());

			// NaN fails both comparisons, so one missing or negative value makes the whole result
			// NaN rather than a partial sum.
			if (ff>=0 && ei >=0) {
				sum += ff * tim * ei;
			}
			else {
				return Double.NaN;
			}
		}
		return sum;
	}


	@Override
	public String toString() {
		// Uses the species list EEDB.EEDBTRCLSP and leaves out the percentage table.
		return toString(EEDB.EEDBTRCLSP, false);
	}

	public String toString(String trc[]) {
		return toString(trc, false);
	}

	public String toString(String trc[], boolean blto) {

		StringBuilder sb = new StringBuilder ();
		double ff, ei, tim, sum;

		//********************************************************************
		// engine parameter
		//********************************************************************

		sb.append("\n")
		.append("[PARAMETER.ENGINE.").append(UID).append("]\n")
		.append("UID; ").append(String.format("%s", UID)).append("\n")
		.append("ENG; ").append(String.format("%s", ENG)).append("\n")

		.append("SRC; ").append(String.format("%s", SRC)).append("\n")

		.append("ETP; ").append(String.format("%s", ETP)).append("\n")
		.append("CMB; ").append(String.format("%s", CMB)).append("\n")
		.append("BYP; ").append(String.format("%1.2f", BYP)).append("\n")
		.append("PRR; ").append(String.format("%1.2f", PRR)).append("\n") 
		.append("ROP; ").append(String.format("%1.2f", ROP)).append("\n") 
		.append("SNM; ").append(String.format("%1.2f", get("SN","SNMAX"))).append("\n") 
		
		.append("FTD; ").append(String.format("%s", FTD)).append("\n")
		.append("SSB; ").append(String.format("%b", SSB)).append("\n")
		.append("SSU; ").append(String.format("%s", SSU)).append("\n")
		.append("SRG");
		
			// A null SRG still writes one separator, so the line keeps its key-value shape.
			if (SRG!=null) {
				for (String ss : SRG) sb.append("; ").append(ss);
			}
		    else {
		    	sb.append(";");
		    }
			
			sb.append("\n")
		.append("PMM; ").append(String.format("%s", PMM)).append("\n")

		.append("\n");


		//********************************************************************
		// table
		//********************************************************************

		sb.append("[TABLE.ENGINE.").append(UID).append("]\n")

		// header
		.append(String.format("%-16s; %-5s; %14s; %14s; %14s; %14s; %14s\n", "Name", "Unit", "Takeoff", "Climbout", "Approach", "Idle", "LTO"));

		// loop over all species
		double[] lto = new double[trc.length];
		// Advances in step with trc, so the percentage table can divide by each species' own
		// total.
		int ilto = 0;

		for (String st : trc) {

			// unit
			String s = "g/kg";
			if (st.equalsIgnoreCase("FF")) s = "kg/s";
			if (st.equalsIgnoreCase("ODOR")) s = "OU/kg";
			else if (st.equalsIgnoreCase("SN")) s = "1";
			else if (st.startsWith("GMD")) s = "nm";
			else if (st.startsWith("CEE")) s = "g/m3";
			else if (st.contains("PN")) s = "1/kg";

			sb.append(String.format("%-16s; %-5s", st, s));

			sum = 0;
			String form = "";

			for (MOD.MODE m : MOD.MODE.values()) {

				// fuel flow and tim
				ff = get("FF", m.toString());
				tim = MOD.ICAOTIM[m.ordinal()];
				ei = get(st, m.toString());

				if (st.equalsIgnoreCase("FF")) ff = 1.0;

				// A missing index prints as -999, but because it is not positive it adds nothing
				// to the LTO sum.
				if (Double.isNaN(ei)) ei = -999.0;

				if (s.equals("1/kg")||s.equals("g/m3")||s.equals("OU/kg"))
					form = "; %14.5e";
				else
					form = "; %14.5f";

				sb.append(String.format(form, ei));
				// For example, a take-off fuel flow of 1.0 kg/s, an index of 30 g/kg and 42 s add
				// 1260 g to the sum.
				if (ei>0) sum += tim*ff*ei; 
			}

			lto[ilto++] = sum;

			if (st.equalsIgnoreCase("SN") || st.startsWith("GMD") || st.startsWith("CEE"))
				// no LTO value for smoke number, GMD and CEE
				sb.append(String.format("; %14s\n", " "));
			else
				sb.append(String.format(form+"\n", sum));
		}

		// if LTO information not needed, return now the table with take-off, climb-out, approach and idle data
		if (!blto) return sb.toString();

		// table with LTO in percent
		else ilto = 0;

		for (String st : trc) {

			String s = "%LTO";
			if (st.equalsIgnoreCase("FF")  || st.equalsIgnoreCase("SN")) {
				// Advanced even for skipped FF and SN, so lto[ilto] keeps matching the current
				// species.
				ilto++;
				// no LTO in percent needed for FF and SN
				continue;
			}
			else {
				sb.append(String.format("%-16s; %-5s", st, s));
			}

			String form = "; %12.0f";

			for (MOD.MODE m : MOD.MODE.values()) {

				ff = get("FF", m.toString());
				tim = MOD.ICAOTIM[m.ordinal()];
				ei = get(st, m.toString());
				// Treats missing or negative indices as 0, which matches the first table where
				// only positive indices were summed.
				if (Double.isNaN(ei) || ei<0) ei = 0d;

				// The mode's share of the species' LTO total: 1260 g out of 6300 g prints as 20. A
				// zero total prints 0 rather than dividing by it.
				sb.append(String.format(form, lto[ilto] >0 ? ei*tim*ff/lto[ilto]*100 : 0));
			}

			sb.append(String.format(form+"\n", 100.));
			ilto++;
		}

		return sb.toString();
	}

}
