package com.melrerel;

import android.os.AsyncTask;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.melrerel.utils.Utils;

import java.util.ArrayList;

/**
 * Native function that adds one tag to the device's current tag list and sends the whole list back
 * in the background.
 */
public class AddTagToDevice implements FREFunction {
	
	private static FREContext mGlobalContext;
	ArrayList<String> allTags;
	public ArrayList<String> mDeviceTagsList = null;
	String tag = null;
	
	public class AddTagsAsync extends AsyncTask<Void,Void,Void>
	{
		// The tag of the call that made this task; a later call does not change it.
		private final String mTag = tag;

		@Override
		protected Void doInBackground(Void... params) {
			
			allTags = Melrerel.getTagList();
			Utils.Debug("Got tags List = " + allTags);
			mDeviceTagsList = Melrerel.getDeviceTags(); 
			// Both lists must have been read: without them the tag is not added and nothing is sent.
			if(allTags != null && mDeviceTagsList != null)
			{
				Utils.Debug("Got tags from device = " + mDeviceTagsList );
				
				mDeviceTagsList.add(mTag);
			
				// Sends the full device list, not just the new tag, so the call replaces what the
				// device holds.
				Melrerel.addTagsToDevice(mDeviceTagsList);
			}
			
			return null;
		}
		 
		@Override
		protected void onPostExecute (Void result)
		{
			
			
		}
	}

	@Override
	public FREObject call(FREContext ctx, FREObject[] passedArgs) {
		
		System.out.println("inside addTagToDevice");
		setmGlobalContext(ctx);
		Melrerel.freContext = ctx;

		
		try {
			tag = passedArgs[0].getAsString();
			// Network work runs off the calling thread, so call returns null before the tag is
			// saved. An argument that is not a string starts no task.
			new AddTagsAsync().execute();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (FRETypeMismatchException e) {
			e.printStackTrace();
		} catch (FREInvalidObjectException e) {
			e.printStackTrace();
		} catch (FREWrongThreadException e) {
			e.printStackTrace();
		} 
		
		return null;
		
	}
	
	public static FREContext getmGlobalContext() {
		return mGlobalContext;
	}
	
	public static void setmGlobalContext(FREContext mGlobalContext) {
		AddTagToDevice.mGlobalContext = mGlobalContext;
	}
	
}
