package com.melrerel.connection;

import android.content.SharedPreferences;

import com.melrerel.MelrerelManager;
import com.melrerel.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract  class JSONServerClient {

	protected HttpClient restClient = null;
	
	
	public HttpClient getRestClient() {
		return restClient;
	}

	public void setRestClient(HttpClient restClient) {
		this.restClient = restClient;
	}
	
	public JSONServerClient(){
		HttpParams my_httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(my_httpParams, MelrerelManager.getConnectionTimeout());
		HttpConnectionParams.setSoTimeout(my_httpParams, MelrerelManager.getConnectionTimeout());
		
		restClient =  new DefaultHttpClient(my_httpParams);
	}

	
	 public synchronized JSONObject call_V3(JSONObject params){

	        //Check if deleted
	        HttpResponse response = null;
	        String isDeleted  = MelrerelManager.getSharedPreferences().getString("deleted", "false");
	        if(isDeleted.equalsIgnoreCase("true") && !params.has("app_conf")){
	            Utils.Debug("call_V3 : App was probably deleted from Melrerel Server");
	            return null;
	        }

	        SharedPreferences pref = MelrerelManager.mContext.getSharedPreferences(
	                "melrerel_pref", 0);

	        //Right now we can't send anything with AppKey and AppSecret Missing
	        String isKey = pref.getString("mSetAppSDKKey", "false");
	        String isSecret = pref.getString("mSetAppSecretKey" , "false");

	        if(isKey.equalsIgnoreCase("false") || isSecret.equalsIgnoreCase("false")) {
	            Utils.Error("Missing AppKey/AppSecret Pair, Check initAsync Method in your code");
	            return null;
	        }

			HttpPut server = null ;
	        try {
	            Long appID = MelrerelManager.getAppId_V3();
	            String apiLink = MelrerelManager.getClientApiURL();
	            if(!apiLink.equalsIgnoreCase("")) {
					String baseUrlSuffix = MelrerelManager.getBaseUrlSuffix();
					String securePrefix= MelrerelManager.getPrefixSecure();
					String nonSecurePrefix= MelrerelManager.getPrefixNonSecure();
		            // Check if the user configured the suffix and did not remove it
		            if(apiLink.endsWith(baseUrlSuffix)){
		            	int suffixLocation = apiLink.indexOf(baseUrlSuffix);
		            	apiLink = apiLink.substring(0,suffixLocation);
		            }
		            
		            if( pref.getLong("id", 0) == 0) {
		                Utils.Log("Network Request on a fresh install");
		
		                if (appID == 104286 || appID == 103902 ||  appID == 104190
		                   || appID == 104293  || appID == 101444 || appID ==100066 || appID ==1000) {
		                    apiLink =  nonSecurePrefix + apiLink + baseUrlSuffix;
		                    Utils.Debug("App Used by Melrerel , link : "+apiLink);
		                } else {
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
		            	String getPrefix = pref.getString("url_prefix", securePrefix);
		                apiLink = getPrefix + apiLink + baseUrlSuffix;
		            }
					server = new HttpPut(apiLink);
	            } else {
					if (MelrerelManager.GetUrl().contains("54") ) {
						Utils.Debug(MelrerelManager.GetUrl()+" is IP");
						String ip = MelrerelManager.getPrefixNonSecure() + MelrerelManager.GetUrl() +
								MelrerelManager.getBaseUrlSuffix();
						
						String path = ip ;

						server = new HttpPut(path);
		            } else {
						Utils.Debug(apiLink+" is URL");
		            	if (MelrerelManager.GetUrl().contains("demo")  || MelrerelManager.GetUrl().contains("tdc") || MelrerelManager.GetUrl().contains("qa")) {
		            		if (MelrerelManager.GetUrl().contains("tdc") && !MelrerelManager.GetUrl().contains("demo") && !MelrerelManager.GetUrl().contains("qa")) {
		                        	   	apiLink= MelrerelManager.getPrefixNonSecure() + MelrerelManager.GetUrl() +
		                                		MelrerelManager.getBaseUrlSuffix();
		                        	   Utils.Debug("Non-Secure Network Request on a fresh install : "+apiLink);
		                    } else if (MelrerelManager.GetUrl().contains("qa") && !MelrerelManager.GetUrl().contains("demo") && !MelrerelManager.GetUrl().contains("tdc")) {
		                        	   apiLink = MelrerelManager.getPrefixNonSecure() + MelrerelManager.GetUrl() +
		                                		MelrerelManager.getBaseUrlSuffix();
		                        	   Utils.Debug("Non-Secure Network Request on a fresh install : "+apiLink);
		                    }
		                } else {
	                        apiLink = MelrerelManager.getPrefixSecure() + MelrerelManager.GetUrl() +
	                        		"/" + MelrerelManager.getBaseUrlSuffix();
	                        Utils.Debug("Secure Network Request on a fresh install : "+apiLink);

		            	}
		            	
	                    server = new HttpPut(apiLink);
		            }
	            }
	            
	            
	            server.setHeader("X_KEY",MelrerelManager.getAppSDKId());

	            server.setEntity(new ByteArrayEntity(params.toString().getBytes("UTF8")));

	            response = restClient.execute(server);
	            InputStream is = response.getEntity().getContent();
	            BufferedReader br = new BufferedReader(new InputStreamReader(is));
	            
	            
	            String result = br.readLine();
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
	            server.abort();
	            return null;
	        } catch(ClientProtocolException e) {
	            Utils.Error("Melrerel ServerClient.call() ClientProtocolException: " + e.getMessage());
	            Utils.DebugException(e);
	            server.abort();
	            return null;
	        } catch(IOException e) {
	            Utils.Error(" Melrerel ServerClient.call() IOException: " + e.getMessage());
	            Utils.DebugException(e);
	            server.abort();
	            return null;
	        } catch (Exception e) {
	            if (response != null) {
	                Utils.Error("Melrerel ServerClient.call() General Error: " + e.toString());
	                Utils.DebugException(e);
	                server.abort();
	                try {
	                    EntityUtils.toString(response.getEntity());
	                } catch (ParseException e1) {
	                    Utils.DebugException(e1);
	                } catch (Exception e1) {
	                    Utils.DebugException(e1);
	                }
	            } else {
	                server.abort();
	                return null;
	            }
	            return null;
	            
	        }

	    }

}
