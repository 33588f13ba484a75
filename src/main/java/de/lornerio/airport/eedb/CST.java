package de.lornerio.airport.eedb;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

//***********************************************************************
// CST - Comma Separated Tables
//***********************************************************************

public class CST {

	public static final String VERSION = "1.0.0";

	//***********************************************************************
	// nested enum
	//***********************************************************************
	private enum TYPE {
		TABLE, PARAMETER
	}

	//***********************************************************************
	// definition
	//***********************************************************************
	private int nrows, ncols;
	private String[] colname;

	private ArrayList<String[]> entry;

	// table or parameters?
	private TYPE type;
	
	public String serror;


	//***********************************************************************
	// constructor
	//***********************************************************************

	public CST (BufferedReader br, String section, char sep) {
		// On any failure serror holds the message and nrows/ncols become -1, so getRowCount() < 0
		// signals an unreadable source.
		try {
			serror = "";
			if (br == null)
				throw (new Exception("buffered reader not reeady"));
			else

				read (br, section, sep);

		} catch (Exception e) {
			e.printStackTrace(System.out);
			serror = e.getMessage();
			nrows = -1;
			ncols = -1;
		} finally {
			try {
				// Runs even after the null check throws; closing a null reader throws here and is
				// swallowed.
				br.close();
			} catch (Exception e) {
			}
		}
	}


	//***********************************************************************
	// constructor for FileReader
	//***********************************************************************

	public CST (File fin, String section, char sep) {

		BufferedReader br = null;

		try {

			serror = "";

			if (fin==null || !fin.exists()) {
				// A null file reaches getAbsolutePath() here and raises a NullPointerException,
				// which ends up in serror like any other error.
				throw (new Exception("file does not exist:" + fin.getAbsolutePath()));
			}
			else {
				br = new BufferedReader (new FileReader(fin));
				read (br, section, sep);
			}
			
		} catch (Exception e) {
			e.printStackTrace(System.out);
			serror = e.getMessage();
			nrows = -1;
			ncols = -1;
		} finally {
			try {
				br.close();
			} catch (Exception e) {
			}
		}
	}


	//***********************************************************************
	// 
	// read input file 
	//
	//***********************************************************************

	private void read (BufferedReader br, String section, char sep) throws Exception {

		String[] fields;
		StringBuilder sb;
		String s;

		boolean read = false;

		entry = new ArrayList<String[]> ();
		nrows = -1;

		// read all lines from file
		String line;
		while ((line = br.readLine()) != null) {

			// hide separators in quotes
			{
				// Separators inside double quotes become '#' before splitting, so a quoted field
				// stays whole; the '#' is never turned back into the separator.
				char chars[] = line.toCharArray();
				boolean inside = false;
				for (int i=0; i<chars.length; i++) {
					if (chars[i]=='"') inside = !inside;
					if (chars[i]==sep && inside) {
						chars[i] = '#';
					}
				}
				// The trailing space keeps a final empty field, because String.split drops
				// trailing empty strings; "a;b;" yields three fields, not two.
				line = String.copyValueOf(chars) + " "; // must allow empty fields
			}

			// Reading stops at the next section header once a section has been entered.
			if (read && line.startsWith("[")) break; 

			if (read==false) {

				// read the first table if no section set
				if (section==null) {
					read = true;
					type = TYPE.TABLE;
				}
				// look for section header
				else if (line.toLowerCase().startsWith("["+section.toLowerCase()+"]")) {
					read = true;
					// Only section names starting with "table" are tables; anything else is read
					// as name/value parameter rows.
					type = section.toLowerCase().startsWith("table") ? TYPE.TABLE : TYPE.PARAMETER; 
					continue;
				}
			}

			// Blank lines and lines starting with "//" are skipped, so they never count as rows or
			// headers.
			if (read && line.trim().length()!=0 && !line.trim().startsWith("//")) {

				// split line into fields
				fields = line.split("["+sep+"]");

				sb = new StringBuilder ();

				// is this a table or a parameter section?
				if (nrows==-1) {
					if (type==TYPE.TABLE) {

						// first line of a table holds the column names
						ncols = fields.length;
						colname = new String[ncols];

						for (int i=0; i<fields.length; i++) {
							s = fields[i].trim();
							sb.setLength(0);
							// Column names lose every space, so "Fuel Flow" must be looked up as
							// "FuelFlow".
							for (char c: s.toCharArray()) if (c!=' ') sb.append(c);

							colname[i] = sb.toString();
						}
						nrows++;
						continue;
					}
					else
						nrows++;
				}

				// stop if line is not of correct length
				if (
						(type==TYPE.TABLE && fields.length!=ncols)
						||
						(type==TYPE.PARAMETER && fields.length<2)
						) {
					// The first row with a wrong field count ends reading; later rows in the
					// section are ignored silently.
					break;
				}
				else {
					for (int i=0; i<fields.length; i++) {
						// Quote characters are removed only after splitting, which keeps the
						// earlier separator masking intact.
						fields[i] = fields[i].trim().replace("\"", "");
					}
					entry.add(fields);
					nrows++;
				}
			}
		}

	}


