/*
 * Keeps an in-memory store of engine emission data, aircraft-group mode times, APU emission values
 * and named parameters, fills it from spreadsheets and ';'-separated tables, derives further
 * emission indices and writes everything back as ';'-separated tables. The readers (readEEDB,
 * readFOCA, readFOI, readCSV) each locate their columns through a fresh ColumnIndex and then store
 * one ENG per row in the upper-case UID map, while readTIM and readAPU fill the group and APU
 * maps. insertPM runs one PM calculator per method over the eligible engines, copyMethod promotes
 * one method's per-method values to the plain NVPM/NVPN tracers, and insertOther derives SOX, CO2,
 * fuel burn, benzene, odour and PM2.5 from the parameters. The writers read the same maps and the
 * parameter map, so they reflect whatever the earlier calls stored.
 */
package de.lornerio.airport.eedb;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Class for management of the Engine Exhaust Emissions DataBase (EEDB).
 * <br>
 * Engines ({@link ENG}) are accessed by their UIDs, aircraft groups ({@link ACG}) by their names.
 * APU emission indices and parameters ({@link PRM}) are stored in this class as well.
 */
public class EEDB {

	/**
	 * Major.minor.bugfix
	 */
	public static final String VERSION = "2.1.1";
	
	//default parameter values
	public static final double FSCDEFAULT = 0.00068;
	public static final double S4TOS6DEFAULT = 0.024;
	public static final double H2ODEFAULT = 0.14;
	/**
	 * Used by insertOther only when the FSC parameter is missing or negative; otherwise SOX is
	 * computed as 2*FSC*1000.
	 */
	public static final double EI_SOX = 0.8;
	public static final double EI_FB = 1000.0;
	public static final double EI_CO2 = 3155.0;
	/**
	 * insertOther multiplies the per-mode HC index by this factor for BNZ and by ODOR_IN_HC for
	 * ODOR, e.g. HC 4.0 gives BNZ 0.08 and ODOR 124000.
	 */
	public static final double BNZ_IN_HC = 0.02;
	public static final double ODOR_IN_HC = 31000.0;
	/**
	 * Multiplies the per-mode PM10 index to give PM25; with 1.0 the two tracers carry equal
	 * values.
	 */
	public static final double PM25_IN_PM10 = 1.0;
	
	//identifiers
	public static final String MEASURED = "MEASURED";
	/**
	 * Default PMM marker; copyMethod replaces it with the method name even when overwrite is
	 * false.
	 */
	public static final String UNDEF = "UNDEF";
	/**
	 * readCSV treats a row whose UID cell equals this text as the unit row, and readAPU reads it
	 * as a column name.
	 */
	public static final String UNIT = "UNIT";
	public static final String TOTAL = "TOTAL";
	public static final String UNKNOWN = "Unknown";
	public static final String APU = "APU";
	public static final String AC = "AC";
	public static final String TIM = "TIM";
	
	//tracer names
	public static final String FUELFLOW = "FF";
	public static final String FFWEIGHT = "FFW";
	public static final String FUELBURN = "FB";
	public static final String SMOKENUMBER = "SN";
	public static final String HC = "HC";
	public static final String CO = "CO";
	public static final String NOX = "NOX";
	public static final String NO2 = "NO2";
	public static final String NVPN = "NVPN";
	public static final String NVPM = "NVPM";
	/**
	 * copyMethod appends this suffix to NVPM and NVPN when working on the uncorrected values,
	 * giving NVPM_UC and NVPN_UC.
	 */
	public static final String X_UNCORRECTED = "_UC";
	public static final String NVPN_UC = "NVPN_UC";
	public static final String NVPM_UC = "NVPM_UC";
	public static final String PM10 = "PM10";
	public static final String PM25 = "PM25";
	public static final String PM10_NV = "PM10_NV";
	public static final String PM10_VS = "PM10_VS";
	public static final String PM10_SO4 = "PM10_SO4";
	public static final String PM10_VH = "PM10_VH";
	public static final String PM10_VO = "PM10_VO";
	public static final String PM10_POM = "PM10_POM";
	public static final String VPN = "VPN";
	public static final String VPM = "VPM";
	/**
	 * IsNumberTracer matches any name containing "pn", so this, VPN, NVPN and NVPN_UC all get
	 * number units.
	 */
	public static final String TPN = "PN";
	public static final String TPM = "PM";
	public static final String PMR = "PMR";
	/**
	 * Used as a pseudo-mode in eng.set/get for whole-cycle values read from the EEDB LTO columns.
	 */
	public static final String LTO = "LTO";
	/**
	 * Pseudo-mode under the SN tracer that holds the maximum smoke number and is written as the
	 * extra SN-MAX column.
	 */
	public static final String SNMAX = "SNMAX";
	public static final String BNZ = "BNZ";
	public static final String ODOR = "ODOR";
	public static final String CO2 = "CO2";
	public static final String SOX = "SOX";
	public static final String GMD = "GMD";
	public static final String CEE = "CEE";
	
	/*
	 * definition of classes and enums
	 */
	
	public static enum ACGT {Large, Medium, Small, Regional, Business, Turboprop, Piston, HeliLarge, HeliSmall};
	/**
	 * write emits one table per constant in declaration order and skips UNDEF; engines keep their
	 * source in ISRC as the constant's hashCode, which is compared only against the same
	 * constants' hashCode values within one run.
	 */
	public static enum SOURCE {ICAO, FOCA, FOI, OTHER, ACG, UNDEF}; //ICAO EEDB values are first!
	public static enum DOMAIN {INPUT, EMIS};
	public static enum GROUP {AC, APU};
	/**
	 * APU operating modes, used as column names in readTIM and readAPU and as the middle part of
	 * the APU map key.
	 */
	public static enum APUM {SS, HL, NR};
	public static enum APUT {A997, A996, A995, A994, A993, A992, A991};

	/**
	 * Keyed in hp by the upper-cased name while keeping the name as given; the getPrm* methods
	 * cast value directly, so reading a parameter through the getter of another type throws
	 * ClassCastException.
	 */
	private class PRM {
		String name;
		Class type;
		Object value;
		public PRM(String name, Class cl, Object v) {
			this.name = name;
			type = cl;
			value = v;
		}
	}
	
	/*
	 * column indices of the input tables
	 */
	private class ColumnIndex {
		//EEDB column names
		private String[] EEDBMOD = {"t/o", "c/o", "app", "idle", " lto "};
		/**
		 * The first eight headers are matched by case-insensitive equality; the test date,
		 * smoke-number maximum and superseded headers are matched by substring, so extra text
		 * around them is allowed.
		 */
		public final String sUID = "uid no";
		public final String sENG = "engine identification";
		public final String sETP = "eng type";
		public final String sMNF = "manufacturer";
		public final String sBYP = "b/p ratio";
		public final String sPRR = "pressure ratio";
		public final String sROP = "rated thrust (kN)";
		public final String sCMB = "combustor description";
		public final String sSNMAX = "sn max";
		public final String sTYR = "final test date";
		public final String sSSB = "data superseded";
		public final String sSSU = "superseded by uid";
		
		//FOCA column names
		private String[] FOCAMOD = {"_to", "_cl", "_app", "_taxi"};
		/**
		 * FOCA headers matched by equality, except the date column, which only needs to contain
		 * its text.
		 */
		public final String sFOCA_UID = "code";
		public final String sFOCA_SRC = "Source";
		public final String sFOCA_MNF = "manufacturer_id";
		public final String sFOCA_ETP = "type_id";
		public final String sFOCA_ENG = "engine";
		public final String sFOCA_ROP = "power";
		public final String sFOCA_TYR = "mutationsdatum";
		
		//FOI column names
		public final String sFOI_MNF = "manufacturer";
		/**
		 * FOI headers are matched by equality; the FOI sheet has no UID column, so readFOI
		 * generates UIDs.
		 */
		public final String sFOI_ENG = "engine id";
		public final String sFOI_ROP = "rated power [hp]";
		
		public int mod_offset = -1;
		/**
		 * Maps "tracer-mode" in lower case to a column index, so lookups ignore case.
		 */
		private HashMap<String, Integer> ht;
		
		/**
		 * -1 means the column was not located; getString and getDouble then return null or NaN, so
		 * optional columns simply read as absent.
		 */
		public int iUID = -1;
		public int iENG = -1;
		public int iMNF = -1;
		public int iETP = -1;
		public int iBYP = -1;
		public int iPRR = -1;
		public int iROP = -1;
		public int iCMB = -1;
		public int iTYR = -1;
		public int iSNMAX = -1;
		public int iSSB = -1;
		public int iSSU = -1;
		public int iPMM = -1;
		
		public ColumnIndex() {
			ht = new HashMap<String, Integer>();
		}
		
		/**
		 * Example: set("NOX", "TO", 12) stores 12 under "nox-to".
		 */
		public void set(String trc, String mode, int d) {
			ht.put(trc.toLowerCase() + "-" + mode.toLowerCase(), d);
		}
		
		/**
		 * Returns -1 for an unknown pair, which the row readers turn into NaN and then skip.
		 */
		public int get(String trc, String mode) {
			Integer d = ht.get(trc.toLowerCase() + "-" + mode.toLowerCase());
			if (d == null) return -1;
			return d;
		}
		
		public void setCSVIndices(CST cs, String[] trca) throws Exception {
			setCSVIndices(cs, trca, false);
		}
		
		/**
		 * Column names come from the CST header; tracer columns are named tracer-mode, e.g.
		 * "NOX-TO", and stored under "nox-to". Without check, missing columns stay -1 and read as
		 * absent; with check, every basic column and every tracer-mode pair must exist.
		 */
		public void setCSVIndices(CST cs, String[] trca, boolean check) throws Exception {
			iUID = cs.getColumnIndex("UID");
			// A missing UID header falls back to column 0, so the check below can never fail on
			// iUID.
			if (iUID < 0) iUID = 0; //first column is the default UID column
			iENG = cs.getColumnIndex("ENG");
			iETP = cs.getColumnIndex("ETP");
			iBYP = cs.getColumnIndex("BYP");
			iPRR = cs.getColumnIndex("PRR");
			iROP = cs.getColumnIndex("ROP");
			iCMB = cs.getColumnIndex("CMB");
			iTYR = cs.getColumnIndex("TYR");
			iSNMAX = cs.getColumnIndex("SN-MAX");
			iPMM = cs.getColumnIndex("PMM");
			
			// PMM is read when present but is not part of the required set.
			if (check && (iUID < 0 || iENG < 0 || iETP < 0 || iBYP < 0 || iPRR < 0 || iROP < 0 || iCMB < 0 || iTYR < 0 || iSNMAX < 0)) {
				String ss = String.format("(iUID=%d, iENG=%d, iETP=%d, iBYP=%d, iPRR=%d, iROP=%d, iCMB=%d, iTYR=%d, iSNMAX=%d)", 
						iUID, iENG, iETP, iBYP, iPRR, iROP, iCMB, iTYR, iSNMAX);
				throw new Exception("basic columns not found! \n" + ss);
			}
			
			for (String t : trca) {
				for (MOD.MODE m : MOD.MODE.values()) {
					int i = cs.getColumnIndex(t + "-" + m);
					if (i < 0) {
						if (check) throw new Exception("column not found for " + t + "-" + m);
					} else {
						set(t, m.toString(), i);
					}
				}
			}
		}
		
