package com.melrerel;

import android.os.Bundle;

/**
 * Callbacks for the three action buttons a notification can carry, one method per button position.
 */
public interface MelrerelCustomActionsObserver {
	/**
	 * Invoked when an notification's button was pressed.
	 * @param notificationDescriptor A bundle containing identification info about the notification which its button was pressed (e.g. id, name, etc).
	 */
	public void onButton1Pressed(Bundle notificationDescriptor);
	/**
	 * Invoked when an notification's button was pressed.
	 * @param notificationDescriptor A bundle containing identification info about the notification which its button was pressed (e.g. id, name, etc).
	 */
	public void onButton2Pressed(Bundle notificationDescriptor);
	/**
	 * Invoked when an notification's button was pressed.
	 * @param notificationDescriptor A bundle containing identification info about the notification which its button was pressed (e.g. id, name, etc).
	 */
	public void onButton3Pressed(Bundle notificationDescriptor);
	
}
