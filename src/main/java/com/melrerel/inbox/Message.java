/*
 * Maps one row of the "message" table through ORMLite annotations, with the column names kept as
 * shared constants. Two factories turn server JSON into a Message in two formats, and both return
 * null when a required key is missing or a date does not parse. Neither factory sets read, sound
 * or bandge, so these keep their Java defaults until set. The rest of the class is plain field
 * access.
 */
package com.melrerel.inbox;

import com.melrerel.utils.Utils;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inbox message sent by Melrerel, stored in the local database
 */

@DatabaseTable(tableName = "message")
public class Message {
	
	/**
	 * These values are the stored column names used in the annotations below; changing one renames
	 * the column in the table mapping.
	 */
	public static final String ID_COLUME = "_id";
	public static final String GROUP_ID_COLUME = "group_id";
	public static final String APP_ID_COLUME = "app_id";
	public static final String READ_COLUME = "read";
	public static final String DELETED_COLUME = "deleted";
	
	public static final String SOUND_COLUME = "sound";
	/**
	 * The value "bandge" is the stored column name, so it has to stay as written to match the
	 * existing column.
	 */
	public static final String BADGE_COLUME = "bandge";
	public static final String LINK_COLUME = "link";
	public static final String POST_DATE_COLUME = "post_date";
	public static final String UPDATE_DATE_COLUME = "update_date";
	public static final String EXPIRATION_DATE_COLUME = "expiration";
	public static final String TITLE_COLUME = "title";
	public static final String DESCRIPTION_COLUME = "description";
	public static final String MESSAGETYPE_COLUME = "message_type";
	
	/**
	 * id = true makes this the primary key that queryForId looks up; the value comes from the
	 * server and is not generated locally.
	 */
	@DatabaseField(columnName = ID_COLUME, id = true)
	private long id;
	@DatabaseField(columnName = GROUP_ID_COLUME)
	private long groupId;
	@DatabaseField(columnName = APP_ID_COLUME)
	private long appId;
	@DatabaseField(columnName = READ_COLUME)
	private boolean read;
	@DatabaseField(columnName = DELETED_COLUME)
	private boolean deleted;
	
	@DatabaseField(columnName = SOUND_COLUME)
	private String sound;
	@DatabaseField(columnName = BADGE_COLUME)
	private int bandge;
	@DatabaseField(columnName = LINK_COLUME)
	private String link;
	@DatabaseField(columnName = POST_DATE_COLUME)
	private Date postDate;
	@DatabaseField(columnName = UPDATE_DATE_COLUME)
	private Date updateDate;
	@DatabaseField(columnName = EXPIRATION_DATE_COLUME)
	private Date expirationDate;
	
	@DatabaseField(columnName = TITLE_COLUME)
	private String title;
	@DatabaseField(columnName = DESCRIPTION_COLUME)
	private String description;
	@DatabaseField(columnName = MESSAGETYPE_COLUME)
	private String messageType;	
	

	
	// Default construtor, needed for the ORMlite
	Message() {}
		
