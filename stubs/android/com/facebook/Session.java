// Stand-in for the Facebook SDK 3 for Android, which no registry serves. Nobody can log in with
// it, so there is never an active session.
package com.facebook;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private Session() {
	}

	public static Session getActiveSession() {
		return null;
	}

	public boolean isOpened() {
		return false;
	}
}
