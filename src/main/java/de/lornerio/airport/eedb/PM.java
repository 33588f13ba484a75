package de.lornerio.airport.eedb;

import java.util.Locale;

public class PM {
	// constant definitions
	/** Particle Module Version **/
	public static final String VERSION = "1.1.2";
	/** Flag for Debug Mode **/
	public static boolean DEBUG = false;	// immer false setzen
	/** Identification: Geometric Mean Diameter **/
	public static final String GMD = "GMD";
	/** Identification: CEE Mass Concentration **/
	public static final String CEE = "CEE";
	/** Standard Temperature (283.15 K) **/
	private static final double TASTD = 283.15; // [K]
	/** Standard Pressure (101325 Pa) **/
	private static final double PASTD = 101325.0; // [Pa]
	/** Universal Gas Constant **/
	private static final double RGAS = 8.314472;
	/** Molar Mass of Dry Air (0.02896546 kg/mol) **/
	private static final double MDRY = 0.02896546; // [kg/mol]
	/** Specific Gas Constant of Dry Air (RGAS/MDRY, about 287 J/kg/K) **/
	private static final double RDRY = RGAS/MDRY; // [J/kg/K]
	/** Standard Adiabatic Coefficient for Air **/
	private static final double GAMMA = 1.4; // dimensionless
	/** Compressor Efficiency **/
	private static final double CEFF = 0.90;
	/** Specific Heat Capacity of Air **/
	private static final double CPA = 1005.0; // [J/kg/K]
	/** Specific Heat Capacity of Combustion Product **/
	private static final double CPE = 1250.0;
	/** Lower Calorific Value of Kerosene **/
	private static final double LCV = 43.2e6;   // [J/kg]
	/** Geometric Mean Diameters for FOA3.N, one per LTO mode **/
	private static final double[] FOA3N_GMD = {4e-8, 3e-8, 2e-8, 1.5e-8}; // [m]
	/** Geometric Standard Deviation for FOA3.N **/
	private static final double FOA3N_GSD = 1.7; // [-]
	/** Particle Density for FOA3.N (assumed) **/
	private static final double FOA3N_RHO = 1.0e6; // [g/m3]
	/** Smoke Factor based on Smoke Level S4, arranged as [TO] [CoC] [App] [Idle] **/
	private static final double[] FOA4_SF_AA    = { 1.0,  1.0, 0.8, 0.3 }; // AA engines by Avia/Gatel manufacturer
	private static final double[] FOA4_SF_CF34  = { 1.0,  0.4, 0.3, 0.3 }; // GE CF34
	private static final double[] FOA4_SF_TL    = { 1.0,  1.0, 0.6, 0.3 }; // Textron Lycoming
	private static final double[] FOA4_SF_DAC0  = { 1.0,  0.9, 0.3, 0.3 }; // No DAC model
	private static final double[] FOA4_SF_DAC1  = {0.30,0.30,0.3,  1.0}; // DAC model available
	/** Air-to-fuel ratios and reference emission indices of PM and HC per mode **/
	private static final double[] FOA4_AFR    = { 45.0, 51.0,  83.0, 106.0};
	private static final double[] FOA4_EIPM56 = { 4.6,   3.8,  4.5,  11.3};
	private static final double[] FOA4_EIHC56 = { 0.04,  0.05, 0.08, 1.83};
	/** Fuel Sulphur Content (mass fraction) **/
	private double Fsc    = 0.00068;
	/** Conversion of Sulphur-IV to Sulphur-VI emission index **/
	private double S4toS6 = 0.024;
	/** Water part added to the volatile particulate matter (PMR) **/
	private double H2O    = 0.140;
	/** Geometric Mean Diameters for FOA4.0, arranged as [TO] [CoC] [App] [Idle] **/
	private static final double[]   FOA4_GMD = {  4e-8,    4e-8,    2e-8,    2e-8};
	/** Geometric Standard Deviation for FOA4.0 **/
	private static final double     FOA4_GSD = 1.8;
	/** Particle Density for FOA4.0 (assumed) **/
	private static final double     FOA4_RHO = 1.0e6;
	
	/** Factor of the GMD(C) relation for FOA4GC **/
	private static final double     FOA4GC_FAC = 5.08;
	/** Exponent of the GMD(C) relation for FOA4GC **/
	private static final double     FOA4GC_EXP = 0.185;
	/** Geometric Standard Deviation for FOA4GC **/
	private static final double     FOA4GC_GSD = 1.8;
	/** Particle Density for FOA4GC (assumed) **/
	private static final double     FOA4GC_RHO = 1.0e6;
	
	
	/** Densities of particle constituents for FAM20 in g/m3 **/
	private static final double     FAM20_RHOP =  1.77e6;
	/** Constant in FAM20 density equation **/
	private static final double     FAM20_KTEM = 1.621E-05;
	/** Correction factor in FAM20 density equation **/
	private static final double     FAM20_DTEM = 0.39;
	/** Correction factor in FAM20 density equation **/
	private static final double     FAM20_DFM = 2.76;
	
