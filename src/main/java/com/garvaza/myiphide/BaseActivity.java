/*
 * Shared base of the screens. On creation it records the native library and files paths and loads
 * the saved settings into Global, at most once per process. It then binds to MyIPHideService and
 * registers a callback that passes each state report to onStateChanged. Every setting is read and
 * written as one set of keys in the private "settings" preferences. Service calls made before the
 * binding completes, or after it drops, do nothing or report 0, and a RemoteException is printed
 * and swallowed.
 */
package com.garvaza.myiphide;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;

import java.util.UUID;

/**
 * Common base of the screens: the settings, the open dialog and the connection to MyIPHideService,
 * whose state reports arrive in onStateChanged.
 */
public class BaseActivity extends AppCompatActivity {
	static final String SERVICE_ACTION = "com.garvaza.myiphide.SERVICE";

	AlertDialog dlg = null;
	/**
	 * Bound to the main looper, so anything posted through it runs on the UI thread.
	 */
	final Handler handler = new Handler(Looper.getMainLooper());
	// last state reported by the service
	int state = 0;
	View adContainerView = null;
	static AdRequest adRequest = null;

	private IMyIPHideService service = null;

	/**
	 * Passes each report unchanged to onStateChanged, which subclasses can override.
	 */
	private final IMyIPHideCallback.Stub callback = new IMyIPHideCallback.Stub() {
		@Override
		public void stateChanged(int newState, String message) {
			onStateChanged(newState, message);
		}
	};

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = IMyIPHideService.Stub.asInterface(binder);
			// asInterface gives null for a null binder; then no callback is registered and every
			// service call keeps taking its unbound path.
			if (service == null)
				return;
			try {
				// Reports arrive only after this registration succeeds; until then state keeps its
				// last value, which is 0 on a new screen.
				service.registerCallback(callback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// After a dropped connection, later calls see null and fall back to doing nothing or
			// returning 0.
			service = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Global.Path is static and is set again on every screen creation, before the settings are
		// read.
		Global.Path.app = getApplicationInfo().nativeLibraryDir;
		Global.Path.files = Utils.getFilesPath(this);
		// The flag is set inside readSettings, so later screens in the same process keep the
		// in-memory values, which writeSettings saves back.
		if (!Global.g_settings_read)
			readSettings();

		Intent intent = new Intent(this, MyIPHideService.class);
		intent.setAction(SERVICE_ACTION);
		// BIND_AUTO_CREATE creates the service if needed. It is only kept running apart from this
		// binding once prepareStartService calls startService.
		bindService(intent, connection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// The callback is unregistered before unbinding so the service keeps no reference to a
		// destroyed screen. unbindService runs even when the connection never came up, matching
		// the unconditional bind in onCreate.
		if (service != null) {
			try {
				service.unregisterCallback(callback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			service = null;
		}
		unbindService(connection);
		super.onDestroy();
	}

	//////////////////////////////////////////////////////////

	private SharedPreferences settings() {
		return getSharedPreferences("settings", MODE_PRIVATE);
	}

	private void readSettings() {
		SharedPreferences s = settings();
		Global.g_email = s.getString("email", "");
		Global.g_password = s.getString("password", "");
		Global.deviceId = s.getString("device_id", "");
		Global.g_proxyListText = s.getString("proxy_list", "");
		Global.g_proxy_ip = s.getString("proxy_ip", "");
		Global.g_proxy_auth = s.getString("proxy_auth", "");
		// Defaults apply when a key is missing: licence "trial", counters 0 and auto start off.
		Global.g_license_type = s.getString("license_type", "trial");
		Global.g_endDate = s.getString("end_date", "");
		Global.g_auto_start = s.getBoolean("auto_start", false);
		Global.g_rating = s.getInt("rating", 0);
		Global.g_connected_times = s.getInt("connected_times", 0);
		Global.g_settings_read = true;

		// Builds the server list from the restored text; the record whose ip equals the restored
		// proxy_ip becomes active.
		Global.loadProxyList();

		// On first run a six-character id is made from the start of the MD5 hex of a random UUID.
		// It is saved at once so the same id is used on later launches.
		if (Global.deviceId.isEmpty()) {
			Global.deviceId = Utils.md5(UUID.randomUUID().toString()).substring(0, 6);
			writeSettings();
		}
	}

	/**
	 * Saves every setting field together. apply writes in the background, so other code goes on
	 * reading the Global values in the meantime.
	 */
	void writeSettings() {
		settings().edit()
				.putString("email", Global.g_email)
				.putString("password", Global.g_password)
				.putString("device_id", Global.deviceId)
				.putString("proxy_list", Global.g_proxyListText)
				.putString("proxy_ip", Global.g_proxy_ip)
				.putString("proxy_auth", Global.g_proxy_auth)
				.putString("license_type", Global.g_license_type)
				.putString("end_date", Global.g_endDate)
				.putBoolean("auto_start", Global.g_auto_start)
				.putInt("rating", Global.g_rating)
				.putInt("connected_times", Global.g_connected_times)
				.apply();
	}

	//////////////////////////////////////////////////////////

	/** The service's state, 0 while it is not bound. */
	int getServiceState() {
		// An unbound service and a failed remote call both give 0, so callers cannot tell them
		// from a service that reports 0.
		if (service == null)
			return 0;
		try {
			return service.getState();
		} catch (RemoteException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/** Connecting (1) or connected (2). */
	boolean isServiceRunning() {
		int s = getServiceState();
		// Any other value, such as 0 or the 4 reported after a stop, counts as not running.
		return s == 1 || s == 2;
	}

	/** Starts the service for the chosen server. */
	void prepareStartService() {
		if (service == null)
			return;
		// startService keeps the service alive beyond the binding. The start call then passes the
		// chosen ip, the active record's name, the real IP and the proxy auth. g_active_proxy must
		// be set, or reading m_name throws a NullPointerException.
		startService(new Intent(this, MyIPHideService.class));
		try {
			service.start(Global.g_proxy_ip, Global.g_active_proxy.m_name, Global.g_realIP, Global.g_proxy_auth);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	void serviceStop() {
		if (service == null)
			return;
		try {
			service.stop();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	void cancelStart() {
		// Only resets the global flag to idle (0); nothing is sent to the service.
		Global.g_is_enabled = 0;
	}

	void onStateChanged(int newState, String message) {
		// Keeps only the new state; the message is not used here.
		state = newState;
	}

	void goToUrl(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
