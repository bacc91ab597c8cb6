package com.bratador.models;

/**
* <summary>
* Role enum defines the roles of users and children in BrataDor.
* </summary>
*/
public enum Role {
	/**
	 * Names are written to parcels via name(); renaming a constant breaks valueOf on read.
	 */
	ROLE_UNDEFINED, ROLE_MUM, ROLE_DAD, ROLE_DAUGHTER, ROLE_SON
}
