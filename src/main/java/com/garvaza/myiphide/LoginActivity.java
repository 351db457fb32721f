/*
 * Signs in with an e-mail and a password. The button copies the trimmed e-mail and the password
 * into Global and sends them through HttpTask. While the request runs, the progress view is shown
 * and the button is disabled. goListAfterSuccess tells the base class to go on to the server list
 * after a success. With MODE=NOBACK the up arrow is hidden and Back closes the app's screens in
 * this task instead of returning.
 */
package com.garvaza.myiphide;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;

/**
 * Sign in with e-mail and password; the activation answer leads on to the server list. With
 * MODE=NOBACK there is no way back to the main screen.
 */
public class LoginActivity extends BaseLoginActivity implements View.OnClickListener {

	private EditText email, password;
	private View signIn, progress;
	private boolean noBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);

		email = findViewById(R.id.login_email);
		password = findViewById(R.id.login_password);
		signIn = findViewById(R.id.login_sign_in);
		progress = findViewById(R.id.login_progress);

		// The fields start with the saved credentials, so a retry needs no retyping.
		email.setText(Global.g_email);
		password.setText(Global.g_password);
		signIn.setOnClickListener(this);

		goListAfterSuccess = true;
		noBack = "NOBACK".equals(getIntent().getStringExtra("MODE"));

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(!noBack);
	}

	@Override
	public void onClick(View view) {
		if (view == signIn)
			attemptLogin();
	}

	@Override
	protected void attemptLogin() {
		// While the service is connecting or connected, sign in is replaced by the disconnect
		// dialog with "LOGIN".
		if (isServiceRunning()) {
			showDisconnectDlg("LOGIN");
			return;
		}
		if (httpTask != null)
			return;

		// Only the e-mail is trimmed; the password is sent exactly as typed, spaces included.
		Global.g_email = email.getText().toString().trim();
		Global.g_password = password.getText().toString();

		showProgress(true);
		httpTask = new HttpTask(Global.g_email, Global.g_password, this);
		httpTask.execute((Void) null);
	}

	@Override
	protected void showProgress(final boolean showProgress) {
		progress.setVisibility(showProgress ? View.VISIBLE : View.GONE);
		signIn.setEnabled(!showProgress);
	}

	@Override
	protected void clearUsername() {
		// Clears only the on-screen field; Global.g_email keeps its value.
		email.setText("");
	}

	@Override
	protected void clearPass() {
		password.setText("");
	}

	@Override
	protected void tryAgain() {
		attemptLogin();
	}

	@Override
	public void onBackPressed() {
		if (noBack)
			finishAffinity();
		else
			super.onBackPressed();
	}
}
