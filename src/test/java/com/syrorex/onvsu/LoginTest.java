/*
 * Robolectric tests of the Login screen against the Portal server from PortalTest. Each test
 * launches Login through the package's launch intent, fills the name and password, taps sign in
 * and calls settle. It then reads the status text, the lines the portal recorded, the customer id
 * saved in preferences and the activity started next. The cases are empty fields, wrong
 * credentials, a reply that is not JSON, a disabled account, a stopped portal, no network and a
 * customer id already saved, which skips the form.
 */
package com.syrorex.onvsu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends PortalTest
{
	private Login launch()
	{
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Checking the launcher's component proves that Login is the app's entry point, not only
		// that Login works when built directly.
		assertEquals(Login.class.getName(), launcher.getComponent().getClassName());
		// setup takes the activity through create, start and resume, so the sign-in button is laid
		// out and can be tapped.
		return Robolectric.buildActivity(Login.class, launcher).setup().get();
	}

	private void tapSignIn(Login login, String name, String password)
	{
		((TextView) login.findViewById(R.id.et_username)).setText(name);
		((TextView) login.findViewById(R.id.et_password)).setText(password);
		login.findViewById(R.id.b_sign_in).performClick();
	}

	private String signIn(Login login, String name, String password) throws InterruptedException
	{
		tapSignIn(login, name, password);
		settle();
		TextView status = login.findViewById(R.id.loginstatus);
		// A hidden status view gives null, so callers can tell "no message shown" apart from a
		// message that is shown.
		return status.getVisibility() == View.VISIBLE ? status.getText().toString() : null;
	}

	@Test
	public void emptyFieldAsksForDetailsAndSendsNothing() throws Exception
	{
		Login login = launch();
		assertTrue(login.findViewById(R.id.b_sign_in).isShown());
		// One empty field is enough, and the check happens before any request, so the portal
		// records nothing.
		assertEquals("Enter login details.", signIn(login, "demo", ""));
		assertTrue(portal.requests.isEmpty());
	}

	@Test
	public void signInSavesCustomerAndOpensFirstCamera() throws Exception
	{
		Login login = launch();
		tapSignIn(login, "demo", "demo123");
		// The tap returns before the portal answers, with the progress bar up.
		assertEquals(View.VISIBLE, login.findViewById(R.id.progressBar2).getVisibility());
		// Nothing is started yet because the portal's reply has not reached the main thread.
		assertNull(shadowOf(login).getNextStartedActivity());
		settle();
		// The device list is requested with the customer id that came back from sign-in.
		assertEquals(Arrays.asList("signinLogin username=demo password=demo123", "viewDevice customer_id=101"), portal.requests);
		// Preference file "MyPrefsFile" and key "customer_id" must match what Login writes;
		// savedCustomerGoesStraightToFirstCamera seeds the same pair.
		assertEquals("101", login.getSharedPreferences("MyPrefsFile", 0).getString("customer_id", null));
		assertFirstCamera(login);
		assertTrue(login.isFinishing());
	}

	private static void assertFirstCamera(Login login)
	{
		// Customer 101's first camera: device 11, "FrontDoor", model PT200, with motion control 1.
		SelectCameraTest.assertStarted(login, "11", "FrontDoor", "PanTilt200", "PT200", 1);
	}

	@Test
	public void signInErrorsAreShown() throws Exception
	{
		Login login = launch();
		assertEquals("Invalid username/password. Please Try Again.", signIn(login, "demo", "wrong"));
		// a reply that isn't JSON: a stream url answers its frame size
		System.setProperty("onvsu.server", portal.url().replace("/controller/Mobile.php", "/stream/11"));
		// The body "WIDTHxHEIGHT" is not JSON, and the test expects the same message as for an
		// unreachable portal.
		assertEquals("Server issue. Try after some time.", signIn(login, "demo", "demo123"));
		// Restored so the next sign-in reaches the form handler again.
		System.setProperty("onvsu.server", portal.url());
		// Portal answers this account with login_valid true but login_status false, because the
		// account is not enabled.
		assertEquals("Some issue with your account. Please contact customer care.", signIn(login, "locked", "locked123"));
		// Once the server is stopped its port refuses connections, which must also give the server
		// message.
		portal.stop();
		assertEquals("Server issue. Try after some time.", signIn(login, "demo", "demo123"));
		// None of the four failed attempts may have started an activity.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void noNetworkShowsToastAndSendsNothing() throws Exception
	{
		Login login = launch();
		ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info, ConnectionDetector.isConnectingToInternet returns false.
		shadowOf(cm).setActiveNetworkInfo(null);
		// The status view stays hidden; the only feedback is the toast checked next.
		assertNull(signIn(login, "demo", "demo123"));
		assertEquals("Internet not available.\nPlease connect and try again.", ShadowToast.getTextOfLatestToast());
		assertTrue(portal.requests.isEmpty());
	}

	@Test
	public void savedCustomerGoesStraightToFirstCamera() throws Exception
	{
		// commit writes synchronously, so the saved id is already in place when Login is created.
		RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", 0).edit().putString("customer_id", "101").commit();
		Login login = launch();
		// There is no tap here; Login requests the device list on its own while it starts.
		settle();
		assertEquals(Arrays.asList("viewDevice customer_id=101"), portal.requests);
		assertFirstCamera(login);
	}
}
