/*
 * Declares a single no-argument getLocation() that returns nothing, so any result must be
 * delivered as a side effect.
 */
package com.welmelor.network;

public interface ILocation {

	public void getLocation() ;
}