	/** Type of Particle Model (Method) **/
	public enum METHOD {FOA3N, FOA4, FOA4USR, FOA4GC, FOA4DF};
	/** User defined arrays of GMD and GSD when using METHOD.FOA4USR **/
	public double[] FOA4USR_gmd = {  4e-8,    4e-8,    2e-8,    2e-8};
	public double[] FOA4USR_gsd = {1.8,    1.8,    1.8,    1.8};
	/** Method to be used in this particle model **/
	private METHOD method;
	/** Skip the exhaust correction when calculating the mass concentration **/
	private boolean uncorrected;
	
	/**
	 * Constructor with method to be used
	 * @param m = METHOD
	 */
	public PM(METHOD m) {
		// A null method is accepted, but then every getter returns NaN and getInfo returns "?".
		this.method = m;
		this.uncorrected = false;
	}
	
	/**
	 * Constructor with method to be used and exhaust correction flag
	 * @param m = METHOD
	 * @param uc = true to skip the exhaust correction
	 */
	public PM(METHOD m, boolean uc) {
		this.method = m;
		this.uncorrected = uc;
	}
	
	/**
	 * Return supported method names
	 */
	public String[] getImplementedMethods() {
		METHOD[] ma = METHOD.values();
		String[] sa = new String[ma.length];
		for (int i=0; i<sa.length; i++)
			sa[i] = ma[i].toString();
		return sa;
	}
	
	/**
	 * set Fsc
	 * @param fsc
	 */
	public void setFsc(double fsc) {
		this.Fsc = fsc;
	}
	
	/**
	 * set S4toS6
	 * @param s4tos6
	 */
	public void setS4toS6(double s4tos6) {
		this.S4toS6 = s4tos6;
	}
	
	/**
	 * set H2O
	 * @param h2o
	 */
	public void setH2O(double h2o) {
		this.H2O = h2o;
	}
	
	/**
	 * Returns details about the methodology using specific constants, decimal points of values may slightly vary
	 * @param m = particle model
	 * @return Info
	 */
	public String getInfo(METHOD m) {
		// The density shown here is the configured g/m3 value divided by 1e6, so 1.0e6 g/m3 prints
		// as 1.00.
		if (m==METHOD.FOA3N)
			return String.format("PM.FOA3N - Doc 9889 1st ed + LASPORT (GMD %1.1f/%1.1f/%1.1f/%1.1f nm, GSD %1.2f, RHO %1.2f 1/cm3)",
					FOA3N_GMD[0]*1E9, FOA3N_GMD[1]*1E9, FOA3N_GMD[2]*1E9, FOA3N_GMD[3]*1E9, FOA3N_GSD, FOA3N_RHO/1e6);
		else if (m==METHOD.FOA4)
			return String.format("PM.FOA4 - Doc 9889 2nd ed (GMD %1.1f/%1.1f/%1.1f/%1.1f nm, GSD %1.2f, RHO %1.2f 1/cm3)",
					FOA4_GMD[0]*1E9, FOA4_GMD[1]*1E9, FOA4_GMD[2]*1E9, FOA4_GMD[3]*1E9, FOA4_GSD, FOA4_RHO/1e6);
		else if (m==METHOD.FOA4USR)
			return String.format("PM.FOA4 - Doc 9889 2nd ed + user GMD/GSD (GMD %1.1f/%1.1f/%1.1f/%1.1f nm, GSD %1.2f/%1.2f/%1.2f/%1.2f)",
					FOA4USR_gmd[0]*1E9, FOA4USR_gmd[1]*1E9, FOA4USR_gmd[2]*1E9, FOA4USR_gmd[3]*1E9, FOA4USR_gsd[0], FOA4USR_gsd[1], FOA4USR_gsd[2], FOA4USR_gsd[3]);
		else if (m==METHOD.FOA4GC)
			return String.format("PM.FOA4GC - Doc 9889 2nd ed + GMD(C) (FAC %1.2f, EXP %1.3f, GSD %1.2f, RHO %1.2f 1/cm3)",
					FOA4GC_FAC, FOA4GC_EXP, FOA4GC_GSD, FOA4GC_RHO/1e6);
		else if (m==METHOD.FOA4DF)
			return String.format("PM.FOA4DF - Doc 9889 2nd ed + GMD(C) + FAM20 (FAC %1.2f, EXP %1.3f, GSD %1.2f, RHO0 %1.2f 1/cm3, RHOP %1.2f 1/cm3, DTEM %1.3f, KTEM %1.2e, DFM %1.2f)",
					FOA4GC_FAC, FOA4GC_EXP, FOA4GC_GSD, FOA4GC_RHO/1e6, FAM20_RHOP/1e6, FAM20_DTEM, FAM20_KTEM, FAM20_DFM);
		else
			return "?";
	}
	
