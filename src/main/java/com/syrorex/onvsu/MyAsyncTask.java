/*
 * Posts form-encoded name/value pairs to one server endpoint on a background thread and hands the
 * reply body, as a string, to onPostExecute on the main thread. Callers subclass it anonymously,
 * override onPostExecute and pass one list to execute. Any failure becomes the literal string
 * "error", which is how callers tell failure apart from a reply.
 */
package com.syrorex.onvsu;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class MyAsyncTask extends AsyncTask<ArrayList<NameValuePair>, Integer, String>
{
	@Override
	protected String doInBackground(ArrayList<NameValuePair>... postData)
	{
		// Only the first list passed to execute is sent.
		return postData(postData[0]);
	}

	@Override
	protected void onPostExecute(String result) {
		//Do something with the result
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		//Update a progress bar
		}

	/**
	 * Blocks until the whole reply is read or a timeout fires, so it must run off the main thread.
	 */
	public String postData(ArrayList<NameValuePair> postData)
	{
	    // Create a new HttpClient and Post Header
		HttpClient httpclient = new DefaultHttpClient();
	    // The system property "onvsu.server", when set, replaces the built-in endpoint.
	    HttpPost httppost = new HttpPost(System.getProperty("onvsu.server", "https://api.camera-portal.example/controller/Mobile.php"));
	    HttpParams httpParameters = httpclient.getParams();
	    // Set the timeout in milliseconds for obtaining a connection from the connection manager.
	    ConnManagerParams.setTimeout(httpParameters, 10000);
	    // Set the timeout in milliseconds until a connection is established.
	    // The default value is zero, that means the timeout is not used.
	    int timeoutConnection = 10000;
	    // Both connecting and waiting for data use 10000 ms, so a server that stays silent yields
	    // "error" after about ten seconds.
	    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	    // Set the default socket timeout (SO_TIMEOUT) 
	    // in milliseconds which is the timeout for waiting for data.
	    HttpConnectionParams.setSoTimeout(httpParameters, timeoutConnection);
	    		    
	    try
	    {		    	
	    	//Add your data
		    httppost.setEntity(new UrlEncodedFormEntity(postData));
	
		    //Execute and get the response.
		    HttpResponse response = httpclient.execute(httppost);
		    HttpEntity entity = response.getEntity();
		    
		    // Read response (from InputStream)
		    BufferedReader in = new BufferedReader(new InputStreamReader(entity.getContent()));
		    StringBuffer sb = new StringBuffer("");
		    String line="";
		    String NL = System.getProperty("line.separator");

		    while ((line = in.readLine()) != null) 
		    {
		        // Each line gets the platform separator appended, so a reply of {"a":1} comes back
		        // as {"a":1} plus a newline; callers strip it.
		        sb.append(line + NL);
		    }
		    in.close();

		    return sb.toString();
	    }
	    catch (ClientProtocolException e)
	    {
	    	return "error";
	    }
	    catch (IOException e)
	    {
	    	return "error";
	    }
	    catch (Exception e)
	    {
	    	// Also catches runtime failures such as a reply with no entity, so callers always get
	    	// a string.
	    	return "error";
	    }
	    finally
	    {
	    	// Closes the connection and its response stream, also when reading fails midway.
	    	httpclient.getConnectionManager().shutdown();
	    }
	}
}
