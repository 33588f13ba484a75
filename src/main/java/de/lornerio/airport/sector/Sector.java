/*
 * Computes aircraft and APU emission masses for an airport from movement counts and engine
 * emission data. run() calls init() to open the log and read the settings, then readEmissions,
 * insertEmissions, readMovements, calculateMass and writeListings in that order, and each step
 * relies on state that earlier steps left in eedb, ht, hm and hfoi. Tables are read first from
 * Sector.settings in the code's home directory and then from sector-<mark>.txt in the input
 * directory, so project rows can override or extend the defaults. Rows describing the same
 * movement are merged, masses are summed per aircraft group and into a TOTAL group, and every
 * table and diagnostic goes into one log file.
 */
package de.lornerio.airport.sector;

import de.lornerio.airport.eedb.ACG;
import de.lornerio.airport.eedb.ACT;
import de.lornerio.airport.eedb.CST;
import de.lornerio.airport.eedb.EEDB;
import de.lornerio.airport.eedb.EEDB.ACGT;
import de.lornerio.airport.eedb.EEDB.APUM;
import de.lornerio.airport.eedb.ENG;
import de.lornerio.airport.eedb.MOD;
import de.lornerio.airport.eedb.MOD.MODE;
import de.lornerio.airport.eedb.MOD.MODX;
import de.lornerio.airport.eedb.PM;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.CRC32;

/**
 * 
 * This class contains methods to compute airport emissions.
 *
 */
public class Sector
{
	/**
	 * our version
	 */
	public final static String VERSION = "1.1.2";
	
	/**
	 * emission factor and engine defaults
	 */
	public final static String SETTINGS       = "Sector.settings";
	/**
	 * Hex CRC32 that readSettings requires of the whole settings file, compared
	 * case-insensitively; any edit to Sector.settings makes init fail unless this value changes
	 * with it.
	 */
	public final static String SETTINGS_CRC32 = "14A2188B";
	
	/**
	 * verbose flag, initially set to false, can be changed by user prior to run()
	 */
	public boolean Verbose;	
	/**
	 * Dir is the input directory given to the constructor; Base is the home directory found by
	 * my_home() and holds the settings and the base engine files.
	 */
	private String Dir,Base;
	/**
	 * Fnin and Fnout are built from Mark in init(): mark "abc" gives sector-abc.txt and
	 * sector-abc.log, an empty mark gives sector.txt and sector.log.
	 */
	private String Mark,Fnin,Fnout;
	/**
	 * Null before init, when the log could not be opened, or after a failure closed it; log() then
	 * drops messages, and run() treats null after init() as failure.
	 */
	private BufferedWriter bwLog;
		
	private EEDB eedb;
		
	/**
	 * Chosen in readSettings from the PM_Method entry and used by insertEmissions; FOA4 when the
	 * entry is missing or matches no method name.
	 */
	private PM.METHOD pm_method;
	/**
	 * Either null or exactly eight values from PM_FOA4USR, with the first four already multiplied
	 * by 1e-9 by readSettings.
	 */
	private double[] daFOA4USR;
	/**
	 * Listing names such as "EEDB-2", "MOV" or "VPM@<uid>" that writeListings handles in order.
	 */
	private String[] saListing;
	
	/**
	 * data structure representing one or more aircraft movements
	 */
	private class MOV
	{
		/**
		 * A null field means the value is not set; getKey replaces it with a placeholder so rows
		 * without it still merge consistently.
		 */
		public String acg,act,uid,apu;
		public int nen;
		
		/**
		 * Arrival and departure counts are doubles because OPS may be fractional and merged rows
		 * add their counts.
		 */
		public double narr,ndep;
		
		/**
		 * Filled only by getKey(); putMOV calls getKey, so every stored movement has a key that
		 * calculateMass can use in its error messages.
		 */
		private String key;
		
		public String getKey()
		{
			// Builds a lowercase key so rows that differ only in letter case merge; for example
			// ACG "JET", no ACT, UID "AB1", no APU and NEN 2 give "jet-#2-ab1-#4-2".
			StringBuilder sb = new StringBuilder();
			sb.append(acg != null ? acg.toLowerCase() : "#1");
			sb.append("-" + (act != null ? act.toLowerCase() : "#2"));
			sb.append("-" + (uid != null ? uid.toLowerCase() : "#3"));
			sb.append("-" + (apu != null ? apu.toLowerCase() : "#4"));
			// An engine count of zero or less is treated as unset and becomes "#5".
			sb.append("-" + (nen > 0 ? "" + nen : "#5"));
			
			key = sb.toString();
			
			return key;
		}
	}
	
	/**
	 * hashmap with ACT data
	 */
	private LinkedHashMap<String,ACT> ht;
	
	/**
	 * lookup ACT
	 */
	private void putACT(ACT act)
	{
		// Names are stored in upper case so getACT finds a type whatever case the tables use; a
		// later put with the same name replaces the earlier entry.
		if(ht == null) ht = new LinkedHashMap<String,ACT>();
		
		if(act == null || act.name == null) return;
		
		ht.put(act.name.toUpperCase(),act);
	}
	
	/**
	 * retrieve ACT
	 */
	private ACT getACT(String name)
	{
		if(ht == null || name == null) return null;
		
		return ht.get(name.toUpperCase());
	}
	
	/**
	 * hashmap with movements data
	 */
	private LinkedHashMap<String,MOV> hm;
	
	/**
	 * lookup movements
	 */
	private void putMOV(MOV mov)
	{
		// Created on the first call, so hm stays null until at least one movement row is accepted;
		// calculateMass, writeMass and writeMOV check for null.
		if(hm == null) hm = new LinkedHashMap<String,MOV>();
		
		if(mov == null) return;
		
		// The key is taken when the movement is stored; changing its fields later does not move it
		// to another key.
		hm.put(mov.getKey(),mov);
	}
	
	/**
	 * retrieve movements
	 */
	private MOV getMOV(String key)
	{
		if(hm == null || key == null) return null;
		
		return hm.get(key);
	}
	
	/**
	 * hashmap to find engines that are part of FOI
	 */
	private LinkedHashMap<String,String> hfoi;
	/**
	 * Set only when readEmissions loads the FOI file; readMovements uses it to decide whether to
	 * log a removed aircraft type.
	 */
	private boolean FOIavailable;
	
	/**
	 * constructor
	 * 
	 * @param dir input directory
	 * @param mark calculation mark
	 */
	public Sector(String dir,String mark)
	{
		Dir  = dir;
		// A null mark becomes empty so init() can test its length when building file names.
		Mark = mark == null ? "" : mark;
		
		// run() overrides this and sets Verbose to true before calling init().
		Verbose = false;
	}
	
