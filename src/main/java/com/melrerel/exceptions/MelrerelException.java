package com.melrerel.exceptions;

/**
 * Base of the SDK's checked exceptions.
 */
public class MelrerelException extends Exception {

	/**
	 * Fixed so serialized instances stay compatible while the class's fields do not change.
	 */
	private static final long serialVersionUID = 1L;

	public MelrerelException(String msg) {
		super(msg);
	}
}
