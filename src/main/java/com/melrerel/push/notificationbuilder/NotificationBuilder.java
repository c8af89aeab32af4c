package com.melrerel.push.notificationbuilder;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateFormat;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.melrerel.MelrerelManager;
import com.melrerel.push.notificationqueue.NotificationPriorityQueue;
import com.melrerel.utils.Utils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class NotificationBuilder {
	/**
	 * This is read once, when the class is initialised, so the manager's context has to be
	 * available before this class is first used.
	 */
	static Context mContext = MelrerelManager.getmContext();
	
	/**
	* Sends a Custom Notification incl. Rich Push to the Notification Manager, falling back to a regular notification on failure
	*/
	@SuppressLint("DefaultLocale")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void SendCustomNotification(long id, String title, String tickerText, String description, String soundResource, Intent intent){
		try{
			//Payload data
			String pkgName=mContext.getPackageName();
			// The defaults stay in effect whenever a rich push property is missing or invalid,
			// because each property is read in its own try block.
			String background = "";
	
			//Defaults
			int height = 100;
			int push_lines = 1;
			String icon = "";
			String push_subject = "";
			String push_desc = "";
			String pushSubjectColor = "";
			String pushDescColor = "";
			
			Bundle extras = intent.getExtras();
					
			Utils.Debug("SendCustomNotification : id="+id);
			Utils.Debug("SendCustomNotification : title="+title);
			Utils.Debug("SendCustomNotification : tickerText="+tickerText);
			Utils.Debug("SendCustomNotification : description="+description);
			Utils.Debug("SendCustomNotification : extras="+extras.toString());
			
			//Notification interface elements
			int layoutResource = MelrerelManager.getResourceId("custom_push");
			RemoteViews remoteViews = new RemoteViews(pkgName,layoutResource);
	
			//Building the content intent
			intent.putExtra("OPENED_FROM_NOTIFICATION",true);
			// The request code is the id narrowed to int; with FLAG_UPDATE_CURRENT, a second
			// notification whose request code and intent match reuses this PendingIntent and
			// overwrites its extras.
			PendingIntent contentIntent = PendingIntent.getActivity(mContext, (int)id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	
			//Retrieving push elements
			int push_subject_id = MelrerelManager.getResourceId("push_subject");
			int push_msg_id = MelrerelManager.getResourceId("push_message");
			int push_hour_id = MelrerelManager.getResourceId("push_hour");

			remoteViews.setTextViewText(push_subject_id,  title);
			remoteViews.setTextViewText(push_msg_id, description);


			//Extracting hour from message arrival
			CharSequence dateString = DateFormat.format("h:mmaa", new Date());

			remoteViews.setTextViewText(push_hour_id, dateString.toString()) ;
			
			/***** Extract Rich Push Properties from APX (=tag) *****/
			if (mContext!=null){
				Context context_inner = mContext;
				String richPushJSONPayload = extras.getString("apx_rp", "");
				Long msgId = extras.getLong("messageId");
					
				MelrerelManager.setIdFromPayload(msgId);
				
				Utils.Log("SendCustomNotification : idFromPayload="+MelrerelManager.getIdFromPayload());
				Utils.Log("richPushJSONPayload : "+richPushJSONPayload);
				if (richPushJSONPayload==null || richPushJSONPayload.equalsIgnoreCase("")){
					Utils.Log("Payload does not contain RichPush payload");		
				}
				
				/***** Extract Rich Push Properties from APX *****/
				try{
					// A missing or empty payload makes this constructor throw; the JSONException
					// handler below catches it, so the notification is still built with the plain
					// title and description.
					JSONObject root = new JSONObject(richPushJSONPayload);
									
					/***** Background *****/
					try{								
						background = root.getString("background");
						Utils.Log("Push Background Set : "+background);
						
						try{
							// Upper-casing lets a lower-case name or hex string reach parseColor;
							// anything it rejects is handled in the catch, which treats the value
							// as an image location instead.
							int color = Color.parseColor(background.toUpperCase());
							
							//The following assumes layout of push_image as of now
							int pushImageID = MelrerelManager.getResourceId("push_image");
								
							// set the background color
							remoteViews.setInt(pushImageID, "setBackgroundColor", color);
						}
						catch(Exception eColorBackground){
							Utils.Log("Push Background Exception : "+ eColorBackground.toString());
							if ((background.contains("http://")) || (background.contains("https://")) || (background.contains("www"))){
								// Resetting the existing image to a blank uri
								remoteViews.setImageViewUri(MelrerelManager.getResourceId("push_image"), Uri.parse(""));
								// setting a new picture
								remoteViews.setImageViewBitmap(MelrerelManager.getResourceId("push_image"), Utils.getImageBitmap(background));
							}
						}								
					}
					catch(Exception eBackground){
						Utils.Warn("Push Background Exception (Missing/Invalid) : "+ eBackground.toString());
						Utils.DebugException(eBackground);
					}				
					/***** Icon *****/
					try{
						icon = root.getString("icon");
						Utils.Log("Push Icon Set : "+icon);
						
						if (icon.length() != 0){
							MelrerelManager.createIconImageForNotification(remoteViews, icon);
						}
					}
					catch(Exception eIcon){
						Utils.Warn("Push Icon Exception (Missing/Invalid) : "+ eIcon.toString());
						Utils.DebugException(eIcon);
						
						// unable to get icon, use default icon from the application
						Drawable icon_application = context_inner.getPackageManager().getApplicationIcon(context_inner.getPackageName());
						
						ImageView imageView = new ImageView(context_inner);
						imageView.setImageDrawable(icon_application);
						
						// using the application icon installed on the user device
						remoteViews.setImageViewBitmap(MelrerelManager.getResourceId("push_icon"), Utils.drawableToBitmap(icon_application));
					}
					/***** Subject *****/
					try{					
						// An empty subject text falls back to the title set earlier; a missing
						// Subject object throws, and the title stays as it is.
						push_subject = root.getJSONObject("Subject").getString("text");
						push_subject = Utils.checkForDynamicText(push_subject); 
						
						Utils.Log("Push Subject JSON Set : "+push_subject);
						if (push_subject.length()==0){
							remoteViews.setTextViewText(MelrerelManager.getResourceId("push_subject"),title);
						}
						else{
							remoteViews.setTextViewText(MelrerelManager.getResourceId("push_subject"),push_subject);
						}
					}
					catch(Exception eSubject){
						Utils.Warn("Push Subject JSON Exception (Missing/Currpot) : "+ eSubject.toString());
						Utils.DebugException(eSubject);
					}
					
					/***** Subject Font Size *****/
					try{					
						// A missing size or one that does not parse as a float leaves the layout's
						// default text size, and the other properties are still applied.
						String push_subject_size = root.getJSONObject("Subject").getString("size");
						float subjectTextSize = Float.parseFloat(push_subject_size);					
						remoteViews.setFloat(push_subject_id, "setTextSize",subjectTextSize);
					}
					catch(Exception exSub){
						Utils.Warn("textView Subject Size Exception (Missing/Invalid)  : "+ exSub.toString());
					}	

					/***** Message Font Size *****/
					try{
						String push_msg_size = root.getJSONObject("Desc").getString("size");
						float messageTextSize = Float.parseFloat(push_msg_size);
					
						remoteViews.setFloat(push_msg_id, "setTextSize",messageTextSize);
					}
					catch(Exception exMsg){
						Utils.Warn("textView Body Size Exception (Missing/Currpot) : "+ exMsg.toString());
					}		

					/***** Desc *****/
					try{         
						push_desc = root.getJSONObject("Desc").getString("text");
						push_desc = Utils.checkForDynamicText(push_desc); 
					
						Utils.Log("Push Description JSON Set : "+push_desc);		
						remoteViews.setTextViewText(MelrerelManager.getResourceId("push_message"),push_desc); 
					}
					catch(Exception eDesc){
						Utils.Warn("Push Description JSON Exception (Missing/Currpot) : " + eDesc.toString());
						Utils.DebugException(eDesc);
					}
					
					/***** Subject Color *****/
					try{			
						pushSubjectColor = root.getJSONObject("Subject").getString("color");
						Utils.Log("Push Subject Color JSON Set : "+pushSubjectColor);							
						remoteViews.setTextColor(MelrerelManager.getResourceId("push_subject"), Color.parseColor(pushSubjectColor));
					}
					catch(Exception eSubColor){
						Utils.Warn("Push Subject Color JSON Exception (Missing/Invalid) : "+ eSubColor.toString());
						Utils.DebugException(eSubColor);
					}
					
					/***** Description Color *****/
					try{				
						pushDescColor = root.getJSONObject("Desc").getString("color");
						Utils.Log("Push Description Color JSON Set : "+pushDescColor);
						remoteViews.setTextColor(MelrerelManager.getResourceId("push_message"), Color.parseColor(pushDescColor));								
					}
					catch(Exception eDescColor){
						Utils.Warn("Push Description Color JSON Exception (Missing/Invalid) : "+ eDescColor.toString());
						Utils.DebugException(eDescColor);
					}
					
					/***** Number of Lines for Description *****/
					try{
						// The line count and height are read but used nowhere below in this
						// method, so they have no effect on the notification.
						push_lines = root.getInt("noLines");
						Utils.Log("Push Lines JSON Set : "+push_lines);					
					}
					catch(Exception eLines){
						Utils.Warn("Push Lines JSON Exception (Missing/Invalid): "+ eLines.toString());
						Utils.DebugException(eLines);
					}
					/***** Height (Applies for Notifications only) *****/
					try{
						height = root.getInt("height");
						Utils.Log("Push Height Set : "+height);
					}
					catch(Exception eHeight){
						Utils.Warn("Push Height Exception (Missing/Invalid): "+ eHeight.toString());
						Utils.DebugException(eHeight);
					}	
					
					Utils.Log("show CustomPush Success");		
				}
				catch(JSONException je){
					Utils.Log("show CustomPush Failed (Missing/Invalid)");
					Utils.Debug(je.toString());			
					Utils.DebugException(je);
				}
			}			
			//Generating sound resource
			Uri path = null;
			
			if (MelrerelManager.isSoundEnabled()){	
				if (soundResource!=null){
					// Lower-casing and dropping everything after the last dot turns a name such as
					// "Ding.MP3" into "ding", the raw resource name.
					soundResource = soundResource.toLowerCase();
					
					if(soundResource.contains(".")){
						soundResource = soundResource.substring(0, soundResource.lastIndexOf('.')).toLowerCase();
					}
					
					// AIR builds ignore the requested sound and always use the bundled file.
					if(MelrerelManager.isAirVersion){
						//In case of an AIR application, the bundled default sound is used
						path = Uri.parse("android.resource://"+mContext.getPackageName()+"/raw/appoxeesound.wav");
					}
					else{
						//In case of an Android application, we compute the name of the sound file and point to the raw resource
						path = Uri.parse("android.resource://"+mContext.getPackageName()+"/raw/"+soundResource);
					}
				}
			}
					
			try { 
				//Building notification

				NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
						.setWhen(System.currentTimeMillis())
						.setSmallIcon(MelrerelManager.getResourceId("icon"))
						.setContentText(description)
						.setTicker(tickerText)
						.setAutoCancel(true)
						.setContentIntent(contentIntent)
						.setContent(remoteViews);
				
				//Adding sound if applicable
				if (path!=null){
					builder.setSound(path);
				}
				
				//Obtaining notification manager
				NotificationManager notificationmanager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				
				Notification ntf = builder.build();
				
				//Checking if vibration should be enabled or not
				if (MelrerelManager.isVibrateEnabled()){
					// Vibration is added to the built Notification because the builder keeps no
					// default flags for it.
					ntf.defaults |= Notification.DEFAULT_VIBRATE;
				}
				
				//Setting the notification content
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				    // Jelly Bean and above support expanded content
					ntf.bigContentView = remoteViews;
					// The style is set after build(), so it does not change the notification that
					// is posted.
					builder.setStyle(new NotificationCompat.BigTextStyle().setSummaryText(description));
					// Maximum priority is set on JELLY_BEAN and above, where the field exists.
					ntf.priority = Notification.PRIORITY_MAX;
				} else{
				    // SDK versions before Jelly Bean
					ntf.contentView=remoteViews;
				}
				
				Utils.Log("SendCustomNotification : About to show Push Notification with ID = "+id);
				
				// The id is narrowed to int here and again inside fireNotification, so ids above
				// Integer.MAX_VALUE wrap, and two ids that differ only in their high bits post to,
				// and replace, the same notification slot.
				fireNotification((int)id,notificationmanager,ntf);
			}
			catch (Exception ePostFail){
				Utils.Error("Failed Custom Push Posting (Failed in Building Notification): "+ePostFail.toString());
				Utils.Log("Switching to Regular Push");
				SendNotification((int)id, title, tickerText, description, soundResource,intent);
			}
		}
		catch (Exception e){
			Utils.Error("Failed Custom Push Posting (Failed in Payload Reading) : "+e.toString());
			Utils.Log("Switching to Regular Push");
			SendNotification((int)id, title, tickerText, description, soundResource, intent);
		}		
	}

	/**
	* Adding and firing a notification to the notification manager according to queue constraints
	*/
	private static void fireNotification(long notificationId, NotificationManager notificationmanager,Notification ntf){
		Long numOfPushMsgsToDisplay = MelrerelManager.getNumOfPushNotificationsToDisplay();
		
		Utils.Log("About to fire notification "+notificationId+" to the Notification Manager");
		
		// The limit is compared through its string form, so only a value of exactly -1 selects the
		// unlimited mode; any other value goes through the priority queue.
		if (numOfPushMsgsToDisplay.toString().equalsIgnoreCase("-1")){
			notificationmanager.notify((int)notificationId,ntf);
			Utils.Log("Finished firing notification "+notificationId+" to the Notification Manager , no limit mode");
		}
		else{
			NotificationPriorityQueue queueManager = NotificationPriorityQueue.getInstance();
			
			if (!queueManager.isNotificationQueueFull()){
				queueManager.addNotificationToQueue(notificationId);//Add the notification to the queue
				
				//Generate notification
				notificationmanager.notify((int)notificationId,ntf);
			}
			else{ //Notification queue is full
				// With a queue of one entry, the new id replaces the existing one only if it is
				// larger; an equal or smaller id is dropped and never shown.
				if (queueManager.getNotificationQueue().size() == 1){
					if (queueManager.getNotificationQueue().peek() < notificationId){//Remove the bottom and place the new notification
						queueManager.removeBottomOfQueue(notificationmanager);
						
						queueManager.addNotificationToQueue(notificationId);//Add the notification to the queue
				
						//Generate notification
						notificationmanager.notify((int)notificationId,ntf);
					}
					else{//The incoming message is not new enough, ignoring and not adding to the queue
						Utils.Debug("Incoming MsgID ("+notificationId+") is older then top of the Queue, ignoring");
					}					
				}
				else{
					// With more than one entry, the bottom entry is always evicted before the new
					// id is added, whatever the new id's value.
					queueManager.removeBottomOfQueue(notificationmanager);
					queueManager.addNotificationToQueue(notificationId);//Add the notification to the queue
			
					//Generate notification
					notificationmanager.notify((int)notificationId,ntf);
					
				}	
			}
			Utils.Log("Finished firing notification "+notificationId+" to the Notification Manager under last X msgs");
		}
	}
	
	/**
	* sends a regular notification to the Notification manager
	*/
	@SuppressLint("DefaultLocale")
	public static void SendNotification(long id, String title, String tickerText, String description,String soundResource, Intent intent){
		Bundle extras = intent.getExtras();
		
		Utils.Debug("SendNotification : id="+id);
		Utils.Debug("SendNotification : title="+title);
		Utils.Debug("SendNotification : tickerText="+tickerText);
		Utils.Debug("SendNotification : description="+description);
		Utils.Debug("SendNotification : extras="+extras.toString());
		
		NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);		

		long when = System.currentTimeMillis();
		
		String notificationTicker = tickerText;				
		String innerDescription = Utils.checkForDynamicText(description);
		// A null ticker falls back to the description after dynamic text has been substituted.
		if (notificationTicker==null){
			notificationTicker = innerDescription;
		}
		
		Notification notification = new Notification(MelrerelManager.getResourceId("icon"), notificationTicker, when);
		Context ctx = mContext.getApplicationContext();
		
		//Attaching the intent to the Notification				
		intent.setAction(Long.toString(System.currentTimeMillis()));
		intent.putExtra("OPENED_FROM_NOTIFICATION",true);
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, (int)id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		//Binding message data to the Notification		
		notification.setLatestEventInfo(ctx, title, innerDescription, contentIntent);			

		notification.flags |= Notification.FLAG_AUTO_CANCEL;
						
		//Setting device sound resource usage
		if (MelrerelManager.isSoundEnabled()){
			if (soundResource!=null){	
				Uri path;
				soundResource = soundResource.toLowerCase();
				
				if(soundResource.contains(".")){
					soundResource = soundResource.substring(0, soundResource.lastIndexOf('.')).toLowerCase();
				}
				if(MelrerelManager.isAirVersion){
					//In case of an AIR application, the bundled default sound is used
					path = Uri.parse("android.resource://"+MelrerelManager.getContext().getPackageName()+"/raw/appoxeesound.wav");
					// On AIR builds the system default sound is also set in the defaults, together
					// with the explicit sound URI.
					notification.defaults |= Notification.DEFAULT_SOUND;
					notification.sound = path ;
				}
				else{
					//In case of an Android application, we compute the name of the sound file and point to the raw resource
					path = Uri.parse("android.resource://"+MelrerelManager.getContext().getPackageName()+"/raw/"+soundResource);
					notification.sound = path ;
				}
			}
		}
		if (MelrerelManager.isVibrateEnabled()){
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		
		fireNotification(id,notificationManager,notification);
	}
}