	/**
	 * Returns the particle diameter in m for given particle mass concentration in g/m3, particle number concentration in 1/cm3, and geometric standard deviation as specified
	 * @param em = particle mass concentration
	 * @param en = particle number concentration
	 * @param sig = geometric standard deviation
	 * @return d in m
	 */
	public static double GetDiameter(double em, double en, double sig) {
		double s   = Math.log(sig);
        double rho = 1e6;   // g/m3
		// This inverts GetNumber for a lognormal size distribution with fixed density 1e6 g/m3.
		// The exp(4.5*ln(sig)^2) term links the mass moment to the geometric mean diameter. en
		// must be non-zero, or the result is infinite or NaN.
		double d = Math.pow(em/en/(Math.PI/6*rho*Math.exp(4.5*s*s)), 1/3d);
		return d;
	}
	
	/**
	 * Returns the particle number concentration in 1/cm3 for given particle mass concentration in g/m3, particle diameter in m, and geometric standard deviation as specified
	 * @param em = particle mass concentration
	 * @param d = particle diameter
	 * @param sig = geometric standard deviation
	 * @return en = particle number concentration
	 */
	public static double GetNumber(double em, double d, double sig) {
		double s   = Math.log(sig);
        double rho = 1e6;   // g/m3
		// Mass divided by the mass of one particle at diameter d. The lognormal factor for sig 1.8
		// is exp(4.5*0.5878^2), which is about 4.73.
		double en = em/(Math.PI/6*rho*d*d*d*Math.exp(4.5*s*s));
		return en;
	}
	
	/**
	 * Checks missing or negative values for smoke numbers, returns true if smoke numbers have been modified (changed) else false
	 * @param sn = LTO mode smoke number
	 * @param snmax = maximum smoke number
	 * @param uid = Unique ID (engine ID)
	 * @param eng = Engine Name
	 * @param cmb = Combustor Name
	 * @param mnf = Manufacturer
	 * @return bool smno has been modified
	 */
	public boolean reviewSN(double[] sn, double snmax, String uid, String eng, String cmb, String mnf)  {
		// determine smoke numbers s
		boolean modified = false;
		// The smoke factor table is chosen by the first substring match, in the order AA, TL,
		// CF34, DAC, then the no-DAC default. Matching ignores case, and a null argument just
		// skips its branch.
		double[] sf;
		if (uid!=null && uid.toLowerCase().contains("aa")
				&& mnf!=null  && mnf.toLowerCase().contains("avia") && mnf.toLowerCase().contains("gatel"))
			sf = FOA4_SF_AA;
		else if (uid!=null && uid.toLowerCase().contains("tl") & mnf!=null && mnf.toLowerCase().contains("textron"))
			sf = FOA4_SF_TL;
		else if (eng!=null && eng.toLowerCase().contains("cf34"))
			sf = FOA4_SF_CF34;
		else if (cmb!=null && cmb.toLowerCase().contains("dac"))
			sf = FOA4_SF_DAC1;
		else
			sf = FOA4_SF_DAC0;
		// When no usable maximum is given, it is estimated from the first mode with a positive
		// smoke number, divided by that mode's factor. For example, an approach SN of 4 with
		// factor 0.9 gives snmax 4.44.
		if (Double.isNaN(snmax) || snmax<=0) {
			for (int im : MOD.I) {
				if (!Double.isNaN(sn[im]) && sn[im]>0)		{
					snmax = sn[im] / sf[im];
					break;
				}
			}
		}
		// The fallback of 10 applies only to NaN or negative values. A maximum of exactly 0 with
		// no positive mode value is kept, so missing modes are filled with 0.
		if (Double.isNaN(snmax) || snmax<0)
			snmax = 10.0;
		for (int im : MOD.I) {
			// Only NaN or negative entries are replaced, and the caller's array is changed in
			// place. The returned flag reports whether any entry was replaced.
			if (Double.isNaN(sn[im]) || sn[im]<0) {
				sn[im] = sf[im] * snmax;
				modified = true;
			}
		}
		return modified;
	}
	
