package com.melrerel.exceptions;

/**
 * Unchecked exception thrown by client operations, as in reportApplicationActive.
 */
public class MelrerelClientException extends RuntimeException {

}
