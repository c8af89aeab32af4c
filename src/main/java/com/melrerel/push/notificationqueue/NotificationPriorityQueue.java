package com.melrerel.push.notificationqueue;

import android.app.NotificationManager;
import android.content.Context;

import com.melrerel.MelrerelManager;
import com.melrerel.utils.Utils;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Keeps the ids of the notifications on show when the app configuration caps them
 * (display_last, MelrerelManager.getNumOfPushNotificationsToDisplay()). The oldest id is at the
 * bottom (head) of the queue and is the one removed to make room for a new one.
 */
public class NotificationPriorityQueue {

	/**
	 * Created lazily under the class lock, so concurrent first calls share one instance.
	 */
	private static NotificationPriorityQueue instance;

	private final LinkedList<Long> notificationQueue = new LinkedList<Long>();

	private NotificationPriorityQueue() {
	}

	public static synchronized NotificationPriorityQueue getInstance() {
		if (instance == null) {
			instance = new NotificationPriorityQueue();
		}
		return instance;
	}

	/**
	 * Returns the live list, not a copy, so changes made through it bypass this object's lock.
	 */
	public synchronized Queue<Long> getNotificationQueue() {
		return notificationQueue;
	}

	/**
	 * Full when it holds display_last ids or more. Without a cap (-1) it is never full.
	 */
	public synchronized boolean isNotificationQueueFull() {
		long displayLast = MelrerelManager.getNumOfPushNotificationsToDisplay();
		// The int size is compared with a long cap. A cap of 0 makes the queue count as full even
		// when it is empty.
		return displayLast != -1 && notificationQueue.size() >= displayLast;
	}

	public synchronized void addNotificationToQueue(long notificationId) {
		notificationQueue.add(notificationId);
	}

	/**
	 * Takes the oldest id off the queue and cancels its notification.
	 */
	public synchronized void removeBottomOfQueue(NotificationManager notificationManager) {
		// poll returns null on an empty queue, so this is then a no-op.
		Long oldest = notificationQueue.poll();
		if (oldest != null) {
			Utils.Debug("NotificationPriorityQueue removing notification " + oldest);
			// The long id is narrowed to int, keeping the low 32 bits: id 4294967297 cancels
			// notification 1.
			notificationManager.cancel((int) oldest.longValue());
		}
	}

	/**
	 * Drops the id from the queue and cancels its notification. A null manager is taken from
	 * MelrerelManager's context.
	 */
	public synchronized void removeMessageFromNotificationManager(
			NotificationManager notificationManager, long notificationId) {
		// Boxing picks remove(Object), by value rather than by index. Only the first equal id
		// goes, and an absent id leaves the queue unchanged.
		notificationQueue.remove(Long.valueOf(notificationId));
		if (notificationManager == null && MelrerelManager.getContext() != null) {
			notificationManager = (NotificationManager) MelrerelManager.getContext()
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		if (notificationManager != null) {
			notificationManager.cancel((int) notificationId);
		}
	}
}
