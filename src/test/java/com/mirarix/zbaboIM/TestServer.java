package com.mirarix.zbaboIM;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.content.Context;

import com.mirarix.zbaboIM.settings.SettingManager;
import com.mirarix.zbaboIM.users.UserManager;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import network.HTTPUtilities;

import imserver.ImServer;

/** The server replacement of stubs/, started once for the whole test run, and a wait for replies. */
public final class TestServer {
	public static ImServer server;

	/**
	 * Starts the server once for this Robolectric sandbox (each sandbox has its own copy of these
	 * classes), points the app's server setting at it and gives the test a database of its own.
	 */
	public static synchronized ImServer start() {
		freshDatabase();
		if (server == null) {
			try {
				server = ImServer.start(0);
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
		}
		System.setProperty("zbabo.server", "http://127.0.0.1:" + server.port() + "/a/index.pl");
		return server;
	}

	/** The app keeps its database helper in a static, one per process. */
	private static void freshDatabase() {
		try {
			java.lang.reflect.Field dal = com.mirarix.zbaboIM.db.DAL.class.getDeclaredField("mInstance");
			dal.setAccessible(true);
			dal.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The requester info that names a phone, as the app sends it. */
	public static String requester(String phone) {
		return "{\"device_phone_number\":\"" + phone + "\"}";
	}

	/** Registers a phone (international digits) on the server with its SMS key, as a second device would. */
	public static synchronized void register(String phone) {
		start();
		final String[] key = new String[1];
		server.sms = (to, text) -> key[0] = text.substring("Your Key:".length());
		post("HANDLE_USERS", null, "AUTHENTICATE_USER", "{\"phone\":\"+" + phone + "\"}");
		assertTrue(post("HANDLE_USERS", null, "VERIFY_USER", "{\"phone\":\"+" + phone + "\",\"key\":\"" + key[0] + "\"}").equals("1"));
	}

	/** Registers the phone and stores it as this app's verified owner, as activation leaves it. */
	public static void activateOwner(Context ctx, String phone) {
		register(phone);
		UserManager UM = new UserManager(ctx);
		UM.createAllDbTables();
		if (!UM.isOwnerExist()) {
			UM.addUser(null, null, null, null, false); // as ZbaboService.onCreate makes the row
		}
		UM.setUser(1, "Owner", null, phone, null, true);
		new SettingManager(ctx, null).setIsLegalConsent(true); // agreed to on the consent screen
	}

	/** A request of a phone's device (null: a device that has no phone yet), posted as its app would. */
	public static String post(String request_type, String from, String request_name, String request) {
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("request_type", request_type);
		fields.put("request_name", request_name);
		fields.put("request", request);
		if (from != null)
			fields.put("requester_info", requester(from));
		return HTTPUtilities.HttpPostResponse(System.getProperty("zbabo.server"), fields).trim();
	}

	/** Runs the main looper until the condition holds (replies come back on it), at most 20 s. */
	public static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", done.getAsBoolean());
	}
}
