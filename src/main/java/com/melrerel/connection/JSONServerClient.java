/*
 * Sends JSON payloads to the Melrerel server over Apache HttpClient and turns the first line of
 * each response into a JSONObject. The constructor builds one DefaultHttpClient, and both request
 * methods share it; since they are synchronized, calls on one instance run one at a time. call_V3
 * first checks stored flags and the key pair, then builds the endpoint from the configured API
 * link, or else from the manager's URL, adding a secure or non-secure prefix and the base suffix,
 * and sends the payload with PUT and an X_KEY header. call adds an MD5-signed auth block from
 * getAuth and sends it with POST to the manager's URL. Both report network and parse failures by
 * returning null instead of throwing.
 */
package com.melrerel.connection;

import android.content.Context;
import android.content.SharedPreferences;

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
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declared abstract, so it is used only through a subclass, which inherits the shared client and
 * both request methods.
 */
public abstract  class JSONServerClient {

	/**
	 * The single client that both request methods execute on; the constructor fills it, and
	 * setRestClient can swap it before later calls.
	 */
	protected HttpClient restClient = null;

	/** Older name of restClient: call() uses restClient, nothing sets this one. **/
	protected HttpClient mClient = null;
	
	
	public HttpClient getRestClient() {
		return restClient;
	}

	public void setRestClient(HttpClient restClient) {
		this.restClient = restClient;
	}
	
