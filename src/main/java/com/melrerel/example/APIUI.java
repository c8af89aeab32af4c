/*
 * Builds a test screen of three buttons, each running a fixed sequence of Melrerel SDK calls on a
 * background AsyncTask and writing the results to the debug log. The alias button sets, reads
 * back, compares and removes a device alias. The tags button copies the first known tag onto the
 * device, removes all device tags, then tries adding the tag list plus a random tag. The
 * attributes button logs device details, then raises and reads back two purchase values.
 */
package com.melrerel.example;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.melrerel.Melrerel;
import com.melrerel.utils.Utils;

import java.util.ArrayList;
import java.util.Random;

/**
 * User Interface for the Melrerel API testing
 */
public class APIUI extends Activity {
	
	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        // A LinearLayout defaults to horizontal orientation, so the three buttons sit side by
        // side.
        LinearLayout layout = new LinearLayout(this);
        Button addAlias		= new Button(this);
        addAlias.setText("Alias test");
        addAlias.setOnClickListener(new View.OnClickListener() {
        	
        	/**
        	 * Sets, reads and removes the device alias
        	 */
			@Override
			public void onClick(View v) {
				// Runs the Melrerel calls on a background thread so the button handler returns at
				// once and the UI thread is not blocked.
				new AsyncTask<Void, Void, Void>(){
					@Override
					protected Void doInBackground(Void... params) {
						String alias = "12345";
						Utils.Debug("Testing Alias API");
						Utils.Debug("Setting alias to "+alias);
						boolean result = Melrerel.setDeviceAlias(alias);
						Utils.Debug("Result is "+result);
						
						String gotAlias = Melrerel.getDeviceAlias();
						Utils.Debug("Got alias from device = "+gotAlias);
						// Compares the fixed alias with what was read back; a null from
						// getDeviceAlias gives false.
						boolean same  = alias.equals(gotAlias);
						 Utils.Debug("Are they the same ? "+same);
						
						 boolean aliasRemoved = Melrerel.removeDeviceAlias();
						 Utils.Debug("Remove properly ? "+aliasRemoved);
						 
						 // Read again after removal to log what the alias is once it has been
						 // removed.
						 gotAlias = Melrerel.getDeviceAlias();
						Utils.Debug("Got alias from device = "+gotAlias);
						return null;
					}					
				}.execute();			
				
			}
		});
        layout.addView(addAlias);
        
        
        Button addTag = new Button(this);
        addTag.setText("Tags test");
        addTag.setOnClickListener(new View.OnClickListener() {
            /**
              * Handles everything related to tags of a device , such as adding tags to the device
              */
			@Override
			public void onClick(View v) {
				new AsyncTask<Void, Void, Void>(){
					@Override
					protected Void doInBackground(Void... params) {
						
						ArrayList<String> tags = Melrerel.getTagList();
						Utils.Debug("Got tags from device = "+tags);
						// The add and remove round runs only when getTagList returns at least one
						// tag.
						if( tags!=null && tags.size()>0 ){
							String firstTag = tags.get(0);
							ArrayList<String> tagsToAdd = new ArrayList<String>();						
							tagsToAdd.add(firstTag);
							Utils.Debug("Adding "+tagsToAdd + " to device" );
							boolean added = Melrerel.addTagsToDevice(tagsToAdd);
							Utils.Debug("Adding "+tagsToAdd +" to device was a "+added );
							
							ArrayList<String> deviceTags = Melrerel.getDeviceTags();
							Utils.Debug("Tags of device:"+deviceTags);
							
							// Removes every tag the device reports, not only the one just added,
							// so tags it held before the test are cleared too.
							boolean removed = Melrerel.removeTagsFromDevice(deviceTags);
							Utils.Debug("Removing "+tagsToAdd +" to device was a "+removed );
							
							deviceTags = Melrerel.getDeviceTags();
							Utils.Debug("Tags of device after removing them:"+deviceTags);
						}
						
						// A random long as text, for example -4812337719, is unlikely to match any
						// known tag, and the log text states that a false result is expected.
						String randomTag = String.valueOf( (new Random()).nextLong() );
						Utils.Debug("Try to add random string");
						// getTagList can return null, so a new list is made; otherwise the random
						// tag is appended to the list returned by getTagList.
						if( tags == null) tags = new ArrayList<String>();
						tags.add(randomTag);
						boolean randomTagAdded =  Melrerel.addTagsToDevice(tags);
						Utils.Debug("Add suppose to return false -"+randomTagAdded);
						return null;
					}					
				}.execute();
				
			}
		});
        layout.addView(addTag);
        
        Button attributes = new Button(this);
        attributes.setText("Attributes test");
        attributes.setOnClickListener(new View.OnClickListener() {
            
        	/**
        	 * Gets attributes of the device
        	 */
			@Override
			public void onClick(View v) {
				new AsyncTask<Void, Void, Void>(){
					@Override
					protected Void doInBackground(Void... params) {
						
						Utils.Debug("getDeviceOsName:"+Melrerel.getDeviceOsName());
						Utils.Debug("getDeviceOsNumber:"+Melrerel.getDeviceOsNumber());
						Utils.Debug("getHardwareType:"+Melrerel.getHardwareType());
						Utils.Debug("getDeviceLocale:"+Melrerel.getDeviceLocale());
						Utils.Debug("getDeviceCountry:"+Melrerel.getDeviceCountry());
						Utils.Debug("getDevicePlatform:"+Melrerel.getDevicePlatform());
						Utils.Debug("getDeviceSdkVersion:"+Melrerel.getDeviceSdkVersion());
						Utils.Debug("getDeviceResolution:"+Melrerel.getDeviceResolution());
						Utils.Debug("getDeviceDensity:"+Melrerel.getDeviceDensity());
						
						// Each click raises the values by 3.4 and 42 before the two getters below
						// read them back.
						Utils.Debug("increaseInAppPayment:"+Melrerel.increaseInAppPayment(3.4f));
						Utils.Debug("increaseNumProductPurchased:"+Melrerel.increaseNumProductPurchased(42));

						Utils.Debug("getInAppPayment:"+Melrerel.getInAppPayment());
						Utils.Debug("getNumProductPurchased:"+Melrerel.getNumProductPurchased());
						
						return null;
					}					
				}.execute();
				
			}
		});
        layout.addView(attributes);
        
   
        setContentView(layout);
    }   
    
	
}
