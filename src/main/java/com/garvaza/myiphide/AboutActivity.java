/*
 * Shows the about screen and fills its version view with the app's version name from the package
 * manager.
 */
package com.garvaza.myiphide;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_about);

		TextView version = findViewById(R.id.about_version);
		// If the app's own package info cannot be found, the stack trace is printed and the view
		// keeps its layout text.
		try {
			version.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
