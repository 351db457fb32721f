/*
 * Runs the main screen under Robolectric against settings saved by Host.saved and checks what it
 * shows for a paid licence, a trial licence and no network. Each test builds the activity with
 * setup(), which takes it through create, start and resume, then reads view texts or the next
 * started intent. The first test also prints the screen's contents to standard output.
 */
package com.garvaza.myiphide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The main screen. Its first test is the README's start: it prints what the screen holds. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The cast assumes every id passed belongs to a TextView or a subclass of it, such as the
	 * connect button.
	 */
	private static String text(MainActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void launchShowsTheChosenServer() {
		Host.saved("paid");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		java.lang.System.out.println("Main screen: server " + text(main, R.id.main_ip) + ", " + text(main, R.id.main_location)
				+ " | button " + text(main, R.id.btn_connect) + " | status " + text(main, R.id.main_status)
				+ " | " + text(main, R.id.check_ip));
		// The saved entry's "US,New York" and "us1" columns become the country name and "New York
		// (US1)", so the screen shows where the server is rather than its address.
		assertEquals("United States", text(main, R.id.main_ip));
		assertEquals("New York (US1)", text(main, R.id.main_location));
		assertEquals("Connect", text(main, R.id.btn_connect));
		assertEquals("Check my IP \u00BB", text(main, R.id.check_ip));
		// reset() ran through the native library: crashRecovery's shell commands left the dns cache
		assertTrue(new File(Global.Path.files, "pdnsd.cache").exists());
		// Null means the launch opened no other screen, unlike the trial case below.
		assertEquals(null, Host.nextStarted());
	}

	@Test
	public void freeLicenceAlsoOpensPricing() {
		Host.saved("trial");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		// A trial licence makes the launch open the pricing screen at once and turns the check-IP
		// link into an upgrade link.
		assertEquals(PricingActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
		assertEquals("Upgrade to premium \u00BB", text(main, R.id.check_ip));
	}

	@Test
	public void noNetworkShowsNetworkUnavailable() {
		Host.saved("paid");
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network is removed before the activity is built, so the check made during setup
		// already sees none.
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals("Network unavailable.", text(main, R.id.main_status));
		assertTrue(Global.noNetwork);
	}
}
