package com.melrerel.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import com.melrerel.MelrerelManager;

import java.text.DateFormat;
import java.util.Date;

/**
 * A ListView that is pulled down at its top and released to refresh.
 * 
 * The header (layout ptr_header) is not a list row: it is not added with addHeaderView, so
 * position N of a click or long click is still row N of the adapter's cursor (Inbox.openInboxItem
 * relies on it). The list makes room for the header by its own top padding and draws the header
 * in that room itself. The gesture is read in onTouchEvent, so the OnTouchListener and
 * OnScrollListener that Inbox sets are left to it.
 */
public class PullToRefreshListView extends ListView {

	/**
	 * The three states index the texts array in updateHeader, so they must stay 0, 1 and 2 in that
	 * order.
	 */
	private static final int PULL_TO_REFRESH = 0;
	private static final int RELEASE_TO_REFRESH = 1;
	private static final int REFRESHING = 2;

	/** The finger moves twice as far as the list. */
	private static final int PULL_RESISTANCE = 2;

	private OnRefreshListener mOnRefreshListener;
	private int mState = PULL_TO_REFRESH;

	private View mHeader;
	private TextView mHeaderText;
	private TextView mLastUpdatedText;
	private View mHeaderImage;
	private View mHeaderSpinner;
	private int mHeaderHeight;

	/**
	 * The top padding the list was given; header room is always added to it and never replaces it.
	 */
	private final int mOrigPaddingTop;
	private final int mTouchSlop;
	private float mDownY;
	private boolean mPulling = false;

	public interface OnRefreshListener {
		void onRefresh();
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Read in the constructor, before any setHeaderRoom call can change the padding.
		mOrigPaddingTop = getPaddingTop();
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		// Without a ptr_header layout the list still pulls and refreshes, but draws nothing, and
		// threshold() falls back to 60 dp.
		int layoutId = resId("ptr_header", "layout");
		if (layoutId != 0) {
			// Inflated with no parent and never attached, so measureHeader lays it out by hand.
			mHeader = LayoutInflater.from(context).inflate(layoutId, null);
			mHeaderText = (TextView) mHeader.findViewById(resId("ptr_id_text", "id"));
			mLastUpdatedText = (TextView) mHeader.findViewById(resId("ptr_id_last_updated", "id"));
			mHeaderImage = mHeader.findViewById(resId("ptr_id_image", "id"));
			mHeaderSpinner = mHeader.findViewById(resId("ptr_id_spinner", "id"));
			if (mLastUpdatedText != null) {
				mLastUpdatedText.setVisibility(View.GONE);
			}
			updateHeader();
		}
	}

