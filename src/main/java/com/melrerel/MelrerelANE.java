/*
 * Entry point of the native extension: each createContext call returns a new ANEContext whatever
 * id is passed, and initialize and dispose do nothing.
 */
package com.melrerel;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class MelrerelANE implements FREExtension {

	
	  @Override
	  public FREContext createContext( String extId ) {
	    
	    return new ANEContext();
	  }  // end createContext
	  

	  @Override
	  public void dispose() {
	    
	  } // end dispose
	  
	  
	  @Override
	  public void initialize() {
	    
	  }  // end initialize
	  
	  
}