		/**
		 * Sets the column indices from the header row of the EEDB sheets (0: gaseous, 1: nvPM).
		 */
		public void setEEDBIndices(Row row, int isheet) throws Exception {
			// First pass locates the engine attribute columns; a header matching nothing is
			// ignored.
			for (int i = 0; i < row.getLastCellNum(); i++) {
				XSSFCell c = (XSSFCell) row.getCell(i);
				if (c == null) continue;
				String s = c.getStringCellValue().trim();
				if (s.equalsIgnoreCase(sUID)) iUID = i;
				else if (s.equalsIgnoreCase(sENG)) iENG = i;
				else if (s.equalsIgnoreCase(sMNF)) iMNF = i;
				else if (s.equalsIgnoreCase(sETP)) iETP = i;
				else if (s.equalsIgnoreCase(sBYP)) iBYP = i;
				else if (s.equalsIgnoreCase(sPRR)) iPRR = i;
				else if (s.equalsIgnoreCase(sROP)) iROP = i;
				else if (s.equalsIgnoreCase(sCMB)) iCMB = i;
				else if (s.toLowerCase().contains(sTYR)) iTYR = i;
				else if (s.toLowerCase().contains(sSNMAX)) iSNMAX = i;
				else if (s.toLowerCase().contains(sSSB)) iSSB = i;
				else if (s.toLowerCase().contains(sSSU)) iSSU = i;
			}
			
			// SN max and both superseded columns are optional; the remaining attribute columns are
			// required.
			if (iUID < 0 || iENG < 0 || iMNF < 0 || iETP < 0 || iBYP < 0 || iPRR < 0 || iROP < 0 || iCMB < 0 || iTYR < 0) {
				String ss = String.format("(iUID=%d, iENG=%d, iMNF=%d, iETP=%d, iBYP=%d, iPRR=%d, iROP=%d, iCMB=%d, iTYR=%d)", 
						iUID, iENG, iMNF, iETP, iBYP, iPRR, iROP, iCMB, iTYR);
				throw new Exception("basic columns not found! \n" + ss);
			}
			
			//gaseous sheet: HC to fuel, nvPM sheet: fuel to the nvPM traces
			int it1 = (isheet == 0 ? 0 : 4);
			int it2 = (isheet == 0 ? 4 : EEDBTRCORG.length - 1);
			for (int it = it1; it <= it2; it++) {
				for (int im = 0; im < EEDBMOD.length; im++) {
					String smode_in = EEDBMOD[im];
					// The first four suffixes map by position to MOD.MODE constants, so the mode
					// enum order must match t/o, c/o, app, idle; the fifth, " lto ", maps to the
					// LTO pseudo-mode.
					String smode_out = (im < EEDBMOD.length - 1 ? MOD.MODE.values()[im].toString() : LTO);
					boolean found = false;
					for (int i = 0; i < row.getLastCellNum(); i++) {
						XSSFCell c = (XSSFCell) row.getCell(i);
						if (c == null) continue;
						// Forcing the cell to string lets getStringCellValue read headers that the
						// workbook stores as numbers.
						c.setCellType(CellType.STRING);
						String s = c.getStringCellValue().trim().toLowerCase();
						// The first column whose header contains both the tracer and the mode text
						// wins; the trailing space in "EImass " and "EInum " keeps them from
						// matching the "_SL" headers.
						if (s.contains(EEDBTRCORG[it].toLowerCase()) && s.contains(smode_in.toLowerCase())) {
							set(EEDBTRCLSP[it], smode_out, i);
							found = true;
							break;
						}
					}
					//LTO columns are optional
					if (!found && im < EEDBMOD.length - 1) {
						throw new Exception("sheet " + isheet + ": column not found for " + EEDBTRCORG[it] + " / " + EEDBMOD[im]);
					}
				}
			}
		}
		
		/**
		 * Sets the column indices from the header row of the FOCA sheet.
		 */
		public void setFOCAIndices(Row row) throws Exception {
			for (int i = 0; i < row.getLastCellNum(); i++) {
				XSSFCell c = (XSSFCell) row.getCell(i);
				if (c == null) continue;
				String s = c.getStringCellValue().trim();
				if (s.equalsIgnoreCase(sFOCA_UID)) iUID = i;
				else if (s.equalsIgnoreCase(sFOCA_ENG)) iENG = i;
				else if (s.equalsIgnoreCase(sFOCA_MNF)) iMNF = i;
				else if (s.equalsIgnoreCase(sFOCA_ETP)) iETP = i;
				else if (s.equalsIgnoreCase(sFOCA_ROP)) iROP = i;
				else if (s.toLowerCase().contains(sFOCA_TYR)) iTYR = i;
			}
			
			if (iUID < 0 || iENG < 0 || iMNF < 0 || iETP < 0 || iROP < 0 || iTYR < 0) {
				String ss = String.format("(iUID=%d, iENG=%d, iMNF=%d, iETP=%d, iROP=%d, iTYR=%d)", 
						iUID, iENG, iMNF, iETP, iROP, iTYR);
				throw new Exception("basic columns not found! \n" + ss);
			}
			
			// All FOCA tracers must be found for all four mode suffixes, matched by substring with
			// the first matching column winning, so the header order decides ties.
			int it1 = 0;
			int it2 = FOCATRCORG.length - 1;
			for (int it = it1; it <= it2; it++) {
				for (int im = 0; im < FOCAMOD.length; im++) {
					String smode_in = FOCAMOD[im];
					String smode_out = MOD.MODE.values()[im].toString();
					boolean found = false;
					for (int i = 0; i < row.getLastCellNum(); i++) {
						XSSFCell c = (XSSFCell) row.getCell(i);
						if (c == null) continue;
						c.setCellType(CellType.STRING);
						String s = c.getStringCellValue().trim().toLowerCase();
						if (s.contains(FOCATRCORG[it].toLowerCase()) && s.contains(smode_in.toLowerCase())) {
							set(FOCATRCLSP[it], smode_out, i);
							found = true;
							break;
						}
					}
					if (!found) throw new Exception("column not found for " + FOCATRCORG[it] + " / " + FOCAMOD[im]);
				}
			}
		}
		
		/**
		 * Sets the column indices from the header row of the FOI sheet (original and modified fuel blocks).
		 */
		public void setFOIIndices(Row row) throws Exception {
			for (int i = 0; i < row.getLastCellNum(); i++) {
				XSSFCell c = (XSSFCell) row.getCell(i);
				if (c == null) continue;
				String s = c.getStringCellValue().trim();
				if (s.equalsIgnoreCase(sFOI_ENG)) iENG = i;
				else if (s.equalsIgnoreCase(sFOI_MNF)) iMNF = i;
				else if (s.equalsIgnoreCase(sFOI_ROP)) iROP = i;
			}
			
			if (iENG < 0 || iMNF < 0 || iROP < 0) {
				String ss = String.format("(iENG=%d, iMNF=%d, iROP=%d)", iENG, iMNF, iROP);
				throw new Exception("basic columns not found! \n" + ss);
			}
			
			//start columns of the fuel blocks
			int[] fi = new int[8];
			int index = 0;
			for (int i = 0; i < row.getLastCellNum(); i++) {
				XSSFCell c = (XSSFCell) row.getCell(i);
				if (c == null) continue;
				String s = c.getStringCellValue().trim();
				if (s.toLowerCase().startsWith("fuel")) fi[index++] = i;
			}
			// Exactly eight fuel blocks are required; more would already overflow fi above.
			if (index != 8) throw new Exception("unexpected number of fuel columns");
			
			int it1 = 0;
			int it2 = FOITRCORG.length - 1;
			for (int it = it1; it <= it2; it++) {
				for (int imod = 0; imod < 2; imod++) {
					// Original and modified values are stored under separate keys such as "FF/org"
					// and "FF/mod", which readFOI reads back.
					String trc = FOITRCLSP[it] + "/" + (imod == 0 ? "org" : "mod");
					for (int im = 0; im < MOD.MODE.values().length; im++) {
						// Example: with block starts {10,15,20,25,30,35,40,45}, modified (imod 1)
						// and mode index 2 give block 6, searched from column 40 to 44; the last
						// block runs to the row's last cell number.
						int i = 4*imod + im;
						int i1 = fi[i];
						int i2 = (i < fi.length - 1 ? fi[i + 1] - 1 : row.getLastCellNum());
						for (i = i1; i <= i2; i++) {
							XSSFCell c = (XSSFCell) row.getCell(i);
							if (c.getStringCellValue().toLowerCase().contains(FOITRCORG[it].toLowerCase())) {
								set(trc, MOD.MODE.values()[im].toString(), i);
								break;
							}
						}
					}
				}
			}
		}
	}
	
	/*
	 * automatically included traces (from EEDB, FOCA, FOI)
	 */
	public static final String[] EEDBTRCORG = {"HC", "CO", "NOX", "SN", "Fuel", "EImass ", 
		"EInum ", "EImass_SL",  "EInum_SL"};
	/**
	 * Parallel to EEDBTRCORG and EEDB2LSP by index: the header text to search, the tracer name
	 * stored on the engine and the factor applied to the cell value.
	 */
	public static final String[] EEDBTRCLSP = {"HC", "CO", "NOX", "SN", "FF", "NVPM_UC", "NVPN_UC", "NVPM", "NVPN"};
	/**
	 * The nvPM mass columns are multiplied by 0.001 on import, e.g. a cell value of 25.0 is stored
	 * as 0.025.
	 */
	public static final double[] EEDB2LSP =   {1.0,   1.0,   1.0,  1.0,  1.0,  0.001,      1.0,        0.001,   1.0};
	/**
	 * FOCA header names, parallel to FOCATRCLSP and FOCA2LSP by index.
	 */
	public static final String[] FOCATRCORG = {"VOC", "CO", "NOX", "FF", "PMF", "nvPMF", "nvPNF"};
	public static final String[] FOCATRCLSP = {"HC", "CO", "NOX", "FF", "PM10", "NVPM", "NVPN"};	
	public static final double[] FOCA2LSP =   {1.0,  1.0,  1.0,    1.0,  1.0,  1.0,    1.0};
	