	/**
	 * common initialization routine for all constructors, gets called by run(); initializes the log file and basic settings
	 */
	private void init()
	{
		// Base is null when my_home() cannot locate the code; File with a null parent then
		// resolves the name relative to the working directory.
		Base = my_home();
		
		Fnin  = "sector" + (Mark.length() > 0 ? "-" + Mark + ".txt" : ".txt");
		Fnout = "sector" + (Mark.length() > 0 ? "-" + Mark + ".log" : ".log");
		
		// create instances of EEDB
		eedb = new EEDB();
		
		bwLog = null;
		
		FOIavailable = false;
		
		try
		{			
			// The log is created in the input directory and replaces any log of an earlier run
			// with the same mark.
			File flog = new File(Dir,Fnout);
			
			bwLog = new BufferedWriter(new FileWriter(flog));
			
			// The timestamp is printed with a fixed +01:00 offset, independent of the machine's
			// time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
			sdf.setTimeZone(TimeZone.getTimeZone("GMT+01:00"));
			
			log(sdf.format(new Date(Calendar.getInstance().getTimeInMillis())) + ", JAVA " + System.getProperty("java.version"));
			log("SECTOR %s (c) 2022-2023 Sample Labs, Germany",VERSION);
			log("");
			log("This program is free software; you can redistribute it and/or");
			log("modify it under the terms of the GNU General Public License as");
			log("published by the Free Software Foundation; either version 3 of");
			log("the License, or (at your option) any later version.");
		    log("");
		   	log("This program is distributed in the hope that it will be useful,");
		   	log("but WITHOUT ANY WARRANTY; without even the implied warranty of");
		   	log("MERCHANTABILITY or FITNESS FOR A PARTICULAR PURPOSE. See the GNU");
		   	log("General Public License for more details.");
		   	log("");
		   	log("Version 1.0.0 was developed in the project RAPTOR which has");
		   	log("received funding from the Clean Sky 2 Joint Undertaking under");
		   	log("the European Union's Horizon 2020 research program under grant");
		   	log("agreement No 863969."); 
			log("");
			log(flog.getAbsolutePath());		
			
			// A missing settings file is reported through the catch below, which leaves bwLog null
			// so run() stops.
			if((new File(Base,SETTINGS)).exists() == false) throw new Exception("settings file " + SETTINGS + " not found!");
			
			readSettings();
		}
		catch(Exception e)
		{
			// The message is written before closing; if the writer itself could not be created,
			// bwLog is null and the failing close is swallowed by the inner catch.
			if(bwLog != null) log(e.getMessage());
			
			try { bwLog.close(); bwLog = null; } catch (Exception e1) {}
		}
	}
	
	/**
	 * common end routine for all constructors: writes a note in the log file
	 */
	private void close()
	{
		// Only called after all steps of run() succeeded; a failure closes the log in run()
		// instead.
		try
		{
			log("");
			log("SECTOR finished.");
			
			bwLog.close();
		}
		catch (Exception e) {}
	}
	
	/**
	 * write one line into log file
	 */
	private void log(String frm,Object... args)
	{
		if(bwLog == null) return;
		
		try
		{
			// frm is always used as a format pattern, even when callers pass an already formatted
			// message with no arguments.
			bwLog.write(String.format(frm, args));
			bwLog.newLine();
			
			if(Verbose == true)
			{
				// With Verbose set, every log line is echoed to standard output as well.
				System.out.printf(frm,args);
				System.out.printf("\n");
			}
		}
		catch (Exception e) {}
	}
	
	/**
	 * retrieve a CST table from the settings file or from the input directory.
	 */
	private CST getCs(String section,boolean bdefault) throws Exception
	{
		CST cs = null;
		
		// The default file must contain the section; a missing section in the project file is not
		// an error and returns a table with a negative column count, which callers skip.
		if(bdefault) cs = new CST(new File(Base,SETTINGS),section,';');
		else         cs = new CST(new File(Dir,Fnin),section,';');
		
		if(bdefault && cs.getColumnCount() < 0)
		{
			throw new Exception("section " + section + " not found in settings file!");
		}

		return cs;
	}
	
	/**
	 * find out where this code resides
	 */
	private static String my_home()
	{
	    // Locates the directory holding the code from the URL of this class file, so the settings
	    // and engine files can sit beside the jar or the project.
	    Class<Sector> cls = Sector.class;
	    
	    String nm = cls.getName();
	    URL u2 = cls.getResource(cls.getSimpleName() + ".class");
		
	    File root = null;
	    
	    try
	    {
		    URI uri = u2.toURI();
		    
	    	String sScheme = uri.getScheme();
	    	String s2      = uri.getSchemeSpecificPart();
		    
		    // run from jar
	    	if     (sScheme.equals("jar") == true)
		    {
		    	if(s2.startsWith("file:")) s2 = s2.substring(5);
		    }
	    	// run from IDE
		    else if(sScheme.equals("file") == false) return null;
		    
		    // it's an URI, thereby / instead of File.separator
		    int k = s2.indexOf(nm.replace('.','/'));
		    // k - 1 also drops the "/" before the package path; when the class path is not found
		    // after position zero the string is left unchanged.
		    if(k > 0) s2 = s2.substring(0,k - 1);
		    
		    // run from jar
		    if(s2.endsWith(".jar!") == true)
		    {
		    	s2 = s2.substring(0,s2.length() - 1);
		    	root = (new File(s2)).getParentFile();
		    }
		    // run from IDE
		    else root = new File(s2);
		    
		    // skip <base>/build/classes
		    if(root.getName().equals("classes") && root.getParentFile().getName().equals("build")) root = root.getParentFile().getParentFile();
	    }
	    catch(Exception e)
	    {
	    	// Failures are printed and the method returns null, which init() then uses as Base.
	    	e.printStackTrace(System.out);
	    }
	    
	    return (root != null ? root.getAbsolutePath() : null);
	}
	
	/**
	 * retrieve various settings
	 */
	@SuppressWarnings("resource")
	private void readSettings() throws Exception
	{
		File f;
		
		CRC32 crc32 = new CRC32();
		
		f = new File(Base,SETTINGS);
		FileInputStream fis = new FileInputStream(f);
		
		byte[] arr = new byte[(int)f.length()];
		fis.read(arr,0,arr.length);
		fis.close();
		
		crc32.reset();
		crc32.update(arr);
		// The checksum is formatted as hex without leading zeros before the case-insensitive
		// comparison.
		String sc = String.format("%x",crc32.getValue());
		
		if(sc.equalsIgnoreCase(SETTINGS_CRC32) == false)
		{
			throw new Exception("Modified settings file encountered, CRC32 is " + sc.toUpperCase() + ", expected " + SETTINGS_CRC32);
		}
		
		log("Using %s with CRC %s",SETTINGS,sc.toUpperCase());
		
		double[] da;
		String[] sa;
		
		String spmm  = null;
		daFOA4USR    = null;
		saListing    = null;
		
		StringBuilder sb = new StringBuilder();
				
		// Pass 0 reads Sector.settings and pass 1 the project file; a project file without
		// PARAMETER.SETTINGS is skipped by the continue below.
		for(int im = 0;im < 2;im++)
		{
			// requested CST table
			CST cs = getCs("PARAMETER.SETTINGS",im == 0);
		
			if(cs.getColumnCount() < 0) continue;
		
			// settings from Sector.settings, then from the project file
			eedb.setPrm("fnEEDB",String.class,cs.getString("Filename_EEDB"));
			eedb.setPrm("fnFOCA",String.class,cs.getString("Filename_FOCA"));
			eedb.setPrm("fnFOI",String.class,cs.getString("Filename_FOI"));

			eedb.setPrm("EI_CO2",Double.class,cs.getDouble("EI_CO2(g/kg)"));
			eedb.setPrm("EI_FB",Double.class,cs.getDouble("EI_FB(g/kg)"));
			eedb.setPrm("EI_SOX",Double.class,cs.getDouble("EI_SOX(g/kg)"));
			eedb.setPrm("FSC",Double.class,cs.getDouble("FSC(1)"));
			eedb.setPrm("S4TOS6",Double.class,cs.getDouble("S4TOS6(1)"));
			eedb.setPrm("H2O",Double.class,cs.getDouble("H2O(1)"));
			eedb.setPrm("BNZ_IN_HC",Double.class,cs.getDouble("BNZ_IN_HC(g/g)"));
			eedb.setPrm("ODOR_IN_HC",Double.class,cs.getDouble("ODOR_IN_HC(OU/g)"));
			eedb.setPrm("PM25_IN_PM10",Double.class,cs.getDouble("PM25_IN_PM10(g/g)"));
			
			eedb.setPrm("USE_CERT_LTO",Integer.class,cs.getInt("USE_CERT_LTO"));

			// remember values that are set, later passes override earlier ones
			String s = cs.getString("PM_Method");
			if(s != null) spmm = s;
		
			da = cs.getDoubles("PM_FOA4USR");
			// A PM_FOA4USR entry is accepted only with exactly eight values; otherwise any list
			// from the earlier pass is kept.
			if(da != null && da.length == 8) daFOA4USR = da;

			sa = cs.getStrings("Listing");
			if(sa != null) saListing = sa;
		}
		
		pm_method = PM.METHOD.FOA4;
		
		if(spmm != null)
		{
			// The method name is matched case-insensitively against the PM.METHOD names; the first
			// match wins.
			for(PM.METHOD m : PM.METHOD.values())
			{
				if(m.toString().equalsIgnoreCase(spmm) == false) continue;
			
				pm_method = m;
			
				break;
			}
		}
		
		// scale the first four values by 1e-9
		if(daFOA4USR != null)
		{
			for(int i = 0;i < 4;i++) daFOA4USR[i] *= 1e-9;
		}
				
		log("%-20s: %1.3f","EI_CO2(g/kg)",eedb.getPrmDouble("EI_CO2"));
		log("%-20s: %1.3f","EI_FB(g/kg)",eedb.getPrmDouble("EI_FB"));
		log("%-20s: %1.3e","FSC(1)",eedb.getPrmDouble("FSC"));
		log("%-20s: %1.3e","S4TOS6(1)",eedb.getPrmDouble("S4TOS6"));
		log("%-20s: %1.3e","H2O(1)",eedb.getPrmDouble("H2O"));
		log("%-20s: %1.3f","EI_SOX(g/kg)",eedb.getPrmDouble("EI_SOX"));
		log("%-20s: %1.3f","BNZ_IN_HC(g/g)",eedb.getPrmDouble("BNZ_IN_HC"));
		log("%-20s: %1.3f","ODOR_IN_HC(OU/g)",eedb.getPrmDouble("ODOR_IN_HC"));
		log("%-20s: %1.3f","PM25_IN_PM10(g/g)",eedb.getPrmDouble("PM25_IN_PM10"));

		log("%-20s: %1d","USE_CERT_LTO",eedb.getPrmInt("USE_CERT_LTO"));
		
		log("%-20s: %s","PM_Version",VERSION);
		log("%-20s: %s","PM_Method",pm_method);
		
		// The first four values are multiplied back by 1e9 here, so the log shows them as they
		// were given in the settings.
		if(daFOA4USR != null) log("%-20s: %1.1f; %1.1f; %1.1f; %1.1f; %1.2f; %1.2f; %1.2f; %1.2f","PM_FOA4USR",
								   daFOA4USR[0]*1e9,daFOA4USR[1]*1e9,daFOA4USR[2]*1e9,daFOA4USR[3]*1e9,daFOA4USR[4],daFOA4USR[5],daFOA4USR[6],daFOA4USR[7]);
		
		if(saListing != null)
		{
			sb.setLength(0);
			for(String ss : saListing) sb.append((sb.length() > 0 ? "; " : "") + ss);
			log("%-20s: %s","Listing",sb.toString());
		}
	}
	
