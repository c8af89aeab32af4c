package com.melrerel;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * Forwards the host app's activation to the Melrerel start hook; takes no arguments.
 */
public class OnActivate implements FREFunction{

	@Override
	public FREObject call(FREContext ctx, FREObject[] passedArgs) {
		
		Melrerel.onStart();
		return null;
	}

}
