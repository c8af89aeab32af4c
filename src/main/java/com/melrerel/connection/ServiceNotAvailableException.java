package com.melrerel.connection;

@SuppressWarnings("serial")
/**
 * An exception used to alert not available service
 */
public class ServiceNotAvailableException extends Exception {

	public ServiceNotAvailableException(String message) {
		super(message);
	}

	/**
	 * The client's toString() text is prefixed to the message, so a null client throws
	 * NullPointerException here.
	 */
	public ServiceNotAvailableException(JSONServerClient client, String message) {
		super(client.toString()+" "+message);
	}

}
