/*
 * Streams a camera's live video in a Vitamio player and sends remote commands to that camera: pan
 * steps, brightness, contrast and stream quality. Once the surface exists, a chain of POST
 * requests runs, each started from the previous reply handler: connection check, current
 * resolution, live url, then player preparation. Playback starts only after both the prepared and
 * the video-size callbacks have arrived. The camera ids for each request come from the launching
 * intent's extras. Boolean fields shared by all listeners gate the controls: pan and image
 * settings need a connected, loaded camera, and Select Camera works only once loading has ended or
 * failed.
 */
package com.syrorex.onvsu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.MediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the player's buffering, completion, prepared and size listener and as the
 * surface callback, so loading begins in surfaceCreated.
 */
public class onvsuStream extends Activity implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
        SurfaceHolder.Callback {
	private static final String TAG = "MediaPlayerDemo";
	/**
	 * The logout handler clears this whole preferences file before returning to Login.
	 */
	public static final String PREFS_NAME = "MyPrefsFile";
	/**
	 * Video dimensions from onVideoSizeChanged; startVideoPlayback sizes the surface to them, and
	 * doCleanUp sets both to zero before each attempt.
	 */
	private int mVideoWidth;
	private int mVideoHeight;
	private MediaPlayer mMediaPlayer;
	private SurfaceView mPreview;
	private SurfaceHolder holder;
	/**
	 * Live stream url. playVideo sets it to empty before asking for it, and an empty value after
	 * the reply means no url was obtained.
	 */
	private String path;
	private Button local_select_camera;
	private ImageButton local_up;
	private ImageButton local_right;
	private ImageButton local_left;
	private ImageButton local_down;
	private ImageButton local_logout;
	private ImageButton local_brightness;
	private ImageButton local_contrast;
	private LinearLayout rlayout;
	private ProgressBar progressbar;
	private SeekBar seek;
	private TextView local_camerastatus;
	private TextView local_serverstatus;
	/**
	 * Method name sent by getImageFeature and setImageFeature; the brightness and contrast
	 * listeners set it just before each call, so the two settings share this one field.
	 */
	private String operation;
	/**
	 * Value read from the camera by getImageFeature and used to place the seek bar when a setting
	 * opens.
	 */
	private int current_operation_value;
	private int new_operation_value;
	/**
	 * Range of the open setting, 0 to 255 for brightness and 0 to 7 for contrast; the seek bar's 0
	 * to 100 progress is mapped linearly onto it.
	 */
	private float start;
	private float end;
	/**
	 * Last mapped seek bar value, cast to int when the user lets go of the bar.
	 */
	private float discrete=0;
	private String errorMsg;
	private JSONObject operation_responseJson;
	private String operation_responseText;
	private JSONObject liveurlResponseJson;
	private String responseText;
	private Bundle extras;
	private Boolean isInternetPresent = false;
	private JSONObject motion_responseJson;
	private String motion_responseText;
	private String motion_type;
	private JSONObject cameraconnection_responseJson;
	private String cameraconnection_responseText;
	private JSONObject cameraresolution_responseJson;
	private String cameraresolution_responseText;
	/**
	 * Spinner entries from resources. setResolutionValue maps the labels Quality Low, Med and High
	 * to the server's Low, Medium and High, and getResolutionValue maps back to indexes 0, 1 and
	 * 2.
	 */
	private String[] local_resolutionlist;
	private Spinner spinner;
	/**
	 * Set when the connection check reports 1 and again at playback start; the resolution listener
	 * clears it while a new stream loads.
	 */
	private boolean isCameraConnected = false;
	/**
	 * Whether Select Camera responds. It is set true whenever loading ends or fails and false
	 * while a resolution change reloads, and the button's text colour is switched with it: dark
	 * when active, light grey when not.
	 */
	private boolean SelectCameraState=false;
	/**
	 * At most one of the two settings is open at a time; each toggle closes the other before
	 * opening itself.
	 */
	private boolean isBrightnessClicked = false;
	private boolean isContrastClicked = false;
	/**
	 * Counts spinner callbacks to ignore. The first two are treated as setup: the initial
	 * selection and the one made when getResolutionValue shows the camera's quality. Only later
	 * selections trigger a resolution change.
	 */
	private int item_selected_count=0;
	/**
	 * Set only in startVideoPlayback; together with isCameraConnected it gates the pan and image
	 * controls.
	 */
	private boolean cameraloadedsuccessfully = false;
	/**
	 * Player options passed with the data source; rtsp_transport set to tcp asks the player to
	 * carry RTSP over TCP.
	 */
	HashMap<String, String> options = null;
	private Handler handler30=null;//for ui thread
	private Handler handler20=null;//for ui thread
	private Handler handler10=null;//for ui thread
	// The latest request of the load sequence; onPause cancels it so that its reply is dropped.
	private MyAsyncTask pendingRequest;
	
	/**
	 * Delays, in milliseconds, of the three loading timers that playVideo arms.
	 */
	static final long PBAR_DELAY_30 = 30000; //30 sec
	static final long PBAR_DELAY_20 = 20000; //20 sec
	static final long PBAR_DELAY_10 = 10000; //10 sec
	
	/**
	 * Gives up on a hanging load: hides the progress bar, shows the spinner so a lower quality can
	 * be chosen, and enables Select Camera.
	 */
	private Runnable runnable_30 = new Runnable() {
		
		@Override
		public void run() {
			// The player is stopped and reset but kept; it is released in onPause, in onDestroy or
			// when playVideo builds the next one.
			if(mMediaPlayer!=null){
				mMediaPlayer.stop();
				mMediaPlayer.reset();
			}
			progressbar.setVisibility(View.INVISIBLE);
			local_serverstatus.setVisibility(View.INVISIBLE);
			spinner.setVisibility(View.VISIBLE);
			local_camerastatus.setText("Connectivity issue.\nPlease select another camera or\nlower the video quality.");
			local_camerastatus.setVisibility(View.VISIBLE);
			SelectCameraState=true;
			local_select_camera.setTextColor(Color.parseColor("#2E2E1F"));
		}
	};
	
	private Runnable runnable_20 = new Runnable() {
		
		@Override
		public void run() {
			Toast.makeText(onvsuStream.this, "Camera still loading.Please wait.", Toast.LENGTH_LONG).show();
		}
	};
	
	private Runnable runnable_10 = new Runnable() {
		
		@Override
		public void run() {
			Toast.makeText(onvsuStream.this, "Camera loading.\nPlease wait.", Toast.LENGTH_LONG).show();
		}
	};
	
	/**
	 * Reloads the stream at a new quality when the user picks a spinner entry.
	 */
	private OnItemSelectedListener local_resolution_listener= new OnItemSelectedListener(){

		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			System.out.println("inside on item selected");
			// Setup selections are only counted, not acted on.
			if(item_selected_count < 2){
				item_selected_count++;
			}else{
				progressbar.setVisibility(View.VISIBLE);
				// A change is only sent for a connected camera: the player is stopped, the
				// controls are disabled, and setResolutionValue sends the new quality and, on
				// success, restarts playVideo.
				if(isCameraConnected){
					local_camerastatus.setVisibility(View.INVISIBLE);
					local_serverstatus.setVisibility(View.INVISIBLE);
					if(mMediaPlayer!=null){
						mMediaPlayer.stop();
						mMediaPlayer.reset();
					}
					// Cleared so that the pan and image controls stay inert until playback
					// restarts; startVideoPlayback sets it again.
					isCameraConnected=false;
					SelectCameraState=false;
					local_select_camera.setTextColor(Color.parseColor("#D0D0D0"));
					try {
						setResolutionValue();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else{
					// Without a connection no request is sent; the progress bar just shown is
					// hidden again and the user is pointed to another camera.
					progressbar.setVisibility(View.INVISIBLE);
					local_camerastatus.setText("Camera not connected.\nPlease select another camera.");
					local_camerastatus.setVisibility(View.VISIBLE);
					SelectCameraState=true;
					local_select_camera.setTextColor(Color.parseColor("#2E2E1F"));
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			}

	};

	//detect touch on main screen
	private OnClickListener local_screenclick_listener=new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Tapping the video closes any open brightness or contrast control and the server
			// message; taps are ignored while no camera is connected.
			if(isCameraConnected){
				
				if (isBrightnessClicked) {
					isBrightnessClicked = !isBrightnessClicked;
					local_brightness.setBackgroundResource(R.drawable.button_border);
					local_brightness.setImageResource(R.drawable.brightness);
				}

				if (isContrastClicked) {
					isContrastClicked = !isContrastClicked;
					local_contrast.setBackgroundResource(R.drawable.button_border);
					local_contrast.setImageResource(R.drawable.contrast);
				}
				
				seek.setVisibility(View.INVISIBLE);
				local_serverstatus.setVisibility(View.INVISIBLE);
				
			}
			
		}

	};

	//adjust brightness
	private OnClickListener local_brightness_listener=new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Works only once a stream has played and the camera is connected, and sends nothing
			// while isConnectingToInternet returns false.
			if(isCameraConnected && cameraloadedsuccessfully){
				isInternetPresent = cd.isConnectingToInternet();
				if (!isInternetPresent) {
					Toast.makeText(onvsuStream.this, "Internet not available.\nPlease connect and try again.", Toast.LENGTH_LONG).show();
				}
				else{

				if (isContrastClicked) {
					isContrastClicked = !isContrastClicked;
					local_contrast.setBackgroundResource(R.drawable.button_border);
					local_contrast.setImageResource(R.drawable.contrast);
					seek.setVisibility(View.INVISIBLE);
				}
				// The toggle decides the branch: opening shows the bar and loads the camera's
				// current value, closing restores the button and hides the bar.
				isBrightnessClicked = !isBrightnessClicked;

				if (isBrightnessClicked) {
					local_brightness.setBackgroundResource(R.drawable.button_border_inverted);
					seek.setVisibility(View.VISIBLE);
					start=0;
					end=255;
					operation="brightnessattributeDevice";
					try {
						// getImageFeature waits for its reply, so current_operation_value holds
						// the camera's value by the next line; if the request fails or reports
						// status false, the previous value stays.
						getImageFeature();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Maps 0 to 255 onto 0 to 100: a value of 128 gives 128 × 100 / 255 = 50.2,
					// truncated to 50.
					seek.setProgress((int) (current_operation_value*(100/255.0)));
					// A new listener replaces the previous one each time the bar opens, so
					// releases always go to the setting now shown.
					seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
							// Only the final position is sent: one request per release, not one
							// per step.
							new_operation_value=(int)discrete;
							operation="changebrightnessDevice";
							setImageFeature();
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							// Example: progress 50 gives 0 + 0.5 × 255 = 127.5, sent as 127.
							discrete = start+(progress/100f)*(end-start);
						}
					});
				}
				else{
					local_brightness.setBackgroundResource(R.drawable.button_border);
					local_brightness.setImageResource(R.drawable.brightness);
					seek.setVisibility(View.INVISIBLE);
				}
			}
			}
			
		}

	};

	//adjust contrast
	@SuppressWarnings("deprecation")
	private OnClickListener local_contrast_listener=new OnClickListener() {

		@SuppressWarnings("deprecation")
		@Override
		public void onClick(View v) {
			// Mirrors the brightness listener, with the range 0 to 7 and the contrast methods.
			if(isCameraConnected && cameraloadedsuccessfully){
				isInternetPresent = cd.isConnectingToInternet();
				if (!isInternetPresent) {
					Toast.makeText(onvsuStream.this, "Internet not available.\nPlease connect and try again.", Toast.LENGTH_LONG).show();
				}
				else{
				if (isBrightnessClicked) {
					isBrightnessClicked = !isBrightnessClicked;
					local_brightness.setBackgroundResource(R.drawable.button_border);
					local_brightness.setImageResource(R.drawable.brightness);
					seek.setVisibility(View.INVISIBLE);
				}
				isContrastClicked = !isContrastClicked;
				if (isContrastClicked) {
					local_contrast.setBackgroundResource(R.drawable.button_border_inverted);
					seek.setVisibility(View.VISIBLE);
					start=0;
					end=7;
					operation="contrastattributeDevice";
					try {
						getImageFeature();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					seek.setVisibility(View.VISIBLE);
					// Example: a camera contrast of 7 gives 7 × 100 / 7 = 100, the end of the bar.
					seek.setProgress((int) (current_operation_value * (100/7.0)));
					seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
							new_operation_value=(int)discrete;
							operation="changecontrastDevice";
							setImageFeature();
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							// Example: progress 50 gives 0 + 0.5 × 7 = 3.5, sent as 3.
							discrete = start+(progress/100f)*(end-start);
						}
					});

				}
				else{
					local_contrast.setBackgroundResource(R.drawable.button_border);
					local_contrast.setImageResource(R.drawable.contrast);
					seek.setVisibility(View.INVISIBLE);
				}
			}
			}
		}

	};

	//rotate camera left
	private OnClickListener local_left_listener=new OnClickListener() {

		@Override
		public void onClick(View v) 
		{   
			// Each arrow button sends one motionDevice request with its direction; the reply is
			// only checked for the error sentinel.
			if(isCameraConnected && cameraloadedsuccessfully){
				isInternetPresent = cd.isConnectingToInternet();
				if (!isInternetPresent) {
					Toast.makeText(onvsuStream.this, "Internet not available.\nPlease connect and try again.", Toast.LENGTH_LONG).show();
				}
				else{
					motion_type="left";

					moveCamera();
				}
			}
		}

	};

	//rotate camera right
	private OnClickListener local_right_listener=new OnClickListener() {

		@Override
		public void onClick(View v) {
			if(isCameraConnected && cameraloadedsuccessfully){
				isInternetPresent = cd.isConnectingToInternet();
				if (!isInternetPresent) {
					Toast.makeText(onvsuStream.this, "Internet not available.\nPlease connect and try again.", Toast.LENGTH_LONG).show();
				}
				else{
					motion_type="right";
					moveCamera();
				}
			}
		}

	};

	//rotate camera up
	private OnClickListener local_up_listener=new OnClickListener() {

		@Override
		public void onClick(View v) {
			if(isCameraConnected && cameraloadedsuccessfully){
				isInternetPresent = cd.isConnectingToInternet();
				if (!isInternetPresent) {
					Toast.makeText(onvsuStream.this, "Internet not available.\nPlease connect and try again.", Toast.LENGTH_LONG).show();
				}
				else{
					motion_type="up";
					moveCamera();
				}
			}
		}

	};

	//rotate camera down
	private OnClickListener local_down_listener=new OnClickListener() {

		@Override
		public void onClick(View v) {
			if(isCameraConnected && cameraloadedsuccessfully){
				isInternetPresent = cd.isConnectingToInternet();
				if (!isInternetPresent) {
					Toast.makeText(onvsuStream.this, "Internet not available.\nPlease connect and try again.", Toast.LENGTH_LONG).show();
				}
				else{
					motion_type="down";
					moveCamera();
				}
			}
		}

	};

	//handle logout
	private OnClickListener local_logout_listener=new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Nothing changes until the user confirms with YES.
			AlertDialog.Builder logoutAlertDialog = new AlertDialog.Builder(onvsuStream.this);
			logoutAlertDialog.setTitle("onVsu");
			logoutAlertDialog.setMessage("Are you sure you want to sign out?");
			logoutAlertDialog.setPositiveButton("YES",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					local_logout.setBackgroundResource(R.drawable.button_border_inverted);
					SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE); 
					SharedPreferences.Editor editor = preferences.edit();
					// Clears every stored preference in PREFS_NAME, not just selected keys, before
					// returning to Login.
					editor.clear();
					editor.commit(); 
					Intent i = new Intent(onvsuStream.this, Login.class);
					// FLAG_ACTIVITY_CLEAR_TOP drops activities above an existing Login in the
					// task, and finish closes this one.
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();
				}
			});
			logoutAlertDialog.setNegativeButton("NO",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			logoutAlertDialog.show();

		}

	};

	//handle select new camera
	private OnClickListener local_select_camera_listener=new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Opens SelectCamera with the customer id and closes this stream, but only while
			// SelectCameraState is true.
			if(SelectCameraState){
				isInternetPresent = cd.isConnectingToInternet();
				if (!isInternetPresent) {
					Toast.makeText(onvsuStream.this, "Internet not available.\nPlease connect and try again.", Toast.LENGTH_LONG).show();
				}
				else{
					Intent i = new Intent(getApplicationContext(), SelectCamera.class);
					i.putExtra("customer_id", extras.getString("customer_id"));
					startActivity(i);
					finish();
				}
			}
		}

	};

	private ConnectionDetector cd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Returns before any view or field is set up when checkVitamioLibs reports false.
		if (!LibsChecker.checkVitamioLibs(this))
			return;

		extras = getIntent().getExtras();
		// A motion_control of 1 picks the layout with the four arrow buttons; any other value,
		// including a missing key that reads as 0, picks the layout without them, and the arrow
		// fields stay null.
		if (extras.getInt("motion_control") == 1) {

			setContentView(R.layout.new_stream_motion);

			local_left = (ImageButton) findViewById(R.id.left);
			local_left.setOnClickListener(local_left_listener);

			local_right = (ImageButton) findViewById(R.id.right);
			local_right.setOnClickListener(local_right_listener);

			local_up = (ImageButton) findViewById(R.id.up);
			local_up.setOnClickListener(local_up_listener);

			local_down = (ImageButton) findViewById(R.id.down);
			local_down.setOnClickListener(local_down_listener);
			
			rlayout=(LinearLayout) findViewById(R.id.stream_motion_layout);
			rlayout.setOnClickListener(local_screenclick_listener);
		}
		else{
			setContentView(R.layout.new_stream_nomotion);
			rlayout=(LinearLayout) findViewById(R.id.stream_nomotion_layout);
			rlayout.setOnClickListener(local_screenclick_listener);
		}	
		
		//internet connection
		cd = new ConnectionDetector(getApplicationContext());

		mPreview = (SurfaceView) findViewById(R.id.surface);
		holder = mPreview.getHolder();
		// Registering the callback is what starts loading, as surfaceCreated begins the request
		// chain once the surface exists.
		holder.addCallback(this);
		holder.setFormat(PixelFormat.RGBA_8888);

		local_logout = (ImageButton) findViewById(R.id.logout);
		local_logout.setOnClickListener(local_logout_listener);

		local_select_camera=(Button) findViewById(R.id.b_select_camera);
		local_select_camera.setOnClickListener(local_select_camera_listener);
		// Light grey marks Select Camera as inactive until loading ends.
		local_select_camera.setTextColor(Color.parseColor("#D0D0D0"));

		local_brightness = (ImageButton) findViewById(R.id.brightness);
		local_brightness.setBackgroundResource(R.drawable.button_border);
		local_brightness.setImageResource(R.drawable.brightness);
		local_brightness.setOnClickListener(local_brightness_listener);
		local_contrast = (ImageButton) findViewById(R.id.contrast);

		local_contrast.setBackgroundResource(R.drawable.button_border);
		local_contrast.setImageResource(R.drawable.contrast);
		local_contrast.setOnClickListener(local_contrast_listener);

		seek=(SeekBar) findViewById(R.id.seekBar);
		seek.setVisibility(View.INVISIBLE);

		local_camerastatus = (TextView) findViewById(R.id.camerastatus);
		local_camerastatus.setVisibility(View.INVISIBLE);

		local_serverstatus = (TextView) findViewById(R.id.serverstatus);
		local_serverstatus.setVisibility(View.INVISIBLE);

		progressbar=(ProgressBar) findViewById(R.id.progressBar1);
		// Visible from the start because surfaceCreated begins loading right away.
		progressbar.setVisibility(View.VISIBLE);

		local_resolutionlist=getResources().getStringArray(R.array.resolution_list);
		spinner = (Spinner) findViewById(R.id.resolution_spinner);
		spinner.setVisibility(View.INVISIBLE);
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				R.layout.spinner_item, local_resolutionlist);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(dataAdapter);
		spinner.setSelection(0);
		spinner.setOnItemSelectedListener(local_resolution_listener);


		options = new HashMap<String, String>();
		options.put("rtsp_transport", "tcp");

		// All three handlers post to the main looper, so the timer runnables may touch the views
		// directly.
		handler30=new Handler(Looper.getMainLooper());
		handler20=new Handler(Looper.getMainLooper());
		handler10=new Handler(Looper.getMainLooper());

	}
	
	/**
	 * Common reaction to an "error" reply: stops the progress display, shows a server message and
	 * enables Select Camera so the user can leave.
	 */
	private void handleException(){
		progressbar.setVisibility(View.INVISIBLE);
		local_camerastatus.setVisibility(View.INVISIBLE);
		local_serverstatus.setText("Server issue. Try after some time.");
		local_serverstatus.setVisibility(View.VISIBLE);
		SelectCameraState=true;
		local_select_camera.setTextColor(Color.parseColor("#2E2E1F"));
	}

	/**
	 * Sends the spinner's quality to the camera and, once the reply reports status true, starts a
	 * new stream through playVideo.
	 */
	private void setResolutionValue() throws JSONException{
		System.out.println("inside set resolution");
		String new_resolution;
		new_resolution=spinner.getSelectedItem().toString();
		// Each label is checked in turn; after a match, the later checks see the new word and
		// fail, so at most one replacement happens. A label outside the three passes through
		// unchanged.
		if(new_resolution.equals("Quality Low")){
			new_resolution="Low";
		}if(new_resolution.equals("Quality Med")){
			new_resolution="Medium";
		}if(new_resolution.equals("Quality High")){
			new_resolution="High";
		}

		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("method", "editresolutionDevice"));
		postParameters.add(new BasicNameValuePair("resolution", new_resolution));
		postParameters.add(new BasicNameValuePair("customer_id", extras.getString("customer_id")));
		postParameters.add(new BasicNameValuePair("camera_id", extras.getString("device_id")));
		postParameters.add(new BasicNameValuePair("model_code", extras.getString("model_code")));

		// The reply comes to onPostExecute, on the main thread, which meanwhile keeps the screen running.
		// Every request method here but getImageFeature follows the same pattern.
		pendingRequest = new MyAsyncTask() {
			@Override
			protected void onPostExecute(String response) {
				try {
					// All whitespace is stripped before comparing with the "error" sentinel and before
					// JSON parsing. Only a non-"error" reply is parsed. A reply that can't be parsed
					// counts as "error", so the previous reply in the JSON field isn't read as success.
					cameraresolution_responseText = response.replaceAll("\\s+","");
					if(!cameraresolution_responseText.equalsIgnoreCase("error")){
						cameraresolution_responseJson = new JSONObject(cameraresolution_responseText);
					}
				}catch (Exception e) {
					e.printStackTrace();
					errorMsg = e.getMessage();
					cameraresolution_responseText = "error";
				}
				try{
					// Unlike handleException, this branch also hides the spinner and reports the
					// camera rather than the server.
					if(cameraresolution_responseText.equalsIgnoreCase("error")){

						progressbar.setVisibility(View.INVISIBLE);
						local_camerastatus.setText("Camera is not responding.\nPlease select another camera.");
						spinner.setVisibility(View.INVISIBLE);
						local_camerastatus.setVisibility(View.VISIBLE);
						SelectCameraState=true;
						local_select_camera.setTextColor(Color.parseColor("#2E2E1F"));
					}
					else{
						// With status false only a toast is shown; the progress bar stays and no
						// stream is loaded.
						if(cameraresolution_responseJson.getBoolean("status")){
							playVideo();
						}
						else{
							Toast.makeText(onvsuStream.this, "Internet not available.\nPlease connect and try again.", Toast.LENGTH_LONG).show();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		pendingRequest.execute(postParameters);
	}


	/**
	 * Reads the current brightness or contrast named by operation into current_operation_value.
	 */
	private void getImageFeature() throws JSONException{
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("method", operation));
		postParameters.add(new BasicNameValuePair("customer_id", extras.getString("customer_id")));
		postParameters.add(new BasicNameValuePair("camera_id", extras.getString("device_id")));
		postParameters.add(new BasicNameValuePair("model_code", extras.getString("model_code")));

		try {

			// Unlike the other requests, get() waits here for the reply, so the caller can place
			// the seek bar from current_operation_value right after this returns.
			operation_responseText = new MyAsyncTask().execute(postParameters).get().replaceAll("\\s+","");
			if(!operation_responseText.equalsIgnoreCase("error")){
				operation_responseJson = new JSONObject(operation_responseText);
			}
		}catch (Exception e) {
			e.printStackTrace();
			errorMsg = e.getMessage();
		}
		try{
			if(operation_responseText.equalsIgnoreCase("error")){
				handleException();
			}
			else{
				if(operation_responseJson.getBoolean("status")){
					// The reply carries one value: a contrast key is read if present, otherwise
					// brightness.
					if(operation_responseJson.has("contrast")){
						current_operation_value=operation_responseJson.getInt("contrast");
					}
					else{
						current_operation_value=operation_responseJson.getInt("brightness");
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends new_operation_value for the setting in operation; the reply only matters when it is
	 * the error sentinel.
	 */
	private void setImageFeature(){
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("method", operation));
		postParameters.add(new BasicNameValuePair("setting_value", String.valueOf(new_operation_value)));
		postParameters.add(new BasicNameValuePair("customer_id", extras.getString("customer_id")));
		postParameters.add(new BasicNameValuePair("camera_id", extras.getString("device_id")));
		postParameters.add(new BasicNameValuePair("model_code", extras.getString("model_code")));

		new MyAsyncTask() {
			@Override
			protected void onPostExecute(String response) {
				try {

					operation_responseText = response.replaceAll("\\s+","");
					if(!operation_responseText.equalsIgnoreCase("error")){
						operation_responseJson = new JSONObject(operation_responseText);
					}
				}catch (Exception e) {
					e.printStackTrace();
					errorMsg = e.getMessage();
				}
				try{
					if(operation_responseText.equalsIgnoreCase("error")){
						handleException();
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.execute(postParameters);
	}

	/**
	 * Sends one pan or tilt step in the direction held in motion_type.
	 */
	private void moveCamera() {

		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("method", "motionDevice"));
		postParameters.add(new BasicNameValuePair("customer_id", extras.getString("customer_id")));
		postParameters.add(new BasicNameValuePair("device_id", extras.getString("device_id")));
		postParameters.add(new BasicNameValuePair("model_code", extras.getString("model_code")));
		postParameters.add(new BasicNameValuePair("motion_type",motion_type));

		new MyAsyncTask() {
			@Override
			protected void onPostExecute(String response) {
				try {
					motion_responseText = response.replaceAll("\\s+", "");
					if (!motion_responseText.equalsIgnoreCase("error")) {
						motion_responseJson = new JSONObject(motion_responseText);
					}
				} catch (Exception responseError) {
					responseError.printStackTrace();
					errorMsg = responseError.getMessage();
				}

				try {
					if(motion_responseText.equalsIgnoreCase("error")){
						handleException();
					}
					else {
						// A reply without a boolean status throws here and is only logged.
						motion_responseJson.getBoolean("status");
					}
				} catch (Exception responseError) {
					responseError.printStackTrace();
					errorMsg = responseError.getMessage();
				}
			}
		}.execute(postParameters);
	}

	/**
	 * First step of the load sequence, started by surfaceCreated.
	 */
	private void checkCameraStatus() throws JSONException{
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("method", "iscameraconnectDevice"));
		postParameters.add(new BasicNameValuePair("customer_id", extras.getString("customer_id")));
		postParameters.add(new BasicNameValuePair("camera_id", extras.getString("device_id")));

		pendingRequest = new MyAsyncTask() {
			@Override
			protected void onPostExecute(String response) {
				try {

					cameraconnection_responseText = response.replaceAll("\\s+","");
					if(!cameraconnection_responseText.equalsIgnoreCase("error")){
						cameraconnection_responseJson = new JSONObject(cameraconnection_responseText);
					}
				}catch (Exception e) {
					e.printStackTrace();
					errorMsg = e.getMessage();
				}
				try{
					if(cameraconnection_responseText.equalsIgnoreCase("error")){//server connectivity issue
						handleException();
					}
					else{
						// Only an isconnected of 1 continues the chain; any other value stops it
						// with a message and enables Select Camera.
						if(cameraconnection_responseJson.getInt("isconnected")==1){
							isCameraConnected=true;
							getResolutionValue();
						}
						else{
							progressbar.setVisibility(View.INVISIBLE);
							local_camerastatus.setText("Camera not connected.\nPlease select another camera.");
							local_camerastatus.setVisibility(View.VISIBLE);
							SelectCameraState=true;
							local_select_camera.setTextColor(Color.parseColor("#2E2E1F"));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		pendingRequest.execute(postParameters);
	}

	/**
	 * Second step: reads the camera's current quality, shows it in the spinner, then calls
	 * playVideo.
	 */
	private void getResolutionValue() throws JSONException{
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("method", "getresolutionDevice"));
		postParameters.add(new BasicNameValuePair("camera_id", extras.getString("device_id")));
		postParameters.add(new BasicNameValuePair("model_code", extras.getString("model_code")));

		pendingRequest = new MyAsyncTask() {
			@Override
			protected void onPostExecute(String response) {
				try {

					cameraresolution_responseText = response.replaceAll("\\s+","");
					if(!cameraresolution_responseText.equalsIgnoreCase("error")){
						cameraresolution_responseJson = new JSONObject(cameraresolution_responseText);
					}
				}catch (Exception e) {
					e.printStackTrace();
					errorMsg = e.getMessage();
				}
				try{
					if(cameraresolution_responseText.equalsIgnoreCase("error")){
						handleException();
					}
					else{
						if(cameraresolution_responseJson.getBoolean("status")){
							String resolution=cameraresolution_responseJson.getString("resolution");
							if(resolution.equals("Low")){
								spinner.setSelection(0);
								// Low is the item already selected, so the count is raised here by
								// hand to match the callback that a change to Medium or High
								// brings.
								item_selected_count++;
							}
							if(resolution.equals("Medium")){
								spinner.setSelection(1);
							}
							if(resolution.equals("High")){
								spinner.setSelection(2);
							}
							// Runs whenever status is true, even when the resolution matches none
							// of the three labels; the spinner then keeps its current item.
							playVideo();
						}
						else{
							Toast.makeText(onvsuStream.this, "Internet not available.\nPlease connect and try again.", Toast.LENGTH_LONG).show();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		pendingRequest.execute(postParameters);
	}
	
	/**
	 * Each new attempt arms three timers on the main thread: a toast at 10 s, another at 20 s, and
	 * at 30 s runnable_30 gives up and offers another camera. startVideoPlayback, a failed live url
	 * request and onPause cancel all three, so they only fire while loading hangs.
	 */
	private void playVideo(){
		handler30.postDelayed(runnable_30, PBAR_DELAY_30);
		handler20.postDelayed(runnable_20, PBAR_DELAY_20);
		handler10.postDelayed(runnable_10, PBAR_DELAY_10);
		System.out.println("inside play video");
		// Reset video size and readiness flags
		doCleanUp();
		//get live url
		path = "";
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("method", "liveDevice"));
		postParameters.add(new BasicNameValuePair("customer_id", extras.getString("customer_id")));
		postParameters.add(new BasicNameValuePair("live_type", "stream"));
		postParameters.add(new BasicNameValuePair("device_id", extras.getString("device_id")));
		postParameters.add(new BasicNameValuePair("model_code", extras.getString("model_code")));

		pendingRequest = new MyAsyncTask() {
			@Override
			protected void onPostExecute(String response) {
				try {
					try {
						responseText = response.replaceAll("\\s+", "");
						if (!responseText.equalsIgnoreCase("error")) {
							liveurlResponseJson = new JSONObject(responseText);
						}
					} catch (Exception responseError) {
						responseError.printStackTrace();
						errorMsg = responseError.getMessage();
					}

					try {
						if(responseText.equalsIgnoreCase("error")){//server connectivity issue
							handleException();
							// Timers are cancelled on each exit that ends loading, so runnable_30
							// cannot later overwrite this message with its own.
							cancelLoadingTimers();
							return;
						}else{
							// With status false the path stays empty, and the next check reports a
							// camera connectivity issue.
							if (liveurlResponseJson.getBoolean("status")) {
								path = liveurlResponseJson.getString("url");
								path.replaceAll("\\/", "/");
							}
						}
					} catch (Exception responseError) {
						responseError.printStackTrace();
						errorMsg = responseError.getMessage();
					}

					if (path.isEmpty()) {
						progressbar.setVisibility(View.INVISIBLE);
						local_serverstatus.setVisibility(View.INVISIBLE);
						local_camerastatus.setText("Camera connectivity issue.\nPlease try reselecting the camera.");
						local_camerastatus.setVisibility(View.VISIBLE);
						SelectCameraState=true;
						local_select_camera.setTextColor(Color.parseColor("#2E2E1F"));
						cancelLoadingTimers();
						return;
					}

					System.out.println("media player initialized");
					// A player left from an earlier attempt was only stopped and reset; it is released
					// before its reference is replaced.
					releaseMediaPlayer();
					mMediaPlayer = new MediaPlayer(onvsuStream.this);
					mMediaPlayer.setOnBufferingUpdateListener(onvsuStream.this);
					mMediaPlayer.setOnCompletionListener(onvsuStream.this);
					mMediaPlayer.setOnPreparedListener(onvsuStream.this);
					mMediaPlayer.setOnVideoSizeChangedListener(onvsuStream.this);
					setVolumeControlStream(AudioManager.STREAM_MUSIC);

					// Set video link
					mMediaPlayer.setDataSource(path, options);
					mMediaPlayer.setDisplay(holder);
					mMediaPlayer.prepareAsync();
				} catch (Exception e) {
					// A failure in player setup is only logged; the timers keep running, so
					// runnable_30 reports it after 30 seconds.
					Log.e(TAG, "error: " + e.getMessage(), e);
				}
			}
		};
		pendingRequest.execute(postParameters);
	}
	
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
	}

	public void onCompletion(MediaPlayer mp) {
		Log.d(TAG, "onCompletion called");
	}

	/**
	 * Playback needs both this and onPrepared, and whichever arrives second starts it. A zero
	 * width or height is ignored, leaving the size unknown.
	 */
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.v(TAG, "onVideoSizeChanged called");
		if (width == 0 || height == 0) {
			Log.e(TAG, "invalid video width(" + width + ") or height(" + height
					+ ")");
			return;
		}
		mIsVideoSizeKnown = true;
		mVideoWidth = width;
		mVideoHeight = height;
		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
			startVideoPlayback();
		}
	}

	/**
	 * Either order of the two callbacks works because each checks both flags.
	 */
	public void onPrepared(MediaPlayer mediaplayer) {
		Log.d(TAG, "onPrepared called");
		mIsVideoReadyToBePlayed = true;
		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
			startVideoPlayback();
		}
	}

	public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
		Log.d(TAG, "surfaceChanged called");

	}

	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		Log.d(TAG, "surfaceDestroyed called");
	}

	/**
	 * Loading starts only here because the player set up at the end of the chain needs this holder
	 * as its display.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surfaceCreated called");
		try{
			checkCameraStatus();
		}catch(JSONException jex){
			jex.printStackTrace();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// The player is released on pause, and the loading timers and a request still on its way
		// are dropped. When the surface is created again, surfaceCreated repeats the whole load
		// sequence, which arms them again, so the progress bar is shown in advance.
		releaseMediaPlayer();
		doCleanUp();
		cancelLoadingTimers();
		if(pendingRequest!=null){
			pendingRequest.cancel(false);
		}
		progressbar.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// releaseMediaPlayer does nothing if onPause already released the player.
		releaseMediaPlayer();
		doCleanUp();
	}

	private void releaseMediaPlayer() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			// Nulling the field lets later null checks skip the old player and keeps release from
			// being repeated.
			mMediaPlayer = null;

		}
	}

	/** Drops the pending loading toasts and the 30-second give-up that playVideo armed. */
	private void cancelLoadingTimers() {
		handler10.removeCallbacks(runnable_10);
		handler20.removeCallbacks(runnable_20);
		handler30.removeCallbacks(runnable_30);
	}

	/**
	 * With both flags false, startVideoPlayback waits for a fresh pair of callbacks.
	 */
	private void doCleanUp() {
		mVideoWidth = 0;
		mVideoHeight = 0;
		mIsVideoReadyToBePlayed = false;
		mIsVideoSizeKnown = false;
	}

	/**
	 * Final step: sizes the surface to the video, enables the controls and Select Camera, cancels
	 * the timers and starts the player.
	 */
	private void startVideoPlayback() {
		Log.v(TAG, "startVideoPlayback");
		holder.setFixedSize(mVideoWidth, mVideoHeight);
		progressbar.setVisibility(View.INVISIBLE);
		spinner.setVisibility(View.VISIBLE);
		isCameraConnected=true;
		SelectCameraState=true;
		cameraloadedsuccessfully=true;
		local_select_camera.setTextColor(Color.parseColor("#2E2E1F"));
		cancelLoadingTimers();
		mMediaPlayer.start();
	}

	/**
	 * Set by onVideoSizeChanged and onPrepared respectively and cleared by doCleanUp; playback
	 * starts when both are true.
	 */
	private boolean mIsVideoSizeKnown = false;
	private boolean mIsVideoReadyToBePlayed = false;
}