	/**
	 * read activity data, contained in the sheet "TABLE.MOVEMENTS"
	 */
	private void readMovements() throws Exception
	{
		CST cs;
		int im,ir;
		
		// read aircraft type definitions, first default, then project files, ACT must be unique all the way
		for(im = 0;im < 2;im++)
		{
			int nadded   = 0;
			int nreplaced = 0;
			int nremoved = 0;

			String s = (im == 0 ? "default" : "project");

			cs = getCs("TABLE.AIRCRAFT.TYPES",im == 0);
		
			// A missing section in the project file makes the pass add nothing.
			if(cs.getRowCount() < 0) continue;
			
			for(ir = 0;ir < cs.getRowCount();ir++)
			{
				String name = cs.getString(ir,"ACT");
				if(name == null) continue;
										
				// A type that already exists from the default pass is updated in place, and only
				// the fields the project row sets are overwritten.
				ACT a = getACT(name);
				boolean newact;
				
				if(a == null)
				{
					a = new ACT(name);
					newact = true;
				}
				else newact = false;
						
				String acg = cs.getString(ir,"ACG");
				if(acg != null) a.acg = acg;
				
				String uid = cs.getString(ir,"UID");
				if(uid != null) a.uid = uid;
				
				String apu = cs.getString(ir,"APU");
				if(apu != null) a.apu = apu;
				
				// Integer.MIN_VALUE signals the engine number has not been set
				int nen = cs.getInt(ir,cs.getColumnIndex("NEN"));
				if(nen != Integer.MIN_VALUE) a.nen = nen;
				
				// Validation happens after the merge, so a project row can make a default type
				// invalid or repair a type that was incomplete.
				if(eedb.isValidACG(a.acg) == false || eedb.isValidNEN(a.nen) == false)
				{
					// A modified type that becomes invalid is counted as removed and taken out of
					// the table.
					if(newact == false) { nremoved++; ht.remove(a.name); }
					
					// The message is suppressed only when FOI data could not be loaded and the
					// type's UID is one the mapping table lists as an FOI engine, so types that
					// depend on absent FOI data vanish silently.
					if(FOIavailable == true || hfoi == null || a.uid == null || hfoi.get(a.uid.toLowerCase()) == null)
					{
						log("*** aircraft type %s/%s/%s with invalid ACG/UID/NEN, removed",a.name,a.acg,a.uid);
					}
										
					continue;
				}
				
				// Only new valid types are added here; modified types are already in the map and
				// are only counted.
				if(newact)
				{
					putACT(a);
					nadded++;
				}
				else nreplaced++;
			}

			log("%-20s: %d/%d/%d aircraft types added/modified/removed from %s settings","ACT",nadded,nreplaced,nremoved,s);
		}
				
		// Movements come from the project file alone; the settings file has no movement table.
		cs = getCs("TABLE.MOVEMENTS",false);
		
		double narr = 0,ndep = 0;
		int iacg = cs.getColumnIndex("ACG");
		int iact = cs.getColumnIndex("ACT");
		int iuid = cs.getColumnIndex("UID");
		int inen = cs.getColumnIndex("NEN");
		int iapu = cs.getColumnIndex("APU");
		// The type column may be named A/D/L or A/D; the count column is OPS, or LTO but only when
		// no type column exists.
		int iadl = cs.getColumnIndex("A/D/L");
		if(iadl < 0) iadl = cs.getColumnIndex("A/D");
		int iops = cs.getColumnIndex("OPS");
		if(iadl < 0 && iops < 0) iops = cs.getColumnIndex("LTO");
		
		for(ir = 0;ir < cs.getRowCount();ir++)
		{
			String acg = cs.getString(ir,iacg);
			String act = cs.getString(ir,iact);
			String uid = cs.getString(ir,iuid);
			String apu = cs.getString(ir,iapu);
			int nen    = cs.getInt(ir,inen);

			// A missing or unknown ACG is taken from the aircraft type when the ACT is known.
			if(eedb.isValidACG(acg) == false && getACT(act) != null) acg = getACT(act).acg;
				   
			if(eedb.isValidACG(acg) == false)
			{
				log(String.format("*** row %d: can't assign valid ACG (ACT %s), skipped",ir + 1,act));
				
				continue;
			}
				
			// An unknown ACT is dropped so the movement key carries the placeholder instead of a
			// name with no type data.
			if(getACT(act) == null) act = null;
			
			if(uid != null && uid.length() == 0) uid = null;
			
			// With a known type, row values override the type's UID, NEN and APU only when eedb
			// accepts them.
			if(act != null)
			{
				ACT a = getACT(act);
				
				if(uid == null) uid = a.uid;
				else if(eedb.isValidUID(uid) == false) uid = a.uid;
				
				if(eedb.isValidNEN(nen) == false) nen = a.nen;
				
				if(eedb.isValidAPU(apu) == false) apu = a.apu;
			}
			else if(uid != null && (eedb.isValidUID(uid) == false || eedb.isValidNEN(nen) == false))
			{
				log(String.format("*** row %d: can't assign valid UID/NEN (" + uid + "/" + nen + "), setting ignored",ir + 1));
				
				uid = null;
				nen = -1;
			}
			
			// Any APU still invalid falls back to the APU of the aircraft group.
			if(eedb.isValidAPU(apu) == false) apu = eedb.getACG(acg).APU;
							
			double ops = cs.getDouble(ir,iops);
			// Without a count column every row stands for one operation.
			if(iops < 0) ops = 1;
			
			if(Double.isNaN(ops) || ops < 0)
			{
				log(String.format("*** row %d: can't assign operations, skipped",ir + 1));
				
				continue;
			}
				
			MOV m = new MOV();
			
			m.acg = acg; m.act = act; m.uid = uid; m.nen = nen; m.apu = apu;
				
			String type = cs.getString(ir,iadl);
			
			// An empty or "L" type counts each operation as one arrival and one departure, so OPS
			// 10 gives narr 10 and ndep 10, which the summary reports as 10 LTO.
			if(type == null || type.length() == 0 || type.equalsIgnoreCase("L"))
			{
				m.narr = ops; m.ndep = ops;
				
				narr += ops; ndep += ops;
			}
			else if(type.equalsIgnoreCase("A"))
			{
				m.narr = ops; m.ndep = 0;
				
				narr += ops;
			}
			else if(type.equalsIgnoreCase("D"))
			{
				m.narr = 0; m.ndep = ops;
				
				ndep += ops;
			}
			else
			{
				log(String.format("*** row %d: can't assign operation type, skipped",ir + 1));
				
				continue;
			}
							
			// movement description already exists?
			MOV mm = getMOV(m.getKey());
			
			if(mm != null)
			{
				mm.narr += m.narr;
				mm.ndep += m.ndep;
			}
			else putMOV(m);
		}
		
		if(hm == null)
		{
			log("%-20s: no operations defined!","MOV");
		}
		else log("%-20s: %d effective movements with %1.1f arr, %1.1f dep, %1.1f LTO","MOV",hm.size(),narr,ndep,0.5*(narr+ndep));
	}
	
