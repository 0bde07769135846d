package com.syrorex.onvsu;

import java.nio.file.Paths;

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
}
