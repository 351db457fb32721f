package com.garvaza.myiphide;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

/**
 * Started by the service when VpnService.prepare asks for the user's consent. OK goes on with the
 * connection (RESTART), cancel stops the start (STOP); then it finishes.
 */
public class MyIPHideRunnerActivity extends Activity {
	private static final int REQUEST_VPN = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = VpnService.prepare(this);
		if (intent != null)
			startActivityForResult(intent, REQUEST_VPN);
		else
			onActivityResult(REQUEST_VPN, RESULT_OK, null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Intent i = new Intent(this, MainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setAction(resultCode == RESULT_OK ? "com.garvaza.myiphide.RESTART" : "com.garvaza.myiphide.STOP");
		startActivity(i);
		finish();
	}
}