	/**
	 * Returns an estimate for the Geometric Mean Diameter in m for the specified particle model and Mode
	 * @param m = MODE
	 * @param cm = mass concentration in g/m3
	 * @param eng
	 * @return d in m
	 */
	public double getGMD (MOD.MODE m, double cm, ENG eng) {
		double d  = Double.NaN;
		// All per-mode arrays hold four entries in the order TO, CoC, App, Idle, and are indexed
		// by MODE ordinal. MOD.MODE must keep that order and length.
		int    im = m.ordinal();
		if (this.method==METHOD.FOA3N) {
			d = FOA3N_GMD[im];
		}
		else if (this.method==METHOD.FOA4) {
			d = FOA4_GMD[im];
		}
		else if (this.method==METHOD.FOA4USR) {
			d = this.FOA4USR_gmd[im];
		}
		else if (this.method==METHOD.FOA4GC || this.method==METHOD.FOA4DF) {
			// *** Determine PRR, BYP, FTHR
			double prr = !Double.isNaN(eng.PRR) && !(eng.PRR<=0)? eng.PRR : 1.0;
			double byp = !Double.isNaN(eng.BYP) && !(eng.BYP<0)?  eng.BYP : 0;
			if (!eng.isMTF())
				byp = 0;
			// *** Calculate T, p at the engine stations
			double afr = FOA4_AFR[im];
			double[][] tpa = getTP(TASTD, PASTD, MOD.ICAOTHR[im], MOD.MACH[im], prr, afr);
			// *** Determine density ratio
			double rhoa = tpa[1][1] / (RDRY * tpa[0][1]);
			double rho4 = tpa[1][4] / (RDRY * tpa[0][4]);
			double cc = cm*(1+byp)*(rho4/rhoa);		// [g/m3]
			// *** Calculate GMD in nm
			d = FOA4GC_FAC * Math.pow(cc*1e6,FOA4GC_EXP);
			d *= 1e-9;
		}
		return d;
	}
	
	/**
	 * Returns Temperature & Pressure for stations 1 to 4 for inlet conditions ta/pa at specified thrust, mach, PRR, AFR
	 * @param ta
	 * @param pa
	 * @param fthrust
	 * @param mach
	 * @param prr
	 * @param afr
	 * @return tpa[0][i] = T [K], tpa[1][i] = P [Pa]
	 */
	private double[][] getTP(double ta, double pa, double fthrust, double mach, double prr, double afr) {
		double p1 = pa;  // s.a.  [Pa]
		double t1 = ta;  // s.a.  [K]
		// These are isentropic stagnation relations at the flight Mach number. At Mach 0.4, t2 is
		// 1.032*t1 (292.2 K) and p2 is about 1.117*p1.
		double p2 = p1*Math.pow(1+(GAMMA-1)/2*mach*mach, GAMMA/(GAMMA-1));
		double t2 = t1*(1+(GAMMA-1)/2*mach*mach);
		// The pressure ratio is scaled linearly with thrust fraction. For example, PRR 35 at
		// thrust 0.85 gives p3 = 29.9*p2.
		double p3 = p2*(1+(prr-1)*fthrust);
		// This is compression heating, with efficiency CEFF folded into the exponent
		// (0.4/(1.4*0.9), about 0.3175).
		double t3 = t2*Math.pow(p3/p2, (GAMMA-1)/(GAMMA*CEFF));
		double p4 = p3;
		// This is an energy balance of air enthalpy plus fuel heat over the product heat capacity.
		// For AFR 45 and t3 = 500 K, t4 = (22.6e6+43.2e6)/57500, about 1145 K.
		double t4 = (afr*CPA*t3+LCV)/(CPE*(1+afr));
		// Index 0 is left NaN so that station numbers 1 to 4 can be used directly as indices.
		double tpa[][] = new double[2][5];
		tpa[0][0] = Double.NaN; tpa[1][0] = Double.NaN;
		tpa[0][1] = t1;         tpa[1][1] = p1;
		tpa[0][2] = t2;         tpa[1][2] = p2;
		tpa[0][3] = t3;         tpa[1][3] = p3;
		tpa[0][4] = t4;         tpa[1][4] = p4;
		return tpa;
	}
	
	/**
	 * Returns the Geometric Standard Deviation for specified particle model and Mode
	 * @param m = MODE
	 * @return sig unitless
	 */
	public double getGSD (MOD.MODE m) {
		double d = Double.NaN;
		if (this.method==METHOD.FOA3N) {
			d = FOA3N_GSD;
		}
		else if (this.method==METHOD.FOA4) {
			d = FOA4_GSD;
		}
		else if (this.method==METHOD.FOA4USR) {
			d = FOA4USR_gsd[m.ordinal()];
		}
		else if (this.method==METHOD.FOA4GC || this.method==METHOD.FOA4DF) {
			d = FOA4GC_GSD;
		}
		return d;
	}
	
