// Stands in for Google Play services' ConnectionResult: only the status code the project compares against.
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;
}
