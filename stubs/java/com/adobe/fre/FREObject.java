// Stand-in for the AIR runtime's native-extension API (com.adobe.fre), which no registry serves.
// An ActionScript value as the runtime passes it to a native function.
package com.adobe.fre;

public class FREObject {

	private final Object value;

	private FREObject(Object value) {
		this.value = value;
	}

	/** What the runtime does to pass an ActionScript String. */
	public static FREObject newObject(String value) {
		return new FREObject(value);
	}

	public String getAsString() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
		if (!(value instanceof String)) {
			throw new FRETypeMismatchException();
		}
		return (String) value;
	}
}
