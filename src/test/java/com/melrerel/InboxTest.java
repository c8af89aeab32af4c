/*
 * Tests the inbox end to end against the local back end: a sync stores messages in the local
 * database and broadcasts MELREREL_INBOX_UPDATE, and the Inbox, InboxMessage, Feedback, MoreApps,
 * example and APIUI screens are built with Robolectric and checked through their views, started
 * intents and logs. Screens are opened the way an app opens them, by calling the SDK and then
 * building the activity from the next started intent. addNewestMessage makes each new message
 * newer than every stored one in both id and post date, so that incremental syncs pick it up.
 */
package com.melrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrerel.activities.Feedback;
import com.melrerel.activities.Inbox;
import com.melrerel.activities.InboxMessage;
import com.melrerel.activities.MelrerelExampleActivity;
import com.melrerel.activities.MoreApps;
import com.melrerel.example.APIUI;
import com.melrerel.inbox.Message;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;
import java.util.TimeZone;

public class InboxTest extends SdkHost {

	/**
	 * Static, so it keeps counting across the class's tests, and each added message gets a later
	 * day of January 2030 than the one before it: 01, 02, 03 and so on.
	 */
	private static int added;

	@Test
	public void syncStoresNewMessagesBroadcastsAndLaterFetchesOnlyNewerOnes() throws Exception {
		initialise();
		syncInbox();
		int stored = Melrerel.getUnreadMessages();
		// The back end starts with at least three messages, and the broadcast's count equals the
		// number just stored.
		assertTrue(stored >= 3);
		assertEquals(stored, lastInboxUpdate().getIntExtra("numberOfMessage", -1));
		assertEquals("Offer", Melrerel.getMessageByID(3).getTitle());

		long newest = addNewestMessage("Fresh");
		syncInbox();
		// The second sync fetches only the one newer message, so the broadcast reports 1 rather
		// than the total.
		assertEquals(1, lastInboxUpdate().getIntExtra("numberOfMessage", -1));
		assertEquals(stored + 1, Melrerel.getUnreadMessages());
		assertEquals(0, Melrerel.getReadMessages());
		assertEquals(newest, Melrerel.getMessageByID(newest).getId());
		assertNull("the app is not licensed for a custom inbox", Melrerel.getInboxMessages());
	}

	@Test
	public void resyncKeepsReadMessagesReadAndNothingNewerSendsNoUpdate() throws Exception {
		initialise();
		syncInbox();
		Message read = Melrerel.getMessageByID(1);
		read.setRead(true);
		MelrerelManager.getHelper().getMessageDao().update(read);
		int updates = inboxUpdates();

		syncInbox();
		// A sync that finds nothing newer sends no further inbox update broadcast.
		assertEquals(updates, inboxUpdates());
		int before = messagesUpdated;
		new com.melrerel.inbox.Update().execute("0"); // the whole inbox again, same post dates
		waitUntil(() -> messagesUpdated > before);
		// Fetching the whole inbox again with unchanged post dates must not clear the read flag
		// set above.
		assertTrue(Melrerel.getMessageByID(1).isRead());
		assertEquals(1, Melrerel.getReadMessages());
	}

	@Test
	public void inboxScreenShowsTitleAndButtonsNewestFirstAndRefreshesOnPull() throws Exception {
		initialise();
		syncInbox();
		int stored = Melrerel.getUnreadMessages();
		ListView list = openInbox(stored);
		Activity inbox = (Activity) list.getContext();
		assertEquals("Stand-in Inbox", ((TextView) view(inbox, "inbox_title")).getText().toString());
		assertEquals(View.VISIBLE, view(inbox, "feedback_button").getVisibility());
		assertEquals(View.VISIBLE, view(inbox, "moreapps_button").getVisibility());
		for (int i = 1; i < stored; i++) {
			// Rows run newest first: no row's post date is after the post date of the row above
			// it, and equal dates pass.
			assertFalse(postDate(list, i).after(postDate(list, i - 1)));
		}

		long newest = addNewestMessage("Pulled");
		pull(list);
		waitUntil(() -> list.getAdapter().getCount() == stored + 1);
		// The pulled message becomes row 0.
		assertEquals(newest, list.getAdapter().getItemId(0));
	}

