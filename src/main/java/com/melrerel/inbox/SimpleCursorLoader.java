package com.melrerel.inbox;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * A loader of a Cursor made by the subclass's loadInBackground, without a ContentProvider. It
 * keeps the last delivered cursor and closes the one it replaces.
 */
public abstract class SimpleCursorLoader extends AsyncTaskLoader<Cursor> {

	private Cursor mCursor;

	public SimpleCursorLoader(Context context) {
		super(context);
	}

	/* Runs on a worker thread */
	@Override
	public abstract Cursor loadInBackground();

	/* Runs on the UI thread */
	@Override
	public void deliverResult(Cursor cursor) {
		if (isReset()) {
			// A result arriving after reset is not wanted.
			if (cursor != null) {
				cursor.close();
			}
			return;
		}
		Cursor oldCursor = mCursor;
		mCursor = cursor;

		// While the loader is stopped, the cursor is kept in mCursor but not delivered;
		// onStartLoading delivers it later.
		if (isStarted()) {
			super.deliverResult(cursor);
		}

		// The old cursor is closed only after the new one has been delivered, so the consumer
		// swaps first. The identity check stops onStartLoading's redelivery of mCursor from
		// closing the cursor it just handed out.
		if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
			oldCursor.close();
		}
	}

	/**
	 * Delivers the cached cursor at once if there is one, then always loads anew: the loader has
	 * no content observer, so it cannot tell whether the data changed.
	 */
	@Override
	protected void onStartLoading() {
		if (mCursor != null) {
			deliverResult(mCursor);
		}
		forceLoad();
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onCanceled(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	@Override
	protected void onReset() {
		super.onReset();

		// A load still running is cancelled; its cursor then arrives through onCanceled, which
		// closes it.
		onStopLoading();

		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}
		mCursor = null;
	}
}
