/*
 * Shows a pull-to-refresh list of stored messages, loaded by a cursor loader that selects rows not
 * marked deleted, newest first. The adapter binds each row by fetching its Message through the DAO
 * by _id. Tapping a row restyles it as read and opens InboxMessage with the row's link and id. A
 * long press reveals that row's delete button, whose tag holds the row position that deleteItem
 * reads to start a Delete task; the shared fields deleteButton and positionOfDeleteButton track
 * that one visible button and are reset by the touch, scroll, refresh and delete paths. Receivers
 * registered in onResume and removed in onPause restart the loader on update broadcasts and toggle
 * the empty-inbox view from the count in status broadcasts.
 */
package com.melrerel.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrerel.MelrerelManager;
import com.melrerel.Configuration;
import com.melrerel.inbox.DatabaseHelper;
import com.melrerel.inbox.Delete;
import com.melrerel.inbox.Message;
import com.melrerel.inbox.SimpleCursorLoader;
import com.melrerel.inbox.Update;
import com.melrerel.utils.Utils;
import com.melrerel.widgets.PullToRefreshListView;
import com.melrerel.widgets.PullToRefreshListView.OnRefreshListener;
import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.support.CompiledStatement;

import java.sql.SQLException;
import java.util.Date;
import java.util.TimeZone;

/**
 * Serves as the callbacks for loader id 0, which inboxInit initializes and inboxUpdateReceiver
 * restarts.
 */