	/**
	 * read emission data, contained in the sheets "TABLE.EEDB.ACG", "TABLE.EEDB.OTHER" and "TABLE.EEDB.APU"
	 */
	private void readEmissions() throws Exception
	{
		File f;
		String[] sa;
		
		int n;
		
		// Base data are read from Base using the file names set by readSettings; an error in the
		// EEDB or FOCA file ends the run.
		eedb.CHECK = false;
		
		// read base data, first EEDB, then FOCA
		n = 0;
		
		f = new File(Base,eedb.getPrmString("fnEEDB"));
		n = eedb.readEEDB(f.getAbsolutePath(),"EEDB");
		log("%-20s: %d engines from %s","ENG EEDB",n,f.getName());
		
		f = new File(Base,eedb.getPrmString("fnFOCA"));
		n = eedb.readFOCA(f.getAbsolutePath(),"FOCA");
		log("%-20s: %d engines from %s","ENG FOCA",n,f.getName());
		
		// read base data, FOI
		f = new File(Base,eedb.getPrmString("fnFOI"));
		// FOI data are optional: any failure reading them is caught, reported as not provided, and
		// leaves FOIavailable false.
		try
		{
			n = eedb.readFOI(f.getAbsolutePath(),"FOI");
			FOIavailable = true;			
		}
		catch(Exception e)
		{
			n = -1;
		}
		
		if(n < 0)
		{
			log("%-20s: not provided","ENG FOI");
		}
		else 
		{
			log("%-20s: %d engines from %s","ENG FOI",n,f.getName());
		}
		
		// read user defined engine data, first default, then project files
		for(int im = 0;im < 2;im++)
		{
			f = (im == 0 ? new File(Base,SETTINGS) : new File(Dir,Fnin));
			String  s = (im == 0 ? "default"    : "project");
			String ss = (im == 0 ? "SECTOR" : Mark);
			// The consistency flag passed to readCSV is true only for the default engine table.
			boolean check = im == 0;
			
			int[] na = eedb.readCSV(f.getAbsolutePath(),"TABLE.EEDB.OTHER",EEDB.CSVTRC,ss,check);
			
			if(na != null && (na[0] > 0 || na[1] > 0)) log("%-20s: %d/%d engines added/modified from %s settings","ENG CSV",na[0],na[1],s);
		}
		
		for(int im = 0;im < 2;im++)
		{
			f = (im == 0 ? new File(Base,SETTINGS) : new File(Dir,Fnin));
			String  s = (im == 0 ? "default"    : "project");
			String ss = (im == 0 ? "SECTOR" : Mark);
			boolean check = false;
			
			int[] na = eedb.readCSV(f.getAbsolutePath(),"TABLE.EEDB.ACG",EEDB.CSVTRC,ss,check);
			
			if(na != null && (na[0] > 0 || na[1] > 0)) log("%-20s: %d/%d aircraft groups (EEDB) added/modified from %s settings","ACG CSV",na[0],na[1],s);
		}
		
		for(int im = 0;im < 2;im++)
		{
			f = (im == 0 ? new File(Base,SETTINGS) : new File(Dir,Fnin));
			String  s1 = (im == 0 ? "default"    : "project");
			String  s2 = (im == 0 ? "added"        : "modified");
			String ss = (im == 0 ? "SECTOR" : Mark);
			
			n = eedb.readAPU(f.getAbsolutePath(),"TABLE.EEDB.APU",EEDB.CSVTRC,ss);

			if(n > 0) log("%-20s: %d APU %s from %s settings","APU CSV",n,s2,s1);
		}
		
		for(int im = 0;im < 2;im++)
		{
			f = (im == 0 ? new File(Base,SETTINGS) : new File(Dir,Fnin));
			String s1 = (im == 0 ? "default"    : "project");
			String s2 = (im == 0 ? "added"        : "modified");
			
			// The USE_CERT_LTO setting decides, as a true or false flag, how readTIM treats the
			// LTO time table.
			n = eedb.readTIM(f.getAbsolutePath(),"TABLE.LTO.SECONDS",eedb.getPrmInt("USE_CERT_LTO") != 0);
			
			if(n > 0) log("%-20s: %d aircraft groups (TIM) %s from %s settings","TIM CSV",n,s2,s1);
		}
					
		// provide unique UIDs for FOI engines, set engine groups
		f = new File(Base,SETTINGS);
		// The UID mapping table is read from the settings file only.
		CST css = new CST(f,"TABLE.UID.MAPPING",';');
		
		ArrayList<String> va = eedb.getUIDs();
		
		for(String s : va)
		{
			ENG eng = eedb.get(s);
			
			// Only engines whose source is FOI are handled; they are re-keyed by removing them and
			// storing them again under the UID that the table assigns to their engine name.
			if(eng.ISRC != EEDB.SOURCE.FOI.hashCode()) continue;
			
			boolean inserted = false;
			
			for(int ir = 0;ir < css.getRowCount();ir++)
			{
				String seng = css.getString(ir,"ENG");
				
				if(eng.ENG.toLowerCase().equals(seng.toLowerCase()) == false) continue;
				
				eedb.remove(eng.UID);
				
				eng.UID = css.getString(ir,"UID");
				
				eedb.put(eng);
				
				inserted = true;
				
				break;
			}
			
			// FOI engines whose name is not in the mapping table are dropped from eedb.
			if(inserted == false)
			{
				log("*** no UID set for FOI engine %s, removed",eng.ENG);
				eedb.remove(eng.UID);
			}
		}
		
		// hfoi maps each lowercased UID of an FOI row to the UID as written; readMovements uses it
		// to silence messages about types that need missing FOI engines.
		if(hfoi == null) hfoi = new LinkedHashMap<String,String>();
		else hfoi.clear();
		
		va = eedb.getUIDs();
		
		for(int ir = 0;ir < css.getRowCount();ir++)
		{
			String src = css.getString(ir,"SRC");
			String srg = css.getString(ir,"SRG");
			String uid = css.getString(ir,"UID");
						
			if(src.equalsIgnoreCase("FOI") && uid.length() > 0) hfoi.put(uid.toLowerCase(),uid);
			
			if(srg.length() == 0) continue;
			
			// SRG holds slash-separated groups, so "A/B" gives {"A","B"}; the groups go to the
			// engine with that UID or else to every engine whose name matches the row's ENG.
			sa = srg.split("[/]");
			
			ENG e = eedb.get(uid);
			
			if(e != null) e.SRG = sa;
			else
			{
				for(String s : va)
				{
					e = eedb.get(s);
					
					if(e.ENG == null) continue;
					if(e.ENG.equalsIgnoreCase(css.getString(ir,"ENG")) == false) continue;
					
					e.SRG = sa;
				}
			}
		}
	}
	
