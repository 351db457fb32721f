/*
 * Drives the pricing, settings, about and main screens under Robolectric with a paid licence saved
 * before each test. Tests click views or pass menu items, then check the intents started, the
 * dialogs shown and the values stored. Started intents are taken one at a time through
 * Host.nextStarted, so each test must read them in the order they were started. started() renders
 * each intent as a short class name, or as its action plus data. Tests that need the VPN service
 * bind a real instance through Host.service and advance the main looper with Host.idle.
 */
package com.garvaza.myiphide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.TextView;

import com.codemybrainsout.ratingdialog.RatingDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

/** Pricing, settings, the main menu, the check-IP button and network changes. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * The order page's address up to the plan id, which each buy appends.
	 */
	private static final String ORDER = "https://my.vendor.example/order/cart.php?email=user@example.com&pid=";

	/**
	 * Every test starts from a fresh process state holding the saved e-mail, two servers with the
	 * first chosen, and a paid licence.
	 */
	@Before
	public void setUp() {
		Host.saved("paid");
	}

	/**
	 * An explicit intent gives e.g. ".PricingActivity", an implicit one
	 * "android.intent.action.VIEW" plus its data; the caller must know an intent was started,
	 * since a null one is not handled.
	 */
	private static String started() {
		Intent i = Host.nextStarted();
		return i.getComponent() != null ? i.getComponent().getShortClassName() : i.getAction() + " " + i.getDataString();
	}

	@Test
	public void buyOrdersTheChosenPlan() {
		PricingActivity pricing = Robolectric.buildActivity(PricingActivity.class).setup().get();
		// The two arrays run in parallel: clicking the i-th plan, then buy, must order the i-th
		// id, e.g. the 3-month plan gives "mih3".
		int[] plans = {R.id.radio_1month, R.id.radio_3months, R.id.radio_12months, R.id.radio_36months};
		String[] pids = {"mih1", "mih3", "mih12", "mih36"};
		for (int i = 0; i < plans.length; i++) {
			pricing.findViewById(plans[i]).performClick();
			pricing.findViewById(R.id.pricing_buy).performClick();
			assertEquals(Intent.ACTION_VIEW + " " + ORDER + pids[i], started());
			// Each buy starts exactly one intent.
			assertEquals(null, Host.nextStarted());
		}
		pricing.findViewById(R.id.exit).performClick();
		assertTrue(pricing.isFinishing());
	}

	@Test
	public void buyWhileConnectedAsksToDisconnectFirst() throws Exception {
		MyIPHideService service = Host.service();
		// A null prepare result lets VpnService.prepare report that consent is already given, so
		// start() goes ahead without a consent screen.
		ShadowVpnService.setPrepareResult(null);
		PricingActivity pricing = Robolectric.buildActivity(PricingActivity.class).setup().get();
		service.binder.start("198.51.100.7", "us1", "", "");
		Host.idle(100);

		pricing.findViewById(R.id.pricing_buy).performClick();
		assertTrue(Host.dialogText().startsWith("Disconnect before you order?"));
		// No plan was clicked, so the order uses "mih12"; the negative button orders without
		// disconnecting and leaves the service's state at 2.
		Host.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle(100);
		assertEquals(Intent.ACTION_VIEW + " " + ORDER + "mih12", started());
		assertEquals(2, service.state);

		pricing.findViewById(R.id.pricing_buy).performClick();
		// The positive button disconnects first: the state becomes 4 and the same order page still
		// opens.
		Host.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(100);
		assertEquals(4, service.state);
		assertEquals(Intent.ACTION_VIEW + " " + ORDER + "mih12", started());
	}

	@Test
	public void autoRunIsSavedAndShownInANewProcess() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		CheckBox autoRun = settings.findViewById(R.id.auto_run);
		assertFalse(autoRun.isChecked());
		// The click both toggles the box and is expected to write the choice to the settings.
		autoRun.performClick();

		Host.newProcess();
		// With the read flag and the in-memory value both cleared, the box can only come back
		// checked from the saved settings.
		Global.g_auto_start = false;
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertTrue(((CheckBox) settings.findViewById(R.id.auto_run)).isChecked());
	}

	@Test
	public void menuItemsOpenTheirScreens() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ResolveInfo mailApp = new ResolveInfo();
		mailApp.activityInfo = new android.content.pm.ActivityInfo();
		mailApp.activityInfo.packageName = "mail.app";
		mailApp.activityInfo.name = "Mail";
		// A mail app that answers mailto gives the support item somewhere to resolve.
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mailApp);

		// Parallel arrays: each menu item must be handled (true) and open the screen at the same
		// index.
		int[] items = {R.id.action_settings, R.id.action_logout, R.id.action_ip, R.id.action_premium, R.id.action_about};
		String[] screens = {".SettingsActivity", ".AccountActivity", ".IPListActivity", ".PricingActivity", ".AboutActivity"};
		for (int i = 0; i < items.length; i++) {
			assertTrue(main.onOptionsItemSelected(new RoboMenuItem(items[i])));
			assertEquals(screens[i], started());
		}

		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_find_ip));
		assertTrue(started().startsWith(Intent.ACTION_VIEW + " http://www.find-ip.net/?t="));

		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_support));
		Intent mail = Host.nextStarted();
		// The greedy pattern drops everything up to the last " - ", leaving the account e-mail
		// that ends the subject.
		assertEquals("user@example.com", mail.getStringExtra(Intent.EXTRA_SUBJECT).replaceAll(".* - ", ""));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("VPN IP: 198.51.100.7 (US1)\n"));

		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
	}

	@Test
	public void ratingIsSavedAndFiveStarsOpenTheStore() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_rate));
		((RatingDialog) ShadowDialog.getLatestDialog()).getRatingBarView().setRating(3);
		assertEquals(3, Global.g_rating);
		assertEquals("Thank you for your rating!", ShadowToast.getTextOfLatestToast());

		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_rate));
		((RatingDialog) ShadowDialog.getLatestDialog()).getRatingBarView().setRating(5);
		// A five-star rating is kept under "rating" in the settings and opens the app's store
		// page.
		assertEquals(5, RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("rating", 0));
		assertEquals(Intent.ACTION_VIEW + " market://details?id=com.garvaza.myiphide", started());
	}

	@Test
	public void checkIpIsForPremiumOnly() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.check_ip).performClick();
		assertTrue(started().startsWith(Intent.ACTION_VIEW + " http://www.find-ip.net/"));

		Host.saved("trial");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Discards the pricing intent that a trial launch starts, so the next intent read is the
		// click's.
		Host.nextStarted();
		main.findViewById(R.id.check_ip).performClick();
		assertEquals(".PricingActivity", started());
	}

	@Test
	public void networkBackWhileEnabledRestartsAndStillGoneStops() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The broadcast arrives while g_is_enabled is 3 and noNetwork is set, and the shadow still
		// reports a network.
		Global.g_is_enabled = 3;
		Global.noNetwork = true;
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// That is 500 frames of 10 ms, long enough for the receiver's delayed work to run.
		Host.idle(5000);
		Intent restart = Host.nextStarted();
		assertEquals(".MainActivity", restart.getComponent().getShortClassName());
		assertEquals("com.garvaza.myiphide.RESTART", restart.getAction());
		assertFalse(Global.noNetwork);

		Global.noNetwork = true;
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.idle(100);
		// The network goes away after the broadcast but before the delayed check, so the check
		// finds none, starts STOP and leaves noNetwork set.
		shadowOf(cm).setActiveNetworkInfo(null);
		Host.idle(5000);
		assertEquals("com.garvaza.myiphide.STOP", Host.nextStarted().getAction());
		assertTrue(Global.noNetwork);
	}
}