	@Test
	public void emptyInboxShowsTheEmptyViewUntilAPullBringsAMessage() throws Exception {
		initialise();
		syncInbox();
		// Deletes every stored message through the API so that the inbox opens empty.
		for (Message message : MelrerelManager.getHelper().getMessageDao().queryForAll()) {
			Melrerel.deleteMessage(message.getId());
		}
		assertEquals(0, Melrerel.getUnreadMessages() + Melrerel.getReadMessages());
		ListView list = openInbox(0);
		View empty = view((Activity) list.getContext(), "empty_inbox");
		waitUntil(() -> empty.getVisibility() == View.VISIBLE);

		addNewestMessage("First");
		pull(list);
		// The empty view must hide again once the refreshed list holds the one new row.
		waitUntil(() -> empty.getVisibility() == View.GONE && list.getAdapter().getCount() == 1);
	}

	@Test
	public void inboxHidesFeedbackAndMoreAppsWhenTheConfigurationDisablesThem() {
		initialise();
		MelrerelManager.setConfiguration("feedback", false);
		MelrerelManager.setConfiguration("moreApps", false);
		// Passing -1 skips the wait for rows, since only the buttons are checked.
		Activity inbox = (Activity) openInbox(-1).getContext();
		// With both features off, the whole button bar is gone, not only its two buttons.
		assertEquals(View.GONE, view(inbox, "inbox_buttons").getVisibility());
		assertEquals(View.GONE, view(inbox, "feedback_button").getVisibility());
		assertEquals(View.GONE, view(inbox, "moreapps_button").getVisibility());
	}

	@Test
	public void messageScreenLoadsThePageReportsTheOpenAndMarksItRead() throws Exception {
		initialise();
		syncInbox();
		Message message = Melrerel.getMessageByID(2);
		int unread = Melrerel.getUnreadMessages();
		Melrerel.openMelrerelMessage(message);
		InboxMessage screen = start(InboxMessage.class);
		// without a new message the screen waits its inbox timeout (1 s) before it opens the message
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitUntil(() -> Melrerel.getUnreadMessages() == unread - 1);
		// The web view loads the message's own link, and the back end's read list starts with id
		// 2.
		assertEquals(message.getLink(), shadowOf((WebView) view(screen, "inbox_message_webview")).getLastLoadedUrl());
		assertEquals(2, device().getJSONArray("read").getLong(0));
	}

	@Test
	public void aPushedMessageNotYetStoredIsAwaitedOffTheMainThreadThenShownAsAnError() {
		initialise();
		syncInbox();
		// Opens an id that no synced message has, as if from a notification that carries a
		// message.
		Intent open = new Intent(activity, InboxMessage.class).putExtra("messageId", 9999L)
				.putExtra("hasMessage", true).putExtra("OPENED_FROM_NOTIFICATION", true);
		InboxMessage screen = Robolectric.buildActivity(InboxMessage.class, open).setup().get();
		long start = System.nanoTime();
		// the inbox timeout's broadcast reaches the screen's receiver on the main thread
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Half a second of real time bounds the main-thread work, so the wait for the missing
		// message must not hold up the looper for the whole timeout.
		assertTrue(System.nanoTime() - start < 500_000_000L);
		// After the timeout the screen shows its error view.
		waitUntil(() -> view(screen, "inbox_message_error_message").getVisibility() == View.VISIBLE);
	}

