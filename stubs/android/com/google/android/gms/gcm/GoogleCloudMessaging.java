// Stand-in for Google Cloud Messaging (com.google.android.gms:play-services-gcm), which no
// registry serves. Registering gives a registration id made on the device, one per process; no
// push service knows it, so nothing is ever pushed.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	private static final String REGISTRATION_ID = "local-" + UUID.randomUUID();

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	public String register(String... senderIds) throws IOException {
		return REGISTRATION_ID;
	}
}
