/*
 * Robolectric tests of sign-in, activation answers, the server list and log out. HTTPS traffic
 * goes to a local ActivationServer through the https proxy properties and that server's TLS socket
 * factory. Some tests send a real request and wait for the resulting dialog through Host. Others
 * pass an answer straight to processResult and check Global, the saved preferences, toasts,
 * dialogs and started intents.
 */
package com.garvaza.myiphide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import javax.net.ssl.HttpsURLConnection;

import vendor.ActivationServer;

/** Activation with the vendor API, the server list, login and account. */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
	/**
	 * The first %s is the licence type and the second is the list of logged-out devices. The third
	 * server line has no free field. successFillsTheList expects this whole answer to be taken as
	 * a success with three servers.
	 */
	private static final String SUCCESS = "#error#type=trial#\n#realip=192.0.2.10#user_country=US#type=%s#end=2032-02-22#logout=%s#\n"
			+ "#proxy=198.51.100.7#proxy_country=US,New York#name=us1#speed=fast#free=yes#\n"
			+ "#proxy=203.0.113.9#proxy_country=DE,Berlin#name=de2#speed=slow#free=no#\n"
			+ "#proxy=192.0.2.33#proxy_country=JP,Tokyo#name=jp3#speed=fast#\n";
	private ActivationServer api;

	/** The API answers over TLS only, so a request sent in the clear gets no answer. */
	@Before
	public void setUp() throws Exception {
		Host.newProcess();
		api = ActivationServer.start(0);
		// Sends every HTTPS connection through the local server's proxy port and uses its TLS
		// context, so requests reach it instead of the network.
		java.lang.System.setProperty("https.proxyHost", "127.0.0.1");
		java.lang.System.setProperty("https.proxyPort", String.valueOf(api.proxy.getLocalPort()));
		HttpsURLConnection.setDefaultSSLSocketFactory(api.tls.getSocketFactory());
	}

	@After
	public void tearDown() throws Exception {
		// The server is stopped and the proxy properties are cleared so they do not carry over to
		// other tests in the same JVM.
		api.stop();
		java.lang.System.clearProperty("https.proxyHost");
		java.lang.System.clearProperty("https.proxyPort");
	}

	/**
	 * Fills the form on a fresh login screen, taps sign in and returns the text of the dialog that
	 * appears once the request completes.
	 */
	private static String signIn(String email, String password) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_email)).setText(email);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_sign_in).performClick();
		return Host.awaitDialog();
	}

	@Test
	public void signInShowsTheRefusal() throws Exception {
		// The refusal appears as a dialog, and the typed e-mail stays in Global.
		assertTrue(signIn("user@example.com", "secret").startsWith("Your free trial has expired. Sign up to get 2 more free days?"));
		assertEquals("user@example.com", Global.g_email);
	}

	@Test
	public void signInSendsReservedCharactersIntact() throws Exception {
		// "+", "&" and "#" would be changed or split off if they were not encoded; the server must
		// receive them unchanged.
		signIn("user+vpn@example.com", "p&ss+w#1");
		assertEquals("user+vpn@example.com", ActivationServer.parameter(api.lastQuery, "email"));
		assertEquals("p&ss+w#1", ActivationServer.parameter(api.lastQuery, "pw"));
	}

	@Test
	public void signInWithoutEmailShowsNoEmailDialog() throws Exception {
		// An empty e-mail is still sent, and the dialog shows the empty address.
		assertEquals("Please open the confirmation link we sent to .", signIn("", "secret"));
	}

	@Test
	public void noAnswerShowsRetryDialog() throws Exception {
		// With the server stopped the request gets no answer, so the retry dialog appears.
		api.stop();
		assertEquals("The server did not answer. Try again?", signIn("user@example.com", "secret"));
	}

	@Test
	public void successFillsTheListAndAChosenServerReachesMain() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Passing the answer directly skips the network; "paid" fills the type slot and no devices
		// were logged out.
		login.processResult(String.format(SUCCESS, "paid", ""));

		assertEquals(3, Global.g_proxies_all.size());
		assertEquals("This device is activated. End date: 2032-02-22", ShadowToast.getTextOfLatestToast());
		// The saved line uses the format loadProxyList parses. The licence and end date come from
		// the account line, the empty fifth field stays empty, and free=yes becomes the final 1.
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
				.getString("proxy_list", "").startsWith("198.51.100.7#paid#US,New York#2032-02-22##us1#0#0#1\n"));

		Intent list = Host.nextStarted();
		assertEquals("Login", list.getStringExtra("from"));
		IPListActivity ipList = Robolectric.buildActivity(IPListActivity.class, list).setup().get();
		ListView rows = ipList.findViewById(R.id.ip_listview);
		assertEquals(3, rows.getCount());
		// Row 1 is the second server: its name is upper-cased and DE is shown as Germany.
		assertEquals("DE2 - Germany, Berlin", rows.getItemAtPosition(1));
		// Tapping row 1 picks 203.0.113.9. Because the list screen was opened from login,
		// MainActivity is the next intent started.
		rows.performItemClick(null, 1, 1);
		assertEquals("203.0.113.9", Global.g_proxy_ip);
		assertTrue(ipList.isFinishing());

		// The main screen shows the chosen server's country, and its city followed by the
		// upper-cased name.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, Host.nextStarted()).setup().get();
		assertEquals("Germany", ((TextView) main.findViewById(R.id.main_ip)).getText().toString());
		assertEquals("Berlin (DE2)", ((TextView) main.findViewById(R.id.main_location)).getText().toString());
	}

	@Test
	public void loggedOutDevicesAreListedWithThePlansLimit() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// With "vip2" and two logged-out devices, the dialog lists each device and then the plan's
		// device limit. The licence type is stored as well.
		login.processResult(String.format(SUCCESS, "vip2", "phone A, tablet B"));

		assertEquals("This device is activated. End date: 2032-02-22\n\nThese devices were logged out:\n> phone A\n> tablet B"
				+ "\n\nYour plan allows 20 devices at a time. Upgrade for more?", Host.dialogText());
		assertEquals("vip2", Global.g_license_type);
	}

	@Test
	public void refusalsShowTheirDialogs() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Global.g_email = "user@example.com";
		Global.g_password = "secret";
		EditText email = login.findViewById(R.id.login_email);
		email.setText(Global.g_email);
		// Each error answer is paired with the start of the dialog it must show. The password case
		// puts the saved password into the message.
		String[][] cases = {
				{"#error#suspend#", "Your account is suspended."},
				{"#error#abuse_country=DE#", "The service is not available in DE."},
				{"#error#password#", "The password secret is wrong."},
				{"#error#ipbound=old@example.com#", "This device is already used by the account old@example.com. Please contact"},
				{"#error#expired=2020-01-01#", "Your account expired on 2020-01-01.\n\nRenew it now?"},
				{"#error#version#", "A new version is needed."},
				{"#error#other#", "Unknown error."},
				{"#error#noemail#", "No account was found for user@example.com. Sign up now?"},
		};
		for (String[] c : cases) {
			login.processResult(c[0]);
			assertTrue(c[0], Host.dialogText().startsWith(c[1]));
		}
		// No refusal fills the list, and after the cases the e-mail field is empty, so one of them
		// cleared it.
		assertTrue(Global.g_proxies_all.isEmpty());
		assertEquals("", email.getText().toString());
	}

	@Test
	public void proxyListTextIsParsed() {
		// The saved text has two servers; choosing the second ip makes the second record active,
		// and its flags come from fields 7 and 8.
		Global.g_proxyListText = Host.SERVERS;
		Global.g_proxy_ip = "203.0.113.9";
		Global.loadProxyList();

		assertEquals(2, Global.g_proxies_all.size());
		ProxyRecord r = Global.g_active_proxy;
		assertEquals(Global.g_proxies_all.get(1), r);
		assertEquals("DE", r.m_country);
		assertEquals("DE,Berlin", r.m_location);
		assertEquals("de2", r.m_name);
		assertEquals("2099-12-31", r.m_enddate);
		assertTrue(r.m_small);
		assertFalse(r.m_free);
		assertTrue(Global.g_proxies_all.get(0).m_free);
	}

	@Test
	public void emptyServerListIsFetched() throws Exception {
		// An empty list starts a fetch on creation; with no one signed in, the empty e-mail is
		// refused with the confirmation dialog.
		Robolectric.buildActivity(IPListActivity.class).setup();
		// nobody signed in yet: the stand-in refuses the empty e-mail
		assertTrue(Host.awaitDialog().startsWith("Please open the confirmation link"));
	}

	@Test
	public void accountLogsOutToLogin() {
		Host.saved("paid");
		// The screen opens on a saved paid account, as the e-mail check below confirms.
		AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		assertEquals("user@example.com", ((TextView) account.findViewById(R.id.account_email)).getText().toString());

		account.findViewById(R.id.account_logout).performClick();
		// With the service idle, the tap logs out at once: the e-mail and the list are cleared and
		// no server is active.
		assertEquals("", Global.g_email);
		assertTrue(Global.g_proxies_all.isEmpty());
		assertEquals(null, Global.g_active_proxy);
		Intent login = Host.nextStarted();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("NOBACK", login.getStringExtra("MODE"));
		assertTrue(account.isFinishing());

		LoginActivity noBack = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		// A login screen started with NOBACK shows no up arrow.
		assertEquals(0, noBack.getSupportActionBar().getDisplayOptions() & androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP);
	}
}
