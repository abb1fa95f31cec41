// Stand-in for Google Play Services (com.google.android.gms:play-services), which no registry
// serves. It holds only the result code the app compares against.
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
