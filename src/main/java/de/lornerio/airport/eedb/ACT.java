/*
 * Describes one aircraft by its upper-cased name, group, model and identifiers, with an engine
 * count where -1 means not yet known.
 */
package de.lornerio.airport.eedb;

//***********************************************************************
// ACT  - aircraft
//***********************************************************************

public class ACT {

	public String name;
	public String acg;	
	public String model;
	public String uid;
	public String apu;

	public int nen;


	public ACT (String name) {
		this.name = name.toUpperCase();
		nen = -1;
	}

}
