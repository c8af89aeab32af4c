package com.melrerel;

/**
 * Action name strings; exact spelling and case vary per constant and are sent as given, and ALIAS
 * also serves as the shared-preferences key for the cached alias, so renaming it orphans existing
 * cached values.
 */
public class Actions {
	/**
	 * Register device action.
	 */
	public static final String REGISTER_DEVICE = "RegisterDevice";

	/**
	 * Get application configuration action.
	 */
	public static final String GET_APPLICATION_CONFIGURATION = "getApplicationConfiguration";
	
	/**
	 * Get device messages action.
	 */
	public static final String GET_DEVICE_MESSAGES = "getDeviceMessages";

	/**
	 * Alias action (set, get, remove).
	 */
	public static final String ALIAS = "alias";

	/**
	 * Tag action (set, get, remove, tagList).
	 */
	public static final String TAG = "tag";

	/**
	 * Key-value action.
	 */
	public static final String KEY_VALUE = "key-value";
	
	/**
	 * Attribute action.
	 */
	public static final String ATTRIBUTE = "attribute";
    
    /**
     * Segment action.
     */       
    public static final String SEGMENT = "segment";

	/**
	 * Push action.
     */	
	public static final String PUSH = "push";

	/**
	 * Report application active action.
	 */
	public static final String REPORT_APPLICATION_ACTIVE = "ReportApplicationActive";

	/**
	 * Report device message action open.
	 */
	public static final String REPORT_DEVICE_MESSAGE_ACTION_OPEN = "ReportDeviceMessageActionOpen";

	/**
	 * Report device push open.
	 */
	public static final String REPORT_DEVICE_PUSH_OPEN = "ReportDevicePushOpen";

	/**
	 * Get server time action.
	 */
	public static final String GET_SERVER_TIME = "getServerTime";
	
	/**
	 * Change device ID action.
	 */
	public static final String CHANGE_DEVICE_ID = "ChangeDeviceID";
}