	/**
	 * method determining the particulate matter method, other indices are computed
	 */
	private void insertEmissions() throws Exception
	{
		// PM indices are inserted for both values of the flag before copyMethod applies the method
		// chosen in pm_method; insertOther then fills in the other indices.
		eedb.insertPM(daFOA4USR,false);
		eedb.insertPM(daFOA4USR,true);
		eedb.copyMethod(pm_method,false,false);

		eedb.insertOther();
		
		log("%-20s: emission indices and PM methods inserted","EI/PM");
	}
	
	/**
	 * write all listings
	 */
	private void writeListings() throws Exception
	{
		// Without a Listing entry only the time tables and the level 1 mass tables are written.
		if(saListing == null) saListing = new String[] {};
		
		int mass_level = 1;
		
		for(String s : saListing)
		{
			// A trailing "-n" selects the level of detail. For example, "EEDB-2" writes EEDB at
			// level 2, and a name without a numeric suffix, such as an engine UID with a "-", uses
			// level 1.
			int i = s.lastIndexOf("-");
			if(i >= 0 && s.substring(i + 1).matches("[0-9]+") == false) i = -1;
			
			int level = (i < 0 ? 1 : Integer.parseInt(s.substring(i + 1)));
			// The suffix is cut only when a numeric suffix was found; names without one stay
			// whole.
			if(i > 0) s = s.substring(0,i);
			s = s.toUpperCase();
									
			if(s.equals("EEDB"))
			{
				eedb.writeEEDB(bwLog,getOutputColumns(level));
			}
			else if(s.equals("APU"))
			{
				// APU listings are capped at level 2.
				int l = level; if(l > 2) l = 2;
				eedb.writeAPU(bwLog,getOutputColumns(l));
			}
			else if(s.equals("EMIS"))
			{
				// write mass in the end, in overall level of detail
				mass_level = level; if(mass_level > 2) mass_level = 2;
			}
			else if(s.equals("ACGX")) writeEI(bwLog,level,true);
			else if(s.equals("ACG"))  writeEI(bwLog,level,false);
		    else if(eedb.get(s) != null) log(eedb.get(s).toString(getOutputColumns(level))); 
			else if(s.equals("MOV"))     writeMOV(bwLog);
			else if(s.equals("ACT"))     writeACT(bwLog);
			else if(s.startsWith("VPM@")) writeVPM(bwLog,eedb.get(s.substring(4)),level);
		}
		
		// write aircraft and APU TIM
		eedb.writeTIM(bwLog);
		
		// The mass tables use the level of the last EMIS entry, or 1 when there is none.
		writeMass(bwLog,mass_level);		
	}
	
	private void calculateMass() throws Exception
	{
		// With no accepted movements there is nothing to sum; writeMass returns early as well.
		if(hm == null) return;
		
		ENG eng;
		ACG acg;
		ACG gtt;
		MOV mov;
	
		double ff,ei,tim,n,mass;
		
		// compute mass
		boolean use_group_default;
		
		// Level 2 columns: FF, NOX, CO, HC, BNZ, ODOR, FB, CO2, SOX, SN, NVPM, NVPN, PM10_NV,
		// PM10_SO4, PM10_POM, PM10 and PM25.
		String[] trca = getOutputColumns(2);
		
		// The TOTAL group is stored in eedb so writeMass can fetch it by name with the aircraft
		// groups.
		gtt = new ACG("TOTAL"); eedb.putACG(gtt);
		
		// Masses and counts of every aircraft group are zeroed first, because the loop below only
		// adds to them.
		for(ACGT g : ACGT.values())
		{
			acg = eedb.getACG(g.toString());
			
			for(String t : trca)
			{
				for(MODE m : MODE.values())
				{
					acg.setMass(t,m.toString(),0);
				}
				
				acg.setMass(t,"APU",0);
				
				acg.narr = 0; acg.ndep = 0;
			}
		}
			
		for(String key : hm.keySet())
		{
			mov = getMOV(key);
								
			// readMovements kept only rows with a valid ACG, so every movement finds its group
			// here.
			acg = eedb.getACG(mov.acg);
			
			acg.narr += mov.narr;
			acg.ndep += mov.ndep;
			
			gtt.narr += mov.narr;
			gtt.ndep += mov.ndep;
			
			// find engine, first with UID, then with ACG
			use_group_default = false;
			// The engine is looked up by UID first; when that fails the group's default engine is
			// used and the movement's engine count is ignored.
			eng = null; if(mov.uid != null) eng = eedb.get(mov.uid);
		
			if(eng == null)
			{
				eng = eedb.get(mov.acg);
				use_group_default = true;
				
				if(mov.uid != null) log("%-30s: engine not found, using group default",key);
			}
									
			for(String t : trca)
			{
				// skip fuel flow and smoke number, and PM components when using the group default
				if(t.equalsIgnoreCase("FF") || t.equalsIgnoreCase("SN")) continue;
				// With the group default engine, the PM component tracers are left out of the
				// sums.
				if(use_group_default == true && (t.equalsIgnoreCase("PM10_NV") || t.equalsIgnoreCase("PM10_VS") || t.equalsIgnoreCase("PM10_SO4") || t.equalsIgnoreCase("PM10_POM")  || t.equalsIgnoreCase("PM10_VO")  || t.equalsIgnoreCase("PM10_VH")))  continue;
				
				for(MODE m : MODE.values())
				{
					String sm = m.toString();
					
					// compute mass for all except APU
					ff = eng.get("FF",sm);
					// multiply with number of engines?
					if(use_group_default == false) ff *= mov.nen;	

					ei = eng.get(t,sm);
					
					tim = acg.getTIM(sm);
					
					n = 0;
					
					// Approach uses arrivals, climb-out and take-off use departures, and idle
					// takes a weighted mix: 10 arrivals and 10 departures give (90 + 170) / 26 =
					// 10, while 26 arrivals alone give 9; any other mode gets zero.
					if     (m == MODE.AP) n = mov.narr;						
					else if(m == MODE.ID) n = (9.0 * mov.narr + 17.0 * mov.ndep) / 26.0;
					else if(m == MODE.CO || m == MODE.TO) n = mov.ndep;
					
					if(Double.isNaN(ff) || ff < 0)
					{
						throw new Exception(String.format("*** mov %s/%s: invalid fuel flow encountered!",mov.key,sm));
					}
					
					// With an engine-specific UID the count must lie between 0 and 10.
					if(use_group_default == false && (mov.nen > 10 || mov.nen < 0))
					{
						throw new Exception(String.format("*** mov %s/%s: invalid number of engines encountered!",mov.key,sm));
					}
					
					if(Double.isNaN(ei) || ei < 0)
					{
						throw new Exception(String.format("*** mov %s/%s/%s: invalid EI encountered!",mov.key,t,sm));
					}
					
					if(Double.isNaN(tim) || tim < 0)
					{
						throw new Exception(String.format("*** mov %s/%s: invalid tim encountered!",mov.key,sm));
					}

					if(Double.isNaN(n) || n < 0)
					{
						throw new Exception(String.format("*** mov %s/%s: invalid number of movements encountered!",mov.key,sm));
					}
					
					// For example, fuel flow 0.5 kg/s, EI 20 g/kg, 100 s in the mode and 10
					// movements give 0.5 * 20 * 100 * 10 = 10000 g.
					mass = ff * ei * tim * n;
										
					if(t.equalsIgnoreCase("FB"))
					{
						// add fuel flow to FFW
						acg.addMass("FFW",sm,tim * n);
					
						// add mass to ACG
						acg.addMass(t,sm,mass);						
						acg.addMass(t,"AC",mass);
						// add also to TOTAL
						gtt.addMass(t,sm,mass);						
						gtt.addMass(t,"AC",mass);
						gtt.addMass(t,"TOTAL",mass);
					}
					else
					{
						// add mass to ACG
						acg.addMass(t,sm,mass);						
						acg.addMass(t,"AC",mass);
						// add also to TOTAL
						gtt.addMass(t,sm,mass);						
						gtt.addMass(t,"AC",mass);
						gtt.addMass(t,"TOTAL",mass);
					}
				}

				// PM component tracers get no APU mass, and movements without an APU have no APU
				// part.
				if(t.equalsIgnoreCase("PM10_NV") || t.equalsIgnoreCase("PM10_VS") || t.equalsIgnoreCase("PM10_VO") || t.equalsIgnoreCase("PM10_SO4") || t.equalsIgnoreCase("PM10_POM") || t.equalsIgnoreCase("PM10_VH")) continue;				
				if(mov.apu == null || mov.apu.length() == 0) continue;
				
				// Pass 0 treats arrivals and pass 1 departures; the HL mode exists only for
				// departures.
				for(int im = 0;im < 2;im++)
				{				
					// compute mass for APU
					for(APUM m : APUM.values())
					{
						if(m == APUM.HL && im == 0) continue;
						
						String sm = m.toString();
					
						tim = acg.getTIM(sm);
					
						if(m == APUM.SS)
						{
							// only half for SS
							tim *= 0.5;
						
							// no SS for arrival if no NR
							if(im == 0 && acg.getTIM(APUM.NR.toString()) == 0) tim = 0;
						}
					
						if(m == APUM.NR)
						{
							// NR is a third for arrival and two thirds for departure
							tim *= (im == 0) ? 1.0/3.0 : 2.0/3.0;
						}
					
						// Modes with no time are skipped, which also avoids reading APU data for
						// them.
						if(tim == 0) continue;
						
						// APU fuel flow is given in kg/h
						ff = eedb.getAPU(mov.apu,"FF",m);
						ff /= 3600.0;
					
						ei = eedb.getAPU(mov.apu,t,m);
					
						// The APU counts use the arrival or departure count of the pass, not the
						// idle mix used for the main engines.
						n = (im == 0) ? mov.narr : mov.ndep;
					
						if(Double.isNaN(ff) || ff < 0)
						{
							throw new Exception(String.format("*** APU %s/%s: invalid fuel flow encountered!",mov.apu,sm));
						}
					
						if(Double.isNaN(ei) || ei < 0)
						{
							throw new Exception(String.format("*** APU %s/%s/%s: invalid EI encountered!",mov.apu,t,sm));
						}
						
						if(Double.isNaN(tim) || tim < 0)
						{
							throw new Exception(String.format("*** APU %s/%s: invalid tim encountered!",mov.apu,sm));
						}

						if(Double.isNaN(n) || n < 0)
						{
							throw new Exception(String.format("*** APU %s/%s: invalid number of movements encountered!",mov.apu,sm));
						}					
						
						mass = ff * ei * tim * n;
												
						if(t.equalsIgnoreCase("FB"))
						{
							// add fuel flow
							acg.addMass("FFW",sm,tim * n);
						
							// add mass to ACG
							acg.addMass(t,m.toString(),mass);
							acg.addMass(t,"APU",mass);
							// add also to TOTAL
							gtt.addMass(t,"APU",mass);
							gtt.addMass(t,"TOTAL",mass);
						}
						else
						{
							// add mass to ACG
							acg.addMass(t,m.toString(),mass);
							acg.addMass(t,"APU",mass);
							// add also to TOTAL
							gtt.addMass(t,"APU",mass);
							gtt.addMass(t,"TOTAL",mass);
						}
					}
				}
			}
		}
	}
	