	/**
	 * FOI header names, parallel to FOITRCLSP and FOI2LSP by index.
	 */
	public static final String[] FOITRCORG = {"Fuel", "HC", "CO", "NOX"};
	public static final String[] FOITRCLSP = {"FF", "HC", "CO", "NOX"};
	public static final double[] FOI2LSP =   {1.0,   1.0,  1.0,  1.0};
	
	//CSV input traces
	public static final String[] CSVTRC = {"FF", "HC", "CO", "NOX", "SN", "PM10", "NVPM", "NVPN"};
	
	/*
	 * input output routines, EEDB import
	 */
	
	public static final char SEPARATOR = ';';
	/**
	 * Replaces the separator inside source labels and output strings so a value cannot split a
	 * ';'-separated field.
	 */
	public static final char SEPREPLACE = ',';
	/**
	 * A negated character class: any character other than letters, digits, parentheses,
	 * underscore, slash, whitespace, hyphen, dot, comma and square brackets is matched and
	 * replaced with '#' by makeOut.
	 */
	public static final String OUTEXCLUDE = "[^a-zA-Z0-9()_/\\s\\-.,\\[\\]]";
	
	/*
	 * attributes
	 */
	
	private LinkedHashMap<String, ENG> hm;
	/**
	 * The engine (hm), group (hg) and APU (hapu) maps are created on the first put, so before any
	 * data the getters return null or NaN; all their keys are upper-cased.
	 */
	private LinkedHashMap<String, ACG> hg;
	private LinkedHashMap<String, Double> hapu;
	/**
	 * Parameter map, created in init and keyed by upper-cased name.
	 */
	private LinkedHashMap<String, PRM> hp;

	//general
	public static boolean DEBUG = false;
	/**
	 * Enables only the printed deviation warnings and the LTO comparison in readEEDB; the 15%
	 * consistency checks throw regardless.
	 */
	public boolean CHECK = true;

	public EEDB() {
		// Seeds the parameter defaults, so getPrmDouble returns a value for these names before any
		// input is read.
		init();
	}
	
	/**
	 * Because setPrm replaces an existing entry only with a valid value, later calls can override
	 * these defaults but cannot clear them with NaN or Integer.MIN_VALUE.
	 */
	private void init() {
		hp = new LinkedHashMap<String, PRM>();
		
		//PM parameters (sulfate emission index = 2*FSC*1000)
		setPrm("FSC", Double.class, FSCDEFAULT);
		setPrm("S4TOS6", Double.class, S4TOS6DEFAULT);
		setPrm("H2O", Double.class, H2ODEFAULT);

		//other emission indices, procentual additions, PM specification
		setPrm("EI_SOX", Double.class, EI_SOX);
		setPrm("EI_FB", Double.class, EI_FB);
		setPrm("EI_CO2", Double.class, EI_CO2);
		setPrm("BNZ_IN_HC", Double.class, BNZ_IN_HC);
		setPrm("ODOR_IN_HC", Double.class, ODOR_IN_HC);
		setPrm("PM25_IN_PM10", Double.class, PM25_IN_PM10);
		
		//misc
		setPrm("USE_CERT_LTO", Integer.class, 1);
	}	
	
	/**
	 * Checks if the input {@link String} is a valid {@link ACGT}.
	 */
	public boolean isValidACG(String s) {
		if (s == null) return false;
		for (ACGT g : ACGT.values()) {
			if (g.toString().equalsIgnoreCase(s)) return true;
		}
		return false;
	}
	
	/**
	 * Checks if the input {@link String} is a valid {@link APUT}.
	 */
	public boolean isValidAPU(String s) {
		if (s == null) return false;
		for (APUT g : APUT.values()) {
			if (g.toString().equalsIgnoreCase(s)) return true;
		}
		return false;
	}
	
	/**
	 * Goes through get, so a surrogate UID also counts as valid.
	 */
	public boolean isValidUID(String s) {
		if (s == null) return false;
		return (get(s) != null);
	}

	/**
	 * Check if an engine number is valid (must be in the range of 1 to 8).
	 * @param n	Engine number
	 */
	public boolean isValidNEN(int n) {
		return (n > 0 && n < 9);
	}

	/*
	 * reading of excel files
	 */
	
	/**
	 * Read info from {@link Row} element.
	 */
	private String getDateString(Row row, int i) {
		// Returns the marker "undef" for a missing column, cell or date; readEEDB compares against
		// this marker to retry the column to the left.
		String s = "undef";
		if (i < 0) return s;
		Cell c = row.getCell(i);
		if (c == null) return s;
		Date d = c.getDateCellValue();
		if (d == null) return s;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		s = sdf.format(d);
		return s;
	}
	
	/**
	 * Read info from {@link Row} element.
	 */
	private String getString(Row row, int i) {
		// null means the column was not located, while an absent or blank cell gives "", so
		// callers can tell the two cases apart.
		if (i < 0) return null;
		Cell c = row.getCell(i);
		return ((c == null || c.getCellType() == CellType.BLANK) ? "" : c.getStringCellValue());
	}
	
	/**
	 * Read info from {@link Row} element.
	 */
	private double getDouble(Row row, int i) {
		// NaN marks both a missing column and an absent or blank cell.
		if (i < 0) return Double.NaN;
		Cell c = row.getCell(i);
		return ((c == null || c.getCellType() == CellType.BLANK) ? Double.NaN : c.getNumericCellValue());
	}
	
	/**
	 * Read emission files.
	 * The parameter section specifies the name of the table section.
	 */
	public int[] readCSV(String fn, String section, String[] trca, String src, boolean check) throws Exception {
		// Opens the file and hands the reader to the stream variant; a missing file throws before
		// anything is parsed.
		File f = new File(fn);
		if (!f.exists()) throw new Exception("file " + fn + " not found!");
		BufferedReader br = new BufferedReader(new FileReader(fn));
		return readCSV(br, section, trca, src, check);
	}
	
	/**
	 * Read emission files.
	 * The parameter section specifies the name of the table section.
	 */
	public int[] readCSV(BufferedReader br, String section, String[] trca, String src, boolean check) throws Exception {
		// CST parses only the named section; an empty section returns null instead of counts.
		CST cs = new CST(br, section, SEPARATOR);
		if (cs.getRowCount() <= 0) return null;
		
		//set column indices
		ColumnIndex ci = new ColumnIndex();
		ci.setCSVIndices(cs, trca, check);
		
		//now read and add data for each engine
		int nadded = 0;
		int nmodified = 0;
		// Each row either updates an existing engine or adds a new one; the result array holds
		// {added, modified}.
		for (int ir = 0; ir < cs.getRowCount(); ir++) {
			String uid = cs.getString(ir, ci.iUID);
			
			// The unit row is validated and then skipped, so it never becomes an engine.
			if (uid.equalsIgnoreCase(UNIT)) {
				//check for given units, error handling in case of non-conform units
				String su = cs.getString(ir, ci.iROP);
				if (check && !su.contains("kN") && !su.contains("hp")) throw new Exception("invalid unit for column ROP (expected kN/hp)");
				for (String t : trca) {
					su = Unit(DOMAIN.INPUT, GROUP.AC, t);
					for (int ic = 0; ic < cs.getColumnCount(); ic++) {
						// Every column whose name starts with the tracer must carry the input
						// unit, e.g. the NVPN columns must say "1/kg" and the FF columns "kg/s".
						if ((cs.getColumnName(ic).toLowerCase().startsWith(t.toLowerCase()))) { 
							if (!cs.getString(ir, ic).equalsIgnoreCase(su)) throw new Exception("invalid unit for column " + cs.getColumnName(ic) + " (expected " + su + ")");
						}
					}
				}
				continue;
			}
			
			// A UID already loaded, possibly from the EEDB workbook, is updated in place, so only
			// the columns present in this file change its attributes.
			ENG eng = get(uid);
			if (eng == null) {
				eng = new ENG(uid);
				put(eng);
				nadded++;
			} else {
				nmodified++;
			}
			// Rows from a section whose name ends in ACG are tagged as group defaults and all
			// other rows as OTHER; the tag replaces any source an existing engine had.
			eng.ISRC = (section.toUpperCase().endsWith("ACG") ? SOURCE.ACG.hashCode() : SOURCE.OTHER.hashCode());
			eng.SRC = src;
			
			// Group names are reserved for rows from an ACG section.
			if (eng.ISRC != SOURCE.ACG.hashCode() && isValidACG(eng.UID)) throw new Exception("*** an engine UID may not be named like a default aircraft group: " + eng.UID);
			
			String s;
			double d;
			
			// Each attribute is overwritten only when the column read returns non-null or non-NaN,
			// so an absent column keeps the previous value.
			s = cs.getString(ir, ci.iENG);
			if (s != null) eng.ENG = s;

			s = cs.getString(ir, ci.iETP);
			if (s != null) eng.ETP = s;

			d = cs.getDouble(ir, ci.iROP);
			if (!Double.isNaN(d)) eng.ROP = d;

			d = cs.getDouble(ir, ci.iBYP);
			if (!Double.isNaN(d)) eng.BYP= d;

			d = cs.getDouble(ir, ci.iPRR);
			if (!Double.isNaN(d)) eng.PRR = d;

			d = cs.getDouble(ir, ci.iSNMAX);
			if (!Double.isNaN(d)) eng.set(SMOKENUMBER, SNMAX, d);
			
			s = cs.getString(ir, ci.iTYR);
			if (s != null) eng.FTD = s;

			s = cs.getString(ir, ci.iCMB);
			if (s != null) eng.CMB = s;
			
			// The superseded-by field is always cleared and a missing test date becomes "", so the
			// writer gets strings.
			eng.SSU = "";
			if (eng.FTD == null) eng.FTD = "";

			s = cs.getString(ir, ci.iPMM);
			if (s != null) eng.PMM = s;
			// A new engine without a PMM column gets UNDEF, which copyMethod later replaces.
			if (eng.PMM == null) eng.PMM = UNDEF;
			
			
			// Negative and NaN tracer values are skipped, so they never overwrite existing values.
			for (String t : trca) {
				for (MOD.MODE m : MOD.MODE.values()) {
					d = cs.getDouble(ir, ci.get(t, m.toString()));
					if (!Double.isNaN(d) && d >= 0) eng.set(t, m.toString(), d);
				}
			}
		}
		return new int[] {nadded, nmodified};
	}
	
	/**
	 * Reads the times from the file instead of the certification defaults.
	 */
	public int readTIM(String fn, String section) throws Exception {
		return readTIM(fn, section, false);
	}
	
