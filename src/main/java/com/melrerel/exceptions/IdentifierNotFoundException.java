/*
 * Unchecked exception that carries the missing identifier and its type alongside the message.
 */
package com.melrerel.exceptions;

public class IdentifierNotFoundException extends RuntimeException {
	public String id;
	public String type;
	
	public IdentifierNotFoundException(String message, String id, String type) {
		super(message);
		this.id = id;
		this.type = type;
	}
}
