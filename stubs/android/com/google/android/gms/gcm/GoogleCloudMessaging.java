// Stand-in for Google Cloud Messaging (com.google.android.gms:play-services-gcm), which no
// registry serves. Registering gives a registration id made on the device, one per process; no
// push service knows it, so nothing is ever pushed.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	private static GoogleCloudMessaging instance;
	private static String registration_id;

	private GoogleCloudMessaging() {
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null)
			instance = new GoogleCloudMessaging();
		return instance;
	}

	public String register(String... senderIds) throws IOException {
		synchronized (GoogleCloudMessaging.class) {
			if (registration_id == null)
				registration_id = "local-" + UUID.randomUUID().toString();
			return registration_id;
		}
	}
}