	//***********************************************************************
	// 
	// get row for a given name
	//
	//***********************************************************************

	public int getRow(String name) {

		int row = -1;
		for (int i=0; i<nrows; i++) {
			// Only column 0 is matched, case-insensitively, and the first match wins.
			if (getString(i,0).equalsIgnoreCase(name)) {
				row = i;
				break;
			}
		}
		return row;
	}


	//***********************************************************************
	// 
	// get values for a given row and column in table
	//
	//***********************************************************************


	// get value (double) for a given row in parameter section
	public double getDouble(int row) {
		String s = getString(row, 1);
		double d = Double.NaN;
		try {
			// A comma decimal separator is accepted, so "1,5" parses as 1.5; unparseable or
			// missing values give NaN.
			d = Double.parseDouble(s.trim().replace(',', '.'));
		} catch (Exception e) {
			d = Double.NaN;
		}
		return d;
	}

	// get value (integer) for a given row and column
	public int getInt(int row, int col) {
		String s = getString(row, col);
		// Integer.MIN_VALUE is the "missing or not a number" marker, since no other int is free.
		int i = Integer.MIN_VALUE;
		try {
			i = Integer.parseInt(s.trim());
		} catch (Exception e) {
			i = Integer.MIN_VALUE;
		}
		return i;
	}


	// get value (double) for a given row and column
	public double getDouble(int row, int col) {
		String s = getString(row, col);
		double d = Double.NaN;
		try {
			d = Double.parseDouble(s.trim().replace(',', '.'));
		} catch (Exception e) {
			d = Double.NaN;
		}
		return d;
	}


	// get value (double) for a given row and column
	public double getDouble (String srow, String scol) {

		int row = getRow (srow);
		if (row<0) return Double.NaN;

		String s = getString(row, scol);

		double d = Double.NaN;
		try {
			d = Double.parseDouble(s.trim().replace(',', '.'));
		} catch (Exception e) {
			d = Double.NaN;
		}
		return d;
	}


	// get value (double) for a given row and column
	public double getDouble(int row, String scol) {

		String s = getString(row, scol);

		// handling of NULL from database
		if (s!=null && s.equalsIgnoreCase("null")) s = null;

		double d = Double.NaN;
		try {
			d = Double.parseDouble(s.trim().replace(',', '.'));
		} catch (Exception e) {
			d = Double.NaN;
		}
		return d;
	}


	public String[] getStrings(String srow) {

		int row = getRow(srow);
		if (row<0) return null;

		String[] fields = entry.get(row);

		// Drops column 0, the row name, and returns the remaining values.
		String[] result = new String [fields.length-1];
		for (int i=0; i<result.length; i++) result[i] = fields[i+1];

		return result;
	}

	public String getString (String srow) {

		int row = getRow(srow);
		if (row<0) return null;

		return getString(row, 1);
	}

	public int getInt (String srow) {

		int row = getRow(srow);
		if (row<0) return Integer.MIN_VALUE;

		return getInt(row, 1);
	}

	public double getDouble (String srow) {

		int row = getRow(srow);
		if (row<0) return Double.NaN;

		return getDouble(row, 1);
	}

	public double[] getDoubles (String srow) {

		String[] fields = getStrings(srow);
		if (fields==null) return null;

		double[] values = new double [fields.length];

		try {
			for (int i=0; i<values.length; i++) {
				values[i] = Double.parseDouble(fields[i].trim().replace(',', '.'));
			}
		}
		catch (Exception e) {
			// A single unparseable entry turns the whole result into null, not a partly filled
			// array.
			values = null;
		}

		return values;
	}


	// get value (string) for a given row and column
	public String getString(String srow, String scol) {

		int row = getRow(srow);
		if (row<0) return null;

		return getString(row, scol);
	}


	// get value for a given row and column
	public String getString(int row, String scol) {

		int col = getColumnIndex (scol);
		if (col<0) return null;

		return getString(row, col);
	}


	/**
	 * get value for a given row and column
	 */
	public String getString(int row, int col) {


		// Out-of-range rows and columns return null, so the typed getters turn them into NaN or
		// MIN_VALUE.
		if (row<0 || row>=nrows || col<0) return null;
		if (col>=entry.get(row).length) return null;

		return (entry.get(row)[col]);
	}


	/**
	 * get number of rows
	 */
	public int getRowCount() {
		return nrows;
	}

	/**
	 * get number of col
	 */
	public int getColumnCount() {
		return ncols;
	}



	/**
	 * get name of a column
	 */
	public String getColumnName(int col) {

		if (type==TYPE.TABLE && col>=0 && col<ncols)
			return colname[col];
		else
			return null;
	}


	/**
	 * get column index for a given column name
	 */
	public int getColumnIndex (String scol) {

		// Parameter sections have no column names, so column lookup by name always fails there.
		if (type!=TYPE.TABLE || scol==null) return -1;

		int col = -1;

		for (int i=0; i<ncols; i++) {
			if (colname[i].equalsIgnoreCase(scol)) {
				col = i;
				break;
			}
		}

		return col;
	}



}