	/**
	 * Read CSV file with time-in-modes (TIM) for aircraft classes and APUs.
	 */
	public int readTIM(String fn, String section, boolean cert_lto) throws Exception {
		File f = new File(fn);
		if (!f.exists()) throw new Exception("file " + fn + " not found!");
		BufferedReader br = new BufferedReader(new FileReader(fn));
	
		// Only rows named after an ACGT constant are used; other rows in the section are ignored.
		CST cs = new CST(br, section, SEPARATOR);
		if (cs.getRowCount() <= 0) return 0;
	
		int nadded = 0;
		double d = Double.NaN;
		int ir = -1;
		for (ACGT a: ACGT.values()) {
			ir = cs.getRow(a.toString());
			if (ir >= 0) {
				// An existing group object is updated in place, so values missing in this file
				// keep their earlier values.
				ACG acg = getACG(a.toString());
				if (acg == null) {
					acg = new ACG(a.toString());
					putACG(acg);
				}
				
				String apu = cs.getString(ir, "APU");
				if (apu != null) acg.APU = apu;
				
				for (MOD.MODE m : MOD.MODE.values()) {
					d = cs.getDouble(ir, m.toString());
					// With cert_lto the file value is discarded and replaced by MOD.ICAOTIM at the
					// mode's ordinal, even when the file cell is empty.
					if (cert_lto) d = MOD.ICAOTIM[m.ordinal()];
					if (!Double.isNaN(d) && d >= 0) acg.setTIM(m.toString(), d);
				}
				// APU mode times are stored in the same per-group map as the LTO mode times, keyed
				// by the APUM name.
				for (APUM m : APUM.values()) {
					d = cs.getDouble(ir, m.toString());
					if (!Double.isNaN(d) && d >= 0) acg.setTIM(m.toString(), d);
				}
			
				// Counts groups found, not individual values.
				nadded++;
			}
		}
		return nadded;
	}
	
	/**
	 * Read APU emission data per APU type, tracer and APU mode.
	 */
	public int readAPU(String fn, String section, String[] trca, String src) throws Exception {
		File f = new File(fn);
		if (!f.exists()) throw new Exception("file " + fn + " not found!");
		BufferedReader br = new BufferedReader(new FileReader(fn));
		
		CST cs = new CST(br, section, SEPARATOR);
		if (cs.getRowCount() <= 0) return 0;
		
		// The APU type and tracer columns identify each row; the mode values sit in columns named
		// after the APUM constants.
		int icn = cs.getColumnIndex("Name"); //name (APUT)
		int ict = cs.getColumnIndex("Tracer");
		
		int nadded = 0;
		for (APUT apu: APUT.values()) {
			boolean found = false;
			for (String t : trca) {
				int ir = 0;
				
				// Linear search for the first row whose name and tracer match case-insensitively;
				// later duplicate rows are ignored.
				for ( ; (ir < cs.getRowCount() && 
					(!cs.getString(ir, icn).equalsIgnoreCase(apu.toString()) || 
					 !cs.getString(ir, ict).equalsIgnoreCase(t))); ir++) ;
				// A tracer missing for this APU type is skipped without error.
				if (ir >= cs.getRowCount()) continue;
				
				found = true;
				
				//check the unit
				String sunit = cs.getString(ir, UNIT);
				if (sunit == null) throw new Exception("APU unit specification required!");
							
				// FF must be in kg/h, NVPN in 1/kg and every other tracer in g/kg, otherwise the
				// read stops with an exception.
				if (t.equalsIgnoreCase(FUELFLOW)) {
					if (!sunit.equalsIgnoreCase("kg/h")) throw new Exception("wrong APU unit for " + t);
				} else if (t.equalsIgnoreCase(NVPN)) {
					if (!sunit.equalsIgnoreCase("1/kg")) throw new Exception("wrong APU unit for " + t);
				} else {
					if (!sunit.equalsIgnoreCase("g/kg")) throw new Exception("wrong APU unit for " + t);
				}
				
				//read the table
				for (APUM m : APUM.values()) {
					double d = cs.getDouble(ir, m.toString());
					// Negative or NaN cells leave the stored value unchanged.
					if (!Double.isNaN(d) && d >= 0) setAPU(apu.toString(), t, m, d);
				}

			}
			
			// Counts APU types with at least one tracer row.
			if (found) nadded++;
		}
		
		
		return nadded;
	}	
	
	/**
	 * Read EEDB excel workbooks.
	 * <p>Reads the sheet with gaseous emissions and the sheet with nvPM emissions.</p>
	 */
	public int readEEDB(String fn, String src) throws Exception {
		File f = new File(fn);
		if (!f.exists()) throw new Exception("file " + fn + " not found!");
		// The file name is kept as parameter EEDB and printed in the header written by write.
		setPrm("EEDB", String.class, f.getName());
		
		src = src.replace(SEPARATOR, SEPREPLACE); //exclude SEPARATOR
		
		InputStream istr = null;
		int nadded = 0;

		int irow = 0;
		int is = -1;
		int issue = 0;
		// Deviations above 5% are only printed, and only when CHECK is set.
		double warn_dev = 0.05; //warning in case of deviation > 5%
		
		try {
			istr = new FileInputStream(f.getAbsolutePath());
			XSSFWorkbook wb = new XSSFWorkbook(istr);
			XSSFSheet [] sheet = new XSSFSheet[2];
			String [] smarker = {"gaseous", "nvPM"};
			
			// The first sheet whose name contains "gaseous" is taken as sheet 0 and the first
			// containing "nvPM" as sheet 1; both are required.
			for (is = 0; is < sheet.length; is++) {
				sheet[is] = null;
				for (int i = 0; i < wb.getNumberOfSheets(); i++) {
					String name = wb.getSheetAt(i).getSheetName();
					if (name.toLowerCase().contains(smarker[is].toLowerCase())) {
						sheet[is] = wb.getSheetAt(i);
						break;
					}
				}
				if (sheet[is] == null) throw new Exception("sheet " + '"' + smarker[is] + '"' + " not found!");
			}

			nadded = 0;
			Iterator rows;
			// The gaseous sheet is read first because it creates the engines that the nvPM sheet
			// must refer to.
			for (is = 0; is < sheet.length; is++) {
				rows = sheet[is].rowIterator();
				// The header row is consumed here, so the data loop starts with the second row.
				XSSFRow row = (XSSFRow) rows.next(); //first line for identification of columns
				
				ColumnIndex ci = new ColumnIndex();
				ci.setEEDBIndices(row, is);
				
			    // irow tracks the 1-based spreadsheet row for the error message in the catch
			    // block.
			    irow = 1;
	            while (rows.hasNext()) {
	            	irow++;
	            	row = (XSSFRow) rows.next();
		            // Empty rows and rows with a blank UID are skipped rather than ending the
		            // read.
		            if (!row.cellIterator().hasNext()) continue;
		            String uid = getString(row, ci.iUID);
		            uid = uid.trim();
		            if (uid.length() == 0) continue;
		            
		            ENG eng = get(uid);
		            
		            String seng = getString(row, ci.iENG);
		            String smnf = getString(row, ci.iMNF);
		            String setp = getString(row, ci.iETP);
		            String scmb = getString(row, ci.iCMB);
		            
		            double dbyp = getDouble(row, ci.iBYP);
		            // Missing numeric attributes become 0, and a missing SN max becomes -1.
		            if (Double.isNaN(dbyp)) dbyp = 0;

		            double drop = getDouble(row, ci.iROP);
		            if (Double.isNaN(drop)) drop = 0;

		            double dprr = getDouble(row, ci.iPRR);
		            if (Double.isNaN(dprr)) dprr = 0;

		            double dsnm = getDouble(row, ci.iSNMAX);
		            if (Double.isNaN(dsnm)) dsnm = -1;
		            
		            String styr = getDateString(row, ci.iTYR);
		            // When no date is found, the column immediately left of the date column is
		            // tried.
		            if (styr.equalsIgnoreCase("undef")) {
		            	styr = getDateString(row, ci.iTYR - 1); //this is for a missing column "Test Reference"
		            }
		            String sssb = getString(row, ci.iSSB);
		            String sssu = getString(row, ci.iSSU);
		            
		            // A new UID is allowed only on the gaseous sheet; it is tagged as an ICAO
		            // engine with all attributes from this row.
		            if (eng == null) {
		            	if (is > 0) throw new Exception("pm: engine " + uid + " not defined in sheet gas!");
		            	eng = new ENG(uid);
		                eng.ISRC = SOURCE.ICAO.hashCode();
		                eng.SRC = src;
		                
		                eng.ENG = seng;
		                eng.MNF = smnf;
		                eng.ETP = setp;
		                eng.CMB = scmb;
		                eng.BYP = dbyp;
		                eng.ROP = drop;
		                eng.PRR = dprr;
		                eng.FTD = styr;
		                // Superseded is true when that cell contains "yes" in any case.
		                eng.SSB = sssb != null && sssb.toLowerCase().contains("yes");
		                eng.SSU = sssu;
		                eng.PMM = UNDEF;
		                eng.set(SMOKENUMBER, SNMAX, dsnm);
						
		                put(eng);
		                nadded++;
		            } else {
		            	eng.ETP_PM = setp;
		            	eng.BYP_PM = dbyp;
		            	eng.PRR_PM = dprr;
		            	eng.ROP_PM = drop;
		            	
		            	if (!eng.ETP.equalsIgnoreCase(eng.ETP_PM)) throw new Exception(String.format("%s deviation gas/pm, engine type: %s/%s: %s", eng.UID, eng.ETP, eng.ETP_PM, uid));
		            	// Relative deviations above 15% abort the read, e.g. BYP 5.0 against 6.0
		            	// gives 0.2 and throws, while 5.0 against 5.4 gives 0.08 and only prints a
		            	// warning.
		            	if (Math.abs((eng.BYP - eng.BYP_PM)/eng.BYP) > 0.15 || Math.abs((eng.ROP - eng.ROP_PM)/eng.ROP) > 0.15 || Math.abs((eng.PRR - eng.PRR_PM)/eng.PRR) > 0.15) throw new Exception(String.format("%s strong deviations gas/pm, BYP=%1.4f/%1.4f, ROP=%1.4f/%1.4f, PRR=%1.4f/%1.4f", 
		            			eng.UID, eng.BYP, eng.BYP_PM, eng.ROP, eng.ROP_PM, eng.PRR, eng.PRR_PM));

		            	if (CHECK && (!eng.ETP.equalsIgnoreCase(setp) || 
		            			Math.abs((eng.BYP - eng.BYP_PM)/eng.BYP) > warn_dev || 
		            			Math.abs((eng.ROP - eng.ROP_PM)/eng.ROP) > warn_dev || 
		            			Math.abs((eng.PRR - eng.PRR_PM)/eng.PRR) > warn_dev)) {
		            		System.out.printf("%04d %-16s, ETP=%5s/%5s, BYP=%8.4f/%8.4f, ROP=%8.4f/%8.4f, PRR=%8.4f/%8.4f\n", 
		            				++issue, eng.UID, 
		            					eng.ETP,       eng.ETP_PM, 
		            					eng.BYP,       eng.BYP_PM, 
		            					eng.ROP,       eng.ROP_PM, 
		            					eng.PRR,       eng.PRR_PM);
		            	}
		            }
		            
		    		double d, fac;
		    		String trc;
	                // For tracers this sheet does not carry, ci.get returns -1, the cell reads as
	                // NaN and the tracer is skipped.
	                for (int it = 0; it < EEDBTRCLSP.length; it++) { //EI-fuel / SN
	                	trc = EEDBTRCLSP[it];
	                	fac = EEDB2LSP[it];
	                	for (MOD.MODE m : MOD.MODE.values()) {
	                		d = getDouble(row, ci.get(trc, m.toString()));
	                		if (!Double.isNaN(d)) {
	                			d *= fac;
	                			double old = eng.get(trc, m.toString());
	                			// Only an unset value is stored, so the gaseous sheet's value wins
	                			// for tracers that appear on both sheets, such as FF.
	                			if (Double.isNaN(old)) {
	                				// nvPM indices are rescaled by the ratio of the nvPM sheet's
	                				// fuel flow to the stored gaseous one, e.g. gas 1.00 and pm
	                				// 1.05 scale the index by 1.05; a missing fuel flow or a
	                				// deviation above 15% throws.
	                				if (is == 1 && !trc.equalsIgnoreCase(FUELFLOW)) {
	                					double ffgas = eng.get(FUELFLOW, m.toString());
	                					double ffpm = getDouble(row, ci.get(FUELFLOW, m.toString()));
					                	if (Double.isNaN(ffgas) || Double.isNaN(ffpm) || Math.abs((ffgas - ffpm)/ffgas) > 0.15) {
					                		throw new Exception(String.format("%s: strong deviations gas/pm, fuel flow at %s: gas=%1.4f/%1.4f", eng.UID, m.toString(), ffgas, ffpm));
					                	}
	                					d *= (ffpm/ffgas);
	                					eng.PMM = MEASURED;
	                				}
	                				eng.set(trc, m.toString(), d);
	                			}
	                			// Deviation is relative to the mean of both values, e.g. old 10
	                			// and new 11 give 1/10.5 ≈ 0.095, which exceeds 0.05 and is
	                			// printed.
	                			if (CHECK && !Double.isNaN(old) && d != old) {
	                				double p = Math.abs(d - old)/(0.5*(d + old));
	                				if (p > warn_dev) {
	                					System.out.printf("%04d %-16s, %2s/%2s: EI gas sheet: %12.5e, EI pm sheet: %12.5e (%3.1f%%)\n", 
	                							++issue, eng.UID, trc, m.toString(), old, d, 100.*p);
	                				}
	                			}
	                		}
	                	}
	                	// Whole-cycle values come from the LTO columns, scaled by the same factor
	                	// and stored only when unset.
	                	d = getDouble(row, ci.get(trc, LTO));
	                	if (!Double.isNaN(d)) {
	                		d *= fac;
	                		double old = eng.get(trc, LTO);
	                		if (Double.isNaN(old)) {
		                		eng.set(trc, LTO, d);
	                		}
	                	}
	                }
	            } //while
			}
		} catch(Exception e) {
			// Any failure, including the consistency checks above, is printed with its row and
			// rethrown as a general exception naming the sheet index.
			e.printStackTrace(System.out);
			System.out.printf("*** error in reading row " + irow + "\n");
			throw new Exception("can't extract data from sheet " + is);
		} finally {
			try {
				// Closing is attempted even after an error; a failure to close is ignored.
				istr.close();
			} catch(Exception e) {
				//empty
			}
		}
		
		//compare the LTO values of the EEDB with the calculated ones
		if (CHECK) {
			// Compares each stored LTO value with the total the engine computes from its mode
			// values; the deviation is relative to the calculated total, and superseded engines
			// are not reported.
			double org1, d, p;
			for (String st : EEDBTRCLSP) {
				ArrayList<String> va = getUIDs();
                for (String s : va) {

    		        ENG eng = get(s);
    				org1 = eng.get(st, LTO);
    				if (!Double.isNaN(org1)) {
    					d = eng.getLTOEmission(st);
    					p = Math.abs(d - org1)/d;
    					if (p > warn_dev && !eng.SSB) {
        					System.out.printf("%04d %-10s/%-5s, %s, LTO EEDB:%12.4f, calculated:%12.4f (%1.1f%%)\n", ++issue, s, st, eng.FTD, org1, d, 100.*p);
    					}
    				}
                }
			}
		}

		// The summary counts both the warnings printed while reading and the LTO comparison
		// warnings.
		if (CHECK && issue > 0) System.out.printf("%d issues detected during check (treshold deviation: %1.2f)\n", issue, warn_dev);
		return nadded;
	}
	