	/**
	 * Looks the name up as it is in the app package, then through the SDK's lookup, which also
	 * tries its melrerel_custom_/melrerel_default_ prefixed variants.
	 */
	private int resId(String name, String type) {
		// getIdentifier gives 0 for an unknown name, and 0 means "none" everywhere in this class.
		int id = getResources().getIdentifier(name, type, getContext().getPackageName());
		if (id == 0 && MelrerelManager.getContext() != null) {
			Integer sdkId = MelrerelManager.getResourceId(name);
			if (sdkId != null) {
				id = sdkId;
			}
		}
		return id;
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	public boolean isRefreshing() {
		return mState == REFRESHING;
	}

	/**
	 * Hides the header and shows the time of this refresh in it.
	 */
	public void onRefreshComplete() {
		if (mLastUpdatedText != null) {
			String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date());
			int labelId = resId("ptr_last_updated", "string");
			String label = labelId != 0 ? getResources().getString(labelId) : "";
			// A label with a format specifier takes the time inside it; any other label gets it
			// after a space. With no label the text is " " plus the time.
			mLastUpdatedText.setText(label.contains("%") ? String.format(label, time)
					: label + " " + time);
			mLastUpdatedText.setVisibility(View.VISIBLE);
		}
		// The state is reset before the room closes, so the next pull starts from PULL_TO_REFRESH.
		mState = PULL_TO_REFRESH;
		updateHeader();
		setHeaderRoom(0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// With the pointer index masked off, a second finger's ACTION_POINTER_DOWN or UP matches
		// no case and goes straight to the list.
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mPulling = false;
			break;

		case MotionEvent.ACTION_MOVE:
			// While a refresh runs, moves go to the list as ordinary scrolls.
			if (mState == REFRESHING) {
				break;
			}
			if (!mPulling) {
				// The pull starts from where the list first stood at its top.
				if (!isAtTop() || ev.getY() < mDownY) {
					// Moving the anchor here makes a list scrolled back to its top start the pull
					// from that point, not from the first touch.
					mDownY = ev.getY();
				} else if (ev.getY() - mDownY > mTouchSlop) {
					mPulling = true;
					// The list drops this gesture, so it is no click, long click or scroll.
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					// Only the superclass sees the cancel; mPulling and mState are left as they
					// are.
					super.onTouchEvent(cancel);
					cancel.recycle();
				}
			}
			if (mPulling) {
				// The int cast comes before the division, so a finger 131 px below the anchor
				// gives a pull of 65. A finger above the anchor gives 0.
				int pull = Math.max(0, (int) (ev.getY() - mDownY) / PULL_RESISTANCE);
				setHeaderRoom(pull);
				// The pull must pass the threshold; a pull equal to it still springs back.
				setState(pull > threshold() ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
				// Consuming the move keeps the rows from scrolling under the pull.
				return true;
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mPulling) {
				mPulling = false;
				// A cancel, or a release below the threshold, closes the header without
				// refreshing.
				if (ev.getAction() == MotionEvent.ACTION_UP && mState == RELEASE_TO_REFRESH) {
					setState(REFRESHING);
					// The header stays open at its full height until onRefreshComplete.
					setHeaderRoom(mHeaderHeight);
					if (mOnRefreshListener != null) {
						// The state is already REFRESHING here, so isRefreshing() is true inside
						// the listener.
						mOnRefreshListener.onRefresh();
					}
				} else {
					setState(PULL_TO_REFRESH);
					setHeaderRoom(0);
				}
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private boolean isAtTop() {
		// The first row's top is compared with the current padding, which includes any header
		// room.
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	/** The pull past which a release refreshes: the header's height, 60 dp without one. */
	private int threshold() {
		if (mHeaderHeight > 0) {
			return mHeaderHeight;
		}
		// For example, a density of 2.0 gives 120 px.
		return (int) (60 * getResources().getDisplayMetrics().density);
	}

	/** Moves the rows down by room pixels, the height the header is shown at. */
	private void setHeaderRoom(int room) {
		setPadding(getPaddingLeft(), mOrigPaddingTop + room, getPaddingRight(),
				getPaddingBottom());
		invalidate();
	}

	private void setState(int state) {
		if (mState != state) {
			mState = state;
			updateHeader();
		}
	}

	private void updateHeader() {
		if (mHeader == null) {
			return;
		}
		String[] texts = { "ptr_pull_to_refresh", "ptr_release_to_refresh", "ptr_refreshing" };
		int textId = resId(texts[mState], "string");
		if (mHeaderText != null && textId != 0) {
			mHeaderText.setText(textId);
		}
		if (mHeaderImage != null) {
			mHeaderImage.setVisibility(mState == REFRESHING ? View.GONE : View.VISIBLE);
			// The arrow points the other way once a release would refresh.
			mHeaderImage.setRotation(mState == RELEASE_TO_REFRESH ? 180 : 0);
		}
		if (mHeaderSpinner != null) {
			mHeaderSpinner.setVisibility(mState == REFRESHING ? View.VISIBLE : View.GONE);
		}
		// The header has no parent to lay it out again, so it is measured here.
		measureHeader();
		invalidate();
	}

	private void measureHeader() {
		// Before the first layout the width is 0. mHeaderHeight then stays 0, and threshold() uses
		// 60 dp.
		if (mHeader == null || getWidth() == 0) {
			return;
		}
		// The header gets the list's exact width, and its height wraps its content.
		mHeader.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeaderHeight = mHeader.getMeasuredHeight();
		// The header is laid out at the origin, and dispatchDraw moves it into place.
		mHeader.layout(0, 0, getWidth(), mHeaderHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// A change in bounds can re-wrap the header text, so its height is taken again.
		if (changed) {
			measureHeader();
		}
	}

	/**
	 * Draws the header in the room above the first row, its bottom on the row's top.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// The room is the padding added above the original padding, and it is 0 while the header
		// is closed.
		int room = getPaddingTop() - mOrigPaddingTop;
		if (mHeader != null && room > 0) {
			canvas.save();
			canvas.clipRect(0, mOrigPaddingTop, getWidth(), mOrigPaddingTop + room);
			// With original padding 0, room 40 and a 100 px header, this translates by -60, so
			// only the header's bottom 40 px show inside the clip.
			canvas.translate(0, mOrigPaddingTop + room - mHeaderHeight);
			mHeader.draw(canvas);
			canvas.restore();
		}
	}
}