	/**
	 * Returns the mass density in g/m3 assumed for the calculation of the particle number concentration.
	 * @param gmd = geometric mean diameter
	 * @return rho = density [g/m3]
	 */
	public double getRho(double gmd) {
		double d = Double.NaN;
		if (this.method==METHOD.FOA3N) {
			d = FOA3N_RHO;
		}
		else if (this.method==METHOD.FOA4) {
			d = FOA4_RHO;
		}
		else if (this.method==METHOD.FOA4USR) {
			d = FOA4_RHO;
		}
		else if (this.method==METHOD.FOA4GC) {
			d = FOA4GC_RHO;
		}
		else if (this.method==METHOD.FOA4DF) {
			// *** Return FAM20 density for given particle size
			d = FAM20_RHOP * Math.pow(FAM20_KTEM*Math.pow(gmd, -(1-FAM20_DTEM)), 3-FAM20_DFM);
		}
		return d;
	}
	
	
	/**
	 * Returns the Mass Concentration in g/m3 from smoke number for FOA3.N or non-volatile and volatile emissions for FOA4
	 * @param m = MODE
	 * @param sn = mode smoke number
	 * @param eng = engine
	 * @return cm = mass concentration in g/m3
	 */
	public double getMassCon(MOD.MODE m, double sn, ENG eng) {
		double cm = Double.NaN;
		if (this.method==METHOD.FOA3N) {
			if (!Double.isNaN(sn) && sn>=0) {
				// The two branches meet at SN 30, where both give about 4.61 mg/m3.
				if (sn<=30)
					cm = 0.0694*Math.pow(sn, 1.234);         // [mg/m3]
				else
					cm = 0.0297*sn*sn - 1.802*sn + 31.94;    // [mg/m3]
				cm *= 1e-3;                         // [g/m3]
			}
		}
		else if (this.method==METHOD.FOA4 || this.method==METHOD.FOA4USR || this.method==METHOD.FOA4GC || this.method==METHOD.FOA4DF) {
			// *** Mass Concentration
			cm = 648.4*Math.exp(0.0766*sn)/(1+Math.exp(-1.098*(sn-3.064)));  // [ug/m3]
			double byp = !Double.isNaN(eng.BYP) && !(eng.BYP<0)?  eng.BYP : 0;
			if (!eng.isMTF())
				byp = 0;
			// exhaust correction factor
			double cr = Math.log((3.219*cm*(1+byp)+312.5)/(cm*(1+byp)+42.6));
			// Apply exhaust correction
			if (!this.uncorrected)
				cm *= cr;
			// ***Convert from [ug/m3] to [g/m3]
			cm *= 1e-6;
		}
		return cm;
	}
	
	/**
	 * Returns the Mass Emission Index for the given FOA model, Mode, and mass concentration in g/m3
	 * @param m = MODE
	 * @param cm = mass concentration in g/m3
	 * @param eng = Engine
	 * @return ei = Mass Emission Index
	 */
	public double getMassEI (MOD.MODE m, double cm, ENG eng) {
		double ei = Double.NaN;
		double byp = !Double.isNaN(eng.BYP) && !(eng.BYP<0)?  eng.BYP : 0;
		if (!eng.isMTF())
			byp = 0;
		if (this.method==METHOD.FOA3N) {
			// *** Non-volatile EI
			double q = 0.776*FOA4_AFR[m.ordinal()]*(1+byp)+0.877;
			ei = cm * q;
		}
		else if (this.method==METHOD.FOA4 || this.method==METHOD.FOA4USR || this.method==METHOD.FOA4GC || this.method==METHOD.FOA4DF) {
			// *** Non-volatile EI
			double q = 0.777*FOA4_AFR[m.ordinal()]*(1+byp)+0.767;
			ei =  cm * q;
		}
		return ei;
	}
	
	/**
	 * Returns the Particle Number for the given mass, diameter (m) and geometric standard deviation
	 * @param em = mass
	 * @param d = diameter
	 * @param sig = geometric standard deviation
	 * @return en = number
	 */
	public double getNumber(double em, double d, double sig) {
		return getNumber(em, d, sig, 1e6);
	}
	
