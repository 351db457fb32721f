/*
 * Shows Global.g_auto_start in one checkbox and, on each click, copies the new checked value back
 * and saves it through writeSettings.
 */
package com.garvaza.myiphide;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {

	private CheckBox autoRun;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); // Always call the superclass first
		
		setContentView(R.layout.activity_settings);
		
		autoRun = findViewById(R.id.auto_run);
		autoRun.setChecked(Global.g_auto_start);
		autoRun.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if(view == autoRun)
		{
			Global.g_auto_start = autoRun.isChecked();
			writeSettings();
		}
	}

}