	@Test
	public void rowDatesTakeTheOffsetTheZoneHadThatDay() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			initialise();
			syncInbox();
			// 04:30 in January, standard time: five hours back is the day before
			long id = Long.parseLong(MelrerelManager.getLastMessageID_V3()) + 1;
			backEnd.addMessage(new JSONObject().put("id", id).put("title", "Winter").put("description", "Winter")
					.put("postDate", "2024-01-10T04:30:00").put("link", "http://" + backEnd.address() + "/page/" + id));
			syncInbox();
			ListView list = openInbox(Melrerel.getUnreadMessages());
			View row = null;
			for (int i = 0; i < list.getChildCount(); i++) {
				// Only visible positions have row views, so child index i matches position
				// first-visible + i; the loop keeps the row whose item id is the Winter message.
				row = list.getItemIdAtPosition(list.getFirstVisiblePosition() + i) == id ? list.getChildAt(i) : row;
			}
			assertEquals("09/01/24", ((TextView) row.findViewById(MelrerelManager.getResourceId("inbox_message_date"))).getText());
		} finally {
			// The default zone is shared by the whole JVM, so it is put back even when an
			// assertion fails.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void tappingRowNOpensRowNsMessage() {
		initialise();
		syncInbox();
		ListView list = openInbox(Melrerel.getUnreadMessages());
		// Clicking position 1 must open adapter item 1, which holds only while the pull header
		// takes no list position.
		shadowOf(list).performItemClick(1);
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(InboxMessage.class.getName(), opened.getComponent().getClassName());
		assertEquals(list.getAdapter().getItemId(1), opened.getLongExtra("messageId", -1));
	}

	@Test
	public void deleteByLongPressAndByApiRemovesTheMessageFromListAndCounts() throws Exception {
		initialise();
		syncInbox();
		int stored = Melrerel.getUnreadMessages();
		ListView list = openInbox(stored);
		long second = list.getAdapter().getItemId(1);
		View row = list.getChildAt(1);
		// Calls the listener directly with the row view, position and id that a real long press
		// would pass, which shows that row's delete button.
		list.getOnItemLongClickListener().onItemLongClick(list, row, 1, second);
		View delete = row.findViewById(MelrerelManager.getResourceId("delete_button"));
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		waitUntil(() -> list.getAdapter().getCount() == stored - 1);
		// The deleted message stays in the database marked deleted, while the list drops it.
		assertTrue(Melrerel.getMessageByID(second).isDeleted());

		long first = list.getAdapter().getItemId(0);
		// A delete through the API must also reach the open list, which reloads without the
		// message.
		Melrerel.deleteMessage(first);
		waitUntil(() -> list.getAdapter().getCount() == stored - 2);
		for (int i = 0; i < stored - 2; i++) {
			assertFalse(list.getAdapter().getItemId(i) == first || list.getAdapter().getItemId(i) == second);
		}
		// Deleted messages count as neither unread nor read.
		assertEquals(stored - 2, Melrerel.getUnreadMessages());
		assertEquals(0, Melrerel.getReadMessages());
	}

	@Test
	public void aDeleteButtonScrolledOffTheBottomIsHidden() throws Exception {
		initialise();
		syncInbox();
		// Twelve more messages, each synced in turn, make the list taller than the screen so that
		// it scrolls.
		for (int i = 0; i < 12; i++) {
			addNewestMessage("Row " + i);
			syncInbox();
		}
		int stored = Melrerel.getUnreadMessages();
		ListView list = openInbox(stored);
		list.setSelection(stored - 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		int last = list.getLastVisiblePosition();
		// The last row is on screen only after scrolling, so the first visible position is no
		// longer 0.
		assertTrue(list.getFirstVisiblePosition() > 0 && last == stored - 1);
		View row = list.getChildAt(last - list.getFirstVisiblePosition());
		list.getOnItemLongClickListener().onItemLongClick(list, row, last, list.getItemIdAtPosition(last));
		View delete = row.findViewById(MelrerelManager.getResourceId("delete_button"));
		assertEquals(View.VISIBLE, delete.getVisibility());

		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(list.getLastVisiblePosition() < last);
		assertEquals(View.GONE, delete.getVisibility());
	}

	@Test
	public void feedbackAndMoreAppsScreensLoadTheirPagesFromTheBackEnd() {
		initialise();
		Activity inbox = (Activity) openInbox(-1).getContext();
		view(inbox, "feedback_button").performClick();
		Feedback feedback = start(Feedback.class);
		// The feedback URL carries the app id and the device key from registration.
		assertEquals("http://" + backEnd.address() + "/AppBoxWebClient/feedback/feedback.aspx?appID=4242&key="
				+ deviceKey, shadowOf((WebView) view(feedback, "feedback_webview")).getLastLoadedUrl());
		view(inbox, "moreapps_button").performClick();
		MoreApps moreApps = start(MoreApps.class);
		assertEquals("http://" + backEnd.address() + "/MoreApps/4242",
				shadowOf((WebView) view(moreApps, "moreapps_webview")).getLastLoadedUrl());
	}

	@Test
	public void exampleActivityOpensTheInboxAndShowsTheUnreadCountOnItsBadge() throws Exception {
		initialise();
		syncInbox();
		// The extras give the example activity its layout and the ids of its inbox button and
		// badge views, taken from the app's R class.
		Intent intent = new Intent(activity, MelrerelExampleActivity.class)
				.putExtra("layoutID", R.layout.melrerel_default_custom_view)
				.putExtra("openInbox", R.id.openInbox)
				.putExtra("redBadgeImage", R.id.redBadgeImage)
				.putExtra("redBadgeTextView", R.id.redBadgeTextView);
		ActivityController<MelrerelExampleActivity> controller = Robolectric.buildActivity(MelrerelExampleActivity.class, intent).setup();
		MelrerelExampleActivity example = controller.get();
		// setup alone starts the Inbox, without any click.
		assertEquals(Inbox.class.getName(),
				shadowOf(example).getNextStartedActivity().getComponent().getClassName());
		TextView badge = example.findViewById(R.id.redBadgeTextView);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals(String.valueOf(Melrerel.getUnreadMessages()), badge.getText().toString());

		// once the activity is gone, its 5 s inbox refresh stops
		controller.pause().stop().destroy();
		addNewestMessage("After");
		int unread = Melrerel.getUnreadMessages();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		settle();
		// No sync ran after destroy, so the count is unchanged even though the back end now has a
		// new message.
		assertEquals(unread, Melrerel.getUnreadMessages());
	}

	@Test
	public void apiuiButtonsDoWhatTheirLogsSay() throws Exception {
		initialise();
		APIUI ui = Robolectric.buildActivity(APIUI.class).setup().get();
		// The first child of the content view holds the buttons, and the first three are pressed
		// in order.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) ui.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < 3; i++) {
			buttons.getChildAt(i).performClick();
		}
		// The calls finish off the UI thread, so the test waits for these two log lines before it
		// checks the rest.
		waitUntil(() -> logged("Add suppose to return false -") && logged("getNumProductPurchased:"));
		assertTrue(logged("Are they the same ? true") && logged("Remove properly ? true"));
		assertEquals("", device().getString("alias"));
		assertTrue(logged("Tags of device:[news]") && logged("Tags of device after removing them:[]"));
		assertTrue(logged("getNumProductPurchased:42") && logged("getInAppPayment:3.4"));
	}

	/** Opens the inbox as an app does and waits for its list to hold count rows (-1: any). */
	private ListView openInbox(int count) {
		Melrerel.ShowInbox();
		Inbox inbox = start(Inbox.class);
		ListView list = (ListView) view(inbox, "inbox_list");
		if (count >= 0) {
			waitUntil(() -> list.getAdapter().getCount() == count);
			// populateItems lays out the rows so that getChildAt returns row views.
			shadowOf(list).populateItems();
		}
		return list;
	}

	private static <T extends Activity> T start(Class<T> type) {
		// Takes the intent the SDK call just started and fails unless it targets the expected
		// screen.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static View view(Activity activity, String name) {
		return activity.findViewById(MelrerelManager.getResourceId(name));
	}

	private static java.util.Date postDate(ListView list, int row) {
		return Melrerel.getMessageByID(list.getAdapter().getItemId(row)).getPostDate();
	}

	/** A finger pulls the list down from its top and lets go. */
	private static void pull(View list) {
		// Down at y 5, moves to y 400 and y 800, then up at 800: at a pull resistance of 2 the
		// pull is (800 - 5) / 2 = 397 px, which the tests rely on being past the refresh
		// threshold, so the release starts a refresh.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 5, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 400, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 800, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 50, 800, 0));
	}

	/** Adds to the back end a message above every id and post date the device has. */
	private long addNewestMessage(String title) throws Exception {
		// Takes the id after the newest stored one, so an incremental sync that asks only for
		// newer messages fetches it.
		long id = Long.parseLong(MelrerelManager.getLastMessageID_V3()) + 1;
		backEnd.addMessage(new JSONObject().put("id", id).put("title", title).put("description", title)
				.put("postDate", String.format("2030-01-%02dT10:00:00", ++added))
				.put("link", "http://" + backEnd.address() + "/page/" + id));
		return id;
	}

	private static int inboxUpdates() {
		// Counts the inbox update broadcasts the application has sent so far.
		int count = 0;
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			count += "MELREREL_INBOX_UPDATE".equals(sent.getAction()) ? 1 : 0;
		}
		return count;
	}

	private static Intent lastInboxUpdate() {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Searches from the end, so the extras read are those of the most recent update.
		for (int i = sent.size() - 1; i >= 0; i--) {
			if ("MELREREL_INBOX_UPDATE".equals(sent.get(i).getAction())) {
				return sent.get(i);
			}
		}
		throw new AssertionError("no inbox update sent");
	}

	private static boolean logged(String text) {
		// True when any log line recorded so far contains the text.
		return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(text));
	}
}