	/**
	 * Read FOCA excel sheets.
	 */
	public int readFOCA(String fn, String src) throws Exception {
		File f = new File(fn);
		if (!f.exists()) throw new Exception("file " + fn + " not found!");
		// The file name is kept as parameter FOCA for the output header.
		setPrm("FOCA", String.class, f.getName());
		
		src = src.replace(SEPARATOR, SEPREPLACE); //exclude SEPARATOR
		
		InputStream istr = null;
		int irow = 0;
		
		try {
			istr = new FileInputStream(f.getAbsolutePath());
			XSSFWorkbook wb = new XSSFWorkbook(istr);
			XSSFSheet sheet = null;
			
			for (int i = 0; i < wb.getNumberOfSheets(); i++) {
				String name = wb.getSheetAt(i).getSheetName();
				// The first sheet whose name contains "data" is read.
				if (name.toLowerCase().contains("data")) {
					sheet = wb.getSheetAt(i);
					break;
				} 
			}
			if (sheet == null) throw new Exception("sheet containing " + '"' + "data" + '"' + " not found!");

			Iterator rows= sheet.rowIterator();
			XSSFRow row = (XSSFRow) rows.next(); //first line for identification of columns
			
			ColumnIndex ci = new ColumnIndex();
			ci.setFOCAIndices(row);
			
		    irow = 1;
		    int nadded = 0;
            while (rows.hasNext()) {
            	irow++;
            	row = (XSSFRow) rows.next();
	            // The first row without cells ends the read, so rows after a gap are ignored.
	            if (!row.cellIterator().hasNext()) break;
	            
	            String uid = getString(row, ci.iUID);
	            String seng = getString(row, ci.iENG);
	            String smnf = getString(row, ci.iMNF);
	            String setp = getString(row, ci.iETP);
	            double drop = getDouble(row, ci.iROP);
	            String styr = getDateString(row, ci.iTYR);
	            
	        	// Every row creates a new engine; put replaces any engine with the same UID,
	        	// including one from the EEDB workbook.
	        	ENG eng = new ENG(uid);
                eng.ISRC = SOURCE.FOCA.hashCode();
                eng.SRC = src;
                
                eng.ENG = seng;
                eng.MNF = smnf;
                eng.ETP = setp;
                eng.ROP = drop;
                eng.FTD = styr;
                eng.CMB = "";
                eng.SSU = "";
                // FOCA engines are marked MEASURED, so getUIDsPMM includes them and copyMethod
                // never sees them because canInsertPM excludes FOCA.
                eng.PMM = MEASURED;
                
                put(eng);
                nadded++;
				
	            double d;
	            String trc;
	            for (int it = 0; it < FOCATRCLSP.length; it++) {

	            	trc = FOCATRCLSP[it];
	            	double fac = FOCA2LSP[it];
	            	
		            for (MOD.MODE m : MOD.MODE.values()) {
		            	d = getDouble(row, ci.get(trc, m.toString()));
		            	if (!Double.isNaN(d)) d *= fac;
		            	// NaN cells are stored as NaN, unlike the other readers, which skip them.
		            	eng.set(trc, m.toString(), d);
		            }
	            }
            }
            return nadded;
		} catch(Exception e) {
			e.printStackTrace(System.out);
			System.out.printf("*** error in reading row " + irow + "\n");
			throw new Exception("can't extract data");
		} finally {
			try {
				istr.close();
			} catch(Exception e) {
				//empty
			}
		}
	}
	
	/**
	 * Read FOI excel sheets with gas emissions.
	 */
	public int readFOI(String fn, String src) throws Exception {
		File f = new File(fn);
		if (!f.exists()) throw new Exception("file " + fn + " not found!");
		// The file name is kept as parameter FOI for the output header.
		setPrm("FOI", String.class, f.getName());
		
		src = src.replace(SEPARATOR, SEPREPLACE); //exclude SEPARATOR

		int irow = 1;
		InputStream istr = null;

		try {
			istr = new FileInputStream(f.getAbsolutePath());
			XSSFWorkbook wb = new XSSFWorkbook(istr);
			XSSFSheet sheet = null;
			
			for (int i = 0; i < wb.getNumberOfSheets(); i++) {
				String name = wb.getSheetAt(i).getSheetName();
				// The first sheet whose name contains "tpeng", in any case, is read.
				if (name.toLowerCase().contains("tpeng")) {
					sheet = wb.getSheetAt(i);
					break;
				} 
			}
			if (sheet == null) throw new Exception("sheet containing " + '"' + "TPeng" + '"' + " not found!");

			XSSFRow row;
		    Iterator rows = sheet.rowIterator();
		    
		    // Rows before the header are skipped until the first cell reads "manufacturer"; that
		    // row defines the columns.
		    while(null != (row = (XSSFRow) rows.next())) {
		    	XSSFCell c = row.getCell(0);
		    	if (c == null) continue;
		    	String s = c.getStringCellValue().trim();
		    	if (s.equalsIgnoreCase("manufacturer")) break;
		    }
		    if (row == null) throw new Exception("can't dind starting line");
		    
			ColumnIndex ci = new ColumnIndex();
			ci.setFOIIndices(row);

			// irow restarts at 1 for the header row, so the reported row counts from the header,
			// not from the top of the sheet.
			irow = 1;
		    int nadded = 0;
			int index = 1;
		    
            while (rows.hasNext()) {
            	irow++;
            	
	            row = (XSSFRow) rows.next();
	            if (!row.cellIterator().hasNext()) break;
	            
	            String seng = getString(row, ci.iENG);
	            String smnf = getString(row, ci.iMNF);
	            
	            double drop = getDouble(row, ci.iROP);
	            
		        // UIDs are generated in row order with three digits, e.g. the twelfth row becomes
		        // FOI012.
		        ENG eng = new ENG(String.format("FOI%03d", index++));
	            eng.ISRC = SOURCE.FOI.hashCode();
	            eng.SRC = src;
	            
	            eng.ENG = seng;
	            eng.MNF = smnf;
	            eng.ETP = "";
	            eng.ROP = drop;
	            eng.FTD = "";
	            eng.CMB = "";
	            eng.SSU = "";
	            eng.PMM = UNDEF;
	  
                put(eng);
                nadded++;
                
                //traces
                double dorg, dmod, d;
                String trc;
                for (int it = 0; it < FOITRCLSP.length; it++) {
                	trc = FOITRCLSP[it];
	            	double fac = FOI2LSP[it];

					for (MOD.MODE m : MOD.MODE.values()) {
						dorg = getDouble(row, ci.get(trc + "/org", m.toString()));
						dmod = getDouble(row, ci.get(trc + "/mod", m.toString()));
						d = dorg;
						// A modified value replaces the original one and is raised to 0 when
						// negative; the original is used only when no modified value exists.
						if (!Double.isNaN(dmod)) {
							//modified values are preferred, negative ones are set to zero
							d = dmod;
							if (d < 0) {
								d = 0;	
							}
						}
						if (!Double.isNaN(d)) d *= fac;
						eng.set(trc, m.toString(), d);
					}
                }
            }

            return nadded;
		} catch(Exception e) {
			e.printStackTrace(System.out);
			System.out.printf("*** error in reading row " + irow + "\n");
			throw new Exception("can't extract data");
		} finally {
			try {
				istr.close();
			} catch(Exception e) {
				//empty
			}
		}
	}
	
