/*
 * Shows the signed-in account's e-mail, licence type and end date, all taken from Global. While
 * the service is connecting or connected, the log out button hands over to showDisconnectDlg with
 * "LOGOUT". Otherwise it logs out straight away: it clears the credentials and the server choice,
 * saves them, and opens the login screen with no way back.
 */
package com.garvaza.myiphide;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * The account: e-mail, licence type and end date, and the log out button.
 */
public class AccountActivity extends BaseLoginActivity implements View.OnClickListener {

	private View logoutButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_account);

		((TextView)findViewById(R.id.account_email)).setText(Global.g_email);
		((TextView)findViewById(R.id.account_type)).setText(Global.g_license_type);
		((TextView)findViewById(R.id.account_end_date)).setText(Global.g_endDate);
		logoutButton = findViewById(R.id.account_logout);
		logoutButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (view == logoutButton) {
			if (isServiceRunning()) {
				showDisconnectDlg("LOGOUT");
				return;
			}
			logout();
		}
	}

	@Override
	protected void logout() {
		Global.g_email = "";
		Global.g_password = "";
		Global.g_proxy_auth = "";
		Global.g_proxyListText = "";
		Global.g_proxy_ip = "";
		// Reparsing the now empty list text empties g_proxies_all and resets g_active_proxy to
		// null. writeSettings then saves the cleared values before the login screen opens.
		Global.loadProxyList();
		writeSettings();

		Intent i = new Intent(this, LoginActivity.class);
		i.putExtra("MODE", "NOBACK");
		startActivity(i);
		finish();
	}

	@Override
	protected void tryAgain() {

	}
}
