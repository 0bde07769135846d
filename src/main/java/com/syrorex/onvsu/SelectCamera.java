/*
 * Lists every camera on a customer's account and opens the stream screen for the one tapped.
 * onCreate checks the Vitamio libraries, takes customer_id from the launching intent and binds an
 * adapter to the list that getData returns empty. The device lookup later fills that same list
 * object in onPostExecute and notifies the adapter. Each row map holds a "title" for display and a
 * prebuilt Intent carrying the device fields, which onListItemClick starts after a connectivity
 * check.
 */
package com.syrorex.onvsu;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import io.vov.vitamio.LibsChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class SelectCamera extends ListActivity
{
private String responseText;
private JSONObject deviceResponseJson;
private String errorMsg;

private String customer_id;
private Bundle extras;
public static final String PREFS_NAME = "MyPrefsFile";

ConnectionDetector cd;
Boolean isInternetPresent = false;

@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // When the library check returns false, returning here skips the intent read, the lookup
        // and the list setup.
        if (!LibsChecker.checkVitamioLibs(this))
        {
        	return;        	
        }
        
        extras=getIntent().getExtras();
        // The launching intent must carry extras, or getExtras returns null and this line throws.
        customer_id=extras.getString("customer_id");
        
        // The adapter keeps a reference to the list getData returns, so rows added to it later
        // appear after the notify call.
        setListAdapter(new SimpleAdapter(this, getData(),
                android.R.layout.simple_list_item_1, new String[] {"title"},
                new int[] {android.R.id.text1}));
        
        // Created after the list is set up; used only when a row is tapped.
        cd = new ConnectionDetector(getApplicationContext());
    }
    
    private void handleException()
    {
    	Toast.makeText(this, "Server issue. Try after some time.", Toast.LENGTH_LONG).show();
    }
    
    protected List<Map<String, Object>> getData()
    {
        // Shared between the adapter and the async callback; it is empty when returned.
        List<Map<String, Object>> myData = new ArrayList<Map<String, Object>>();
        
        /**** Add parameters ****/
		ArrayList<NameValuePair> postParameters;
		postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("method", "viewDevice"));
		postParameters.add(new BasicNameValuePair("customer_id", customer_id));
		// The reply is read in onPostExecute, on the main thread, which meanwhile keeps the screen running.
		new MyAsyncTask()
		{
			@Override
			protected void onPostExecute(String result)
			{
				try
				{
					// Strips all whitespace so the "error" check matches and the JSON parses;
					// spaces inside device names are removed as well.
					responseText=result.replaceAll("\\s+", "");
						
					if(!responseText.equalsIgnoreCase("error"))
					{
						// Convert String (responseText) to JSON (responseJson)
						deviceResponseJson = new JSONObject(responseText);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					errorMsg = e.getMessage();
				}
       
				try
				{
					if(responseText.equalsIgnoreCase("error"))
					{
						handleException();
					}
			
					boolean device_status=deviceResponseJson.getBoolean("status");
					if (device_status == true)
				    {
				    	JSONArray jsonDeviceArray = deviceResponseJson.getJSONArray("device");
				    	int deviceArrayLength = jsonDeviceArray.length();
				    	// Adds one row per device, in array order; three devices give three rows
				    	// titled by device_name.
				    	for(int i=0; i < deviceArrayLength; i++)
				    	{
				    		JSONObject jsonDevice = jsonDeviceArray.getJSONObject(i);      		    	
				    		String device_id = jsonDevice.getString("device_id");
				    		String device_name = jsonDevice.getString("device_name");
					    	String model_name = jsonDevice.getString("model_name");
					    	String model_code = jsonDevice.getString("model_code");
					    	//For pan tilt
					    	int motion_control = jsonDevice.getInt("motion_control");
			    	
					    	// Each row gets its own ready-to-start intent, so a tap needs no
					    	// further request.
					    	Intent intent = new Intent(getApplicationContext(), onvsuStream.class);
							intent.putExtra("customer_id", customer_id);
							intent.putExtra("device_id", device_id);
							intent.putExtra("device_name", device_name);
							intent.putExtra("model_name", model_name);
							intent.putExtra("model_code", model_code);
							intent.putExtra("motion_control", motion_control);
					
							addItem(myData, device_name, intent);
				    	}		    	
				    }
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// A missing field stops the loop at that device; rows added before it stay in
					// the list.
					errorMsg = e.getMessage();
				}
				// The list is already on screen, so it is told that the cameras have come in.
				((SimpleAdapter) getListAdapter()).notifyDataSetChanged();
			}
		}.execute(postParameters);
        
        return myData;
    }
    
    protected void addItem(List<Map<String, Object>> data, String name, Intent intent)
    {
        Map<String, Object> temp = new HashMap<String, Object>();
        // "title" matches the adapter's from key, which maps it to text1.
        temp.put("title", name);
        // The intent is not shown; it is kept for the click handler.
        temp.put("intent", intent);
        data.add(temp);
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
    	// Check if Internet present
		isInternetPresent = cd.isConnectingToInternet();
		if (!isInternetPresent)
		{	// Internet Connection is not present
			Toast.makeText(this, "Internet not available.\n" +
					"Please connect and try again.", Toast.LENGTH_LONG).show();
		}
		else
		{				
			// Internet Connection is present
			Map<String, Object> map = (Map<String, Object>)l.getItemAtPosition(position);
	    	Intent intent = (Intent) map.get("intent");
	        startActivity(intent);
	        // Finishing removes the list from the back stack once a stream opens.
	        finish();
		}        
    }    
}