	/**
	 * Returns the Particle Number for the given mass, diameter (m), geometric standard deviation and density (g/m3)
	 * @param em = mass
	 * @param d = diameter
	 * @param sig = geometric standard deviation
	 * @param rho = density
	 * @return en = number
	 */
	public double getNumber(double em, double d, double sig, double rho) {
		double s   = Math.log(sig);
		double en = Double.NaN;
		if (this.method==METHOD.FOA3N || this.method==METHOD.FOA4 || this.method==METHOD.FOA4USR || this.method==METHOD.FOA4GC)
			en = em / (Math.PI/6*rho*d*d*d*Math.exp(4.5*s*s));
		else if (this.method==METHOD.FOA4DF) {
			// This applies the same lognormal count as the other methods, followed by a
			// distribution correction that depends on sig.
			en = em / (Math.PI/6*rho*d*d*d*Math.exp(4.5*s*s));
			// *** Apply size distribution correction
			double phi = 3-(3-FAM20_DFM)*(1-FAM20_DTEM);
			en *= Math.exp((9-phi*phi)*0.5*s*s);
		}
		return en;
	}
	
	/**
	 * Returns the short PM model name, and sets up ei_xx_xxxx
	 * @param eng	= ENG Object
	 * @return String describing the PM model
	 */
	public String setEI(ENG eng) {
		// Modify smoke number only if applicable
		if (eng.ISRC!=EEDB.SOURCE.ICAO.hashCode() && eng.ISRC!=EEDB.SOURCE.FOI.hashCode() && eng.ISRC!=EEDB.SOURCE.OTHER.hashCode())
			return null;
		// Get Smokenumber values and review them
		double snmax = eng.get("SN", "SNMAX");
		double sn[] = new double[MOD.I.length];
		for (MOD.MODE m : MOD.MODE.values())
			sn[m.ordinal()] = eng.get("SN",m.toString());
		// putting in Engine Data will act as a backup if ICAO smoke numbers are not available
		reviewSN(sn, snmax, eng.UID, eng.ENG, eng.CMB, eng.MNF);
		// Write review smoke number values back to engine object
		for (MOD.MODE m : MOD.MODE.values()) {
			eng.set("SN", m.toString(), sn[m.ordinal()]);
		}
		// set names for coefficients, uncorrected ones get the infix _UC
		String uc = this.uncorrected? "_UC" : "";
		// Keys carry the method name and an optional _UC infix, so corrected and uncorrected runs
		// of different methods can coexist on one engine.
		String snumber = "NVPN"+uc+"_"+this.method;
		String smass   = "NVPM"+uc+"_"+this.method;
		String sgmd    = "GMD"+uc+"_"+this.method;
		String scnc    = "CEE"+uc+"_"+this.method;
		// loop over modes
		for (MOD.MODE m : MOD.MODE.values())	{
			double cm  = getMassCon(m, eng.get("SN",m.toString()), eng);      // [g/m3]
			double gmd = getGMD(m, cm, eng);
			double gsd = getGSD(m);
			// The order matters: concentration feeds the GMD, and the GMD feeds the density and
			// number.
			double rho = getRho(gmd);         // [g/m3]
			double eim = getMassEI(m, cm, eng);                  // [g/kg]
			double ein = getNumber(eim, gmd, gsd, rho);  // [1/kg]
			eng.set(smass  , m.toString(), eim);
			eng.set(snumber, m.toString(), ein);
			// The GMD is stored in nm, while the other stored values keep the units computed
			// above.
			eng.set(sgmd   , m.toString(), gmd*1e9);
			eng.set(scnc   , m.toString(), cm);
			// *** Set modal PM10 components
			setPM10(eng, m);
		}
		// return PM model short name for GUI
		return this.method.toString();
	}
	
