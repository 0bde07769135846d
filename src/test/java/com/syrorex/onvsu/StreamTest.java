/*
 * Tests the live-stream screen, onvsuStream, with the Portal server and the Vitamio MediaPlayer
 * under stubs. Each test gets its start intent by tapping a row in customer 101's camera list. It
 * builds the activity, fires the surface-created callbacks that a real window would fire, then
 * settles so the load chain runs: connected check, resolution, live url. Player objects and the
 * video width are read by reflection from the activity's mMediaPlayer and mVideoWidth fields.
 * awaitPlayback polls because the player reads its frame size on a thread of its own. Main-looper
 * time is advanced by hand, in 20 ms frames or whole seconds, to reach the screen's timers.
 */
package com.syrorex.onvsu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class StreamTest extends PortalTest
{
	/**
	 * Kept so the 30-second test can pause and resume the same activity.
	 */
	private ActivityController<onvsuStream> controller;
	private onvsuStream stream;

	/** The intent that SelectCamera starts for the customer's camera at this position of its list. */
	private static Intent camera(int position) throws InterruptedException
	{
		// Each call opens a fresh list and settles it, which sends viewDevice; show clears that
		// line later.
		SelectCamera select = SelectCameraTest.open("101");
		shadowOf(select.getListView()).performItemClick(position);
		return shadowOf(select).getNextStartedActivity();
	}

	private void open(int position) throws InterruptedException
	{
		open(camera(position));
	}

	/** Starts the stream screen, does the host's part, and lets the load sequence's requests run. */
	private void open(Intent camera) throws InterruptedException
	{
		show(camera);
		settle();
	}

	/** Starts the stream screen, then does the host's part: its surface is created. */
	private void show(Intent camera)
	{
		controller = Robolectric.buildActivity(onvsuStream.class, camera).setup();
		stream = controller.get();
		// One frame runs whatever setup posted to the main thread before the surface appears.
		frames(1);
		// Cleared here so that requests.get(0) in the tests is the first request of the load
		// chain, not the list's viewDevice.
		portal.requests.clear();
		surfaceCreated();
	}

	private void surfaceCreated()
	{
		// The fake holder keeps the callbacks that the activity added; calling each of them acts
		// for the window creating the surface.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) stream.findViewById(R.id.surface)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
		{
			callback.surfaceCreated(holder);
		}
	}

	/** Lets the main thread run a few frames' worth of its work, 20 ms of its clock each. */
	private static void frames(int count)
	{
		for (int i = 0; i < count; i++)
		{
			// idleFor moves the paused main looper's clock forward and runs every message due by
			// then, so postDelayed timers fire.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	private Object player()
	{
		// The player is read by reflection; its own private state and path fields are read the
		// same way below.
		return ReflectionHelpers.getField(stream, "mMediaPlayer");
	}

	private String playerState()
	{
		Object state = ReflectionHelpers.getField(player(), "state");
		// The enum constant's name, for example "STARTED" or "RELEASED".
		return state.toString();
	}

	/** Waits, a frame at a time, for the player stand-in to report ready and its size, and playback to start. */
	private void awaitPlayback() throws InterruptedException
	{
		// Up to 200 tries: each 10 ms sleep gives the reader thread real time, and each frame runs
		// the onPrepared it posted, about 4 s of main clock in all.
		for (int i = 0; i < 200 && !playerState().equals("STARTED"); i++)
		{
			Thread.sleep(10);
			frames(1);
		}
		assertEquals("STARTED", playerState());
	}

	private int videoWidth()
	{
		return (Integer) ReflectionHelpers.getField(stream, "mVideoWidth");
	}

	private View view(int id)
	{
		return stream.findViewById(id);
	}

	private String shownText(int id)
	{
		TextView text = (TextView) view(id);
		// null when the view is hidden, so an assertion can tell a hidden message from a shown
		// one.
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
	}

	private String lastRequest()
	{
		// The most recent request; this throws if nothing has been recorded.
		return portal.requests.get(portal.requests.size() - 1);
	}

	@Test
	public void liveViewStartsPlayback() throws Exception
	{
		show(camera(0));
		// surfaceCreated returns before the portal answers; the next request waits for that answer.
		assertTrue(portal.requests.size() <= 1);
		settle();
		assertEquals("iscameraconnectDevice customer_id=101 camera_id=11", portal.requests.get(0));
		assertEquals("getresolutionDevice camera_id=11 model_code=PT200", portal.requests.get(1));
		assertEquals("liveDevice customer_id=101 live_type=stream device_id=11 model_code=PT200", portal.requests.get(2));
		// Position 1 matches the 640 px width checked below, which is the portal's Medium size;
		// position 2 is High in the quality test.
		assertEquals(1, ((Spinner) view(R.id.resolution_spinner)).getSelectedItemPosition());
		// The player was given the stream url from the liveDevice reply.
		assertEquals(portal.url().replace("/controller/Mobile.php", "/stream/11"), ReflectionHelpers.getField(player(), "path"));
		awaitPlayback();
		assertEquals(640, videoWidth());
		assertEquals(View.INVISIBLE, view(R.id.progressBar1).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.resolution_spinner).getVisibility());
		// Checked after playback, when the select-camera button works; selectCameraOnceEnabled
		// shows that it does nothing before that.
		assertEquals(Color.parseColor("#2E2E1F"), ((Button) view(R.id.b_select_camera)).getCurrentTextColor());
		// Camera 11 has motion control 1, so the motion layout with its arrows is inflated.
		assertNotNull(view(R.id.stream_motion_layout));
		assertNotNull(view(R.id.up));
	}

	@Test
	public void streamErrorsAreShown() throws Exception
	{
		// Each list position names a camera whose data makes a different step of loading fail.
		open(2);
		assertEquals("Camera not connected.\nPlease select another camera.", shownText(R.id.camerastatus));
		open(3);
		assertEquals("Camera connectivity issue.\nPlease try reselecting the camera.", shownText(R.id.camerastatus));
		// The intent is taken while the portal still runs, because getting it needs the camera
		// list.
		Intent camera = camera(0);
		// With the portal gone, the very first request of loading fails.
		portal.stop();
		open(camera);
		assertEquals("Server issue. Try after some time.", shownText(R.id.serverstatus));
	}

	@Test
	public void playerNeverReadyGivesUpAfter30Seconds() throws Exception
	{
		// This camera's player never gets ready, so it stays in PREPARING.
		open(4);
		// Paused and resumed while loading: the host creates the surface again and loading starts over.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		controller.pause().resume();
		surfaceCreated();
		settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("Camera loading.\nPlease wait.", ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("Camera still loading.Please wait.", ShadowToast.getTextOfLatestToast());
		// 15 s plus 10 plus 10 is 35 s since the first load, and there is still no failure, so the
		// pause and resume must have restarted the timers.
		assertNull(shownText(R.id.camerastatus));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// 30 s after the restart the screen gives up and hides its progress bar.
		assertEquals("Connectivity issue.\nPlease select another camera or\nlower the video quality.", shownText(R.id.camerastatus));
		assertEquals(View.INVISIBLE, view(R.id.progressBar1).getVisibility());
	}

	@Test
	public void pickingQualityRestartsStreamAtNewSize() throws Exception
	{
		open(1);
		// Garage has motion control 0, so the layout without arrows is used.
		assertNotNull(view(R.id.stream_nomotion_layout));
		assertNull(view(R.id.up));
		awaitPlayback();
		// 320 is the portal's Low frame width.
		assertEquals(320, videoWidth());
		// Kept so that, once the quality changes, the test can check that this player was
		// released.
		Object first = player();
		((Spinner) view(R.id.resolution_spinner)).setSelection(2);
		// The spinner reports a selection through the main looper, so frames let its listener run
		// before settle.
		frames(2);
		settle();
		assertTrue(portal.requests.contains("editresolutionDevice resolution=High customer_id=101 camera_id=12 model_code=FX100"));
		// The portal now holds High, so the next stream read answers 1280x720.
		assertEquals("High", portal.camera("12").resolution);
		awaitPlayback();
		assertEquals(1280, videoWidth());
		// Playback restarted on a new player object, and the old one was released.
		assertEquals("RELEASED", ReflectionHelpers.getField(first, "state").toString());
	}

	/** Opens a panel with its button, checks the progress shown, drags the bar and lets go, and checks what is sent. */
	private void adjust(int button, int shown, int progress, String sent) throws InterruptedException
	{
		view(button).performClick();
		SeekBar seek = (SeekBar) view(R.id.seekBar);
		assertEquals(View.VISIBLE, seek.getVisibility());
		assertEquals(shown, seek.getProgress());
		// setProgress alone does not send anything; the value goes out only when tracking stops,
		// which is why onStopTrackingTouch is called by hand.
		seek.setProgress(progress);
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		settle();
		assertEquals(sent + " customer_id=101 camera_id=11 model_code=PT200", lastRequest());
	}

	@Test
	public void brightnessIsReadAndSet() throws Exception
	{
		open(0);
		awaitPlayback();
		// The bar shows 128 of 255 as 128*100/255 = 50; dragging it to 80 sends 80*255/100 = 204.
		adjust(R.id.brightness, 128 * 100 / 255, 80, "changebrightnessDevice setting_value=204");
		assertEquals(204, portal.camera("11").brightness);
		// A second tap on the same button hides the bar.
		view(R.id.brightness).performClick();
		assertEquals(View.INVISIBLE, view(R.id.seekBar).getVisibility());
	}

	@Test
	public void contrastIsReadAndSetAndScreenTapClosesIt() throws Exception
	{
		open(0);
		awaitPlayback();
		// The bar shows contrast 4 of 7 as 4*100/7 = 57; 50 sends 50*7/100 = 3.5, truncated to 3.
		adjust(R.id.contrast, 4 * 100 / 7, 50, "changecontrastDevice setting_value=3");
		assertEquals(3, portal.camera("11").contrast);
		// A tap on the video area also closes the panel.
		view(R.id.stream_motion_layout).performClick();
		assertEquals(View.INVISIBLE, view(R.id.seekBar).getVisibility());
	}

	@Test
	public void arrowsMoveTheCamera() throws Exception
	{
		open(0);
		awaitPlayback();
		// Up twice and down once leave tilt at 1; left once and right twice leave pan at 1.
		int[] arrows = {R.id.up, R.id.up, R.id.left, R.id.down, R.id.right, R.id.right};
		for (int arrow : arrows)
		{
			view(arrow).performClick();
		}
		// All six requests queue on the serial executor, so the first round of settle waits for
		// every one of them.
		settle();
		for (String type : new String[] {"up", "left", "down", "right"})
		{
			assertTrue(portal.requests.contains("motionDevice customer_id=101 device_id=11 model_code=PT200 motion_type=" + type));
		}
		assertEquals(1, portal.camera("11").pan);
		assertEquals(1, portal.camera("11").tilt);
	}

	@Test
	public void signOutAsksFirst() throws Exception
	{
		// An id is saved first so that clearing it on sign-out can be seen.
		RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", 0).edit().putString("customer_id", "101").commit();
		open(0);
		view(R.id.logout).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to sign out?", shadowOf(dialog).getMessage().toString());
		// No keeps the saved id and starts nothing.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// One frame lets the dialog's dismissal run.
		frames(1);
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(stream).getNextStartedActivity());
		assertEquals("101", stream.getSharedPreferences("MyPrefsFile", 0).getString("customer_id", null));

		view(R.id.logout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		frames(1);
		// Yes empties the whole preference file, not only customer_id.
		assertTrue(stream.getSharedPreferences("MyPrefsFile", 0).getAll().isEmpty());
		Intent login = shadowOf(stream).getNextStartedActivity();
		assertEquals(Login.class.getName(), login.getComponent().getClassName());
		assertTrue(stream.isFinishing());
	}

	@Test
	public void selectCameraOnceEnabled() throws Exception
	{
		// Shown but not settled, so the load chain has not finished.
		show(camera(0));
		view(R.id.b_select_camera).performClick();
		// Before playback the tap starts nothing.
		assertNull(shadowOf(stream).getNextStartedActivity());
		settle();
		awaitPlayback();
		view(R.id.b_select_camera).performClick();
		Intent select = shadowOf(stream).getNextStartedActivity();
		assertEquals(SelectCamera.class.getName(), select.getComponent().getClassName());
		// The list is reopened for the same customer.
		assertEquals("101", select.getStringExtra("customer_id"));
	}
}