	public JSONServerClient(){
		HttpParams httpParams = new BasicHttpParams();
		// The same manager timeout bounds both connecting and each wait for socket data.
		HttpConnectionParams.setConnectionTimeout(httpParams, MelrerelManager.getConnectionTimeout());
		HttpConnectionParams.setSoTimeout(httpParams, MelrerelManager.getConnectionTimeout());
		
		restClient =  new DefaultHttpClient(httpParams);
	}

	
	 /**
	  * Returns the parsed server reply, or null when a stored flag or credential blocks the call,
	  * the URL cannot be built, the request fails, or the reply is empty or not JSON.
	  */
	 public synchronized JSONObject call_V3(JSONObject params){

	        //Check if deleted
	        HttpResponse response = null;
	        // A stored deleted flag of true blocks every request except one whose actions object
	        // holds app_conf, so params must then carry an actions object.
	        String isDeleted  = MelrerelManager.getSharedPreferences().getString("deleted", "false");
	        if(isDeleted.equalsIgnoreCase("true") && !params.optJSONObject("actions").has("app_conf")){
	            Utils.Debug("call_V3 : App was probably deleted from Melrerel Server");
	            return null;
	        }

	        SharedPreferences pref = MelrerelManager.mContext.getSharedPreferences(
	                "melrerel_pref", Context.MODE_PRIVATE);

	        //Right now we can't send anything with AppKey and AppSecret Missing
	        String isKey = pref.getString("mSetAppSDKKey", "false");
	        String isSecret = pref.getString("mSetAppSecretKey" , "false");

	        // Both keys default to the string false, so a missing entry and a stored false both
	        // stop the call before any network use.
	        if(isKey.equalsIgnoreCase("false") || isSecret.equalsIgnoreCase("false")) {
	            Utils.Error("Missing AppKey/AppSecret Pair, Check initAsync Method in your code");
	            return null;
	        }

			HttpPut request = null ;
	        try {
	            Long appID = MelrerelManager.getAppId_V3();
	            String apiLink = MelrerelManager.getClientApiURL();
	            // A non-empty API link from the manager takes precedence; an empty one makes the
	            // URL come from GetUrl instead.
	            if(!apiLink.equalsIgnoreCase("")) {
					String baseUrlSuffix = MelrerelManager.getBaseUrlSuffix();
					String securePrefix= MelrerelManager.getPrefixSecure();
					String nonSecurePrefix= MelrerelManager.getPrefixNonSecure();
		            // Check if the user configured the suffix and did not remove it
		            if(apiLink.endsWith(baseUrlSuffix)){
		            	// Removing a trailing suffix first keeps it from being doubled, since
		            	// every branch below appends it again; for example host/api with suffix
		            	// /api becomes host, then prefix plus host/api.
		            	int suffixLocation = apiLink.lastIndexOf(baseUrlSuffix);
		            	apiLink = apiLink.substring(0,suffixLocation);
		            }
		            
		            // A stored id of 0, the default, marks a fresh install that picks its prefix
		            // here; an existing install reuses the stored url_prefix and falls back to the
		            // secure prefix.
		            if( MelrerelManager.getSharedPreferences().getLong("id", 0) == 0) {
		                Utils.Log("Network Request on a fresh install");
		
		                // These listed app ids always get the non-secure prefix, whatever form the
		                // link has.
		                if (appID == 104286 || appID == 103902 ||  appID == 104190
		                   || appID == 104293  || appID == 101444 || appID ==100066 || appID ==1000) {
		                    apiLink =  nonSecurePrefix + apiLink + baseUrlSuffix;
		                    Utils.Debug("App Used by Melrerel , link : "+apiLink);
		                } else {
		                	// Other apps on a fresh install use the non-secure prefix only when
		                	// Utils.checkIPv4 reports the link as an IPv4 address.
		                	if (!Utils.checkIPv4(apiLink)){
		                		Utils.Debug("App Used by Melrerel , link is URL : "+apiLink);
		                		apiLink = securePrefix + apiLink + baseUrlSuffix;
		                	
		                	} else {
		                		Utils.Debug("App Used by Melrerel , link is IP : "+apiLink);
		                		apiLink = nonSecurePrefix + apiLink + baseUrlSuffix;
		                	}
		                }
		            } else {
		                Utils.Log("Network Request on an existing install");
		            	String urlPrefix = MelrerelManager.getSharedPreferences().getString("url_prefix", securePrefix);
		                apiLink = urlPrefix + apiLink + baseUrlSuffix;
		            }
					request = new HttpPut(apiLink);
	            } else {
					// Any manager URL containing 54 anywhere is sent with the non-secure prefix.
					if (MelrerelManager.GetUrl().contains("54") ) {
						Utils.Debug(MelrerelManager.GetUrl()+" is IP");
						String ip = MelrerelManager.getPrefixNonSecure() + MelrerelManager.GetUrl() +
								MelrerelManager.getBaseUrlSuffix();
						
						request = new HttpPut(ip);
		            } else {
						Utils.Debug(apiLink+" is URL");
		            	if (MelrerelManager.GetUrl().contains("demo")  || MelrerelManager.GetUrl().contains("tdc") || MelrerelManager.GetUrl().contains("qa")) {
		            		// Non-secure only when exactly one of tdc or qa appears and demo does
		            		// not; a URL containing demo, or both tdc and qa, falls to the secure
		            		// prefix.
		            		if (MelrerelManager.GetUrl().contains("tdc") && !MelrerelManager.GetUrl().contains("demo") && !MelrerelManager.GetUrl().contains("qa")) {
		                        	   	apiLink= MelrerelManager.getPrefixNonSecure() + MelrerelManager.GetUrl() +
		                                		MelrerelManager.getBaseUrlSuffix();
		                        	   Utils.Debug("Non-Secure Network Request on a fresh install : "+apiLink);
		                    } else if (MelrerelManager.GetUrl().contains("qa") && !MelrerelManager.GetUrl().contains("demo") && !MelrerelManager.GetUrl().contains("tdc")) {
		                        	   apiLink = MelrerelManager.getPrefixNonSecure() + MelrerelManager.GetUrl() +
		                                		MelrerelManager.getBaseUrlSuffix();
		                        	   Utils.Debug("Non-Secure Network Request on a fresh install : "+apiLink);
		                    } else {
		                        	   apiLink = MelrerelManager.getPrefixSecure() + MelrerelManager.GetUrl() +
		                                		MelrerelManager.getBaseUrlSuffix();
		                        	   Utils.Debug("Secure Network Request on a fresh install : "+apiLink);
		                    }
		                } else {
	                        apiLink = MelrerelManager.getPrefixSecure() + MelrerelManager.GetUrl() +
	                        		MelrerelManager.getBaseUrlSuffix();
	                        Utils.Debug("Secure Network Request on a fresh install : "+apiLink);

		            	}
		            	
	                    request = new HttpPut(apiLink);
		            }
	            }
	            
	            
	            // The SDK id goes in the X_KEY header, and the body is the whole params object as
	            // UTF-8 JSON text.
	            request.setHeader("X_KEY",MelrerelManager.getAppSDKId());

	            request.setEntity(new ByteArrayEntity(params.toString().getBytes("UTF8")));

	            response = restClient.execute(request);
	            InputStream is = response.getEntity().getContent();
	            BufferedReader br = new BufferedReader(new InputStreamReader(is));
	            
	            
	            // Only the first line of the body is read, so the reply must be JSON on a single
	            // line; any later lines are dropped.
	            String result = br.readLine();
	            br.close(); // releases the connection for the next call
	            if (result == null) {
	                Utils.Error("Melrerel Server Response Empty!");
	                return null;
	            } else {
	                Utils.Debug("Melrerel Server Response: " + result);
	            }

	            JSONObject jso = null;
	            try {
	                jso = new JSONObject(result);
	            } catch (JSONException e) {
	                Utils.Error("Melrerel couldn't create JSON from Payload, Reason : " + e.toString());
	                Utils.DebugException(e);
	                return null;
	            }

	            return jso;
	        }
	        catch(SocketException e) {
	            Utils.Error("Melrerel ServerClient.call() SocketException: " + e.getMessage() );
	            Utils.DebugException(e);
	            // Aborting drops the request's connection so the shared client can serve the next
	            // call.
	            request.abort();
	            return null;
	        } catch(ClientProtocolException e) {
	            Utils.Error("Melrerel ServerClient.call() ClientProtocolException: " + e.getMessage());
	            Utils.DebugException(e);
	            request.abort();
	            return null;
	        } catch(IOException e) {
	            Utils.Error(" Melrerel ServerClient.call() IOException: " + e.getMessage());
	            Utils.DebugException(e);
	            request.abort();
	            return null;
	        } catch (Exception e) {
	            // When a response exists, its entity is read to the end and thrown away, which
	            // frees the connection; the result is still null.
	            if (response != null) {
	                Utils.Error("Melrerel ServerClient.call() General Error: " + e.toString());
	                Utils.DebugException(e);
	                request.abort();
	                try {
	                    EntityUtils.toString(response.getEntity());
	                } catch (ParseException e1) {
	                    Utils.DebugException(e1);
	                } catch (Exception e1) {
	                    Utils.DebugException(e1);
	                }
	            } else {
	                if (request != null) request.abort(); // null when the URL could not make a request
	                return null;
	            }
	            return null;
	            
	        }

	    }