	/**
	 * setPM10: Sum up the PM10 modal components taking the FSC into account
	 * @param eng = engine
	 * @param m = MODE
	 */
	private void setPM10(ENG eng, MOD.MODE m) {
		// *** vars
		String testuid = "1AA002";
		boolean testex = DEBUG && eng.UID.equalsIgnoreCase(testuid);
		double ei = 0;
		double eisum = 0;
		double eirsum = 0;
		int im = m.ordinal();
		// *** Add non-volatile PM10
		ei = eng.get("NVPM", m.toString());
		// Without a given NVPM the value of this run's method is taken. PM10 has no uncorrected
		// variant, so an uncorrected run takes the corrected value of its method.
		if (Double.isNaN(ei))
			ei = eng.get("NVPM"+"_"+this.method, m.toString());
		eng.set("PM10_NV", m.toString(), ei);
		eisum += ei;
		// *** Add SO4 PM10
		ei = 1000*Fsc*S4toS6*96/32;
		if (testex)
			System.out.printf("   FSC=%10.4e, S4to6=%10.4e           ==> EIVS=%1.5f g/kg\n", Fsc, S4toS6, ei);
		eng.set("PM10_SO4", m.toString(), ei);
		eisum += ei; eirsum += ei;
		// *** Add POM PM10
		double hc = eng.get("HC", m.toString());
		if (Double.isNaN(hc) || hc<0)
			hc = 0;
		// The organic part is scaled from the HC EI by the reference ratio for the mode. At idle
		// the factor is 4.6/0.04 = 115, times 0.001*hc.
		ei = (FOA4_EIPM56[im]/FOA4_EIHC56[im])*0.001*hc;
		if (testex)
			System.out.printf("   EIPM56=%7.4f, EIHC56=%7.6f, EIHC=%7.4f ==> EIVO=%1.5f g/kg\n", FOA4_EIPM56[im], FOA4_EIHC56[im], hc, ei);
		eng.set("PM10_POM", m.toString(), ei);
		eisum += ei; eirsum += ei;
		if (testex)
			System.out.printf("                                         ==> EIPM=%1.5f g/kg\n", eisum);
		// *** set EIPM
		eng.set("PM10", m.toString(), eisum);
		// PMR is only the volatile part (SO4 plus organic) plus the fixed water term. It excludes
		// the non-volatile part, which is included in PM10.
		eng.set("PMR",  m.toString(), eirsum + H2O);
	}
	
	
	
	/**
	 * getEIm_drop_SO4
	 * @param fsc
	 * @param eps
	 * @return
	 */
	private double getEIm_drop_SO4(double fsc, double eps) {
		// Inputs are mass fractions and are scaled to ppm. Outputs are scaled back by 1e-6.
		double f = fsc*1e6;
		double a = f * eps;
		// Below the threshold on fsc*eps, the droplet sulphate is zero.
		double ei = (a < 5.89785)? 0 : (-9.41731+1.59674*a);
		ei *= 1e-6;
		return ei;
	}
	
	/**
	 * getEIm_soot_HC
	 * @param fsc
	 * @param eps
	 * @return
	 */
	private double getEIm_soot_HC(double fsc, double eps, double eihc) {
		double hc  = eihc*1e6;
		double f   = fsc*1e6;
		double a   = f*eps;
		double ei  = -1.0;
		double b1 = 5.32245;
		double b2 = 5.12821;
		double hh = 0.347584*hc - 5.56615/(1.0*a + 36.8982);
		if (hc<b1)
			ei = 0.000690744*hc*a + 0.00134958;
		else if (hh<b2)
			ei = 0.0485494*hc*a - 0.0114213*hc - 0.254725*a + 0.0679724;
		else
			ei = 0.0666929*hc*a + 0.65804*hc - 0.522411*a - 10.0997;
		ei *= 1e-6;
		return ei;
	}
	
	/**
	 * getEIm_drop_HC
	 * @param fsc
	 * @param eps
	 * @return
	 */
	private double getEIm_drop_HC(double fsc, double eps, double eihc) {
		double hc  = eihc*1e6;
		double f   = fsc*1e6;
		double a   = f*eps;
		double ei  = -1.0;
		double b1 = 5.32245;
		double b2 = 5.12821;
		double hh = 0.347584*hc - 5.56615/(1.0*a + 36.8982);
		if (hc<b1)
			ei = 0.000690744*hc*a + 0.00134958*hc;
		else if (hh<b2)
			ei = 0.0485494*hc*a - 0.0114213*hc - 0.254725*a + 0.0679724;
		else
			ei = 0.0666929*hc*a + 0.65804*hc - 0.522411*a - 10.0997;
		ei *= 1e-6;
		return ei;
	}
	
	/**
	 * getEIm_soot_SO4
	 * @param fsc
	 * @param eps
	 * @return
	 */
	private double getEIm_soot_SO4(double fsc, double eps) {
		double f = fsc*1e6;
		double a = f*eps;
		double ei = -0.000578734 + 0.00510218*a + 0.0891501*a*a;
		ei *= 1e-6;
		return ei;
	}
	
	/**
	 * getEIn_drop
	 * @param fsc
	 * @param eps
	 * @return
	 */
	private double getEIn_drop(double fsc, double eps) {
		double f = fsc*1e6;
		double a = f*eps;
		double exp = -8.79418 + 3.68103*a - 0.208183*a*a;
		// The result is a number per kg, which is 1.68627e8 times ten raised to a quadratic in
		// fsc*eps.
		double ei = 1.68627e8 * Math.pow(10,exp);
		return ei;
	}
	
