/*
 * Shows stored inbox messages in a pull-to-refresh list and lets the user open, delete or refresh
 * them. A cursor loader selects messages that are not deleted and not expired against a
 * server-adjusted clock, newest id first, and broadcasts the row count. A status receiver uses
 * that count to show or hide the empty-inbox view. A MELREREL_INBOX_UPDATE broadcast restarts the
 * loader, so the adapter gets a fresh cursor. Both receivers are registered in onResume and
 * unregistered in onPause, so broadcasts are handled only while the activity is resumed.
 */
package com.melrerel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrerel.activities.Feedback;
import com.melrerel.activities.InboxMessage;
import com.melrerel.activities.MoreApps;
import com.melrerel.inbox.DatabaseHelper;
import com.melrerel.inbox.Delete;
import com.melrerel.inbox.Message;
import com.melrerel.inbox.SimpleCursorLoader;
import com.melrerel.inbox.Update;
import com.melrerel.utils.Utils;
import com.melrerel.widgets.PullToRefreshListView;
import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Date;

/**
 * Acts as its own callback for loader id 0: onCreateLoader builds the query loader, and
 * onLoadFinished and onLoaderReset swap the resulting cursor into mAdapter.
 */
public class Inbox extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>
{
	/**
	 * Created in onCreate with a null cursor, so getCursor() stays null until the first load
	 * finishes.
	 */
	private InboxCursorAdapter mAdapter;
	
	/**
	 * Runs on pull-to-refresh. It starts an Update from the last known message id on the
	 * background thread and waits a second. Back on the UI thread it redraws the list and ends the
	 * refresh indicator.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			
			new Update().execute(MelrerelManager.getLastMessageID_V3());
			
			// Pause before the refresh completes
			try {
				// Since onPostExecute ends the refresh indicator, this sleep keeps it visible for
				// about a second after the Update starts; an interrupt only ends the wait early.
				Thread.sleep(1000);
			} catch (InterruptedException e) {

			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// This only redraws rows from the current cursor; rows newly stored in the database
			// appear when the update receiver restarts the loader.
			mAdapter.notifyDataSetChanged();

			// Call onRefreshComplete when the list has been refreshed.
			mPullRefreshListView.onRefreshComplete();
		}
	}
	
	/**
	 * When true, onCreate skips its initial Update, and close() starts the app's default activity
	 * before finishing.
	 */
	private boolean mOpenedFromNotification = false;

	/**
	 * Holds the delete button of the row most recently long-pressed, found inside that row's view.
	 * It is null until the first long press.
	 */
	Button deleteButton;
	private PullToRefreshListView mPullRefreshListView;

	public void onCreate(Bundle icicle) 
	{		
		super.onCreate(icicle);
		
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			// getBoolean yields false when the extra is absent, so only an explicit true marks a
			// notification launch.
			mOpenedFromNotification = extras.getBoolean("OPENED_FROM_NOTIFICATION");
		}

