// Stand-in for the Facebook SDK 3 for Android, which no registry serves. The session states the
// app asks about.
package com.facebook;

public enum SessionState {
	CREATED,
	OPENED,
	CLOSED;

	public boolean isOpened() {
		return this == OPENED;
	}

	public boolean isClosed() {
		return this == CLOSED;
	}
}