	/**
	 * compute emissions index based on fuel burnt
	 */
	private double getEI(ACG acg,String mode,String t)
	{
		double fm,wg,em;
		
		// fm is the summed FB mass, wg the summed time times movements, and em the summed tracer
		// mass of the group and mode.
		fm = acg.getMass("FB",mode);
		wg = acg.getMass("FFW",mode);
		em = acg.getMass(t,mode);
					
		// A mode no movement used has no weight and yields NaN, which writeEI prints as -999.
		if(Double.isNaN(wg) || wg <= 0) return Double.NaN;
		
		// fuel flow as kg/s
		if(t.equalsIgnoreCase("FF")) return fm / wg;
		
		// Other tracers give emission mass per FB mass, zero when no fuel was burnt.
		return (fm != 0 ? em / fm : 0);
	}
	
	/**
	 * write the emission indices of all aircraft groups into the log file,
	 * column "Unit" contains the emission index unit
	 */
	private void writeEI(BufferedWriter bw,int level,boolean modx) throws Exception
	{	
		// Levels are clamped to 0 to 2 before the tracer columns are chosen.
		if(level < 0) level = 0; if(level > 2) level = 2;
		
		ACG acg;
		
		String[] trca = getOutputColumns(level);
		
		double d,fac;
		String unit;
		
		StringBuilder sb = new StringBuilder();
	
		bw.newLine();
		bw.write("[TABLE.EMISSIONS.AC]"); bw.newLine();
		
		sb.setLength(0);
		sb.append(String.format("%-12s","Name"));
		sb.append(String.format("; %-8s","Tracer"));
		sb.append(String.format("; %-8s","Unit"));
		
		// With modx the columns follow MODX, and each is read from the MODE that MOD.LSP2LTO maps
		// it to.
		if(modx)
		{
			for(MODX m : MODX.values()) sb.append(String.format("; %12s",m));
		}
		else
		{
			for(MODE m : MODE.values()) sb.append(String.format("; %12s",m));
		}
			
		bw.write(sb.toString()); bw.newLine();
		
		for(String t : trca)
		{
			for(ACGT g : ACGT.values())
			{
				sb.setLength(0);
				
				sb.append(String.format("%-12s",g));
				sb.append(String.format("; %-8s",t));
				
				// Ratios are scaled by 1000 for g/kg, except FF, which gets its own unit and
				// factor; number and odor tracers keep the factor 1000 but change their unit
				// label.
				unit = "g/kg"; fac = 1000;
				
				if(t.equalsIgnoreCase("FF"))
				{
					unit = "kg/s"; fac = 1 / eedb.getPrmDouble("EI_FB");
				}
				else if(EEDB.IsNumberTracer(t)) unit = "1/kg";
				else if(EEDB.IsOdorTracer(t))   unit = "OU/kg";
								
				sb.append(String.format("; %-8s",unit));
				
				acg = eedb.getACG(g.toString());
	
				if(modx)
				{
					for(MODX m : MODX.values())
					{
						String mode = MOD.LSP2LTO(m).toString();
	
						d = getEI(acg,mode,t);
						
						if(Double.isNaN(d)) sb.append(String.format("; %12.0f",-999.0));
						else                sb.append(String.format("; %12.5e",fac*d));
					}
				}
				else
				{
					for(MODE m : MODE.values())
					{
						d = getEI(acg,m.toString(),t);
						
						if(Double.isNaN(d)) sb.append(String.format("; %12.0f",-999.0));
						else                sb.append(String.format("; %12.5e",fac*d));
					}
				}
				
				bw.write(sb.toString()); bw.newLine();
			}
		}
		
		bw.newLine();
		bw.write("[TABLE.EMISSIONS.APU]"); bw.newLine();
		
		sb.setLength(0);
		sb.append(String.format("%-12s","Name"));
		sb.append(String.format("; %-8s","Tracer"));
		sb.append(String.format("; %-8s","Unit"));
		
		for(APUM m : APUM.values())
		{
			sb.append(String.format("; %12s",m));
		}
			
		bw.write(sb.toString()); bw.newLine();
		
		for(String t : trca)
		{
			for(ACGT g : ACGT.values())
			{
				sb.setLength(0);
				
				sb.append(String.format("%-12s",g));
				sb.append(String.format("; %-8s",t));
				
				unit = "g/kg"; fac = 1000;
				
				if(t.equalsIgnoreCase("FF"))
				{
					// APU fuel flow is printed in kg/h with a factor of 3.6.
					unit = "kg/h"; fac = 3.6;
				}
				else if(EEDB.IsNumberTracer(t)) unit = "1/kg";
				else if(EEDB.IsOdorTracer(t))   unit = "OU/kg";
								
				sb.append(String.format("; %-8s",unit));
				
				acg = eedb.getACG(g.toString());
	
				for(APUM m : APUM.values())
				{
					d = getEI(acg,m.toString(),t);
						
					if(Double.isNaN(d)) sb.append(String.format("; %12.0f",-999.0));
				    else                sb.append(String.format("; %12.5e",fac*d));		
				}
				
				bw.write(sb.toString()); bw.newLine();
			}
		}
	}
	