	/**
	 * Get an {@link ArrayList} with all UIDs.
	 */
	public ArrayList<String> getUIDs() {
		return getUIDs(false, false);
	}

	public ArrayList<String> getUIDsPMM() {
		return getUIDs(false, true);
	}

	/**
	 * Get an {@link ArrayList} with all UIDs.
	 */
	public ArrayList<String> getUIDs(boolean withsurrogates, boolean measuredonly) {
	  // Returns engines in map insertion order, each directly followed by its surrogate UIDs when
	  // requested; null when no engine was ever stored.
	  if (hm != null) {
		  ArrayList<String> va = new ArrayList<String>();
		  for (String s : hm.keySet()) {
			  ENG e = hm.get(s);
			  // measuredonly keeps only engines whose PMM equals MEASURED.
			  if (measuredonly && (e.PMM == null || !e.PMM.equals(MEASURED))) continue;
			  va.add(e.UID);
			  if (withsurrogates && e.SRG != null) {
				  for (String ss : e.SRG) {
					  va.add(ss);
				  }
			  }
		  }
	    return va;
	  }
	  else return null;
	}

	/**
	 * Stores an APU emission value for the given APU, tracer and mode.
	 */
	public void setAPU(String apu, String trc, APUM mode, double d) {
		if (hapu == null) hapu = new LinkedHashMap<String, Double>();
		// The key is "<APU>-<mode>-<TRACER>". APU name and tracer are upper-cased, so lookups
		// are case-insensitive.
		hapu.put(apu.toUpperCase() + "-" + mode + "-" + trc.toUpperCase(), Double.valueOf(d));
	}

	/**
	 * Example: getAPU("a997", "nox", HL) reads key "A997-HL-NOX" and gives NaN when that value was
	 * never set.
	 */
	public double getAPU(String apu, String trc, APUM mode) {
		if (hapu != null) {
			Double D = hapu.get(apu.toUpperCase() + "-" + mode + "-" + trc.toUpperCase());
			return (D == null ? Double.NaN : D.doubleValue());
		}
		return Double.NaN;
	}
	
	/**
	 * Returns an {@link ENG} using the uid.
	 */
	public ENG get(String uid) {
		// A direct lookup by the upper-cased UID is tried first.
		if (uid != null && hm != null) {
			ENG e = hm.get(uid.toUpperCase());
			if (e == null) {
				//search for surrogates
				for (String st : hm.keySet()) {
					e = hm.get(st);
					if (e.SRG != null) {
						for (String s : e.SRG) {
							if (s.equalsIgnoreCase(uid)) return e;
						}
					}
				}
				e = null;
			}
			return e;
		}
		else return null;
	}

	/**
	 * Returns an {@link ACG} using the name.
	 */
	public ACG getACG(String acg) {
		if (acg != null && hg != null) {
			return hg.get(acg.toUpperCase());
		}
		else return null;
	}
	
	/**
	 * Removes an {@link ENG} from the list using the uid as a key.
	 */
	public void remove(String uid) {
		if (uid != null && hm != null) {
			// Removes only by the engine's own UID; a surrogate UID does not remove its owner.
			hm.remove(uid.toUpperCase());
		}
	}

	/**
	 * Clears the internal list of engines.
	 */
	public void clear() {
		// Only the engine map is cleared; groups, APU values and parameters stay.
		if (hm != null) hm.clear();
	}

	/**
	 * Puts engine info ({@link ENG}) into container using the uid as a key.
	 */
	public void put(ENG eng) {
		// The map is created even when the engine is rejected below.
		if (hm == null) hm = new LinkedHashMap<String, ENG>();
		if (eng == null || eng.UID == null) return;

		// Removing before putting moves a replaced engine to the end of the insertion order, which
		// getUIDs and the writer follow.
		if (hm.get(eng.UID.toUpperCase()) != null) {
			hm.remove(eng.UID.toUpperCase());
		}
		hm.put(eng.UID.toUpperCase(), eng);
	}
	
	/**
	 * Puts aircraft group info ({@link ACG}) into container using the name as a key.
	 */
	public void putACG(ACG acg) {
		if (hg == null) hg = new LinkedHashMap<String, ACG>();
		if (acg == null || acg.name == null) return;

		// Same replace-and-move rule as for engines.
		if (hg.get(acg.name.toUpperCase()) != null) {
			hg.remove(acg.name.toUpperCase());
		}
		hg.put(acg.name.toUpperCase(), acg);
	}

	/**
	 * Removes a parameter.
	 */
	public void unsetPrm(String name) {
		if (name == null) return;
		PRM p = hp.get(name.toUpperCase());
		if (p != null) hp.remove(name.toUpperCase());
	}
	
	/**
	 * Applies parameter values (either set or change) with upper case naming.
	 */
	public void setPrm(String name, Class cl, Object v) {
		// A new name is stored with the given type and value, whatever they are.
		if (name == null || v == null) return;
		PRM p = hp.get(name.toUpperCase());
		if (p == null) {
			hp.put(name.toUpperCase(), new PRM(name, cl, v));
		} else {
			// An existing entry changes only for a valid value: a Double that is not NaN, an
			// Integer other than Integer.MIN_VALUE, or any String; these are the same markers the
			// getters return for missing names.
			if (cl == Double.class && !Double.isNaN((Double) v)) {
				p.type = cl; p.value = v;
			} else if (cl == Integer.class && (Integer) v != Integer.MIN_VALUE) {
				p.type = cl; p.value = v;
			} else if (cl == String.class && v != null) {
				p.type = cl; p.value = v;
			}
		}
	}

	public String getPrmString(String name) {
		// The cast to String throws ClassCastException when the parameter holds another type.
		PRM p = hp.get(name.toUpperCase());
		return (p == null ? null : (String) p.value);
	}
	
	public double getPrmDouble(String name) {
		PRM p = hp.get(name.toUpperCase());
		// NaN signals a missing parameter; the value must be a Double.
		return (p == null ? Double.NaN : ((Double) p.value).doubleValue());
	}

	public int getPrmInt(String name) {
		PRM p = hp.get(name.toUpperCase());
		// Integer.MIN_VALUE signals a missing parameter; the value must be an Integer.
		return (p == null ? Integer.MIN_VALUE : ((Integer) p.value).intValue());
	}

	/*
	 * FOCA data is excluded from the PM insertion
	 */

	boolean canInsertPM(ENG e) {
		// Group-default engines (ACG) are excluded as well.
		return (e.ISRC == SOURCE.ICAO.hashCode() || e.ISRC == SOURCE.FOI.hashCode() ||
				e.ISRC == SOURCE.OTHER.hashCode() );
	}
	
	boolean canInsertOther(ENG e) {
		// Every source but UNDEF is accepted.
		return (e.ISRC == SOURCE.ICAO.hashCode() || e.ISRC == SOURCE.FOI.hashCode() ||
				e.ISRC == SOURCE.FOCA.hashCode() || e.ISRC == SOURCE.OTHER.hashCode() || e.ISRC == SOURCE.ACG.hashCode() );
	}
	
	public void insertPM() throws Exception {
		insertPM(null, false);
	}

	/**
	 * Calculates the PM emission indices of all methods for the engines.
	 * The optional array usr holds 4 GMD and 4 GSD values for the method FOA4USR.
	 */
	public void insertPM(double[] usr, boolean uncorrected) throws Exception {
		ArrayList<String> va = getUIDs();
		
		PM.METHOD [] ma = PM.METHOD.values();
		for (PM.METHOD m : ma) {
			// A new calculator is built per method and configured from the current FSC, S4TOS6 and
			// H2O parameters, each applied only when not NaN.
			PM pm = new PM(m, uncorrected);
			
			double fsc = getPrmDouble("FSC");
			double s4tos6 = getPrmDouble("S4TOS6");
			double h2o = getPrmDouble("H2O");
			if (!Double.isNaN(fsc)) pm.setFsc(fsc);
			if (!Double.isNaN(s4tos6)) pm.setS4toS6(s4tos6);
			if (!Double.isNaN(h2o)) pm.setH2O(h2o);
			// The user method takes usr[0..3] as GMD and usr[4..7] as GSD for the four modes; an
			// array of any other length is ignored.
			if (m == PM.METHOD.FOA4USR && usr != null && usr.length == 8) { 
				pm.FOA4USR_gmd[0] = usr[0]; pm.FOA4USR_gsd[0] = usr[4];
				pm.FOA4USR_gmd[1] = usr[1]; pm.FOA4USR_gsd[1] = usr[5];
				pm.FOA4USR_gmd[2] = usr[2]; pm.FOA4USR_gsd[2] = usr[6];
				pm.FOA4USR_gmd[3] = usr[3]; pm.FOA4USR_gsd[3] = usr[7];
			}
			
			// The method description is stored as a parameter named after the method and printed
			// in the header written by write.
			setPrm(m.toString(), String.class, pm.getInfo(m));

			for (String uid : va) {
				ENG e = get(uid);
				// Only engines accepted by canInsertPM are passed to setEI; the same engine list
				// is used for every method.
				if (!canInsertPM(e)) continue;
				
				pm.setEI(e);
			}
		}
	}
	
