package com.melrerel.listeners;

/**
 * Implemented by screens that want to hear when a background task they started has finished.
 */
public interface OnTaskCompleted {

	/**
	 * Takes no result; implementers read any state they need themselves.
	 */
	void onTaskCompleted();
}
