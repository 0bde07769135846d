/*
 * Base class for the app's Robolectric tests. Subclasses read the protected portal field to see
 * the recorded requests and the camera state. settle, which they call after every action that
 * sends a request, drains the AsyncTask serial executor and then the main looper, round after
 * round.
 */
package com.syrorex.onvsu;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import portal.Portal;

/** Each test gets a fresh portal stand-in on a free port, and the app is pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTest
{
	protected Portal portal;

	@Before
	public void startPortal() throws Exception
	{
		portal = new Portal(0, Paths.get("stubs/portal/accounts.txt"));
		System.setProperty("onvsu.server", portal.url());
	}

	@After
	public void stopPortal()
	{
		portal.stop();
	}

	/** Lets the app's requests finish, in turn, and hands each reply to the main thread, as the chains of requests go on. */
	protected static void settle() throws InterruptedException
	{
		// Each round lets one step of a request chain finish; five rounds leave room for the
		// three-request stream load.
		for (int i = 0; i < 5; i++)
		{
			CountDownLatch done = new CountDownLatch(1);
			// This latch task runs only after every task already queued on the serial executor, so
			// await returns once those tasks are done.
			AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
			done.await();
			// Running the main looper delivers their results, and that may queue the next request
			// for the following round.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
