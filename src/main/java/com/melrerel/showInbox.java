package com.melrerel;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * Opens the Melrerel inbox screen for the AIR app; takes no arguments.
 */
public class showInbox implements FREFunction{

	@Override
	public FREObject call(FREContext ctx, FREObject[] passedArgs) {
		
		// Returns null, so the ActionScript caller gets no value back.
		Melrerel.ShowInbox();
		return null;
	}

}
