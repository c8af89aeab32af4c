package com.melrerel;

/**
 * This simple callback interface should be implemented by clients in order to
 * get notifications about updates and syncing.
 */
public interface MelrerelObserver {

	/**
	 * Called when Melrerel completes its registration process 
	 * will be invoke when there is new information which we need to inform the publisher.
	 */
	public void onRegistrationCompleted();
	/**
	 * Called when the message inbox has finished refreshing.
	 */
	public void onMessagesUpdateCompleted();
}
