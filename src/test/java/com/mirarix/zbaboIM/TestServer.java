package com.mirarix.zbaboIM;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import imserver.ImServer;

/** The server replacement of stubs/, started once for the whole test run, and a wait for replies. */
public final class TestServer {
	public static ImServer server;

	/** Starts the server once and points the app's server setting at it. */
	public static synchronized ImServer start() {
		if (server == null) {
			try {
				server = ImServer.start(0);
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
			System.setProperty("zbabo.server", "http://127.0.0.1:" + server.port() + "/a/index.pl");
		}
		return server;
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
