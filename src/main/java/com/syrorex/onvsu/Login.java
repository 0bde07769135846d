/*
 * Signs a user in against a remote service and opens the stream screen for the first camera on
 * their account. On launch, a customer id saved in shared preferences skips the form and goes
 * straight to a device lookup. Otherwise the sign-in button checks the fields, posts the
 * credentials through MyAsyncTask, saves the returned customer id and then runs the same lookup.
 * Both replies are handled the same way in onPostExecute on the main thread: whitespace is
 * stripped, the text is compared with the literal "error", and it is parsed as JSON. customer_id
 * is shared state and must be set before startFirstCamera runs.
 */
package com.syrorex.onvsu;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Login extends Activity
{	
private Button signin;
private TextView local_loginstatus;
private EditText username;
private EditText password;

/**
 * Latest sign-in reply, as stripped text and as parsed JSON; both are overwritten on each attempt.
 */
private String responseText;
private JSONObject loginResponseJson;

/**
 * Latest device-lookup reply, as stripped text and as parsed JSON.
 */
private String firstcamera_responseText;
private JSONObject firstcamera_responseJson;

/**
 * pref_customer_id is what preferences held at launch; customer_id is what requests send, taken
 * from preferences or from the sign-in reply.
 */
private String pref_customer_id;
private String customer_id;

private String errorMsg;
private String local_username,local_password;
private ProgressBar progressbar;
static final long PBAR_DELAY = 10000;
/**
 * The same file name as SelectCamera.PREFS_NAME; its "customer_id" key lets a later launch skip
 * the form.
 */
public static final String PREFS_NAME = "MyPrefsFile";

ConnectionDetector cd;
Boolean isInternetPresent = false;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		cd = new ConnectionDetector(getApplicationContext());
		
		// restore saved preferences
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// Null when no sign-in has been saved, and then only the form is shown.
		pref_customer_id = settings.getString("customer_id", null);
		
		if (pref_customer_id != null)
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
				customer_id=pref_customer_id;
				// The lookup runs asynchronously, so onCreate carries on and lays out the form; a
				// successful lookup then finishes this activity.
				startFirstCamera();
			}
		}
			
		setContentView(R.layout.new_login);
		
		local_loginstatus = (TextView) findViewById(R.id.loginstatus);
		// The status text and progress bar start hidden and are shown only during a request or
		// after a failure.
		local_loginstatus.setVisibility(View.INVISIBLE);

		username=(EditText)findViewById(R.id.et_username);
		password=(EditText)findViewById(R.id.et_password);

		signin=(Button)findViewById(R.id.b_sign_in);
		signin.setOnClickListener(local_signin_listener);
		
		progressbar = (ProgressBar) findViewById(R.id.progressBar2);
		progressbar.setVisibility(View.INVISIBLE);
	}

