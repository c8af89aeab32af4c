package com.melrerel.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Checks off the UI thread that a TCP connection to host:port can be opened, then calls back on
 * the UI thread.
 */
public class ReachabilityTest extends AsyncTask<Void, Void, Boolean> {

	/** Connect timeout in milliseconds. */
	private static final int TIMEOUT = 5000;

	private final String mHost;
	private final int mPort;
	private final Callback mCallback;

	public interface Callback {
		boolean onReachabilityTestPassed();

		boolean onReachabilityTestFailed();
	}

	public ReachabilityTest(Context context, String host, int port, Callback callback) {
		mHost = host;
		mPort = port;
		mCallback = callback;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		Socket socket = new Socket();
		try {
			// The hostname is resolved before the timed connect, so DNS time is not bounded by
			// TIMEOUT. A port outside 0–65535 throws IllegalArgumentException, which is not caught
			// here.
			socket.connect(new InetSocketAddress(mHost, mPort), TIMEOUT);
			// The connection only proves reachability and is closed at once in finally.
			return true;
		} catch (IOException e) {
			Utils.Debug("ReachabilityTest cannot reach " + mHost + ":" + mPort);
			return false;
		} finally {
			try {
				// A failure to close is ignored and does not change the result.
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	@Override
	protected void onPostExecute(Boolean reachable) {
		// Runs on the UI thread. The callbacks' boolean return values are ignored.
		if (reachable) {
			mCallback.onReachabilityTestPassed();
		} else {
			mCallback.onReachabilityTestFailed();
		}
	}
}