	/**
	 * write all tracer fleet masses, number of movements
	 */
	private void writeMass(BufferedWriter bw,int level) throws Exception
	{
		if(hm == null) return;
		
		if(level < 0) level = 0; if(level > 2) level = 2;
		
		ACG acg;
		
		String s;
		
		// Mass tables start with FB instead of FF and do not repeat FB later.
		String[] trca = getOutputColumns(level,true);
		
		double fac;
		
		StringBuilder sb = new StringBuilder();
		
		
		sb.setLength(0);
		sb.append(String.format("%-12s","Name"));
		for(String t : trca) sb.append(String.format("; %12s",t));
		String sheader1 = sb.toString();
		
		sb.setLength(0);
		sb.append(String.format("%-12s","Unit"));
		for(String t : trca)
		{
			// Masses are given in Mg, number tracers as counts and odor tracers in MOU.
			s = "Mg";
			if     (EEDB.IsNumberTracer(t)) s = "1";
			else if(EEDB.IsOdorTracer(t))   s = "MOU";
			sb.append(String.format("; %12s",s));
		}
		String sheader2 = sb.toString();		
		
		ArrayList<ACG> vg = new ArrayList<ACG>();
		for(ACGT g : ACGT.values()) vg.add(eedb.getACG(g.toString()));
		ACG gtt = eedb.getACG("TOTAL"); vg.add(gtt);
		
		bw.newLine();
		bw.write("[TABLE.MOVEMENTS.SUMMARY]"); bw.newLine();
		bw.write(String.format("%-12s; %10s; %10s; %10s; %10s","Name","Arrivals","Departures","LTO","Percent"));
		bw.newLine();
		
		// The percent column is the group's share of all arrivals and departures; 30 + 30 of a
		// total of 200 gives 30.0.
		double ntot = gtt.narr + gtt.ndep;
		
		for(ACG g : vg)
		{
			bw.write(String.format("%-12s; %10.1f; %10.1f; %10.1f; %10.1f",
									g.name,g.narr,g.ndep,0.5*(g.narr+g.ndep),(ntot > 0 ? 100*(g.narr+g.ndep)/ntot : 0.0)));
			bw.newLine();
		}
		
		bw.newLine();
		
		// One table per MODE value, then the AC, APU and TOTAL sums, which calculateMass filled
		// under those names.
		for(MODE m : MODE.values())
		{
			bw.write("[TABLE.MASS.AC." + m + "]"); bw.newLine();
			bw.write(sheader1); bw.newLine();
			bw.write(sheader2); bw.newLine();
			
			for(ACG g : vg)
			{
				sb.setLength(0);
				
				sb.append(String.format("%-12s",g.name));
				
				for(String t : trca)
				{
					// 1E6 to Mg (megagram)
					fac = EEDB.IsNumberTracer(t) ? 1 : 1E-6;
					
					sb.append(String.format("; %12.5e",fac * g.getMass(t,m.toString())));
				}
				
				bw.write(sb.toString()); bw.newLine();
			}
			
			bw.newLine();
		}
		
		bw.write("[TABLE.MASS.AC]"); bw.newLine();
		bw.write(sheader1); bw.newLine();
		bw.write(sheader2); bw.newLine();
		
		for(ACG g : vg)
		{
			sb.setLength(0);
			
			sb.append(String.format("%-12s",g.name));
			
			for(String t : trca)
			{
				// 1E6 to Mg (megagram)
				fac = EEDB.IsNumberTracer(t) ? 1 : 1E-6;
	
				sb.append(String.format("; %12.5e",fac * g.getMass(t,"AC")));
			}
			
			bw.write(sb.toString()); bw.newLine();
		}
				
		bw.newLine();
		bw.write("[TABLE.MASS.APU]"); bw.newLine();
		bw.write(sheader1); bw.newLine();
		bw.write(sheader2); bw.newLine();
		
		for(ACG g : vg)
		{
			sb.setLength(0);
			
			sb.append(String.format("%-12s",g.name));
			
			for(String t : trca)
			{
				// 1E6 to Mg (megagram)
				fac = EEDB.IsNumberTracer(t) ? 1 : 1E-6;
	
				sb.append(String.format("; %12.5e",fac * g.getMass(t,"APU")));
			}
			
			bw.write(sb.toString()); bw.newLine();
		}
		
		bw.newLine();
		bw.write("[TABLE.MASS.TOTAL]"); bw.newLine();
		bw.write(sheader1); bw.newLine();
		bw.write(sheader2); bw.newLine();
		
		// The TOTAL table has a single row because only the TOTAL group carries a "TOTAL" sum.
		acg = eedb.getACG("TOTAL");
		
		sb.setLength(0);
		
		sb.append(String.format("%-12s",acg.name));
		
		for(String t : trca)
		{
			// 1E6 to Mg (megagram)
			fac = EEDB.IsNumberTracer(t) ? 1 : 1E-6;

			sb.append(String.format("; %12.5e",fac * acg.getMass(t,"TOTAL")));
		}
		
		bw.write(sb.toString()); bw.newLine();
	}
	
	/**
	 * write all aircraft types
	 */
	private void writeACT(BufferedWriter bw) throws Exception
	{
		bw.write("[TABLE.AIRCRAFT.TYPES]"); bw.newLine();		
		bw.write(String.format("%-10s; %-15s; %-15s; %5s; %-5s","ACT","ACG","UID","NEN","APU"));
		bw.newLine();
		
		// Types are listed in the order the settings first added them, since ht is a
		// LinkedHashMap.
		for(String s : ht.keySet())
		{
			ACT act = getACT(s);
		
			bw.write(String.format("%-10s; %-15s; %-15s; %5d; %-5s",
					act.name,act.acg,(act.uid != null ? act.uid.toUpperCase() : ""),act.nen,(act.apu != null ? act.apu : "")));
			bw.newLine();
		}
	}
	
