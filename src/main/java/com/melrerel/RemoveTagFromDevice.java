package com.melrerel;

import android.os.AsyncTask;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

import java.util.ArrayList;

/**
 * Native function that removes one tag from the device in the background and then re-reads the
 * device tags.
 */
public class RemoveTagFromDevice implements FREFunction {
	
	private static FREContext mGlobalContext;
	ArrayList<String> allTags;
	public ArrayList<String> mDeviceTagsList = null;
	public ArrayList<String> mRemovedTags = null;
	String tag = null;

	public class RemoveTagAsync extends AsyncTask<Void,Void,Void>
	{
		// The list and tag of the call that made this task; a later call does not change them.
		private final ArrayList<String> mTags = mRemovedTags;
		private final String mTag = tag;

		@Override
		protected Void doInBackground(Void... params) {
			
			// mRemovedTags is recreated on each call, so each task sends just that call's tag.
			mTags.add(mTag);
			Melrerel.removeTagsFromDevice(mTags);
			mDeviceTagsList = Melrerel.getDeviceTags();
			
			return null;
		}
	}

	@Override
	public FREObject call(FREContext ctx, FREObject[] passedArgs) {
		
		System.out.println("inside addTagToDevice");
		mRemovedTags = new ArrayList<>();
		
		Melrerel.freContext = ctx;
		
		try {
			tag = passedArgs[0].getAsString();
			// Removal happens after call returns; the refreshed mDeviceTagsList is not passed back
			// to the caller. An argument that is not a string starts no task.
			new RemoveTagAsync().execute();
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

	private static FREContext getmGlobalContext() {
		return mGlobalContext;
	}

	private static void setmGlobalContext(FREContext mGlobalContext) {
		RemoveTagFromDevice.mGlobalContext = mGlobalContext;
	}

}
