/*
 * Robolectric tests that drive MainActivity and MyIPHideService together. They cover connecting,
 * keeping the connection across a new screen instance, disconnecting, reacting to a 407 status
 * file, recovering from a dead tunnel helper, and going through the VPN consent activity. Each
 * test begins with a saved paid account and the service from Host. VpnService.prepare is set to
 * return null, so no consent is asked unless a test changes that. Host.idle moves time forward,
 * and the helpers are watched through their pid files in Global.Path.files.
 */
package com.garvaza.myiphide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import device.ShadowVpnServiceBuilder;

/** Connect and disconnect through MyIPHideService, and what the service reports. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	private MyIPHideService service;
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	@Before
	public void setUp() {
		Host.saved("paid");
		service = Host.service();
		// A null prepare result means consent was already given, so connecting goes straight on.
		ShadowVpnService.setPrepareResult(null);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private File file(String name) {
		return new File(Global.Path.files, name);
	}

	private static void write(File f, String text) throws IOException {
		try (FileWriter w = new FileWriter(f)) {
			w.write(text);
		}
	}

	/** Taps connect and waits until both helpers run. */
	private void connect() throws Exception {
		// The tap starts the service; 100 ms later it must report state 2, and both helpers must
		// have written their pid files.
		main.findViewById(R.id.btn_connect).performClick();
		Host.idle(100);
		assertEquals(2, service.state);
		assertFalse(Host.waitFor(file("t2s.pid")).isEmpty());
		assertFalse(Host.waitFor(file("dns.pid")).isEmpty());
	}

	@Test
	public void connectReachesConnected() throws Exception {
		connect();
		assertEquals(2, Global.g_is_enabled);
		assertEquals("Disconnect", text(R.id.btn_connect));

		ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.last;
		assertEquals("My IP Hide - US1", tun.session);
		assertTrue(tun.addresses.contains("10.9.0.1/24"));
		// the proxy's address stays out of the tunnel: its block is split around it
		assertTrue(tun.routes.contains("198.51.100.6/32"));
		assertFalse(tun.routes.contains("196.0.0.0/6"));
		assertTrue(tun.routes.contains("1.0.0.0/8"));

		// After two seconds the global flag moves from 2 (connecting) to 3 (connected).
		Host.idle(2000);
		assertEquals(3, Global.g_is_enabled);
		assertEquals("Connected", text(R.id.btn_connect));
		assertEquals("My IP Hide is enabled. Your IP is hidden.", text(R.id.main_status));
	}

	@Test
	public void recreatedScreenKeepsTheConnection() throws Exception {
		connect();
		Host.idle(2000);
		// The tunnel helper's pid before the screen is rebuilt, compared afterwards.
		String t2s = Utils.readFile(file("t2s.pid").getPath());

		// a new instance in the same process, as after a rotation
		controller.pause().stop().destroy();
		// The new screen must pick up the running connection rather than restart it: the pid stays
		// the same, the process is not killed, and the button reads Connected.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.idle(100);
		assertEquals(t2s, Utils.readFile(file("t2s.pid").getPath()));
		assertFalse(ShadowProcess.wasKilled(Integer.parseInt(t2s)));
		assertEquals(2, service.state);
		assertEquals("Connected", text(R.id.btn_connect));
	}

	@Test
	public void disconnectStopsServiceAndHelpers() throws Exception {
		connect();
		Host.idle(2000);
		int t2s = Integer.parseInt(Utils.readFile(file("t2s.pid").getPath()));
		int dns = Integer.parseInt(Utils.readFile(file("dns.pid").getPath()));

		main.findViewById(R.id.btn_connect).performClick();
		// Disconnecting asks for confirmation; the positive button confirms it.
		Host.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(100);

		// After stopping, the service reports 4, both helper processes are killed, and the global
		// flag is back to idle.
		assertEquals(4, service.state);
		assertTrue(ShadowProcess.wasKilled(t2s));
		assertTrue(ShadowProcess.wasKilled(dns));
		assertEquals(0, Global.g_is_enabled);
		assertEquals("Connect", text(R.id.btn_connect));
		assertEquals("My IP Hide is not enabled.", text(R.id.main_status));
	}

	@Test
	public void status407AsksToLogOut() throws Exception {
		connect();
		Host.idle(2000);
		// A "407" in status.txt is noticed within five seconds and leads to state 9 and the
		// log-out dialog. Confirming clears the server ip and opens login with NOBACK.
		write(file("status.txt"), "407");
		Host.idle(5000);

		assertEquals(9, service.state);
		assertEquals("The server asks for authorisation. Log out now?", Host.dialogText());
		Host.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(100);
		Intent login = Host.nextStarted();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("NOBACK", login.getStringExtra("MODE"));
		assertEquals("", Global.g_proxy_ip);
	}

	@Test
	public void deadTunnelHelperLeadsToReactivation() throws Exception {
		// started by the host, so the main screen waits its default 8 s for the check
		service.binder.start("198.51.100.7", "us1", "", "");
		Host.idle(100);
		Host.waitFor(file("t2s.pid"));
		// Emptying the pid file makes the helper look dead. The service reports 6 within five
		// seconds, and three seconds later the screen shows activation under way.
		write(file("t2s.pid"), "");
		Host.idle(5000);

		assertEquals(6, service.state);
		Host.idle(3000);
		assertEquals("Activating, please wait…", text(R.id.main_status));
		// the activation request went out; nothing answers it here
		assertEquals("The server did not answer. Try again?", Host.awaitDialog());
	}

	@Test
	public void consentGoesThroughRunnerActivity() throws Exception {
		// A non-null prepare result sends connect through the runner activity. Cancelling gives
		// STOP and leaves the screen disconnected; accepting gives RESTART and state 2.
		ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
		assertEquals("com.garvaza.myiphide.STOP", answerConsent(Activity.RESULT_CANCELED));
		assertEquals(0, Global.g_is_enabled);
		assertEquals("My IP Hide is not enabled.", text(R.id.main_status));

		assertEquals("com.garvaza.myiphide.RESTART", answerConsent(Activity.RESULT_OK));
		assertEquals(2, service.state);
	}

	/** Taps connect, answers the consent screen that the runner shows, and hands its action to the main screen. */
	private String answerConsent(int answer) {
		main.findViewById(R.id.btn_connect).performClick();
		Host.idle(100);
		Intent runnerIntent = Host.nextStarted();
		assertEquals(MyIPHideRunnerActivity.class.getName(), runnerIntent.getComponent().getClassName());
		MyIPHideRunnerActivity runner = Robolectric.buildActivity(MyIPHideRunnerActivity.class, runnerIntent).setup().get();
		Intent consent = shadowOf(runner).getNextStartedActivityForResult().intent;

		// Clearing the prepare result before answering OK means the restarted connect finds
		// consent given and does not ask again.
		if (answer == Activity.RESULT_OK)
			ShadowVpnService.setPrepareResult(null);
		shadowOf(runner).receiveResult(consent, answer, null);
		assertTrue(runner.isFinishing());
		Intent next = Host.nextStarted();
		String action = next.getAction();
		// The runner's intent is handed to the existing main screen as a new intent, with a pause
		// and resume around it, as for a running activity.
		controller.newIntent(next).pause().resume();
		Host.idle(100);
		return action;
	}
}
