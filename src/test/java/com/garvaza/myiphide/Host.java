package com.garvaza.myiphide;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

/** The host's side of a run: what the phone's OS, its installer and an earlier session would have done. */
class Host {
	static final String SERVERS = "198.51.100.7#paid#US,New York#2099-12-31##us1#1#0#1\n"
			+ "203.0.113.9#paid#DE,Berlin#2099-12-31##de2#1#1#0\n";

	/** A new process: the settings are read again. Animations take time as on a phone. */
	static void newProcess() {
		ShadowChoreographer.setPaused(true);
		Global.g_settings_read = false;
		Global.g_is_enabled = 0;
		Global.noNetwork = false;
		Global.g_premium = false;
		MainActivity.recovered = false;
	}

	/** Settings as an earlier session saved them: two servers, the first chosen. */
	static void saved(String licenseType) {
		newProcess();
		RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
				.putString("email", "user@example.com").putString("password", "secret")
				.putString("proxy_list", SERVERS).putString("proxy_ip", "198.51.100.7")
				.putString("license_type", licenseType).putString("end_date", "2099-12-31").commit();
	}

	/** The helpers where the installer puts them, and the service that screens bind to. */
	static MyIPHideService service() {
		Application app = RuntimeEnvironment.getApplication();
		app.getApplicationInfo().nativeLibraryDir = new File("stubs/bin").getAbsolutePath();
		Intent intent = new Intent(app, MyIPHideService.class).setAction(BaseActivity.SERVICE_ACTION);
		MyIPHideService service = Robolectric.buildService(MyIPHideService.class, intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, MyIPHideService.class), service.onBind(intent));
		return service;
	}

	/** Lets the given time pass on the main thread's clock, a frame (10 ms) at a time. */
	static void idle(long millis) {
		for (long t = 0; t < millis; t += 10)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
	}

	/** Waits (real time) until a helper program has written the file. */
	static String waitFor(File file) throws InterruptedException {
		for (int i = 0; i < 100 && Utils.readFile(file.getPath()).isEmpty(); i++)
			Thread.sleep(50);
		return Utils.readFile(file.getPath());
	}

	/** Waits (real time) until a request's answer shows a dialog, and gives its text. */
	static String awaitDialog() throws InterruptedException {
		for (int i = 0; i < 600 && dialogText().isEmpty(); i++) {
			Thread.sleep(50);
			idle(10);
		}
		return dialogText();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static String dialogText() {
		AlertDialog d = dialog();
		return d == null || !d.isShowing() ? "" : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