@SuppressLint("ClickableViewAccessibility")
public class Inbox extends MelrerelBaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	public static final int MENU_LOGS = Menu.FIRST;
	public static final int MENU_TAGS = Menu.FIRST + 1;
	/**
	 * Created with a null cursor; it only gets rows once onLoadFinished swaps in the loader's
	 * cursor.
	 */
	private InboxCursorAdapter mAdapter;
	/**
	 * Holds the delete button found in the most recently long-pressed row view and stays null
	 * until the first long press. Click and touch handlers check its visibility to decide whether
	 * a tap only dismisses it.
	 */
	Button deleteButton;
	/**
	 * Decides in close whether the configured default activity is launched before finishing.
	 */
	private boolean mOpenedFromNotification = false;
	ImageView poweredImage;
	private PullToRefreshListView mPullRefreshListView;
	/**
	 * -1 means no row is showing its delete button. Long press sets it, while hideDeleteButton and
	 * deleteItem put it back to -1.
	 */
	private int positionOfDeleteButton = -1;
	/**
	 * Set true on long press and false when the button is hidden or a delete runs; it is only read
	 * through isDeleteButtonPressed.
	 */
	private boolean deleteButtonPressed = false;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Bundle.getBoolean yields false when the key is absent, so a missing extra means the
			// inbox was not opened from a notification.
			mOpenedFromNotification = extras
					.getBoolean("OPENED_FROM_NOTIFICATION");
		}
		// The application context is stored before inboxInit starts the loader and the first
		// Update task.
		MelrerelManager.mContext = this.getApplicationContext();
		inboxInit();

	}

	/**
	 * requestWindowFeature must run before setContentView, or Android throws, so the title bar is
	 * removed before the inflated layout is installed. Header text and buttons are configured on
	 * the inflated layout before it becomes the content view.
	 */
	public void inboxInit() {
		LayoutInflater mInflater;
		mInflater = getLayoutInflater();
		// hide title bar if any
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		RelativeLayout inboxLayout = (RelativeLayout) mInflater
				.inflate(MelrerelManager.getResourceId("inbox_layout"), null);
		setInboxTitle(inboxLayout);
		setButtons(inboxLayout);
		setContentView(inboxLayout);

		// Returning true consumes touches on the layout background. Such a touch only hides the
		// button; it leaves positionOfDeleteButton unchanged.
		inboxLayout.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (deleteButton != null
						&& deleteButton.getVisibility() == View.VISIBLE) {
					deleteButton.setVisibility(View.GONE);
				}
				return true;
			}
		});

		mAdapter = new InboxCursorAdapter(this, null, true);
		mPullRefreshListView = (PullToRefreshListView) findViewById(MelrerelManager
				.getResourceId("inbox_list"));

		mPullRefreshListView.setAdapter(mAdapter);
		// Triggers onCreateLoader for id 0; the query runs off the main thread and its cursor
		// arrives in onLoadFinished.
		getSupportLoaderManager().initLoader(0, null, this);
		mPullRefreshListView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_DOWN is inspected, and returning false below lets the list still
				// handle scrolling, clicks and long presses.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					int firstPosition, lastPosition, position, rowHeightWithDivider = 0;

					firstPosition = mPullRefreshListView
							.getFirstVisiblePosition();
					lastPosition = mPullRefreshListView
							.getLastVisiblePosition();
					// Rows can differ in height, so this averages: with height 800 and rows 0 to 9
					// visible, each is about 80 px. If the first and last visible positions are
					// equal, or no row is shown, the divisor is 1.
					int avgHeightOfItem = mPullRefreshListView.getHeight()
							/ Math.max(1, lastPosition - firstPosition + 1);
					int dividerHeight = mPullRefreshListView.getDividerHeight();

					rowHeightWithDivider = avgHeightOfItem + dividerHeight;
					// The row index is measured from the top of the view and offset by
					// firstPosition. A touch at y=170 with 80 px rows and a 5 px divider gives
					// 170/85 = 2 rows below the first visible one.
					position = firstPosition + (int) event.getY() / rowHeightWithDivider;

					// A touch that lands on any row other than the one showing its delete button
					// dismisses that button.
					if (positionOfDeleteButton > -1
							&& positionOfDeleteButton != position) {
						hideDeleteButton();
					}

				}
				return false;
			}
		});

		mPullRefreshListView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// a row scrolled off either end gives its view to another row
				if (positionOfDeleteButton > -1
						&& (positionOfDeleteButton < firstVisibleItem || positionOfDeleteButton >= firstVisibleItem + visibleItemCount)) {
					hideDeleteButton();
				}

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					Utils.Debug("scrolling stopped...");
				}
			}
		});

		// When the delete button is visible, a click only hides it; otherwise the row is restyled
		// as read and opened.
		mPullRefreshListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// deleteButton is null until the first long press. The branch for that case wraps
				// the same work in a try, so any exception while restyling or opening is logged
				// and the click is dropped.
				if (deleteButton != null) {
					if (deleteButton.getVisibility() != View.VISIBLE) {

						TextView title, description, date;

						title = (TextView) view
								.findViewById(MelrerelManager
										.getResourceId("inbox_message_title"));
						description = (TextView) view
								.findViewById(MelrerelManager
										.getResourceId("inbox_message_description"));
						date = (TextView) view
								.findViewById(MelrerelManager
										.getResourceId("inbox_message_date"));

						// Restyling here changes only this row view. bindView sets styles again
						// from the stored read flag whenever the row is rebound.
						if (title != null) {
							title.setTextColor(getResources().getColor(
									MelrerelManager
											.getResourceId("inbox_message_read_color")));
							title.setTypeface(null, Typeface.NORMAL);
						}
						if (description != null) {

							description
									.setTextColor(getResources()
											.getColor(
													MelrerelManager
															.getResourceId("inbox_message_content_read_color")));

							date.setTextColor(getResources()
									.getColor(
											MelrerelManager
											.getResourceId("inbox_message_unread_color")));
						}

						// Opening is skipped mid-refresh, in line with the adapter's isEnabled
						// returning false at that time.
						if (!mPullRefreshListView.isRefreshing())
							openInboxItem(position);

					} else {

						deleteButton.setVisibility(View.GONE);
					}

				} else {

					try {
						TextView title, description, date;

						title = (TextView) view
								.findViewById(MelrerelManager
										.getResourceId("inbox_message_title"));
						description = (TextView) view
								.findViewById(MelrerelManager
										.getResourceId("inbox_message_description"));
						date = (TextView) view
								.findViewById(MelrerelManager
										.getResourceId("inbox_message_date"));

						if (title != null) {
							title.setTextColor(getResources().getColor(
									MelrerelManager
											.getResourceId("inbox_message_read_color")));
							title.setTypeface(null, Typeface.NORMAL);
						}
						if (description != null) {

							description
									.setTextColor(getResources()
											.getColor(
													MelrerelManager
															.getResourceId("inbox_message_content_read_color")));

						}
						if (date != null) {
							date.setTextColor(getResources()
									.getColor(
											MelrerelManager
											.getResourceId("inbox_message_unread_color")));
						}

						if (!mPullRefreshListView.isRefreshing())
							openInboxItem(position);
					} catch (Exception e) {
						Utils.Error("Not a Message Cell, Error is "
								+ e.getMessage());
					}

				}

			}
		});

		mPullRefreshListView
				.setOnItemLongClickListener(new OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {

						// Example: long pressing row 3 while row 1 shows its button hides row 1's
						// button. showDeleteButton then looks up row 3's button and shows it with
						// tag 3. Long pressing the same row again hides the button, and the toggle
						// shows it once more.
						positionOfDeleteButton = position;
						setDeleteButtonPressed(true);
						if (deleteButton != null) {

							if (deleteButton.getVisibility() == View.VISIBLE) {

								deleteButton.setVisibility(View.GONE);
								showDeleteButton(view, position);

							} else {
								showDeleteButton(view, position);
							}

						} else {
							try {
								showDeleteButton(view, position);
							} catch (Exception e) {
								Utils.Error("showDeleteButton(),Exception Message : "
										+ e.getMessage());
							}
						}

						// Returning true marks the long press as handled, so no click fires after
						// it.
						return true;
					}

				});

		mPullRefreshListView
				.setOnRefreshListener(new OnRefreshListener() {

					@Override
					public void onRefresh() {
						// The update fetch and the fixed 1.5 s SetRefreshDone task run
						// independently. The delayed handler below ends the refresh animation
						// after the connection timeout in any case, so the spinner stops even if
						// neither finishes.
						new Update()
								.execute(MelrerelManager.getLastMessageID_V3());
						new SetRefreshDone().execute();
						hideDeleteButton();
						stopRefreshAnimation();
					};

					private void stopRefreshAnimation() {
						// The Handler is created on the main thread, so the delayed check runs
						// there and can touch the list safely.
						Handler stopRefreshHandler = new Handler();
						stopRefreshHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								if (mPullRefreshListView.isRefreshing()) {
									mPullRefreshListView.onRefreshComplete();
								}
							}
						}, MelrerelManager.getConnectionTimeout());

					}
				});
		// Fetches new messages once on creation, starting from the last stored message id.
		String messageId = MelrerelManager.getLastMessageID_V3();
		new Update().execute(messageId);

	}

	/**
	 * Moves the adapter cursor to the clicked position and reads the row's link and _id columns
	 * into the extras InboxMessage receives.
	 */
	public void openInboxItem(int position) {
		Cursor c = mAdapter.getCursor();
		c.moveToPosition(position);
		Intent messageIntent = new Intent(this, InboxMessage.class);
		messageIntent.putExtra("url", c.getString(c.getColumnIndex("link")));
		messageIntent.putExtra("messageId", c.getLong(c.getColumnIndex("_id")));
		messageIntent.putExtra("hasMessage", true);
		messageIntent.putExtra("fromInbox", true);
		startActivity(messageIntent);
	}

	/**
	 * Waits 1.5 s on a background thread, then refreshes the adapter and ends the refresh
	 * animation on the main thread. An interrupt only shortens the wait.
	 */
	private class SetRefreshDone extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mAdapter.notifyDataSetChanged();
			mPullRefreshListView.onRefreshComplete();
		}
	}

	/*
	 * Looks up the delete button inside the given (long pressed) cell view
	 * and toggles its visibility; when shown, the row position is stored as
	 * the button's tag.
	 */

	private void showDeleteButton(View target, int position) {
		View deleteButtonContainer = target;

		if (deleteButtonContainer == null) {
			Utils.Debug("no View to attach Delete Button to");
		} else {
			// The field is overwritten with this row's button, so later handlers act on the last
			// long-pressed row.
			deleteButton = (Button) deleteButtonContainer
					.findViewById(MelrerelManager.getResourceId("delete_button"));
			if (deleteButton != null) {
				if (deleteButton.getVisibility() == View.VISIBLE) {
					deleteButton.setVisibility(View.GONE);
				} else {
					deleteButton.setVisibility(View.VISIBLE);
					// The tag is an Integer row position, which deleteItem casts back.
					deleteButton.setTag(position);
				}
			} else {
				Utils.Debug("no Delete Button to show/hide");
			}
		}
	}

	/**
	 * Expects the delete button itself. Its tag, set by showDeleteButton, gives the row position
	 * used to read the _id handed to the Delete task.
	 */
	public void deleteItem(View target) {
		Object tag = target.getTag();
		if (tag == null) {
			Utils.Debug("Error: DELETE button was visible without information about the current row. Note: the DELETE Button visibility in the XML must be set to GONE by default");
		} else {
			int position = (Integer) tag;
			Cursor c = mAdapter.getCursor();
			c.moveToPosition(position);
			int messageId = (int) c.getLong(c.getColumnIndex("_id"));
			new Delete().execute(messageId);
		}
		// The button is hidden and the delete state reset whether or not a tag was found.
		target.setVisibility(View.GONE);
		// With a null tag, the cast yields null and the log prints "null".
		Utils.Debug("Deleting Message in Position=" + ((Integer) tag)
				+ ",positionOfDelete=" + positionOfDeleteButton);
		setDeleteButtonPressed(false);
		positionOfDeleteButton = -1;
	}

	private void setInboxTitle(RelativeLayout inboxLayout) {
		TextView inboxTitle = (TextView) inboxLayout.findViewById(MelrerelManager
				.getResourceId("inbox_title"));
		if (inboxTitle != null) {
			// The layout's default title stays unless a non-empty title is configured.
			String title = MelrerelManager.getInboxTitle();
			if (title != null && !title.equals(""))
				inboxTitle.setText(title);
		}
	}

	private void setButtons(RelativeLayout inboxLayout) {
		RelativeLayout buttons = (RelativeLayout) inboxLayout.findViewById(MelrerelManager
				.getResourceId("inbox_buttons"));
		ImageView separator = (ImageView) inboxLayout.findViewById(MelrerelManager
				.getResourceId("separator"));
		// The bar is hidden when both features are off. With both on, it aligns top-left and shows
		// the separator; with only one on, it keeps the layout's own gravity.
		if (buttons != null) {
			if (!MelrerelManager.isFeedbackEnabled()
					&& !MelrerelManager.isMoreAppsEnabled())
				buttons.setVisibility(View.GONE);
			else {
				buttons.setVisibility(View.VISIBLE);
				if (MelrerelManager.isFeedbackEnabled()
						&& MelrerelManager.isMoreAppsEnabled()) {
					buttons.setGravity(Gravity.TOP | Gravity.LEFT);
					if (separator != null)
						separator.setVisibility(View.VISIBLE);
				}
			}
		}
		// Each button's visibility and click handler is set separately, whatever happened to the
		// bar above.
		setFeedbackButton(inboxLayout);
		setMoreAppsButton(inboxLayout);
	}

	private void setFeedbackButton(RelativeLayout inboxLayout) {
		View feedBackButton = inboxLayout.findViewById(MelrerelManager
				.getResourceId("feedback_button"));
		if (feedBackButton != null) {
			if (MelrerelManager.isFeedbackEnabled()) {
				feedBackButton.setVisibility(View.VISIBLE);
				feedBackButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The cast requires the clicked view to be a TextView, which covers a
						// Button.
						TextView pressedButton = (TextView) v;
						pressedButton.setTextColor(getResources().getColor(
								MelrerelManager.getResourceId("pressed")));
						openFeedback();
					}
				});
			} else
				feedBackButton.setVisibility(View.GONE);
		}
	}

	private void setMoreAppsButton(RelativeLayout inboxLayout) {
		View moreAppsButton = inboxLayout.findViewById(MelrerelManager
				.getResourceId("moreapps_button"));
		if (moreAppsButton != null) {
			if (MelrerelManager.isMoreAppsEnabled()) {
				moreAppsButton.setVisibility(View.VISIBLE);
				moreAppsButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TextView pressedButton = (TextView) v;
						pressedButton.setTextColor(getResources().getColor(
								MelrerelManager.getResourceId("pressed")));
						openMoreApps();
					}
				});
			} else
				moreAppsButton.setVisibility(View.GONE);
		}
	}

	public void openFeedback() {
		// The feature flag is checked again here, so a direct call does nothing while feedback is
		// disabled; openMoreApps has no such check.
		if (MelrerelManager.isFeedbackEnabled()) {
			final Intent nextIntent = new Intent(this, Feedback.class);
			this.startActivity(nextIntent);
		}
	}

	public void openMoreApps() {
		Intent nextIntent = new Intent(this, MoreApps.class);
		this.startActivity(nextIntent);
	}

	/**
	 * newView inflates a row and caches its child views in a ViewHolder set as the tag. bindView
	 * reads that tag and fills it from the Message looked up by the cursor's _id.
	 */
	public final class InboxCursorAdapter extends CursorAdapter  {

		private Context mContext;

		public class ViewHolder {
			TextView messageDate;
			TextView messageTitle;
			TextView messageDescription;
			RelativeLayout messageLayout;
			Button deleteButton;
		}

		@Override
		public boolean isEnabled(int position) {
			// Rows report disabled while a refresh runs, so the list ignores taps on them.
			if (mPullRefreshListView.isRefreshing())
				return false;
			return true;
		}

		public InboxCursorAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
			mContext = context;
		}

		public InboxCursorAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, autoRequery);
			mContext = context;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// The row layout id comes from MelrerelManager rather than a fixed resource, and the
			// cached lookups below assume it contains these ids.
			View view = LayoutInflater.from(mContext).inflate(
					MelrerelManager.getInboxListItemView(), parent, false);
			ViewHolder holder = new ViewHolder();
			holder.messageDate = (TextView) view.findViewById(MelrerelManager.getResourceId("inbox_message_date"));
			holder.messageTitle = (TextView) view.findViewById(MelrerelManager.getResourceId("inbox_message_title"));
			holder.messageDescription = (TextView) view.findViewById(MelrerelManager.getResourceId("inbox_message_description"));
			holder.messageLayout = (RelativeLayout) view.findViewById(MelrerelManager.getResourceId("inbox_message_layout"));
			holder.deleteButton = (Button) view
					.findViewById(MelrerelManager.getResourceId("delete_button"));
			view.setTag(holder);
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder) view.getTag();
			// Only _id is read from the cursor; title, description, date and read state come from
			// a separate DAO query per bound row.
			long messageId = cursor.getLong(cursor.getColumnIndex("_id"));
			Message message = null;
			try {
				message = MelrerelManager.getHelper().getMessageDao()
						.queryForId(messageId);

				// If queryForId finds no message, this call throws. The catch below logs it, and
				// the recycled row keeps whatever it showed before.
				Date postDate = message.getPostDate();

				String dateText = getDateText(postDate);
				holder.messageDate.setText(dateText);
				
				holder.messageTitle.setText(message.getTitle());
				 holder.messageDescription.setText(message.getDescription());
				Utils.Debug("["+messageId+"]" + " - viewHolder.messageDate = "+holder.messageDate.getText()+", viewHolder.messageTitle = " + holder.messageTitle.getText());
				
				// Read rows get normal weight and read colors, unread rows bold text and unread
				// colors. The date uses the same color resource in both states.
				if (message.isRead()) {
					
					holder.messageTitle
							.setTextColor(getResources()
									.getColor(
											MelrerelManager
													.getResourceId("inbox_message_read_color")));
					holder.messageTitle.setTypeface(null, Typeface.NORMAL);

					holder.messageDescription
							.setTextColor(getResources()
									.getColor(
											MelrerelManager
													.getResourceId("inbox_message_content_read_color")));
					holder.messageDescription.setTypeface(null, Typeface.NORMAL);

					holder.messageDate.setTextColor(getResources().getColor(
							MelrerelManager
									.getResourceId("inbox_message_unread_color")));

					holder.messageLayout
							.setBackgroundResource(MelrerelManager
									.getResourceId("inbox_message_read_backgound_color"));
				} else {

					holder.messageTitle
							.setTextColor(getResources()
									.getColor(
											MelrerelManager
													.getResourceId("inbox_message_unread_color")));
					holder.messageTitle.setTypeface(null, Typeface.BOLD);

					holder.messageDescription
							.setTextColor(getResources()
									.getColor(
											MelrerelManager
													.getResourceId("inbox_message_unread_color")));
					holder.messageDescription.setTypeface(null, Typeface.BOLD);
					
					holder.messageDate
					.setTextColor(getResources()
							.getColor(
									MelrerelManager
											.getResourceId("inbox_message_unread_color")));

					holder.messageLayout
							.setBackgroundResource(MelrerelManager
									.getResourceId("inbox_message_unread_backgound_color"));
				
				}

			} catch (Exception e) {
				Utils.Error("Inbox failure, failed to load message with ID "
						+ messageId + "Exception : " + e.getMessage());
				Utils.DebugException(e);
			}

		}

		private String getDateText(Date postDate) {
			String dateText = null;
			String dateStr;

			TimeZone tz = TimeZone.getDefault();
			// Adds the default zone's offset at that date, DST included only when in effect. With
			// +2h raw and 1h DST in effect, 10:00 becomes 13:00.
			long shiftedMillis = postDate.getTime() + tz.getOffset(postDate.getTime());

			Date shiftedDate = new Date(shiftedMillis);
			Date deviceDate = new Date();
			dateStr = DateFormat.format("dd/MM/yy", shiftedDate).toString();
			String deviceDateStr = DateFormat.format("dd/MM/yy", deviceDate)
					.toString();

			// The day of the shifted post date is compared with the device's current day, both
			// formatted as dd/MM/yy.
			if (dateStr.compareTo(deviceDateStr) == 0) { // message posted today
				// The hours of the unshifted post date and of the current time are compared.
				// Example: a post at 10:00 with a +3h offset is shifted to 13:00. If the device
				// clock reads 10:xx, the row shows "10:00AM"; otherwise it shows "1:00PM".
				if (deviceDate.getHours() == postDate.getHours()) // on the same hour as
															// the device time
				{
					dateText = DateFormat.format("h:mmaa", postDate).toString();
				} else {
					dateText = DateFormat.format("h:mmaa", shiftedDate).toString();
				}

			} else {

				// Messages from other days show only the shifted date.
				dateText = DateFormat.format("dd/MM/yy", shiftedDate).toString();
			}
			return dateText;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			return super.getView(position, convertView, parent);

		}

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// id and args are ignored, since this activity uses a single loader.
		return new InboxCursorLoader(this, MelrerelManager.getHelper());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		// The cursor may be null when the query failed; the adapter then shows no rows and no
		// count is sent.
		mAdapter.swapCursor(cursor);
		// The loader's count may have gone out before onResume registered the receiver: resend it.
		if (cursor != null)
			sendBroadcast(new Intent("MELREREL_INBOX_STATUS").putExtra("count", cursor.getCount()));
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Clearing the cursor keeps the adapter from using one the loader is about to drop.
		mAdapter.swapCursor(null);
	}

	/**
	 * Runs its query on the loader's background thread and returns the raw Android cursor behind
	 * an ORMLite compiled statement.
	 */
	public static final class InboxCursorLoader extends SimpleCursorLoader {

		private DatabaseHelper mHelper;

		public InboxCursorLoader(Context context, DatabaseHelper helper) {
			super(context);
			mHelper = helper;

		}

		@Override
		public Cursor loadInBackground() {
			Cursor cursor = null;

			QueryBuilder<Message, Long> queryBuilder = mHelper.getMessageDao()
					.queryBuilder();

			// current time shifted by the stored server/device time difference
			long diff = MelrerelManager.getSharedPreferences().getLong(
					"SERVER_DEVICE_TIME_DIFF", 0L);
			Date serverNow = new Date();
			if (diff != 0L) {
				serverNow = new Date(serverNow.getTime() + diff);
			}

			try {

				// Rows flagged deleted are filtered out in the query rather than removed from the
				// table.
				queryBuilder.where().ne("deleted", true);

				// false means descending order, so the newest post_date comes first.
				queryBuilder.orderBy("post_date", false);

				try {
					PreparedQuery<Message> query = queryBuilder.prepare();

					// The statement is compiled on the read-only connection. The cast below only
					// works because the connection source yields Android statements.
					CompiledStatement cs = query.compile(mHelper
							.getConnectionSource().getReadOnlyConnection(),
							StatementBuilder.StatementType.SELECT);

					cursor = ((AndroidCompiledStatement) cs).getCursor();
					// This broadcast leaves a background thread and may go out while no receiver
					// is registered, which is why onLoadFinished and onResume send the count
					// again.
					Intent statusIntent = new Intent("MELREREL_INBOX_STATUS");
					statusIntent.putExtra("count", cursor.getCount());
					MelrerelManager.getContext().sendBroadcast(statusIntent);

				} catch (SQLException e) {
					Utils.DebugException(e);
				}

			} catch (SQLException e) {
				Utils.Debug("Inbox messages query problem - bad SQL query");
				Utils.DebugException(e);

			}

			// Null when either SQL step fails.
			return cursor;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered on every resume and unregistered in onPause, so the receivers only act while
		// the screen is in the foreground.
		registerReceiver(inboxUpdateReceiver, new IntentFilter(
				"MELREREL_INBOX_UPDATE"));
		registerReceiver(inboxStatusReceiver, new IntentFilter("MELREREL_INBOX_STATUS"));
		// Resends the current count so the empty-inbox view matches the data after returning to
		// the screen.
		if(mAdapter != null && mAdapter.getCursor() != null){
			Intent statusIntent = new Intent("MELREREL_INBOX_STATUS");
			statusIntent.putExtra("count", mAdapter.getCursor().getCount());
			MelrerelManager.getContext().sendBroadcast(statusIntent);
		}
		
	}

	private BroadcastReceiver inboxUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			try {
				// Drops the current loader and runs the query again; the new cursor arrives
				// through onLoadFinished.
				getSupportLoaderManager().restartLoader(0, null, Inbox.this);

			} catch (Exception e) {
				Utils.DebugException(e);
			}

		}
	};

	private BroadcastReceiver inboxStatusReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				Bundle extras = intent.getExtras();
				// A missing count reads as 0, which shows the empty view. A missing extras bundle
				// throws and is caught below.
				int count = extras.getInt("count");
				RelativeLayout emptyInboxView = (RelativeLayout) findViewById(MelrerelManager
						.getResourceId("empty_inbox"));
				if(emptyInboxView != null)
				{
					// The empty view is shown only for a count of 0 and hidden for any positive
					// count; each change is made only when the visibility actually differs.
					if (count == 0 && emptyInboxView.getVisibility() != View.VISIBLE){
						emptyInboxView.setVisibility(View.VISIBLE);
					}
					else if(count > 0 && emptyInboxView.getVisibility() != View.GONE)
							emptyInboxView.setVisibility(View.GONE);
					
				}
					
			} catch (Exception e) {
				Utils.DebugException(e);
			}
		}
	};

	@Override
	public void onPause() {
		super.onPause();
		// Both receivers are registered in onResume, so unregistering them here keeps each pair
		// balanced.
		this.unregisterReceiver(inboxUpdateReceiver);
		this.unregisterReceiver(inboxStatusReceiver);
	}


	@Override
	public void onBackPressed() {
		// Back goes through close, so back navigation follows the same relaunch rules as the close
		// action.
		close(null);
	}

	/**
	 * The View argument is never read, so callers may pass null, as onBackPressed does.
	 */
	public void close(View view) {
		Intent intent;

		// In this mode, closing launches the named package's launcher activity when that package is
		// installed.
		if (MelrerelManager.isAirVersion) {
			Utils.Debug("Inbox: closing, openedFromNotification is  " + mOpenedFromNotification);
			intent = new Intent(Intent.ACTION_MAIN);
			PackageManager packageManager = getPackageManager();
			intent = packageManager.getLaunchIntentForPackage("air.MelrerelANEDemo");
			// getLaunchIntentForPackage returns null when that package is not installed, and the
			// inbox then just finishes.
			if (intent != null) {
				intent.addCategory(Intent.CATEGORY_LAUNCHER);		
				startActivity(intent);	
			}
			finish();
		} else {
			Utils.Debug("Inbox: closing, openedFromNotification is  "
					+ mOpenedFromNotification);
			// The default activity is started only when the inbox was opened from a notification
			// and a class name is configured; otherwise closing just finishes.
			if (mOpenedFromNotification && (Configuration.GetAppDefaultActivityClass() != null)) {
				Utils.Debug("Inbox: openning activity class "
						+ Configuration.GetAppDefaultActivityClass());

				Intent backIntent = new Intent();
				backIntent.setClassName(this,
						Configuration.GetAppDefaultActivityClass());
				startActivity(backIntent);
			}
			finish();
		}
	}

	private void hideDeleteButton() {
		// Acts only while the button is visible; otherwise positionOfDeleteButton and the pressed
		// flag are left unchanged.
		if (deleteButton != null && deleteButton.getVisibility() == View.VISIBLE) {
			deleteButton.setVisibility(View.GONE);
			positionOfDeleteButton = -1;
			setDeleteButtonPressed(false);
		}

	}

	public boolean isDeleteButtonPressed() {
		return deleteButtonPressed;
	}

	public void setDeleteButtonPressed(boolean deleteButtonPressed) {
		this.deleteButtonPressed = deleteButtonPressed;
	}
}
