/*
 * Signals that a service could not be reached; the client constructor puts the client's toString
 * form and a space before the message.
 */
package com.melrerel.exceptions;

import com.melrerel.connection.JSONServerClient;

public class ServiceNotAvailableException extends MelrerelException {
    public ServiceNotAvailableException(String msg) {
        super(msg);
    }

    public ServiceNotAvailableException(JSONServerClient client,
            String msg) {
        super(client.toString() + " " + msg);
    }
}