	/**
	 * Generates auth information that is needed to communicate with the server.
	 * 
	 * @return JSON object with authentication information.
	 */
	private JSONObject getAuth() {
		JSONObject auth = new JSONObject();
		// Milliseconds divided by 100 give tenths of a second; for example 1,700,000,000,123 ms
		// becomes 17,000,000,001.
		Long timestamp = new Date().getTime() / 100;
		String random = RandomString.getString();
		String id = MelrerelManager.getAppSDKId();
		String secret = MelrerelManager.getmAppSecret();
		// The order timestamp, secret, SDK id, random is part of what is hashed, so reordering or
		// changing any part changes every signature.
		String signatureString = timestamp + secret + id + random;

		String signature = null;

		// If a step throws, the keys after it are never put, so the returned object may be partial
		// or empty rather than null.
		try {
			byte[] bytesOfMessage = signatureString.getBytes("UTF-8");
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(bytesOfMessage);
			// The 16-byte MD5 digest becomes 32 lowercase hex characters.
			signature = new String(Hex.encodeHex(digest));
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
		HttpResponse response = null;

		try {

			// put replaces any existing auth key and changes the caller's params object itself.
			params.put("auth", getAuth());

			// Posts straight to GetUrl, without the prefix, suffix and install checks that call_V3
			// applies.
			HttpPost request = new HttpPost(MelrerelManager.GetUrl());

			Utils.Debug("Calling Melrerel Server:" + params);

			request.setEntity(new ByteArrayEntity(params.toString().getBytes(
					"UTF8")));

			response = restClient.execute(request);
			InputStream is = response.getEntity().getContent();

			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line = br.readLine();
			br.close(); // releases the connection for the next call
			if (line == null) {
				Utils.Debug("JSONServerClient.call empty responce!");
				return null;
			}			
			Utils.Debug("Responce: " + line);

			jso = null;

			try {
				// A parse failure leaves jso null, which is returned the same way as the other
				// failures.
				jso = new JSONObject(line);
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
			// The entity is read and discarded only when a response arrived; either way null is
			// returned.
			if (response != null) {
				Utils.Debug("JSONServerClient.call error: " + e.toString());
				Utils.DebugException(e);
				try {
					EntityUtils.toString(response.getEntity());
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
