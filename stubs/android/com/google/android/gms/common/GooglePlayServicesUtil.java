// Stand-in for Google Play Services (com.google.android.gms:play-services), which no registry
// serves. It reports the services as available, since the GCM stand-in needs nothing installed.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static boolean isUserRecoverableError(int errorCode) {
		return false;
	}
}