private View.OnClickListener local_signin_listener= new View.OnClickListener()
    {
		@Override
		public void onClick(View v)
		{
			// Hides the previous attempt's message before a new check.
			local_loginstatus.setVisibility(View.INVISIBLE);
			
			// Check if Internet present
			isInternetPresent = cd.isConnectingToInternet();
			if (!isInternetPresent)
			{	// Internet Connection is not present
				Toast.makeText(Login.this, "Internet not available.\n" +
						"Please connect and try again.", Toast.LENGTH_LONG).show();
			}
			else
			{				
				// Internet Connection is present
				local_username=username.getText().toString();
				local_username.replaceAll("\\s", "");
				local_password=password.getText().toString();
				local_password.replaceAll("\\s","");
				
				// matches("") is true only for an empty string.
				if(local_username.matches("")|| local_password.matches(""))
				{
					local_loginstatus.setText("Enter login details.");
					local_loginstatus.setVisibility(View.VISIBLE);
				}
				else
				{
					// The bar stays visible until a failure branch or handleException hides it, or
					// the activity finishes.
					progressbar.setVisibility(View.VISIBLE);
					login_startFirstCamera();
				}
			}
		}
    };
    
    /**
     * Resets the form for another try by clearing both fields, hiding the bar and showing the
     * server message; used both for an "error" reply and for any exception while reading a reply.
     */
    private void handleException()
    {
    	username.setText("");
		password.setText("");
		progressbar.setVisibility(View.INVISIBLE);
		local_loginstatus.setText("Server issue. Try after some time.");
		local_loginstatus.setVisibility(View.VISIBLE);
    }
    
    private void startFirstCamera()
    {
    	/**** Add parameters ****/
		ArrayList<NameValuePair> postParameters;
		postParameters = new ArrayList<NameValuePair>();
		// Asks for the devices on the account identified by customer_id.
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
					// Removes all whitespace, including the separators that postData appends, so
					// "error" compares exactly; spaces inside JSON strings go too, so "Front Door"
					// arrives as "FrontDoor".
					firstcamera_responseText=result.replaceAll("\\s+", "");
						
					if(!firstcamera_responseText.equalsIgnoreCase("error"))
					{
						// Convert String (responseText) to JSON (responseJson)
						firstcamera_responseJson = new JSONObject(firstcamera_responseText);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					errorMsg = e.getMessage();
				}
       
				try
				{
					if(firstcamera_responseText.equalsIgnoreCase("error"))
					{
						handleException();
					}
					else
					{
						boolean camera_status=firstcamera_responseJson.getBoolean("status");
						if (camera_status == true)
					    {
					    	JSONArray jsonDeviceArray = firstcamera_responseJson.getJSONArray("device");
			    	
					    	int deviceArrayLength = jsonDeviceArray.length();
					    	/********** Change device_index based on your requirement **********/
					    	int device_index = 0;
					    	// An empty array, or a status of false, runs no branch, and the screen
					    	// stays as it is.
					    	if(deviceArrayLength > 0)
					    	{
					    		JSONObject jsonDevice = jsonDeviceArray.getJSONObject(device_index);
				    	    		    	
						    	String device_id = jsonDevice.getString("device_id");
						    	String device_name = jsonDevice.getString("device_name");
						    	String model_name = jsonDevice.getString("model_name");
						    	String model_code = jsonDevice.getString("model_code");
						    	//For pan tilt
						    	int motion_control = jsonDevice.getInt("motion_control");
				    	
						    	Intent intent = new Intent(getApplicationContext(), onvsuStream.class);
								intent.putExtra("customer_id", customer_id);
								intent.putExtra("device_id", device_id);
								intent.putExtra("device_name", device_name);
								intent.putExtra("model_name", model_name);
								intent.putExtra("model_code", model_code);
								intent.putExtra("motion_control", motion_control);
								startActivity(intent);
								// Finishing removes Login from the back stack, so going back from
								// the stream does not return to the form.
								finish();
					    	}
					    }
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					errorMsg = e.getMessage();
					handleException();
				}
			}
		}.execute(postParameters);
    }
    
    private void login_startFirstCamera()
	{
    	/**** Add parameters ****/
		ArrayList<NameValuePair> postParameters;
		postParameters = new ArrayList<NameValuePair>();
		// Sends the raw field text as username and password.
		postParameters.add(new BasicNameValuePair("method", "signinLogin"));
		postParameters.add(new BasicNameValuePair("username", local_username));
		postParameters.add(new BasicNameValuePair("password", local_password));
		new MyAsyncTask()
		{
			@Override
			protected void onPostExecute(String result)
			{
				try
				{
					responseText=result.replaceAll("\\s+", "");
						
					if(!responseText.equalsIgnoreCase("error"))
					{
						// Convert String (responseText) to JSON (responseJson)
						loginResponseJson = new JSONObject(responseText);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					errorMsg = e.getMessage();
					// A reply that can't be read is a server error; the previous attempt's reply isn't used.
					responseText = "error";
				}
       
				try
				{
					if(responseText.equalsIgnoreCase("error"))
					{
						handleException();
					}
					else
					{
						// login_valid false means the credentials were rejected; login_status is
						// read only for valid credentials and marks an account problem.
						boolean login_valid=loginResponseJson.getBoolean("login_valid");
						if (login_valid == true)
					    {
							boolean login_status=loginResponseJson.getBoolean("login_status");
							if (login_status == true)
							{
								// Read as a number and stored as text, so 42 becomes "42", the
								// same form the preference lookup uses.
								customer_id=String.valueOf(loginResponseJson.getInt("customer_id"));
						
								// We need an Editor object to make preference changes.
								SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
								SharedPreferences.Editor editor = settings.edit();
								editor.putString("customer_id", customer_id);
								// commit writes the preference before the lookup starts, so a
								// later launch finds the id.
								editor.commit();
								startFirstCamera();
							}
							else
							{
								username.setText("");
								password.setText("");
								progressbar.setVisibility(View.INVISIBLE);
								local_loginstatus.setText("Some issue with your account. Please contact customer care.");
								local_loginstatus.setVisibility(View.VISIBLE);
							}
					    }
						else
						{
							username.setText("");
							password.setText("");
							progressbar.setVisibility(View.INVISIBLE);
							local_loginstatus.setText("Invalid username/password. Please Try Again.");
							local_loginstatus.setVisibility(View.VISIBLE);
						}
					}
				}
				catch (Exception e)
				{
					// Covers missing keys or wrong types in the sign-in JSON.
					handleException();
				}
			}
		}.execute(postParameters);
	}
}
