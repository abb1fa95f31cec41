/*
 * A callback pair that reports an event number with its response text or its failure reason.
 */
package com.mirarix.zbaboIM.db;

public interface MyEventListener {

	void onEventCompleted(int eventNumber, String response);
	void onEventFailed(int eventNumber, String failedReason);

}