	/**
	 * Copies the PM values of the given method to the default PM tracers.
	 */
	public void copyMethod(PM.METHOD method, boolean uncorrected, boolean overwrite) throws Exception {
		// Stored so the writer's header names the method that was copied.
		setPrm("PM_Method", String.class, method.toString());

		ArrayList<String> va = getUIDs();
		String uc = (uncorrected ? X_UNCORRECTED : "");
		// Example: method FOA3N with uncorrected set copies NVPM_UC_FOA3N into NVPM_UC and
		// NVPN_UC_FOA3N into NVPN_UC.
		String[] pma = {NVPM + uc, NVPN + uc};
		for (String uid : va) {
			ENG e = get(uid);
			if (!canInsertPM(e)) continue;

			// An engine's PMM is replaced only when still UNDEF, so MEASURED stays unless
			// overwrite is set.
			if (e.PMM.equals(UNDEF) || overwrite) e.PMM = method.toString();
			for (MOD.MODE m : MOD.MODE.values()) {
				
				for (String pm : pma) {
					double dnew = e.get(pm + "_" + method, m.toString());
					double dold = e.get(pm, m.toString());
					// A target is written when it is missing, negative or overwrite is requested;
					// a NaN source value is copied as is.
					if (Double.isNaN(dold) || dold < 0 || overwrite) e.set(pm, m.toString(), dnew);
				}
			}
		}
	}

	/**
	 * Inserts SOX, CO2, FB, BNZ, ODOR and PM25 for engines and APUs.
	 */
	public void insertOther() throws Exception {
		ArrayList<String> va = getUIDs();

		double fsc = getPrmDouble("FSC");
		double ei_sox = Double.NaN;
		// Example: with the default FSC 0.00068, SOX becomes 0.00068*1000*2 = 1.36; the EI_SOX
		// parameter applies only when FSC is missing or negative.
		if (!Double.isNaN(fsc) && fsc >= 0) ei_sox = fsc*1000.*2;
		if (Double.isNaN(ei_sox)) {
			ei_sox = getPrmDouble("EI_SOX");
		}
		
		for (String uid : va) {
			ENG e = get(uid);
			if (!canInsertOther(e)) continue;
			
			for (MOD.MODE m : MOD.MODE.values()) {
				// SOX, CO2 and fuel burn are overwritten for every mode of each eligible engine
				// regardless of earlier values.
				e.set(SOX, m.toString(), ei_sox);
				e.set(CO2, m.toString(), getPrmDouble("EI_CO2"));
				e.set(FUELBURN, m.toString(), getPrmDouble("EI_FB"));
				
				double d = e.get(HC, m.toString());
				// BNZ and ODOR are written only when HC is set and non-negative, so a missing HC
				// leaves them as before.
				if (!Double.isNaN(d) && d >= 0) {
					e.set(BNZ, m.toString(), d*getPrmDouble("BNZ_IN_HC"));
					e.set(ODOR, m.toString(), d*getPrmDouble("ODOR_IN_HC"));
				}
				
				d = e.get(PM10, m.toString());
				// PM25 requires PM10 to be set beforehand, so this must run after PM10 is read.
				if (!Double.isNaN(d) && d >= 0) {
					e.set(PM25, m.toString(), d*getPrmDouble("PM25_IN_PM10"));
				}
			}
		}
		// Every APU type gets the same constants; BNZ, ODOR and PM25 follow the same conditions as
		// for engines, using the APU map.
		for (APUT apu : APUT.values()) {
			for (APUM m : APUM.values()) {
				setAPU(apu.toString(), SOX, m, ei_sox);
				setAPU(apu.toString(), CO2, m, getPrmDouble("EI_CO2"));
				setAPU(apu.toString(), FUELBURN, m, getPrmDouble("EI_FB"));

				double d = getAPU(apu.toString(), HC, m);
				if (!Double.isNaN(d) && d >= 0) {
					setAPU(apu.toString(), BNZ, m, d*getPrmDouble("BNZ_IN_HC"));
					setAPU(apu.toString(), ODOR, m, d*getPrmDouble("ODOR_IN_HC"));
				}
				
				d = getAPU(apu.toString(), PM10, m);
				if (!Double.isNaN(d) && d >= 0) {
					setAPU(apu.toString(), PM25, m, d*getPrmDouble("PM25_IN_PM10"));
				}
			}
		}
	}

	/*
	 * static routines
	 */
	
	public static boolean IsNumberTracer(String name) { 
		// Substring match, so "PN", "NVPN", "VPN" and "NVPN_UC" are all number tracers.
		return (name != null && name.toLowerCase().contains("pn"));
	}
	
	public static boolean IsOdorTracer(String name) { 
		return (name != null && name.toLowerCase().contains("odor"));
	}
	
	/**
	 * Input units are chosen in this order: fuel flow, odour, number, smoke number, names starting
	 * with gmd, names starting with cee, otherwise g/kg; for example "NVPN" gives "1/kg". Other
	 * domain and group combinations return null.
	 */
	public static String Unit(DOMAIN domain, GROUP group, String tracer) { 
		String unit = null;
		if (domain == DOMAIN.INPUT) {
			if (group == GROUP.AC || group == GROUP.APU) {
				if (tracer.equalsIgnoreCase(FUELFLOW)) {
					// Aircraft fuel flow is in kg/s and APU fuel flow in kg/h.
					unit = (group == GROUP.AC ? "kg/s" : "kg/h");
				} else if (IsOdorTracer(tracer)) {
					unit = "OU/kg";
				} else if (IsNumberTracer(tracer)) {
					unit = "1/kg";
				} else if (tracer.equalsIgnoreCase(SMOKENUMBER)) {
					unit = "1";
				} else if (tracer.toLowerCase().startsWith("gmd")) { 
					unit = "nm";
				} else if (tracer.toLowerCase().startsWith("cee")) { 
					unit = "g/m3";
				} else {
					unit = "g/kg";
				}
			}
		}
		else if (domain == DOMAIN.EMIS) {
			// Emission totals use MOU for odour, 1 for number tracers and Mg for everything else.
			if (IsOdorTracer(tracer)) 		unit = "MOU";
			else if (IsNumberTracer(tracer))	unit = "1";
			else unit = "Mg";
		}
		return unit;
	}
	
	/**
	 * Returns "" for null or empty input, otherwise the trimmed text in double quotes with every
	 * excluded character replaced by '#', e.g. "X&Y" becomes "X#Y" in quotes.
	 */
	private String makeOut(String s) {
		if (s == null) return "";
		s = s.trim();
		s = s.replaceAll(OUTEXCLUDE, "#");   
		s = s.replace(SEPARATOR, SEPREPLACE); 
		if (s.length() > 0) return '"' + s + '"';
		return "";
	}
	
	public void writeTIM(String fn) throws Exception {
		File f = new File(fn);
		// Closes the writer only after writeTIM returns without an exception.
		BufferedWriter bw = new BufferedWriter(new FileWriter(f));
		writeTIM(bw);
		bw.close();
	}
	
	/**
	 * Write LTO phase times in seconds for the aircraft groups, including APU and APU times.
	 */
	public void writeTIM(BufferedWriter bw) throws Exception {
		StringBuilder sb = new StringBuilder();
		
		bw.newLine();
		// Section header followed by a column header line and one row per group.
		bw.write("[TABLE.LTO.SECONDS]");
		
		bw.newLine();
		sb.append(String.format("%-12s", "ACG"));
		for (MOD.MODE m : MOD.MODE.values()) sb.append(String.format("; %8s", m));
		sb.append(String.format("; %-6s", "APU"));
		for (APUM m : APUM.values()) sb.append(String.format("; %8s", m));
		bw.write(sb.toString());
		bw.newLine();
		
		// Rows follow the ACGT declaration order; groups never read are left out.
		for (ACGT a: ACGT.values()) {
			ACG acg = getACG(a.toString());
			if (acg != null) {
				sb.setLength(0);
				sb.append(String.format("%-12s", a));
				// Mode times, the APU type name and the APU mode times appear in the same column
				// order as in the header.
				for (MOD.MODE m : MOD.MODE.values()) sb.append(String.format("; %8.1f", acg.getTIM(m.toString())));
				sb.append(String.format("; %-6s", acg.APU));
				for (APUM m : APUM.values()) sb.append(String.format("; %8.1f", acg.getTIM(m.toString())));
				bw.write(sb.toString());
				bw.newLine();
			}
		}
	}
	
	/**
	 * Write the APU emission table.
	 */
	public void writeAPU(String fn, String [] trca) throws Exception {
		File f = new File(fn);
		// Closes the writer only after writeAPU returns without an exception.
		BufferedWriter bw = new BufferedWriter(new FileWriter(f));
		writeAPU(bw, trca);
		bw.close();
	}

	
	/**
	 * Write the APU emission table (the smoke number is skipped).
	 */
	public void writeAPU(BufferedWriter bw, String [] trca) throws Exception {
		StringBuilder sb = new StringBuilder();
		bw.newLine();
		bw.write("[TABLE.EEDB.APU]");
		bw.newLine();
		sb.append(String.format("%-12s; %-12s; %-6s", "Name", "Tracer", "Unit"));
		for (APUM m : APUM.values()) sb.append(String.format("; %12s", m));
		bw.write(sb.toString());
		bw.newLine();
		for (String t : trca) {
			
		    String unit = "g/kg";
			// SN is skipped entirely; other tracers get one row per APU type with the same unit
			// rule that readAPU checks.
			if (!t.equalsIgnoreCase(SMOKENUMBER)) {
				if (t.equalsIgnoreCase(FUELFLOW)) unit = "kg/h";
				else if (IsNumberTracer(t)) unit = "1/kg";
				else if (IsOdorTracer(t)) unit = "OU/kg";
				
				for (APUT apu : APUT.values()) {
					sb.setLength(0);
					sb.append(String.format("%-12s; %-12s; %-6s", apu, t, unit));
					for (APUM m : APUM.values()) {
						double d = getAPU(apu.toString(), t, m);
						// Missing or negative values are written as -999.0, the INVALID marker
						// declared in the EEDB header.
						if (Double.isNaN(d) || d < 0) d = -999.0;
						sb.append(String.format("; %12.5e", d));
					}
					bw.write(sb.toString());
					bw.newLine();
				}
			}
		}
	}
	
	/**
	 * Write EEDB browser format (source is undefined, i.e. all ENGs are written).
	 */
	public void writeEEDB(String fn, String [] trca) throws Exception {
		// UNDEF here means no source filter, so every source table is written.
		writeEEDB(fn, SOURCE.UNDEF, trca);
	}
	
