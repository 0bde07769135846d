/*
 * Tests the camera list screen. It is started with a customer_id extra, fetches that customer's
 * devices from the portal and starts onvsuStream for the row that is tapped. start only builds the
 * activity, and its request may still be pending; open also settles, so the list is filled.
 * assertStarted is shared with LoginTest and StreamTest. It takes the next started intent from the
 * activity's shadow, so each call consumes one intent, and it checks all six extras that the
 * stream screen receives.
 */
package com.syrorex.onvsu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.widget.ListView;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SelectCameraTest extends PortalTest
{
	/** Starts the camera list for this customer; its request may still be on its way. */
	private static SelectCamera start(String customerId)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectCamera.class).putExtra("customer_id", customerId);
		// setup runs create through resume; the device request is only queued by then.
		return Robolectric.buildActivity(SelectCamera.class, intent).setup().get();
	}

	static SelectCamera open(String customerId) throws InterruptedException
	{
		SelectCamera select = start(customerId);
		settle();
		return select;
	}

	@Test
	public void listsCamerasAndOpensTheOneTapped() throws Exception
	{
		// The request waits behind this task for up to 2 s; the screen is up meanwhile, its list still empty.
		CountDownLatch later = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try
			{
				// The timeout bounds the block at 2 s, so a failing assertion before countDown
				// cannot hold the executor for ever.
				later.await(2, TimeUnit.SECONDS);
			}
			catch (InterruptedException e)
			{
			}
		});
		SelectCamera select = start("101");
		ListView list = select.getListView();
		// Checked while the request is held back: an empty list proves that the screen shows
		// without waiting for the reply.
		assertEquals(0, list.getCount());
		// Releasing the blocking task lets the held request run; settle then hands its reply to
		// the list.
		later.countDown();
		settle();
		// Rows follow the order of the customer's cameras in the portal's data, which it keeps in
		// insertion order.
		String[] names = {"FrontDoor", "Garage", "Backyard", "Attic", "Porch"};
		assertEquals(names.length, list.getCount());
		for (int i = 0; i < names.length; i++)
		{
			// Each row is a map, and its "title" key holds the device name.
			assertEquals(names[i], ((Map<?, ?>) list.getItemAtPosition(i)).get("title"));
		}
		// Position 1 is "Garage", a fixed camera, hence model FX100 and motion control 0.
		shadowOf(list).performItemClick(1);
		assertStarted(select, "12", "Garage", "Fixed100", "FX100", 0);
		assertTrue(select.isFinishing());
	}

	/** Checks that the activity started the stream of customer 101's camera with these extras. */
	static void assertStarted(Activity from, String deviceId, String name, String model, String code, int motion)
	{
		// getNextStartedActivity removes the intent from the shadow's queue; a later call sees the
		// next intent or null.
		Intent stream = shadowOf(from).getNextStartedActivity();
		assertEquals(onvsuStream.class.getName(), stream.getComponent().getClassName());
		assertEquals("101", stream.getStringExtra("customer_id"));
		assertEquals(deviceId, stream.getStringExtra("device_id"));
		assertEquals(name, stream.getStringExtra("device_name"));
		assertEquals(model, stream.getStringExtra("model_name"));
		assertEquals(code, stream.getStringExtra("model_code"));
		// The default of -1 makes a missing extra fail instead of passing as 0.
		assertEquals(motion, stream.getIntExtra("motion_control", -1));
	}

	@Test
	public void noNetworkTapShowsToastAndStartsNothing() throws Exception
	{
		SelectCamera select = open("101");
		ConnectivityManager cm = (ConnectivityManager) select.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network goes away only after the list has loaded, so only the check made on tap is
		// tested.
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(select.getListView()).performItemClick(0);
		assertEquals("Internet not available.\nPlease connect and try again.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(select).getNextStartedActivity());
	}
}