	/**
	 * static method is used to create Message object from a server JSON object
	 * @param message JSON object describing the message
	 * @return Message object, or null if parsing fails
	 */
	public static Message FromJson(JSONObject message) {
		Message message_Obj = null;
	    // The pattern has no time zone, so dates are read in the device's default zone.
	    DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		try{
			// getLong and getString throw JSONException when a key is missing, which is caught
			// below and turns into a null result, so every key read this way is required.
			long id = message.getLong("MessageID");
		    long groupId = message.getLong("MessageGroupID");
		    long appId = message.getLong("AppID");
		    String messageType = message.getString("type");
		    String link = message.getString("MessageLink");
		    String title = message.getString("MessageHeader");
		    String description = message.getString("MessageDescription");
		    Date postDate = df.parse(message.getString("MessagePostDate"));
		    Date updateDate = df.parse(message.getString("MessageUpdateDate"));
		    Date exprDate = null;
		    // A missing "Expiration" becomes Date(0), the epoch, instead of null.
		    if (message.has("Expiration"))
		    	exprDate = df.parse(message.getString("Expiration"));
		    else
		    	exprDate = new Date(0);
		    boolean deleted = false;
		    // "Deleted" is optional and defaults to false; a value getBoolean cannot read throws
		    // JSONException, which leads to null.
		    if ( message.has("Deleted") )
		    	deleted = message.getBoolean("Deleted");
		    
		    
		    // The object is built only after every field has parsed, so a failure never yields a
		    // half-filled message.
		    message_Obj  = new Message();
		    message_Obj.setId(id);
		    message_Obj.setGroupId(groupId);
		    message_Obj.setAppId(appId);
		    message_Obj.setMessageType(messageType);
		    message_Obj.setLink(link);
		    message_Obj.setTitle(title);
		    message_Obj.setDescription(description);
		    message_Obj.setPostDate(postDate);
		    message_Obj.setUpdateDate(updateDate);
		    message_Obj.setDeleted(deleted);
		    if (exprDate != null)
		    	message_Obj.setExpirationDate(exprDate);
		    
		}catch (JSONException e) {
			Utils.Debug("Message FromJson error: JSONException");
			Utils.DebugException(e);
			return null;
		} catch (ParseException e) {
			Utils.Debug("Message FromJson error: error parsing Date values");
			Utils.DebugException(e);
			return null;
		}
		
		
		
		return message_Obj;
	}
	
	/**
	 * Creates a Message from one element of the V3 "messages" array: "id" (long), "postDate"
	 * ("yyyy-MM-dd'T'HH:mm:ss"), "title", "description", "link", optional "deleted" (false when
	 * missing). Like FromJson, a missing key or a bad date returns null (the caller skips it).
	 */
	public static Message FromJson_V3(JSONObject message) throws JSONException {
		// Like FromJson, the date has no time zone and is read in the device's default zone.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		// The object exists before parsing, but any failure returns null, so a partial message
		// never reaches the caller; group id, app id, type, update date and expiration stay at 0
		// or null.
		Message message_Obj = new Message();
		try {
			message_Obj.setId(message.getLong("id"));
			message_Obj.setPostDate(df.parse(message.getString("postDate")));
			message_Obj.setTitle(message.getString("title"));
			message_Obj.setDescription(message.getString("description"));
			message_Obj.setLink(message.getString("link"));
			message_Obj.setDeleted(message.optBoolean("deleted", false));
		} catch (JSONException e) {
			Utils.Debug("Message FromJson_V3 error: JSONException");
			Utils.DebugException(e);
			return null;
		} catch (ParseException e) {
			Utils.Debug("Message FromJson_V3 error: error parsing Date values");
			Utils.DebugException(e);
			return null;
		}
		return message_Obj;
	}
		
	//GETTER & SETTER	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getGroupId() {
		return groupId;
	}
	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}
	public long getAppId() {
		return appId;
	}
	public void setAppId(long appId) {
		this.appId = appId;
	}
	/**
	 * Neither factory sets this, so a newly parsed message starts as unread (false).
	 */
	public boolean isRead() {
		return read;
	}
	public void setRead(boolean read) {
		this.read = read;
	}
	public boolean isDeleted() {
		return deleted;
	}
	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
	public String getSound() {
		return sound;
	}
	public void setSound(String sound) {
		this.sound = sound;
	}
	/**
	 * Holds 0 unless set, since neither factory reads a badge value.
	 */
	public int getBandge() {
		return bandge;
	}
	public void setBandge(int bandge) {
		this.bandge = bandge;
	}
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
	public Date getPostDate() {
		return postDate;
	}
	public void setPostDate(Date postDate) {
		this.postDate = postDate;
	}
	public Date getUpdateDate() {
		return updateDate;
	}
	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}
	
	/**
	 * FromJson stores the epoch when "Expiration" is absent, while FromJson_V3 leaves this null.
	 */
	public Date getExpirationDate() {
		return expirationDate;
	}
	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	/**
	 * Only FromJson fills this, from the "type" key; for V3 messages it is null.
	 */
	public String getMessageType() {
		return messageType;
	}
	public void setMessageType(String messageType) {
		this.messageType = messageType;		
	}	
	
	
	
}