	/**
	 * Write EEDB browser format (source is undefined, i.e. all ENGs are written).
	 */
	public void writeEEDB(BufferedWriter bw, String [] trca) throws Exception {
		write(bw, SOURCE.UNDEF, trca);
	}

	/**
	 * Write EEDB browser format.
	 */
	public void writeEEDB(String fn, SOURCE source, String [] trca) throws Exception {
		// The writer is closed even when writing fails; the confirmation message is printed only
		// on success.
		File f = new File(fn);
		BufferedWriter bw = new BufferedWriter(new FileWriter(f));
		try {
			write(bw, source, trca);
		} finally {
			bw.close();
		}
		System.out.printf("%s written.\n", f.getAbsolutePath());
	}
	
	/**
	 * Write EEDB browser format.
	 */
	public void writeEEDB(BufferedWriter bw, SOURCE source, String [] trca) throws Exception {
		write(bw, source, trca);
	}
	
	/**
	 * Write the parameter block and one engine table per source.
	 */
	private void write(BufferedWriter bw, SOURCE source, String [] trca) throws Exception {
		// The timestamp is formatted with a fixed offset zone, so the header time does not depend
		// on the machine's zone.
		long l = Calendar.getInstance().getTimeInMillis();
		
		TimeZone tz = TimeZone.getTimeZone("GMT+01:00");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		sdf.setTimeZone(tz);
		String dstr = sdf.format(new Date(l));
	    bw.newLine();	    
		bw.write("[PARAMETER.EEDB]");
	    bw.newLine();
		bw.write("Creator       ; de.lornerio.airpport.eedb.EEDB " + VERSION);
		bw.newLine();
		bw.write("Date          ; " + dstr);
		bw.newLine();
		// Parameters that were never set print as "null", because string concatenation renders a
		// null reference that way.
		bw.write("EEDB          ; " + getPrmString("EEDB"));
		bw.newLine();
		bw.write("FOCA          ; " + getPrmString("FOCA"));
		bw.newLine();
		bw.write("FOI           ; " + getPrmString("FOI"));
		bw.newLine();
		bw.write("UID           ; engine UID");
		bw.newLine();
		bw.write("ENG           ; engine name");
		bw.newLine();
		bw.write("SRC           ; data source");
		bw.newLine();
		bw.write("CMB           ; combustor description");
		bw.newLine();
		bw.write("ETP           ; engine type");
		bw.newLine();
		bw.write("BYP           ; bypass ratio");
		bw.newLine();
		bw.write("PRR           ; pressure ratio");
		bw.newLine();
		bw.write("ROP           ; rated output");
		bw.newLine();
		bw.write("TYR           ; date of data set");
		bw.newLine();
		bw.write("<name>-<mode> ; fuel flows and EIs");
		bw.newLine();
		bw.write("INVALID       ; -999.0");
		bw.newLine();
		bw.write("PM_Method     ; " + getPrmString("PM_Method"));
		bw.newLine();
		// One line per PM method shows the description insertPM stored under the method's name.
		for (PM.METHOD m : PM.METHOD.values()) {
			bw.write(String.format("%-10s    ; %s", m, getPrmString(m.toString())));
			bw.newLine();
		}
		bw.newLine();
		
		// Engines are written in map insertion order.
		ArrayList<String> va = getUIDs();
		double d = get(va.get(0)).get(NVPM, MOD.MODE.TO.toString());
		
		ArrayList<String> vtrc = new ArrayList<String>();
		vtrc.addAll(Arrays.asList(trca));
		// NO2 is never written, even when requested.
		vtrc.remove(NO2);
		
		for (SOURCE src : SOURCE.values()) {
			
			// UNDEF never gets a table of its own; with a specific source only that table is
			// written.
			if (src == SOURCE.UNDEF || (source != SOURCE.UNDEF && src != source)) continue;
			
			bw.newLine();
			bw.write("[TABLE.EEDB." + src + "]");
			bw.newLine();
			
			StringBuilder sb = new StringBuilder();
			sb.append(String.format("%-12s", "UID"));
			sb.append(String.format("; %-40s", "ENG"));
			sb.append(String.format("; %-10s", "SRC"));
			sb.append(String.format("; %-12s", "SSE"));
			sb.append(String.format("; %-40s", "CMB"));
			sb.append(String.format("; %-5s", "ETP"));
			sb.append(String.format("; %7s", "BYP"));
			sb.append(String.format("; %7s", "PRR"));
			sb.append(String.format("; %7s", "ROP"));
			sb.append(String.format("; %12s", "TYR"));
			sb.append(String.format("; %12s", "PMM"));
			
			for (String trc : vtrc) {
				for (MOD.MODE m : MOD.MODE.values()) {
					sb.append(String.format("; %18s", trc + "-" + m));
				}
				// SN gets one additional column after its mode columns for the SNMAX pseudo-mode.
				if (trc.equalsIgnoreCase(SMOKENUMBER)) sb.append(String.format("; %18s", trc + "-MAX")); //presence of SNMAX
			}
			bw.write(sb.toString());
			bw.newLine();
			sb.setLength(0);
			
			// The second header line gives units, taken from Unit for the tracer columns, with kN
			// for rated output.
			sb.append(String.format("%-12s", "Unit"));
			sb.append(String.format("; %-40s", ""));
			sb.append(String.format("; %-10s", ""));
			sb.append(String.format("; %-12s", ""));
			sb.append(String.format("; %-40s", ""));
			sb.append(String.format("; %-5s", ""));
			sb.append(String.format("; %7s", "1"));
			sb.append(String.format("; %7s", "1"));
			sb.append(String.format("; %7s", "kN"));
			sb.append(String.format("; %12s", ""));
			sb.append(String.format("; %12s", ""));
			
			for (String trc : vtrc) {
				for (MOD.MODE m : MOD.MODE.values()) {
					sb.append(String.format("; %18s", Unit(DOMAIN.INPUT, GROUP.AC, trc)));
				}
				if (trc.equalsIgnoreCase(SMOKENUMBER)) sb.append(String.format("; %18s", "1"));
			}
			bw.write(sb.toString());
			bw.newLine();
			sb.setLength(0);
		
		double snmax = Double.NaN;
		
		//block 0: engines, block 1: their surrogates
		for (int block = 0; block < 2; block++) {
			// Block 0 writes each engine of this source once; block 1 writes one row per surrogate
			// UID with the owner's data, so surrogates follow all engines of the table.
			for (String uid : va) {
				ENG eng = get(uid);
				if (eng.ISRC != src.hashCode()) continue;
				if (block > 0 && eng.SRG == null) continue;
				
				// In block 0 the range is a single pass; in block 1 it covers every index of SRG.
				int is1 = 0, is2 = 0;
				if (block > 0) is2 = eng.SRG.length - 1;
				for (int is = is1; is <= is2; is++) {
					sb.setLength(0);
					sb.append(String.format("%-12s", (block == 0 ? eng.UID : eng.SRG[is].toUpperCase())));
					sb.append(String.format("; %-40s", makeOut(eng.ENG)));
					sb.append(String.format("; %-10s", makeOut(eng.SRC)));
					// The SSE column holds the superseded-by UID for engines and the owning
					// engine's UID for surrogate rows.
					sb.append(String.format("; %-12s", (block == 0 ?  eng.SSU : eng.UID)));
					sb.append(String.format("; %-40s", makeOut(eng.CMB)));
					sb.append(String.format("; %-5s", makeOut(eng.ETP)));
					sb.append(String.format("; %7.2f", Double.isNaN(eng.BYP) ? -999.0 : eng.BYP));
					sb.append(String.format("; %7.2f", Double.isNaN(eng.PRR) ? -999.0 : eng.PRR));
					// Rated output is written only for ICAO engines; every other source gets
					// -999.0.
					sb.append(String.format("; %7.2f", (src == SOURCE.ICAO && !Double.isNaN(eng.ROP) ? eng.ROP : -999.0)));
					sb.append(String.format("; %12s", makeOut(eng.FTD)));
					sb.append(String.format("; %12s", makeOut(eng.PMM)));
					
					for (String trc : vtrc) {
						for (MOD.MODE m : MOD.MODE.values()) {
							d = eng.get(trc, m.toString());
							// Missing or negative values are written as -999.0.
							if (Double.isNaN(d) || d < 0) d = -999.0;
							if (eng.UID.equalsIgnoreCase("1ZM001") && m == MOD.MODE.ID) d = 0;
							// Because missing values were already replaced by -999.0, a missing
							// fuel flow in any mode also ends the write with this exception.
							if (trc.equalsIgnoreCase(FUELFLOW) && d < 0) throw new Exception("negative FF for " + eng.UID + "-" + m + ", should be corrected!");
							sb.append(String.format("; %18.5e", d));
						}
						// SNMAX is written after the SN mode values to fill the extra column.
						if (trc.equalsIgnoreCase(SMOKENUMBER)) {
							snmax = eng.get(trc, SNMAX);
							sb.append(String.format("; %18.2f", (Double.isNaN(snmax) ? -999.0 : snmax)));
						}
					}
					bw.write(sb.toString());
					bw.newLine();
		        }
	        }		        
		}

		}
	}
	
	/**
	 * Loads a workbook, runs the smoke-number review for one engine on its per-mode values plus SN
	 * max, writes the array contents back to the engine and prints it.
	 */
	private void testCalvert() throws Exception {
		
		CHECK = true;
		
		File fin = new File("D:/p/ec-raptor/work/eedb", "edb-emissions-databank v28b (web).xlsx");
		readEEDB(fin.getAbsolutePath(), "28B");
		
		ENG eng = get("1PW010");
		PM pm = new PM(PM.METHOD.FOA3N);
		double snmax = eng.get(SMOKENUMBER, SNMAX);
		double [] sn = new double[MOD.MODE.values().length];
		for (MOD.MODE m : MOD.MODE.values()) sn[m.ordinal()] = eng.get(SMOKENUMBER, m.toString());
		pm.reviewSN(sn, snmax, eng.UID, eng.ENG, eng.CMB, eng.MNF);
		// The array after reviewSN is copied back mode by mode, replacing the engine's smoke
		// numbers.
		for (MOD.MODE m : MOD.MODE.values()) eng.set(SMOKENUMBER, m.toString(), sn[m.ordinal()]);
		System.out.printf("%s\n", eng.toString());
		
		return;
	}
	
	/**
	 * For starting this class alone.
	 */
	public static void main(String[] args) {
		
		// The English default locale makes String.format use '.' as the decimal separator in all
		// printed numbers.
		Locale.setDefault(Locale.ENGLISH);
		try {
			EEDB eedb = new EEDB();
			eedb.testCalvert();
		} catch (Exception e) {
			e.printStackTrace(System.out);		
		}
		// Exits with status 0 even when the test threw.
		System.exit(0);
	}
}
