package com.melrerel.utils;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * This class handles random string generation.
 */
public final class RandomString{

	/**
	 * radix used to render the random value
	 */
	private static int radix=13;
	
	
	/**
	 * Generates a random 130-bit value rendered in base 13
	 * @return the random string
	 */
	public  static String getString(){
		// A fresh SecureRandom per call; each string is 130 random bits, so up to about 36 base-13
		// digits, shorter when leading bits are zero.
		SecureRandom random = new SecureRandom();
		return new BigInteger(130, random).toString(radix);
	}
}
