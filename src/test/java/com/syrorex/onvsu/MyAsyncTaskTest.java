/*
 * Tests MyAsyncTask directly. post builds a form from alternating name and value arguments, runs
 * the task and blocks on get for its result. One test compares the returned body and the recorded
 * request; the other points the task at a port that nothing listens on and expects the string
 * "error".
 */
package com.syrorex.onvsu;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

public class MyAsyncTaskTest extends PortalTest
{
	private static String post(String... form) throws Exception
	{
		ArrayList<NameValuePair> fields = new ArrayList<NameValuePair>();
		for (int i = 0; i < form.length; i += 2)
		{
			fields.add(new BasicNameValuePair(form[i], form[i + 1]));
		}
		// get blocks the test thread until the background request has finished, so no settle is
		// needed.
		return new MyAsyncTask().execute(fields).get();
	}

	@Test
	public void postReturnsPortalBody() throws Exception
	{
		assertEquals("{\"status\":true,\"isconnected\":1}" + System.getProperty("line.separator"),
				post("method", "iscameraconnectDevice", "customer_id", "101", "camera_id", "11"));
		assertEquals("iscameraconnectDevice customer_id=101 camera_id=11", portal.requests.get(0));
	}

	@Test
	public void missingPortalGivesError() throws Exception
	{
		// Port 0 asks the OS for a free port; closing the socket at once leaves a port with no
		// listener.
		ServerSocket free = new ServerSocket(0);
		free.close();
		System.setProperty("onvsu.server", "http://127.0.0.1:" + free.getLocalPort() + "/controller/Mobile.php");
		assertEquals("error", post("method", "viewDevice", "customer_id", "101"));
	}
}