	/**
	 * test4
	 */
	private void test4() {
		System.out.printf("### %e\n", 1.68627e8 * Math.pow(10,-8.79418));
		double[] fsc_ppm = {10.0, 50.0, 100.0, 200.0, 300.0, 400.0, 500.0, 600.0, 800.0, 1000.0};
		double eps    = 0.010;
		double ei_hc  = 30*1e-6;
		double eim_drop_SO4,
			   eim_drop_HC,
			   eim_soot_SO4,
			   ein_drop,
			   d3_so4, d3,
			   d_so4, d;
		double s = Math.log(1.8);
		// This is pi/6 times density times the lognormal factor for sig 1.8.
		double alpha = Math.PI/6*1000*Math.exp(4.5*s*s);
		System.out.printf("%10s; %14s; %14s; %14s; %14s; %14s; %10s; %10s\n", "FSC(ppmm)", "SO4drop(mg/kg)", "HCdrop(mg/kg)", "SO4soot(mg/kg)", "Ndrop(1/kg)", "SO4/(3*FSC*e)", "dSO4(nm)", "d(nm)");
		for (int i=0; i<fsc_ppm.length; i++) {
			eim_drop_SO4 = getEIm_drop_SO4(fsc_ppm[i]*1e-6, eps);
			eim_drop_HC  = getEIm_drop_HC (fsc_ppm[i]*1e-6, eps, ei_hc);
			eim_soot_SO4 = getEIm_soot_SO4(fsc_ppm[i]*1e-6, eps);
			ein_drop     = getEIn_drop    (fsc_ppm[i]*1e-6, eps);
			d3_so4 = eim_drop_SO4/(ein_drop*alpha);
			d3     = (eim_drop_SO4+eim_drop_HC)/(ein_drop*alpha);
			d_so4  = Math.pow(d3_so4,0.33333)*1e9;
			d      = Math.pow(d3    ,0.33333)*1e9;
			System.out.printf("%10.1f; %14.1f; %14.1f; %14.1f; %14.1e; %14.3f; %10.1f; %10.1f\n", fsc_ppm[i], eim_drop_SO4*1e6, eim_drop_HC*1e6, eim_soot_SO4*1e6, ein_drop, (eim_drop_SO4+eim_soot_SO4)/(3*fsc_ppm[i]*1e-6*eps), d_so4, d);
		}
	}
	
	/**
	 * test1
	 */
	private void test1() {
		// *** review smoke numbers
		double snmax     = -1;
		double sn1[] = {10, 5,  3,  1};
		boolean mod = reviewSN(sn1, snmax, null, null, null, null);
		System.out.printf("mod=%b, expected: false\n", mod);
		double sn21[] = {20, -1,  3,  1};
		double sn22[] = {20, -1,  3,  1};
		mod = reviewSN(sn22, snmax, null, null, null, null);
		for (MOD.MODE m : MOD.MODE.values())
			System.out.printf("%d: %4.1f --> %4.1f\n", m.ordinal(), sn21[m.ordinal()], sn22[m.ordinal()]);
		double sn3[] = {Double.NaN, -1,  Double.NaN,  -1};
		snmax    = 20;
		mod = reviewSN(sn3, snmax, null, null, null, null);
		System.out.printf("snmax=%1.1f\n", snmax);
		for (MOD.MODE m : MOD.MODE.values())
			System.out.printf("%d: %4.1f\n", m.ordinal(), sn3[m.ordinal()]);
	}
	
	/**
	 * test3
	 */
	private static void test3() {
		double ta, pa, thr, mac, prr, afr;
		PM pm = new PM(PM.METHOD.FOA4);
		String[] sta = {"", "amb", "cmpr in", "cmb in", "cmb out"};
		ta = TASTD;
		pa = PASTD;
		thr = 0.85;
		mac = 0.40;
		prr = 35.0;
		afr = 41.0;
		double tpa[][] = pm.getTP(ta, pa, thr, mac, prr, afr);
		System.out.printf("thrust=%1.3f, Ma=%1.2f, PRR=%1.1f, AFR=%1.1f\n", thr, mac, prr, afr);
		System.out.printf("%10s; %10s; %10s\n", "Station", "T (K)", "P (Pa)");
		for (int i=1; i<5; i++)
			System.out.printf("%10s; %10.1f; %10.1f\n", sta[i], tpa[0][i], tpa[1][i]);
	}
	
	
	
	/**
	 * Main (Test)
	 * @param args
	 */
	public static void main(String args[]) {
		// The English locale keeps decimal points in the printf output.
		Locale.setDefault(Locale.ENGLISH);
		PM pm = new PM(null);
		try  {
			pm.test4();
		}
		catch (Exception e) {
			e.printStackTrace(System.out);
		}
		System.exit(0);
	}
	
}
