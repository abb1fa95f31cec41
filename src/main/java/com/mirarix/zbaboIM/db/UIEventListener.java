/*
 * A callback pair that reports an event number with an untyped payload on success or failure.
 */
package com.mirarix.zbaboIM.db;

public interface UIEventListener {

	void onEventCompleted(int eventNumber, Object data);
	void onEventFailed(int eventNumber, Object data);

}