	/**
	 * write the volatile PM mass and number emission indices of an engine
	 */
	private void writeVPM(BufferedWriter bw,ENG eng,int level) throws Exception
	{	
		if(eng == null) return;
		
		bw.newLine();
		
		ArrayList<String> vtrc = new ArrayList<String>();
		
		String[] sa = getOutputColumns(level);
		for(String s : sa) vtrc.add(s);
		
		vtrc.add("VPM");vtrc.add("VPN");vtrc.add("PMR");
		
		double ei_vs,ei_vpm,ei_vpn;
		
		// Dc is a diameter, fsn the fraction of PM10_SO4 taken as volatile PM, frn a split
		// fraction, Tc a time constant and gsd a geometric standard deviation; all are fixed here.
		double Dc = 2e-9;
		double fsn = 0.005;
		double frn = 0.5;
		double Tc = 600;
		double gsd = 1.8;
		// Converts mass to particle number by dividing by the mean particle volume of a lognormal
		// distribution, (pi/6) Dc^3 exp(4.5 ln^2 gsd), with the 1E6 factor applied to the volume.
		double m2n = 1.0 / ((Math.PI / 6.0) * (Dc*Dc*Dc*1E6) * Math.exp(4.5 * Math.log(gsd) * Math.log(gsd)));
			
		for(MODE m : MODE.values())
		{				
			ei_vs  = eng.get("PM10_SO4",m.toString());
			
			ei_vpm = fsn * ei_vs;
			// VPM and VPN are written into the engine itself, so the listing below prints them as
			// extra columns and they remain set afterwards.
			eng.set("VPM",m.toString(),ei_vpm);

			ei_vpn = ei_vpm * m2n;
			eng.set("VPN",m.toString(),ei_vpn);
		}
		
		sa = new String[vtrc.size()]; for(int i = 0;i < sa.length;i++) sa[i] = vtrc.get(i);		

		bw.write(eng.toString(sa)); bw.newLine();
		
		bw.write("====================== chemics.def"); bw.newLine();
		bw.write("."); bw.newLine();
		bw.write(String.format("! %15s | %12s","created/from","PMR")); bw.newLine();
		// With frn 0.5 and Tc 600 the NVPM and VPM rates are both 8.33e-04 and the PMR rate is
		// -1.67e-03.
		bw.write(String.format("C %15s | %12.2e","NVPM",(1 - frn)/Tc)); bw.newLine();
		bw.write(String.format("C %15s | %12.2e","VPM",frn/Tc)); bw.newLine();
		bw.write(String.format("C %15s | %12.2e","PMR",-1.0/Tc)); bw.newLine();
	}
	
	/**
	 * write all movements
	 */
	private void writeMOV(BufferedWriter bw) throws Exception
	{
		if(hm == null) return;
		
		bw.newLine();
		bw.write("[TABLE.MOVEMENTS]"); bw.newLine();		
		bw.write(String.format("%-12s; %-10s; %-15s; %5s; %-5s; %-5s; %10s","ACG","ACT","UID","NEN","APU","A/D/L","OPS"));
		bw.newLine();
		
		MOV m;
		
		String type;
		double n;
		
		List<String> keys = new ArrayList<String>(hm.keySet());
		// Movements are listed sorted by key, not in the order they were read.
		Collections.sort(keys);
		
		for(String key : keys)
		{
			m = getMOV(key);
			
			type = "L";
			// Counts are turned back into a type: arrivals only give "A", departures only give
			// "D", and anything else is "L" with half the sum, so 10 arrivals and 6 departures
			// appear as L with 8.0.
			n = 0.5*(m.narr+m.ndep);
			
			if(m.narr == 0 && m.ndep > 0)
			{
				type = "D";
				
				n = m.ndep;
			}
			else if(m.narr > 0 && m.ndep == 0)
			{
				type = "A";
				
				n = m.narr;
			}
			
			bw.write(String.format("%-12s; %-10s; %-15s; %5s; %-5s; %-5s; %10.1f",
								   (m.acg != null ? m.acg : ""),(m.act != null ? m.act : ""),(m.uid != null ? m.uid : ""),(m.nen > 0 ? "" + m.nen : ""),(m.apu != null ? m.apu : ""),type,n));
			bw.newLine();
		}
	}
	
	/**
	 * determine the tracers to be written to LIST_EEDB,LIST_APU,the log file and MASS
	 */
	private String[] getOutputColumns(int level)
	{
		return getOutputColumns(level,false);
	}
	
	/**
	 * determine the emission indices to be written to the log file and/or spreadsheet
	 */
	private String[] getOutputColumns(int level,boolean mass)
	{
		// Levels outside 0 to 4 fall back to 1; level 0 gives only FF or FB, NOX, CO and HC, and
		// levels 3 and 4 add per-method PM columns.
		if(level < 0 || level > 4) level = 1;
		
		ArrayList<String> vtrc = new ArrayList<String>();
		
		// The mass flag puts FB first instead of FF, and the later FB entry is left out so it is
		// not listed twice.
		vtrc.add(mass? "FB" : "FF");
		vtrc.add("NOX");vtrc.add("CO");vtrc.add("HC");
		if(level > 1)
		{
			vtrc.add("BNZ");vtrc.add("ODOR");
		}
		if(level > 0)
		{
			if(mass == false) vtrc.add("FB");
			vtrc.add("CO2");vtrc.add("SOX");
			if(level > 1) vtrc.add("SN");
			
			vtrc.add("NVPM");vtrc.add("NVPN");
			if(level > 1)
			{
				vtrc.add("PM10_NV");vtrc.add("PM10_SO4");vtrc.add("PM10_POM");
			}
			vtrc.add("PM10");vtrc.add("PM25");
		}
		if(level > 2)
		{
			PM.METHOD[] ma = PM.METHOD.values();
				
			for(PM.METHOD m : ma) vtrc.add("GMD_" + m);
			for(PM.METHOD m : ma) vtrc.add("CEE_" + m);
			for(PM.METHOD m : ma) vtrc.add("NVPM_" + m);
			for(PM.METHOD m : ma) vtrc.add("NVPN_" + m);
		}			
		if(level > 3)
		{
			vtrc.add("NVPM_UC");vtrc.add("NVPN_UC");
				
			PM.METHOD[] ma = PM.METHOD.values();
				
			for(PM.METHOD m : ma) vtrc.add("GMD_UC_" + m);
			for(PM.METHOD m : ma) vtrc.add("CEE_UC_" + m);
			for(PM.METHOD m : ma) vtrc.add("NVPM_UC_" + m);
			for(PM.METHOD m : ma) vtrc.add("NVPN_UC_" + m);
		}
			
		String[] sa = new String[vtrc.size()];
		for(int i = 0;i < sa.length;i++) sa[i] = vtrc.get(i);
			
		return sa;
	}
	
	/**
	 * compute emissions
	 */
	public void run() throws Exception
	{
		// Verbose is forced on, so every log line is echoed to the console as well.
		Verbose = true;
		
		init();
		
		// init() leaves bwLog null on any setup failure, and run() then throws an exception
		// without a message.
		if(bwLog == null) throw new Exception();
		
		try
		{
			// The order matters: readMovements validates rows against the engines, groups and hfoi
			// data loaded here, and calculateMass needs the indices that insertEmissions adds.
			readEmissions();
			
			insertEmissions();
			
			readMovements();
			
			calculateMass();
			
			writeListings();
		}
		catch(Exception e)
		{
			// A failing step ends the log with its message, and the log is closed before the
			// exception is passed on.
			log(e.getMessage());
			
			try { bwLog.close(); bwLog = null; } catch (Exception e1) {}
			
			throw e;
		}
		
		close();
	}
	
	//------------------------------------------------
	
	/**
	 * main method for call via jar
	 */
	public static void main(String[] args)
	{
		// English as default locale makes the formatted numbers use a decimal point, which the
		// semicolon-separated tables rely on.
		Locale.setDefault(Locale.ENGLISH);
		
		Sector sec = null;
						
		try
		{
			// Exactly two arguments, directory and project ID, are required; otherwise usage is
			// printed and the program exits.
			if(args.length != 2)
			{
				System.out.printf("SECTOR %s\n",VERSION);
				System.out.printf("usage: java -jar jar/Sector.jar <dir> <id>\n");
				System.out.printf("<dir>  input directory\n");
				System.out.printf("<id>   project ID, expected input file is sector-<id>.txt\n");

				System.exit(0);
			}
			
			sec = new Sector(args[0],args[1]);

			sec.run();
		}
		catch(Exception e)
		{
			// Errors are printed to standard output, and the program exits with status 0 in every
			// case.
			e.printStackTrace(System.out);
		}
		
		System.exit(0);
	}
}
