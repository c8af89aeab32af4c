package com.melrerel.connection;

import com.melrerel.MelrerelManager;
import com.melrerel.utils.RandomString;
import com.melrerel.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import org.apache.commons.codec.binary.Hex;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JSONServerClient {

	protected HttpClient mClient = null;

	public JSONServerClient() {

		HttpParams my_httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(my_httpParams,
				MelrerelManager.getConnectionTimeout());
		HttpConnectionParams.setSoTimeout(my_httpParams,
				MelrerelManager.getConnectionTimeout());
		mClient = new DefaultHttpClient(my_httpParams);
	}

	/**
	 * Generates auth information that is needed to communicate with the server.
	 * 
	 * @return JSON object with authentication information.
	 */
	private JSONObject getAuth() {
		JSONObject auth = new JSONObject();
		Long timestamp = new Date().getTime() / 100;
		String random = RandomString.getString();
		String id = MelrerelManager.getAppSDKId();
		String secret = MelrerelManager.getmAppSecret();
		String signatureString = timestamp + secret + id + random;

		String signature = null;

		try {
			byte[] bytesOfMessage = signatureString.getBytes("UTF-8");
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] thedigest = md.digest(bytesOfMessage);
			signature = new String(Hex.encodeHex(thedigest));
			auth.put("timestamp", timestamp);
			auth.put("signature", signature);
			auth.put("AppSDKKey", id);
			auth.put("random", random);
		} catch (UnsupportedEncodingException e) {
			Utils.DebugException(e);
		} catch (NoSuchAlgorithmException e) {
			Utils.DebugException(e);

		} catch (JSONException e) {
			Utils.DebugException(e);
		}

		return auth;
	}

	/**
	 * Calls URL with query.
	 * 
	 * @param params
	 *            JSON hash of query parameters.
	 * @return JSON object or NULL in case of failure.
	 */
	public synchronized JSONObject call(JSONObject params) {
		JSONObject jso = new JSONObject();
		HttpResponse result = null;

		try {

			params.put("auth", getAuth());

			HttpPost server = new HttpPost(MelrerelManager.GetUrl());

			Utils.Debug("Calling Melrerel Server:" + params);

			HttpEntity ent = new ByteArrayEntity(params.toString().getBytes(
					"UTF8"));
			server.setEntity(ent);

			result = mClient.execute(server);
			InputStream is = result.getEntity().getContent();

			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String def = br.readLine();
			if (def == null) {
				Utils.Debug("JSONServerClient.call empty responce!");
				return null;
			}			
			Utils.Debug("Responce: " + def);

			jso = null;

			try {
				jso = new JSONObject(def);
			} catch (JSONException e) {
				Utils.Debug("JSONException : " + e.toString());
				Utils.DebugException(e);
				jso = null;
			}

		} catch (SocketException e) {
			Utils.Log("SocketException: " + e.getMessage());
			Utils.DebugException(e);
			return null;

		} catch (ClientProtocolException e) {
			Utils.Log("ClientProtocolException: " + e.getMessage());
			Utils.DebugException(e);
			return null;
		} catch (IOException e) {
			Utils.Log("IOException: " + e.getMessage());
			Utils.DebugException(e);
			return null;
		} catch (Exception e) {
			if (result != null) {
				Utils.Debug("JSONServerClient.call error: " + e.toString());
				Utils.DebugException(e);
				try {
					EntityUtils.toString(result.getEntity());
				} catch (ParseException e1) {
					Utils.DebugException(e1);
				} catch (Exception e1) {
					Utils.DebugException(e1);
				}
			} else {
				Utils.Log("HttpPost error: " + e.toString());
			}

			return null;
		}

		return jso;
	}
}
