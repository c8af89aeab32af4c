// Stand-in for the AIR runtime's native-extension API (com.adobe.fre), which no registry serves.
// Only the members the SDK calls; the runtime (here: whoever creates the context) hands in the activity.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

public abstract class FREContext {

	private Activity activity;

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	public Activity getActivity() {
		return activity;
	}

	/** What the runtime does when it binds the context to its activity. */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}
}
