/*
 * Supplies the extension context's function table, which maps five names callable from
 * ActionScript to their FREFunction handlers; dispose releases nothing.
 */
package com.melrerel;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

public class ANEContext extends FREContext {
	
	@Override
	public void dispose() {
		
	}

	@Override
	public Map<String, FREFunction> getFunctions() {
		
		// Each call builds a new map with new handler objects, so handler instance fields are not
		// shared between tables.
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
		functionMap.put( "init", new initFunction() );
		functionMap.put( "showInbox", new showInbox() );
		functionMap.put( "addTagToDevice", new AddTagToDevice() );
		functionMap.put( "removeTagFromDevice", new RemoveTagFromDevice() );
		functionMap.put( "onActivate", new OnActivate() );
		return functionMap;
	}
}
