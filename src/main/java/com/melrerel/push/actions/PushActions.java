package com.melrerel.push.actions;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.melrerel.Melrerel;
import com.melrerel.MelrerelManager;
import com.melrerel.activities.LandingPage;
import com.melrerel.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushActions {

	/**
	 * Read once, when this class is first loaded. Later changes to the manager's context are not
	 * seen by the methods that use this field; openURLFromPush reads the manager's context on each
	 * call instead.
	 */
	static Context mContext = MelrerelManager.getmContext();
	
	/**
	 * checkActionsInIntentExtras is to check if the Notification contains an array of commands to be performed after Push Button action was initiallize 
	 * @param intent
	 */
	static public void checkActionsInIntentExtras(Intent intent){
		
		 Utils.Debug("checkActionsInIntentExtras extra keys : " + intent.getExtras().keySet().toString());
        // "bgActions" is a JSON array of action objects. If one element fails to parse, the
        // actions before it have already started and the ones after it are skipped.
        if (intent.hasExtra("bgActions")){
        	String buttonString = intent.getStringExtra("bgActions");
        	JSONArray actionsToParse = null;
            try {
            	actionsToParse = new JSONArray(buttonString);
            	PushActions.parseActionsFromButton(actionsToParse);
            	Utils.Debug("OnButtonReciever Executing : " + buttonString); 

           } catch (JSONException e) {
					Utils.Error("checkActionInIntentExtras Error in Button : " + e.toString());
					e.printStackTrace();
						}
         }
	}

	/**
	* CheckForegroundAction Is to check if the Notification has foreground Activity or Url 
	* @param intent
	*/
	static public boolean checkForegroundActionInIntentExtras(Intent intent) {
		 // Returns true only when "fgAction" holds just "apx_aid". The receivers ignore this
		 // value.
		 boolean shouldPlayStore = false;
		Utils.Debug("checkForegroundActionInIntentExtras keys : " + intent.getExtras().keySet().toString());
        if (intent.hasExtra("fgAction")) {
            String buttonString = intent.getStringExtra("fgAction");
            JSONObject foregroundAction = null;
            try {
                foregroundAction = new JSONObject(buttonString);
                shouldPlayStore = PushActions.parseLegacyFromButton(foregroundAction);
            	Utils.Debug("OnButtonReciever Executing : " + buttonString); 

            } catch (JSONException e) {
            	Utils.Error("OnButtonReciever Error in Button1 : " + e.toString());
                e.printStackTrace();
            }
        }
        return shouldPlayStore;
    }

	/**
	 *If Action is foreground the open is reported and the app will be opened.
	 * @param isForeground
	 */
	static public void checkForgroundFromPayload(boolean isForeground, long message_id, Context context, String button_id){
		
		// The report, panel collapse and app launch happen only for foreground buttons. The button
		// label, e.g. "button2", is sent with the report.
		if (isForeground) {
            MelrerelManager.getClient().reportDevicePushOpenFromButton(message_id, button_id);
            Utils.collpasePanel(context.getApplicationContext());
            MelrerelManager.openMelrerelDefinedActivity(context);
        }    
	
	}
	
	/**
	 * This Method will Parse actions that can be done in app.
	 * May Need To reffer Also if needs another actions to be added 
	 * 
	 * NOTE : Actions are Executed in Listener thread and not UI 
	* @param foregroundAction
	* @return
	* @throws JSONException
	*/
	static private boolean parseLegacyFromButton(JSONObject foregroundAction)throws JSONException {

		boolean shouldPlayStore = false;
		 // Only single-key objects run. {"apx_url":"x"} opens a page, but
		 // {"apx_url":"x","apx_vc":"y"} does nothing. So at most one branch below fires, and the
		 // false resets matter only for the returned value.
		 if ( foregroundAction.length() == 1) {
            JSONObject legacyDictionary = foregroundAction;
            if (!legacyDictionary.isNull("apx_vc")){ 
            	   openActivityFromPush("apx_vc", legacyDictionary.getString("apx_vc"));
            }
            if (!legacyDictionary.isNull("apx_aid")) {
           	   shouldPlayStore = true;
           	   openPlayStorPageFromPush("apx_aid", legacyDictionary.getString("apx_aid"));
            }            
         
            if (!legacyDictionary.isNull("apx_dpl")) {
               shouldPlayStore = false;
 			   openDeepLinkFromPush("apx_dpl", legacyDictionary.getString("apx_dpl"));
            }
            if (!legacyDictionary.isNull("apx_url")) {
               shouldPlayStore = false;
 			   openURLFromPush("apx_url", legacyDictionary.getString("apx_url"));
            }
         }
         
		return shouldPlayStore;		
	}

	/**
	 * This Method Parses an Array of actions 
	 * @param actionsToParse
	 * @throws JSONException
	 */
	 static public void parseActionsFromButton(JSONArray actionsToParse) throws JSONException{
		
			if (actionsToParse==null)
				return;
		
		 	for (int i=0;i<actionsToParse.length();i++) {
		 		parseActionFromButton(actionsToParse.getJSONObject(i));
		 	}
			
	}
	
	 /**
	* This Method Parses a single action .
	* (Actions that can be performed: Tag Set, Tag Remove, Custom Set, Custom Remove, Custom inc)
	* @param actionToParse
	 * @throws JSONException 
	*/
	 static public void parseActionFromButton(JSONObject actionToParse) throws JSONException {
		 
	 			String type = actionToParse.getString("type");
	 			// Set, Remove or Inc
	 			String todo = actionToParse.getString("todo");
	 			// Name of Tag Or custom to Manupulate
	 			final String nameOfField = actionToParse.getString("name");
	 			// Value of Custom field
	 			final String valueOfField = actionToParse.getString("value");
	 			
	 			// Type of action
	 			if ( type.equalsIgnoreCase("tag")){ 
	 				// Each action carries one tag, so the list always has exactly one entry.
	 				final ArrayList<String> tagsList = new ArrayList<String>();
			        
			        tagsList.add(nameOfField);
			        
	 				//Tags Sections
	 				if(todo.equalsIgnoreCase("set")){ //Tags to Set
	 					
	 					
	    				// Each action runs in its own background task and is not awaited. Errors
	    				// there do not reach the caller.
	    				new AsyncTask<Void, Void, Void>(){
	            		protected Void doInBackground(Void... voids) {
	            				
	    					 Melrerel.addTagsToDevice(tagsList);
	    					 return null;
	            				} 
	            		}.execute();
				
	    			} else if (todo.equalsIgnoreCase("remove")){ //Tags to Remove                    				
		 				new AsyncTask<Void, Void, Void>(){
		                		
				         		protected Void doInBackground(Void... voids) {
		    					Melrerel.removeTagsFromDevice(tagsList);
		    					return null;
		                		}
		                	}.execute();
		                    				
	            	      }	  
	    			
	 			} else if (type.equalsIgnoreCase("custom")){ //Custom Sections
	
	 				if(todo.equalsIgnoreCase("set")){ //Custom to Set
                    				
	 					new AsyncTask<Void, Void, Void>(){
                		
	 						protected Void doInBackground(Void... voids) {
	 							Melrerel.setCustomField(nameOfField, valueOfField);
	 							return null;
	 							}
	 						}.execute();
				
	 					} else if (todo.equalsIgnoreCase("remove")){ //Custom to Remove
                    				
		 					new AsyncTask<Void, Void, Void>(){
	                				
		 						protected Void doInBackground(Void... voids) {
		 							// Removing a custom field is done by setting it to an empty
		 							// string.
		 							Melrerel.setCustomField(nameOfField, "");
		 							return null;
		 							}
		 						}.execute(); 				
	 					} else if (todo.equalsIgnoreCase("inc")){ //Custom to Increase
		                
	 						new AsyncTask<Void, Void, Void>(){
	                				
	 							protected Void doInBackground(Void... voids) {
	                				 
	 								// The increment is passed as the raw string from the payload.
	 								MelrerelManager.getClient().increaseNumericCustomField(nameOfField, valueOfField);
	 								return null;
	 								}
	 						}.execute();
                		 }
	 				
	 			}
		 		
	}
	
	
	/**
	 * Will Open an Activity according to user request 
	 * 
	 * @param command
	 * @param activityName
	 */
	static public void openActivityFromPush(String command, String activityName) {
			
			PackageManager pm = mContext.getPackageManager();
			String activityToLaunch = "";
			try {
				PackageInfo info = pm.getPackageInfo(mContext.getPackageName(),
						PackageManager.GET_ACTIVITIES);

				// Matches by suffix, and the first activity in manifest order wins. "MainActivity"
				// matches both "com.app.MainActivity" and "com.app.OtherMainActivity".
				for (ActivityInfo a : info.activities) {
					Log.i("ACT", a.name);
					if (a.name.endsWith(activityName)) {
						activityToLaunch = a.name;
						break;
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			Utils.Debug("Need to show activity : " + activityToLaunch);

			// An empty name means no activity matched, so nothing is launched.
			if (!activityToLaunch.equalsIgnoreCase("")) {
				Intent newIntent = new Intent();
				newIntent.setClassName(mContext.getPackageName(),
						activityToLaunch);
				// NEW_TASK is needed because this starts from a non-Activity context.
				newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(newIntent);
			}

		}
	
	/**
	 * Will Open a Deep Link Baed on user Request
	 * @param command
	 * @param deepLink
	 */
	static public void openDeepLinkFromPush(String command, String deepLink) {

			Utils.Debug("Need to activate DeepLink : " + command + " " + deepLink);
			try {
				Intent url_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
				// BROWSABLE limits the handlers to activities that declare that category. A
				// failure to launch is logged, not thrown.
				url_intent.addCategory(Intent.CATEGORY_BROWSABLE);
				url_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(url_intent);

			} catch (Exception ex) {
				Utils.Error("Unable to Load DeepLink : " + deepLink + ", Exception : " + ex.getMessage());
			}

		}
		
	/**
	 * Will Open an Play Store Page Based On User Request 
	 * @param command
	 * @param appId
	 */
	static public void openPlayStorPageFromPush(String command, String appId) {

			Utils.Debug("Need to Show Google Store AppID : " + command + " "+ appId);
			final String appPackageName = appId;

			try {
				// Tries the store app's scheme first. If no app handles it, the fallback opens the
				// web store page.
				Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
				newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(newIntent);
			} catch (ActivityNotFoundException anfe) {
				Intent newIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/apps/details?id="
								+ appPackageName)); // appStore URL
				newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(newIntent);
			}

	 }
	
	
	/**
	 * Will Open an URL Based On User Request 
	 * @param command
	 * @param url
	 */
	
	static public void openURLFromPush(String command, String url) {

			if (!url.startsWith("http://") && !url.startsWith("https://")) {
				url = "http://" + url;
			}
			// The page opens inside LandingPage, not in an external browser.
			Intent i = new Intent(MelrerelManager.getmContext(), LandingPage.class);
			i.putExtra("url", url);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			MelrerelManager.getmContext().startActivity(i);

 }
	
}
