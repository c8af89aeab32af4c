// Stand-in for the AIR runtime's native-extension API (com.adobe.fre), which no registry serves.
package com.adobe.fre;

public interface FREExtension {
	FREContext createContext(String extId);

	void dispose();

	void initialize();
}