		LayoutInflater inflater = getLayoutInflater();
		// Must run before setContentView on the layout below, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		RelativeLayout inboxLayout = (RelativeLayout)inflater.inflate(MelrerelManager.getResourceId("inbox_layout"),null);
		setInboxTitle(inboxLayout);
		setButtons(inboxLayout);
		setContentView(inboxLayout);
		// A touch on the background hides any visible delete button and always consumes the event.
		inboxLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (deleteButton != null && deleteButton.getVisibility() == View.VISIBLE) {
					deleteButton.setVisibility(View.GONE);
					
				}
				return true;
			}
		});
		
		this.mAdapter = new InboxCursorAdapter(this, null, true);
		this.mPullRefreshListView = (PullToRefreshListView)findViewById(MelrerelManager.getResourceId("inbox_list"));
		this.mPullRefreshListView.setAdapter(mAdapter);
		
		// Uses the same id 0 that inboxUpdateReceiver restarts.
		this.getSupportLoaderManager().initLoader(0, null, this);
		
		// If a delete button is showing, a tap only hides it. Otherwise the tapped row is painted
		// in pressed colors and its message opened. The outer else does the same when no row has
		// been long-pressed yet.
		this.mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				if (deleteButton != null) {
					if (deleteButton.getVisibility() == View.VISIBLE) {
						
						
						deleteButton.setVisibility(View.GONE);
					} else {
						view.setBackgroundResource(MelrerelManager
								.getResourceId("inbox_message_pressed_backgound_color"));
						
						TextView title = (TextView) view
								.findViewById(MelrerelManager
										.getResourceId("inbox_message_title"));
						
						TextView description = (TextView) view
								.findViewById(MelrerelManager
										.getResourceId("inbox_message_description"));
						
						TextView date = (TextView) view
								.findViewById(MelrerelManager
										.getResourceId("inbox_message_date"));
						title.setTextColor(getResources().getColor(
								MelrerelManager
										.getResourceId("inbox_message_pressed_color")));
						description
								.setTextColor(getResources()
										.getColor(
												MelrerelManager
														.getResourceId("inbox_message_content_pressed_color")));
						date.setTextColor(getResources()
								.getColor(
										MelrerelManager
												.getResourceId("inbox_message_content_pressed_color")));
						
						// The -1 corrects the selection.
						openInboxItem(position - 1);
					}
				} else {
					view.setBackgroundResource(MelrerelManager
							.getResourceId("inbox_message_pressed_backgound_color"));
					
					
					TextView title = (TextView) view
							.findViewById(MelrerelManager
									.getResourceId("inbox_message_title"));
					
					TextView description = (TextView) view
							.findViewById(MelrerelManager
									.getResourceId("inbox_message_description"));
					
					TextView date = (TextView) view
							.findViewById(MelrerelManager
									.getResourceId("inbox_message_date"));
					title.setTextColor(getResources()
							.getColor(
									MelrerelManager
											.getResourceId("inbox_message_pressed_color")));
					description
							.setTextColor(getResources()
									.getColor(
											MelrerelManager
													.getResourceId("inbox_message_content_pressed_color")));
					date.setTextColor(getResources()
							.getColor(
									MelrerelManager
											.getResourceId("inbox_message_content_pressed_color")));
					
					// The -1 corrects the selection.
					openInboxItem(position - 1);
				}
			}
		});
		
		// Returning true keeps the long press from also firing a click. If some row's button is
		// visible it is hidden first, then the pressed row's button is toggled. A second long
		// press on the same row therefore leaves its button visible: it was just set to GONE, so
		// showDeleteButton shows it again.
		this.mPullRefreshListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				if (deleteButton != null) {
					if (deleteButton.getVisibility() == View.VISIBLE) {
						deleteButton.setVisibility(View.GONE);
						
						// The -1 corrects the selection.
						showDeleteButton(view, position - 1);
					} else {
						// The -1 corrects the selection.
						showDeleteButton(view, position - 1);
					}
				} else {
					// The -1 corrects the selection.
					showDeleteButton(view, position - 1);
				}

				return true;
			}
			
		});
		
		this.mPullRefreshListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Do work to refresh the list here.
				new GetDataTask().execute();
			}
		});
		
		// onResume also starts an Update, so a normal launch runs one here and another on resume.
		if (mOpenedFromNotification == false) {
			new Update().execute(MelrerelManager.getLastMessageID_V3());
		}
	}

	/**
	 * Expects a loaded cursor and a cursor row index. It reads that row's link and _id and passes
	 * them to InboxMessage.
	 */
	public void openInboxItem(int position) {
		Cursor cursor = this.mAdapter.getCursor();
		cursor.moveToPosition(position);
		
		Intent messageIntent = new Intent(this, InboxMessage.class);
		
		messageIntent.putExtra("url", cursor.getString(cursor.getColumnIndex("link")));
		messageIntent.putExtra("messageId", cursor.getLong(cursor.getColumnIndex("_id")));
		messageIntent.putExtra("hasMessage", true);
		startActivity(messageIntent);
	}

	/**
	 * Makes this row's button the shared deleteButton and toggles it. When showing it, stores the
	 * cursor position as the tag that deleteItem reads.
	 */
	private void showDeleteButton(View view, int position) {
		
		
		deleteButton = (Button) view
				.findViewById(MelrerelManager.getResourceId("delete_button"));

		if (deleteButton.getVisibility() == View.VISIBLE) {
			deleteButton.setVisibility(View.GONE);
		} else {
			deleteButton.setVisibility(View.VISIBLE);
			deleteButton.setTag(position);
		}

	}

	/**
	 * Takes the clicked delete button and reads the cursor position stored in its tag. It starts a
	 * Delete for that row's _id. The button is hidden whether or not a tag was found.
	 */
	public void deleteItem(View v) {
		
		Object obj = v.getTag();
		
		if (obj != null) {
			int position = (Integer) obj;
			Cursor c = this.mAdapter.getCursor();
			
			c.moveToPosition(position);
			// Narrowed to int because Delete is executed with Integer arguments.
			int id = (int) c.getLong(c.getColumnIndex("_id"));
			new Delete().execute(new Integer[] { id });	
		} else {
			Utils.Debug("Error: DELETE button was visible without information about the current row. Note: the DELETE Button visibility in the XML must be set to GONE by default");
		}
		
		v.setVisibility(View.GONE);
	}
	
	/**
	 * Keeps the layout's default title when the manager returns null or an empty string.
	 */
	private void setInboxTitle(RelativeLayout inboxLayout)
	{	
		TextView inboxTitle = (TextView)inboxLayout.findViewById(MelrerelManager.getResourceId("inbox_title"));
		if (inboxTitle != null){
			String titleStr = MelrerelManager.getInboxTitle();
			if (titleStr != null && !titleStr.equals(""))
				
				inboxTitle.setText(titleStr);
		}
	}
	
	/**
	 * Hides the whole button bar when neither feature is enabled. With both enabled it aligns the
	 * bar top-left and shows the separator. Each button's own visibility is then set by the two
	 * calls below.
	 */
	private void setButtons(RelativeLayout inboxLayout)
	{
		RelativeLayout layout = (RelativeLayout)inboxLayout.findViewById(MelrerelManager.getResourceId("inbox_buttons"));
		ImageView separator = (ImageView)inboxLayout.findViewById(MelrerelManager.getResourceId("separator"));
		if (layout != null) {
			if (MelrerelManager.isFeedbackEnabled() == false && MelrerelManager.isMoreAppsEnabled() == false) {
				layout.setVisibility(View.GONE);
			} else {
				layout.setVisibility(View.VISIBLE);
				if (MelrerelManager.isFeedbackEnabled() && MelrerelManager.isMoreAppsEnabled()) {
					layout.setGravity(Gravity.TOP | Gravity.LEFT);
					if(separator != null)
						separator.setVisibility(View.VISIBLE);			
				}			
			}
		}
		setFeedbackButton(inboxLayout);
		setMoreAppsButton(inboxLayout);		
	}
	
	/**
	 * When feedback is enabled, shows the button and wires a click that tints it with the pressed
	 * color and opens Feedback. When disabled, hides the button.
	 */
	private void setFeedbackButton(RelativeLayout inboxLayout)
	{
		View feedbackButton = inboxLayout.findViewById(MelrerelManager.getResourceId("feedback_button"));
		if (feedbackButton != null)
		{
			if (MelrerelManager.isFeedbackEnabled()){
				feedbackButton.setVisibility(View.VISIBLE);
				feedbackButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((TextView) v).setTextColor(getResources().getColor(
								MelrerelManager.getResourceId("pressed")));
						openFeedback();
					}
				});
			}	
			else{
				feedbackButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Same pattern as setFeedbackButton, keyed on the more-apps flag and opening MoreApps.
	 */
	private void setMoreAppsButton(RelativeLayout inboxLayout)
	{
		View moreAppsButton = inboxLayout.findViewById(MelrerelManager.getResourceId("moreapps_button"));
		if (moreAppsButton != null)
		{
			if (MelrerelManager.isMoreAppsEnabled()){
				moreAppsButton.setVisibility(View.VISIBLE);
				moreAppsButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((TextView) v).setTextColor(getResources().getColor(
								MelrerelManager.getResourceId("pressed")));
						openMoreApps();
					}
				});
			}	
			else{
				moreAppsButton.setVisibility(View.GONE);
			}
		}
	}

	public void openFeedback()
	{
		startActivity(new Intent(this, Feedback.class));
	}
	
	public void openMoreApps()
	{
		startActivity(new Intent(this, MoreApps.class));
	}

	/**
	 * CursorLoader class for loading the data from a cursor.
	 */
	public static final class InboxCursorLoader extends SimpleCursorLoader {

		private DatabaseHelper mHelper;

		/**
		 * The constructor
		 * 
		 * @param context
		 *            - the current context.
		 * @param helper
		 *            - the database helper.
		 */
		public InboxCursorLoader(Context context, DatabaseHelper helper) {
			super(context);
			this.mHelper = helper;
		}

		/**
		 * Loading the data to the cursor
		 * 
		 * @see android.support.v4.content.AsyncTaskLoader#loadInBackground()
		 */
		@Override
		public Cursor loadInBackground() {
			
			Cursor cursor = null;
			
			QueryBuilder<Message, Long> qb = mHelper.getMessageDao().queryBuilder();
			// The stored difference is added to the device clock to estimate server time. For
			// example, a diff of 30000 ms moves 12:00:00 to 12:00:30 for the expiration test. A
			// diff of 0 leaves the device time unchanged.
			long timeDiff = MelrerelManager.getSharedPreferences().getLong("SERVER_DEVICE_TIME_DIFF", 0);
			Date serverNow = new Date();
			if (timeDiff != 0) {
				serverNow = new Date(serverNow.getTime() + timeDiff);
			}
			
			try {
				// Selects rows where deleted != true AND (expiration = epoch 0 OR expiration >=
				// serverNow), so an expiration of new Date(0) never filters a message out.
				Where<Message, Long> where = qb.where();
				where.and(where.ne("deleted", true), where.or(where.eq("expiration", new Date(0)), where.ge("expiration", serverNow)));
				// Descending _id puts the newest messages first.
				qb.orderBy("_id", false);
				
				PreparedQuery<Message> preparedQuery;
			
				try {
					preparedQuery = qb.prepare();
					
					// Compiling against a read-only connection yields a raw Android Cursor, which
					// the CursorAdapter needs, instead of a list of Message objects.
					AndroidCompiledStatement compiledStatement = (AndroidCompiledStatement) preparedQuery.compile(mHelper.getConnectionSource().getReadOnlyConnection(), StatementBuilder.StatementType.SELECT);
					cursor = compiledStatement.getCursor();
					
					// The count lets inboxStatusReceiver toggle the empty-inbox view after every
					// load.
					Intent broadcast = new Intent("MELREREL_INBOX_STATUS");
					broadcast.putExtra("count", cursor.getCount());
					MelrerelManager.getContext().sendBroadcast(broadcast);
				} catch (SQLException e) {
					Utils.DebugException(e);
				}
			} catch (SQLException e) {
				Utils.Debug("Inbox messages query problem - bad SQL query");
				Utils.DebugException(e);
			}
			
			// Stays null when prepare or compile throws; the adapter then shows no rows.
			return cursor;

		}
	}
	
	@Override
	public void onResume() {
		// Registers both receivers while resumed. When a cursor is already loaded, its count is
		// rebroadcast so the empty-inbox view is set again right away. Every resume also starts a
		// new Update.
		super.onResume();
		
		this.registerReceiver(inboxUpdateReceiver, new IntentFilter("MELREREL_INBOX_UPDATE"));
		this.registerReceiver(inboxStatusReceiver, new IntentFilter("MELREREL_INBOX_STATUS"));
		
		if (mAdapter != null) {
			if (mAdapter.getCursor() != null) {
				Intent broadcast = new Intent("MELREREL_INBOX_STATUS");
				broadcast.putExtra("count", mAdapter.getCursor().getCount());
				MelrerelManager.getContext().sendBroadcast(broadcast);
			}
		}
		
		// Check for messages
		new Update().execute(MelrerelManager.getLastMessageID_V3());
	}

	@Override
	public void onPause() {
		super.onPause();
		
		this.unregisterReceiver(inboxUpdateReceiver);
		this.unregisterReceiver(inboxStatusReceiver);
	}
	
	@Override
	public void onBackPressed() {
		// Routes Back through close so the notification case is handled the same way.
		close(null);
	}
	
	/**
	 * If opened from a notification and a default activity class is configured, starts that class
	 * by name before finishing. Otherwise it only finishes.
	 */
	public void close(View v) {
		Utils.Debug("Inbox: closing, openedFromNotification is  " + mOpenedFromNotification);
		
		if (mOpenedFromNotification == true)
		{
			if (Configuration.GetAppDefaultActivityClass() != null)
			{
				Utils.Debug("Inbox: openning activity class " + Configuration.GetAppDefaultActivityClass());
				Intent intent = new Intent();
				intent.setClassName(this, Configuration.GetAppDefaultActivityClass());
				startActivity(intent);
			}
		}
		
		// Close the activity
		finish();
	}	
		
	/**
	 * Row views cache their TextViews in a ViewHolder tag. bindView takes only _id from the cursor
	 * and loads the full Message through the DAO for each bound row.
	 */
	public final class InboxCursorAdapter extends CursorAdapter {
		/**
		 * Filled once per inflated row in newView and reused when the row view is recycled.
		 */
		public class ViewHolder {
			TextView messageDate;
			TextView messageTitle;
			TextView messageDescription;
			RelativeLayout messageLayout;
		}

		private Context mContext;

		public InboxCursorAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
			mContext = context;
		}

		/**
		 * The constructor onCreate uses, with autoRequery true.
		 */
		public InboxCursorAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, autoRequery);
			mContext = context;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			View v = inflater.inflate(MelrerelManager.getInboxListItemView(), parent, false);
			
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.messageDate = (TextView) v.findViewById(MelrerelManager.getResourceId("inbox_message_date"));
			viewHolder.messageTitle = (TextView) v.findViewById(MelrerelManager.getResourceId("inbox_message_title"));
			viewHolder.messageDescription = (TextView) v.findViewById(MelrerelManager.getResourceId("inbox_message_description"));
			viewHolder.messageLayout = (RelativeLayout) v.findViewById(MelrerelManager.getResourceId("inbox_message_layout"));

			v.setTag(viewHolder);
			
			return v;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The holder was attached in newView, so every view passed here already carries one.
			ViewHolder viewHolder = (ViewHolder)view.getTag();

			long id = cursor.getLong(cursor.getColumnIndex("_id"));
		
			Message retrievedMessage = null;
			try {
				// One DAO lookup per bind. On SQLException the row keeps the text and colors it
				// had before.
				retrievedMessage = MelrerelManager.getHelper().getMessageDao().queryForId(id);
				String messageDate = null;
				
				Date date = retrievedMessage.getPostDate();
				messageDate = getDateText(date);
						
				viewHolder.messageDate.setText(messageDate);				
				viewHolder.messageTitle.setText(retrievedMessage.getTitle());
				viewHolder.messageDescription.setText(retrievedMessage.getDescription());

				// Read rows use normal type and read colors, while unread rows use bold and the
				// unread color. The date text takes the unread color in both branches.
				if (retrievedMessage.isRead()) {
					viewHolder.messageTitle.setTextColor(getResources().getColor(MelrerelManager.getResourceId("inbox_message_read_color")));
					viewHolder.messageTitle.setTypeface(null, Typeface.NORMAL);
					viewHolder.messageDescription.setTextColor(getResources().getColor(MelrerelManager.getResourceId("inbox_message_content_read_color")));
					viewHolder.messageDescription.setTypeface(null, Typeface.NORMAL);
					viewHolder.messageDate.setTextColor(getResources().getColor(MelrerelManager.getResourceId("inbox_message_unread_color")));
					viewHolder.messageLayout.setBackgroundResource(MelrerelManager.getResourceId("inbox_message_read_backgound_color"));
				} else {
					viewHolder.messageTitle.setTextColor(getResources().getColor(MelrerelManager.getResourceId("inbox_message_unread_color")));
					viewHolder.messageTitle.setTypeface(null, Typeface.BOLD);
					viewHolder.messageDescription.setTextColor(getResources().getColor(MelrerelManager.getResourceId("inbox_message_unread_color")));
					viewHolder.messageDescription.setTypeface(null, Typeface.BOLD);
					viewHolder.messageDate.setTextColor(getResources().getColor(MelrerelManager.getResourceId("inbox_message_unread_color")));
					viewHolder.messageLayout.setBackgroundResource(MelrerelManager.getResourceId("inbox_message_unread_backgound_color"));
				}
			} catch (SQLException e) {
				Utils.Debug("Inbox failure, failed to load message with ID " + id);
				Utils.DebugException(e);
			}
			
		}

		/**
		 * Formats the message date and the device's current date as dd/MM/yy and compares the
		 * strings. On the same day it returns a time such as 3:07PM (h:mmaa); otherwise it returns
		 * the dd/MM/yy string.
		 */
		private String getDateText(Date messageDate)
		{
			java.text.DateFormat dateFormat = DateFormat.getDateFormat(MelrerelManager.getContext()); 
			String dateText = null;	
			
			Date deviceNow = new Date();
			String messageDateString = DateFormat.format("dd/MM/yy", messageDate).toString();
			String nowDateString = DateFormat.format("dd/MM/yy", deviceNow).toString();
	    	
	    	if (messageDateString.compareTo(nowDateString) == 0) {
	    		dateText = DateFormat.format("h:mmaa", messageDate).toString();
			} else {
				dateText = DateFormat.format("dd/MM/yy", messageDate).toString();
			}
				
			return dateText;
		}

	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Each create or restart builds a fresh loader on the manager's shared helper.
		return new InboxCursorLoader(this, MelrerelManager.getHelper());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		this.mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor reference when the loader is reset, so the list stops reading
		// from it.
		this.mAdapter.swapCursor(null);
	}
	
	/**
	 * Restarting loader 0 reruns the query, so stored or deleted messages show up. The new cursor
	 * arrives through onLoadFinished.
	 */
	private BroadcastReceiver inboxUpdateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			try {
				getSupportLoaderManager().restartLoader(0, null, Inbox.this);
			} catch (Exception e) {
				Utils.DebugException(e);
			}
		}
	};

	/**
	 * Shows the empty-inbox layout when the count is 0 and hides it when the count is positive,
	 * changing visibility only if it differs. A count missing from the extras reads as 0. Null
	 * extras throw inside the try and are only logged.
	 */
	private BroadcastReceiver inboxStatusReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			try {
				Bundle bundle = intent.getExtras();

				int count = bundle.getInt("count");
				RelativeLayout layout = (RelativeLayout) findViewById(MelrerelManager.getResourceId("empty_inbox"));
				if (layout != null) {
					if (count == 0 && layout.getVisibility() != View.VISIBLE) {
						layout.setVisibility(View.VISIBLE);
					} else if (count > 0 && layout.getVisibility() != View.GONE) {
						layout.setVisibility(View.GONE);
					}
				}
			} catch (Exception e) {
				Utils.DebugException(e);
			}
		}
	};
}
