package com.melrerel;

/**
 * Checked exception thrown by client operations, as in reportApplicationActive.
 */
public class MelrerelClientException extends Exception {

}
